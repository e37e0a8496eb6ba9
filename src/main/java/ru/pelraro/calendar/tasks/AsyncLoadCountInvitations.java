/*
 * Counts stored invitations that have no answer on a worker thread and hands the number to the
 * callback through callbackMainThread.
 */
package ru.pelraro.calendar.tasks;

import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;

public class AsyncLoadCountInvitations extends AbstractBackgroundTask<Integer> implements Runnable {

    private CalendarDatabase mDatabase;

    public AsyncLoadCountInvitations(OnBackgroundTaskCallback<Integer> callback, CalendarDatabase mDatabase) {
        super(callback);
        this.mDatabase = mDatabase;
    }

    @Override
    public void run() {
        // Only rows whose answer column is NULL are counted.
        String query = "SELECT COUNT(uid) AS count FROM invitations WHERE answer IS NULL";
        int count = CursorParser.getCountInvitations(query, mDatabase);
        callbackMainThread(count);
    }

}
