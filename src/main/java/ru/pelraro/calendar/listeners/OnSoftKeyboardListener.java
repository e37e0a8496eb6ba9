/*
 * Two no-argument callbacks, onShown and onHide.
 */
package ru.pelraro.calendar.listeners;

public interface OnSoftKeyboardListener {
	void onShown();
	void onHide();
}
