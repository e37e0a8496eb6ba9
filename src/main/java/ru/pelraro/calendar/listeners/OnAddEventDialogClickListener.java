/*
 * Two callbacks: one receives an Intent, the other a text string.
 */
package ru.pelraro.calendar.listeners;

import android.content.Intent;

public interface OnAddEventDialogClickListener {
    void onFullFormClick(Intent intent);
    void onEventCreated(String text);
}
