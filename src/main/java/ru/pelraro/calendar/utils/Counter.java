/*
 * A mutable int that starts at zero or a given value and grows by one per add.
 */
package ru.pelraro.calendar.utils;

public class Counter {
	private int mCounter;

	public Counter() {
		this.mCounter = 0;
	}

	public Counter(int counter) {
		mCounter = counter;
	}

	public void add() {
		mCounter++;
	}

	public int get() {
		return mCounter;
	}
}
