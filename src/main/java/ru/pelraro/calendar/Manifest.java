/*
 * Holds permission name strings as constants for use from code.
 */
package ru.pelraro.calendar;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "ru.pelraro.calendar.permission.C2D_MESSAGE";
		public static final String STATUS_BAR_SERVICE = "android.permission.STATUS_BAR_SERVICE";
	}
}
