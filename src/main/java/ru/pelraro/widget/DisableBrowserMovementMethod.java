package ru.pelraro.widget;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement for devices whose browser is disabled: a tapped link that no activity can open
 * is ignored instead of crashing.
 */
public class DisableBrowserMovementMethod extends LinkMovementMethod {
    private static DisableBrowserMovementMethod sInstance;

    public static MovementMethod getInstance() {
        if (sInstance == null) {
            sInstance = new DisableBrowserMovementMethod();
        }
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            return true;
        }
    }
}
