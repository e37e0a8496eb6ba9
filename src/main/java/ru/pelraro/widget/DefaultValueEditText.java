package ru.pelraro.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText that holds a default value: the field shows it while it is empty or still holds
 * the previous default, so a value the user typed is kept when the default changes.
 */
public class DefaultValueEditText extends EditText {
    private String mDefaultValue;

    public DefaultValueEditText(Context context) {
        this(context, null);
    }

    public DefaultValueEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultValue(String defaultValue) {
        String text = getText().toString();
        if (TextUtils.isEmpty(text) || text.equals(mDefaultValue)) {
            setText(defaultValue);
        }
        mDefaultValue = defaultValue;
    }
}
