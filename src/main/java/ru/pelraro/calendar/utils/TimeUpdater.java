/*
 * Keeps a last-update timestamp in seconds in preferences and decides when the cached data is a
 * week old. saveLastTime stores that time minus the stored server_inaccuracy and always clears the
 * success flag. addTime acts only when the flag is true: it resets the time to 50 seconds before
 * now when the stored time lags by more than 250 seconds, and otherwise adds 50 seconds. One
 * lazily created instance keeps the PrefUtil from the first context it was given.
 */
package ru.pelraro.calendar.utils;

import android.content.Context;
import android.text.format.DateUtils;

import ru.pelraro.calendar.utils.log.L;

public final class TimeUpdater {

	private static final long	TIME_TO_RELOAD_DATA	= DateUtils.WEEK_IN_MILLIS;
	private static final long	ADD_TIME_TO_UPDATE	= 50;					// sec
	private static final long	MIN_DIFFERENCE_TO_RESET_TIMER	= 5 * ADD_TIME_TO_UPDATE;	// sec
	/**
	 * Returned when no last-update time has been saved.
	 */
	public static final long	UNDEFINED			= -1;

	private PrefUtil			mPrefs;

	private TimeUpdater(Context ctx) {
		mPrefs = PrefUtil.getInstance(ctx);
	}

	private static TimeUpdater	instance;

	public static TimeUpdater getInstance(Context ctx) {
		if (instance == null) {
			instance = new TimeUpdater(ctx);
		}
		return instance;
	}

	public void addTime() {
		long time = mPrefs.loadLong("last_update_time", UNDEFINED);
		boolean wasLastUpdateSuccessfull = mPrefs.loadBoolean("was_last_update_successful", false);
		if (time > 0 && wasLastUpdateSuccessfull) {
			long now = getNowInSeconds();
			if (now - time > MIN_DIFFERENCE_TO_RESET_TIMER) {
				setNow();
			} else {
				long newTime = time + ADD_TIME_TO_UPDATE;
				saveLastTime(newTime);
			}
		}
	}

	public boolean isDatabaseOutdate() {
		boolean reload = false;
		long timeToUpdate = mPrefs.loadLong("last_update_time", UNDEFINED);
		if (timeToUpdate != UNDEFINED) {
			long now = System.currentTimeMillis();
			// The stored seconds are converted to milliseconds before the comparison with a week.
			// An outdated check renews the time to now, so later calls return false until another
			// week passes.
			long timeToUpdateMillis = timeToUpdate * 1000;
			long timeDiff = (now - timeToUpdateMillis);
			if (timeDiff >= TIME_TO_RELOAD_DATA) {
				reload = true;
				saveLastTime(now / 1000);
			}
		}
		return reload;
	}

	public void saveLastTime(long time) {
		mPrefs.saveBoolean("was_last_update_successful", false);
		long inaccuracy = mPrefs.loadLong("server_inaccuracy", 0);
		long correctedTime = time - inaccuracy;
		mPrefs.saveLong("last_update_time", correctedTime);
		L.verbose("HTTP GET. addTime. saveLastTime : [%d], Inacuracy : [%d]", correctedTime, inaccuracy);
	}

	public long getTimeToUpdate() {
		return mPrefs.loadLong("last_update_time", UNDEFINED);
	}

	public void setNow() {
		long start = getNowInSeconds() - ADD_TIME_TO_UPDATE;
		saveLastTime(start);
	}

	private final long getNowInSeconds() {
		return (System.currentTimeMillis() / 1000);
	}
}
