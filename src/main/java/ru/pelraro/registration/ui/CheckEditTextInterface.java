package ru.pelraro.registration.ui;

/**
 * A form field that carries its own check.
 */
public interface CheckEditTextInterface {
    void setOnCheck(ICheckable check);

    boolean isCheck();
}
