package ru.pelraro.calendar.enums;

import android.app.PendingIntent;

import ru.pelraro.calendar.activity.InvitationsListActivity;
import ru.pelraro.calendar.activity.PreviewEntityActivity;

/**
 * Describes three push types, each with a numeric code for lookup, a group notification id, the
 * activity class to open and a PendingIntent flag. fromId turns an incoming code into a constant,
 * whose getters then supply the rest.
 */
public enum PushType {
    /**
     * Both sharing types open InvitationsListActivity, and only EVENT_NOTIFY opens
     * PreviewEntityActivity. Group ids 1000001 to 1000003 differ per type. FLAG_UPDATE_CURRENT
     * keeps a matching existing PendingIntent but replaces its extras.
     */
    CALENDAR_SHARING(1, 1000001, InvitationsListActivity.class, PendingIntent.FLAG_UPDATE_CURRENT),
    EVENT_SHARING(2, 1000002, InvitationsListActivity.class, PendingIntent.FLAG_UPDATE_CURRENT),
    EVENT_NOTIFY(3, 1000003, PreviewEntityActivity.class, PendingIntent.FLAG_UPDATE_CURRENT);

    PushType(int typeInt, int notificationId, Class<?> activityClass, final int pendingIntentFlag) {
        mTypeString = typeInt;
        mGroupNotificationId = notificationId;
        mActivityClass = activityClass;
        mPendingIntentFlag = pendingIntentFlag;
    }

    /**
     * Holds the int code from the first constructor argument, despite the field name.
     */
    private int mTypeString;
    private int mGroupNotificationId;
    private Class<?> mActivityClass;
    private final int mPendingIntentFlag;

    public int getPushTypeInt() {
        return mTypeString;
    }

    public int getGroupNotificationId() {
        return mGroupNotificationId;
    }

    public Class<?> getActivityClass() {
        return mActivityClass;
    }

    public int getPendingIntentFlag() {
        return mPendingIntentFlag;
    }

    /**
     * Matches against codes 1 to 3; any other id returns null, with no default type.
     */
    public static PushType fromId(final int id) {
        PushType target = null;
        for (PushType pushType : PushType.values()) {
            if (id == pushType.getPushTypeInt()) {
                target = pushType;
                break;
            }
        }
        return target;
    }
}
