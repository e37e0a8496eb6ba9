/*
 * Builds the PendingIntent that widgets use to open the login activity, with
 * FLAG_ACTIVITY_CLEAR_TOP and optional arguments.
 */
package ru.pelraro.calendar.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import ru.pelraro.calendar.activity.MailRuLoginActivity;

public class IntentHelper {

    private IntentHelper() {
        new AssertionError("You cannot invoke constructor!");
    }

    /**
     * requestId keeps separate pending intents apart. FLAG_UPDATE_CURRENT makes an existing
     * matching one take this intent's extras. A null pair adds no arguments.
     */
    public static PendingIntent buildWidgetPendingIntent(Context context, int requestId, Pair<String, Bundle> pairArgs) {
        CalendarIntent.CalendarIntentBuilder builder = new CalendarIntent.CalendarIntentBuilder(context);
        builder.useAcitivityClass(MailRuLoginActivity.class)
                .useIntentFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (pairArgs != null) {
            builder.useArgs(pairArgs.first, pairArgs.second);
        }
        final CalendarIntent calendarIntent = builder.build();
        Intent intent = calendarIntent.getIntent();

        return PendingIntent.getActivity(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
