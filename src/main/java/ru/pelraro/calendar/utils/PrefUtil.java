/*
 * Keeps one process-wide wrapper over a single private SharedPreferences file. getInstance creates
 * it on the first call, load methods return the stored value or the given default, and each save
 * method writes one key and commits it at once; clear removes every key in the file.
 */
package ru.pelraro.calendar.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wrapper of the app's shared preferences file.
 */
public class PrefUtil {
    private static final String PREFERENCES_NAME = "calendar_preferences";

    private static PrefUtil sInstance;

    private final SharedPreferences mPreferences;

    private PrefUtil(Context context) {
        // The application context is kept, so the singleton never holds on to an activity passed
        // in by a caller.
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two first calls on different threads cannot create two instances; the
     * context of any later call is ignored.
     */
    public static synchronized PrefUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PrefUtil(context);
        }
        return sInstance;
    }

    public String loadString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void saveString(String key, String value) {
        // commit() blocks the calling thread until the write is on disk, and its boolean result is
        // dropped.
        mPreferences.edit().putString(key, value).commit();
    }

    public long loadLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void saveLong(String key, long value) {
        mPreferences.edit().putLong(key, value).commit();
    }

    public boolean loadBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void saveBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).commit();
    }

    public int loadInt(String key, int defValue) {
        return mPreferences.getInt(key, defValue);
    }

    public void saveInt(String key, int value) {
        mPreferences.edit().putInt(key, value).commit();
    }

    public void clear() {
        mPreferences.edit().clear().commit();
    }
}
