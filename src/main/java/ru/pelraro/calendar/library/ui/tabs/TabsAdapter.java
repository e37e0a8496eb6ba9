/*
 * Supplies the view to show for each tab, looked up by position.
 */
package ru.pelraro.calendar.library.ui.tabs;

import android.view.View;

public interface TabsAdapter {
    public View getView(int position);
}
