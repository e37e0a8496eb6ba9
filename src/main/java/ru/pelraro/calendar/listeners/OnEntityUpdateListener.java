/*
 * Single callback, onUpdateTodo, which receives the ImageView involved.
 */
package ru.pelraro.calendar.listeners;

import android.widget.ImageView;

public interface OnEntityUpdateListener {
    public void onUpdateTodo(ImageView v);
}
