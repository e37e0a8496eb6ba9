/*
 * Static helpers that store and read a registration flag and an enter type as registration
 * statistics in a caller-supplied SharedPreferences.
 */
package ru.pelraro.registration;

import android.content.SharedPreferences;

public class Statistic
{
	private static final String PREFS_NAME_STAT_REGISTRATION_FLAG = "registration_flag";
	private static final String PREFS_NAME_STAT_ENTER_TYPE = "enter_type";

	public static void setRegistrationFlag(SharedPreferences prefs, boolean f)
	{

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFS_NAME_STAT_REGISTRATION_FLAG, f);
		// apply writes asynchronously, but a later get on the same prefs object already returns
		// the new value.
		editor.apply();
	}

	public static boolean getRegistrationFlag(SharedPreferences prefs)
	{
		return prefs.getBoolean(PREFS_NAME_STAT_REGISTRATION_FLAG, false);
	}

	public static void setEnterType(SharedPreferences prefs, int type)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(PREFS_NAME_STAT_ENTER_TYPE, type);
		editor.apply();
	}

	public static int getEnterType(SharedPreferences prefs)
	{
		// Returns 0 when nothing is stored, which matches neither ENTER_TYPE constant below.
		return prefs.getInt(PREFS_NAME_STAT_ENTER_TYPE, 0);
	}

	public static final int ENTER_TYPE_AUTHORISATION = 2;
	public static final int ENTER_TYPE_AUTHORISATION_MULTIPLE = 3;

}
