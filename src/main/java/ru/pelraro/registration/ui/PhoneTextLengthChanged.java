/*
 * Lets a listener hear whether the entered phone number is valid.
 */
package ru.pelraro.registration.ui;

public interface PhoneTextLengthChanged {
    void onPhoneValidationChanged(boolean valid);
}
