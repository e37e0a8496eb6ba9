package ru.pelraro.registration.ui;

/**
 * A registration field that carries its own check.
 */
public interface CheckEditTextInterface {
    void setOnCheck(ICheckable check);

    /**
     * Runs the check on the current text; false when no check is set.
     */
    boolean isCheck();
}
