/*
 * Lets a screen show a progress message and later dismiss it.
 */
package ru.pelraro.registration.ui;

public interface ProgressActivityInterface {
    void showProgress(String message);

    void dismissProgress();
}
