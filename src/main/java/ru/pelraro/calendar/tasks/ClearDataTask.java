/*
 * Wipes local data in the background. It notifies AsyncExecutor of a user change, clears the
 * database and, when asked, the settings, then empties the shared Container. The listener is told
 * when the work completes.
 */
package ru.pelraro.calendar.tasks;

import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.listeners.OnDatabaseResult;
import ru.pelraro.calendar.utils.CalendarAsyncTask;
import ru.pelraro.calendar.utils.container.Container;

public class ClearDataTask extends CalendarAsyncTask<Void, Void, Void> {

    private final OnDatabaseResult mListener;
    private boolean cleanSettings;

    public ClearDataTask(final OnDatabaseResult listener, final boolean cleanSettings) {
        mListener = listener;
        this.cleanSettings = cleanSettings;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The executor is notified before any data is cleared, and the in-memory Container is
        // emptied only after the database.
        AsyncExecutor.onUserChanged();
        CalendarDatabase.clearDatabase();

        if (cleanSettings) {
            CalendarDatabase.clearSettings();
        }

        Container.getsInstance().clear();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        mListener.onFinished();
    }

}
