/*
 * Next-page and previous-page callbacks, with ITERATOR set to 1 for implementers.
 */
package ru.pelraro.calendar.listeners;

public interface OnPaginationListener {
	int ITERATOR = 1;

	void onNextPage();
	void onPreviousPage();
}
