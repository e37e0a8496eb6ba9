package ru.pelraro.registration.ui;

/**
 * Told when the phone number typed into PhoneEditor becomes complete or stops being complete.
 */
public interface PhoneTextLengthChanged {
    void onPhoneValidationChanged(boolean valid);
}
