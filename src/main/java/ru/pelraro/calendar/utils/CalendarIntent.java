/*
 * Builds an Intent for an explicit component from a context, with an optional Bundle extra under a
 * key and optional flags. The builder collects the values, and build creates the Intent once.
 */
package ru.pelraro.calendar.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class CalendarIntent {
    private final Intent mIntent;

    private CalendarIntent(CalendarIntentBuilder builder) {
        // Only a missing context is rejected, with an IllegalArgumentException thrown from build.
        if (builder == null || builder.sContext == null) {
            throw new IllegalArgumentException("Invalid Builder!");
        }

        mIntent = new Intent(builder.sContext, builder.sActivityClass);

        // A null or empty key skips the extra even if a Bundle was given, while a key with a null
        // Bundle still adds the entry.
        if (!TextUtils.isEmpty(builder.sKeyArgs)) {
            mIntent.putExtra(builder.sKeyArgs, builder.sArgs);
        }

        // Flags are applied only after useIntentFlags was called, and they replace any existing
        // flags instead of adding to them.
        if (builder.sUseFlags) {
            mIntent.setFlags(builder.sIntentFlag);
        }
    }

    public Intent getIntent() {
        return mIntent;
    }

    public static class CalendarIntentBuilder {
        private final Context sContext;
        private Class<?> sActivityClass;
        private String sKeyArgs;
        private Bundle sArgs;
        private int sIntentFlag;
        private boolean sUseFlags;

        public CalendarIntentBuilder(Context context) {
            sContext = context;
        }

        public CalendarIntentBuilder useAcitivityClass(Class<?> clazz) {
            sActivityClass = clazz;
            return this;
        }

        public CalendarIntentBuilder useArgs(String key, Bundle bundle) {
            sArgs = bundle;
            sKeyArgs = key;
            return this;
        }

        public CalendarIntentBuilder useIntentFlags(int flag) {
            sUseFlags = true;
            sIntentFlag = flag;
            return this;
        }

        public CalendarIntent build() {
            return new CalendarIntent(this);
        }
    }
}
