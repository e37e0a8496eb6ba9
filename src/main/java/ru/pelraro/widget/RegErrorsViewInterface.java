package ru.pelraro.widget;

/**
 * Dumb view logic
 */
public interface RegErrorsViewInterface {
    /**
     * Adds error to the model
     *
     * @param err error string
     */
    public void addError(String err);

    /**
     * Removes all errors, hide view
     */
    public void removeAndHide();

    /**
     * Shows RegErrorsViewInterface
     */
    public void show();
}
