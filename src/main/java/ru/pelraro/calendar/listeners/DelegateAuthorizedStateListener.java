/*
 * Forwards the unauthorized signal to a delegate when one is set. Otherwise it sets a flag that
 * consume() later replays once a delegate exists, then clears it. Repeated signals before that
 * collapse into one replay.
 */
package ru.pelraro.calendar.listeners;

/**
 * <p>Delegating {@link OnUnAuthorizeStateListener} for lambdas iterations.</p>
 */
public class DelegateAuthorizedStateListener implements OnUnAuthorizeStateListener {

    public OnUnAuthorizeStateListener delegate;
    public boolean unAuthorized;

    @Override
    public void onUserUnAuthorized() {
        if (null != delegate) {
            delegate.onUserUnAuthorized();
        } else {
            unAuthorized = true;
        }
    }

    public void consume() {
        if (unAuthorized && null != delegate) {
            delegate.onUserUnAuthorized();

            unAuthorized = false;
        }
    }

}
