/*
 * Six page-moving callbacks plus shared constants: COUNT_PAGES 3, ITERATOR 1 and
 * INDEX_TODAY_FOR_THUMBING 0.
 */
package ru.pelraro.calendar.listeners;

public interface OnInfinitePaginationListener{
	int COUNT_PAGES = 3;
	int ITERATOR = 1;
	int INDEX_TODAY_FOR_THUMBING = 0;

	void nextTopToMiddle();
	void prevTopToBottom();
	void nextMiddleToBottom();
	void prevMiddleToTop();
	void nextBottomToTop();
	void prevBottomToMiddle();
}
