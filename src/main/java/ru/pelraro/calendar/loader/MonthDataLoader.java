/*
 * Fetches a per-day workload array for the dates set through setFrom and setTo, which are only
 * read when loadInBackground runs, so a change takes effect on the next load. Every start forces a
 * new request. An UnauthorizedException gives a null result and raises the isAuthFailed flag; no
 * other exception is caught here.
 */
package ru.pelraro.calendar.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.Date;

import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.server.ServerApiHelper;

/**
 * Loads the month's workload (events per day, see ServerApiHelper.getWorkload) from the server.
 */
public class MonthDataLoader extends AsyncTaskLoader<int[]> {

    private final UserSession mSession;
    private Date mFrom;
    private Date mTo;
    private boolean mAuthFailed;

    public MonthDataLoader(Context context, UserSession session) {
        super(context);
        mSession = session;
    }

    public void setFrom(Date from) {
        mFrom = from;
    }

    public void setTo(Date to) {
        mTo = to;
    }

    public boolean isAuthFailed() {
        return mAuthFailed;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public int[] loadInBackground() {
        // Reset on each load so the flag describes only the latest request.
        mAuthFailed = false;
        try {
            return new ServerApiHelper().getWorkload(mFrom, mTo, mSession);
        } catch (UnauthorizedException e) {
            mAuthFailed = true;
            return null;
        }
    }
}
