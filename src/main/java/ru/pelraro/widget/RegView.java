/*
 * A table row that inflates a title layout into itself and exposes the title text and an error
 * highlight through an ErrorTextView. Construction reads styled attributes for the label text, the
 * layout to inflate, the background, the minimum height and the gravity, and uses defaults where
 * an attribute is absent.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;

import ru.pelraro.Authenticator.R;
import ru.pelraro.uikit.view.ErrorTextView;

public class RegView extends TableRow implements RegViewInterface {
    private ErrorTextView mTitle;

    public RegView(Context context) {
        this(context, null);
    }

    public RegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        TypedArray a = null;
        try {
            // Attributes come from the XML first, then from the theme's regViewStyle; no default
            // style resource is given.
            a = getContext().obtainStyledAttributes(attrs, R.styleable.RegView, R.attr.regViewStyle, 0);
            String labelText = a.getString(R.styleable.RegView_labelText);
            // Falls back to reg_view when regLayout is unset; any layout used must hold an
            // ErrorTextView with id title, or the cast below fails.
            int layout = a.getResourceId(R.styleable.RegView_regLayout, R.layout.reg_view);
            View container = ((LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, this, true);
            mTitle = (ErrorTextView) container.findViewById(R.id.title);
            // Without labelText the title keeps whatever text the inflated layout gives it.
            if (labelText != null) {
                mTitle.setText(labelText);
            }
            setBackgroundDrawable(a.getDrawable(R.styleable.RegView_android_background));
            setMinimumHeight((int) a.getDimension(R.styleable.RegView_android_minHeight, 0));
            // Defaults to vertical centring at the left edge.
            setGravity(a.getInt(R.styleable.RegView_android_gravity,
                    Gravity.CENTER_VERTICAL | Gravity.LEFT));

        } finally {
            // The TypedArray is recycled after every attribute is read; the null check covers a
            // failure inside obtainStyledAttributes.
            if (a != null) {
                a.recycle();
            }
        }
    }

    @Override
    public String getTitleText() {
        return mTitle.getText().toString();
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    @Override
    public void setError(boolean hasError) {
        mTitle.setError(hasError);
    }
}
