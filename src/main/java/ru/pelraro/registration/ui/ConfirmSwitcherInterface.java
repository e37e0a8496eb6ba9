package ru.pelraro.registration.ui;

/**
 * Switches the confirmation screen between the SMS code and the secret question.
 */
public interface ConfirmSwitcherInterface {
    void switchToCodeFragment();

    void switchToQuestionFragment();
}
