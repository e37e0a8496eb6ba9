/*
 * Part of the Robolectric host, not of the app: the platform's Activity.getCurrentFocus() answers the
 * view that holds the focus in the activity's window, while Robolectric's shadow answers only a view
 * that a test has set, else null. This shadow answers the window's focus, as the platform does. Named
 * in src/test/resources/robolectric.properties.
 */
package stubs.host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class WindowFocusActivityShadow extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected View getCurrentFocus() {
        return activity.getWindow() != null ? activity.getWindow().getCurrentFocus() : null;
    }
}
