package ru.pelraro.registration.ui;

import android.widget.EditText;

/**
 * A check run on the text of a registration field; true when the text passes.
 */
public interface ICheckable {
    boolean onCheck(EditText editText);
}
