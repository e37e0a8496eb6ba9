package ru.pelraro.calendar.listeners;

/**
 * <p>Listener of the user's unauthorized state.</p>
 */
public interface OnUnAuthorizeStateListener {

    /**
     * Called when the user's authorized state is lost.
     */
    void onUserUnAuthorized();

}
