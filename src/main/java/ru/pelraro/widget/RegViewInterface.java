package ru.pelraro.widget;

/**
 * Dumb View logic
 */
public interface RegViewInterface {

    /**
     * Returns the title text
     *
     * @return the title view is bound to
     */
    public String getTitleText();

    /**
     * Decides either to highlight view or not
     *
     * @param hasError true if turn view is highlighted with error, otherwise turns off the highlight mode
     */
    public void setError(boolean hasError);
}
