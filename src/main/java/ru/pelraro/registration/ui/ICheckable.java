package ru.pelraro.registration.ui;

import android.widget.EditText;

/**
 * A check run on a form field; returns false when the field's text is not valid.
 */
public interface ICheckable {
    boolean onCheck(EditText editText);
}
