package ru.pelraro.calendar.utils;

import android.os.AsyncTask;

/**
 * Base of the app's background jobs: doInBackground off the UI thread, onPostExecute on it.
 */
public abstract class CalendarAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
