/*
 * Returns the invitation list from ServerApiHelper for the session, or from a query over the whole
 * invitations table of the opened database, as the constructor flag chooses once. Any exception is
 * caught and kept for getException, and null is returned in place of a list, so a null result
 * means the error should be read.
 */
package ru.pelraro.calendar.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.Invitation;
import ru.pelraro.calendar.server.ServerApiHelper;

/**
 * Loads the invitations, from the server or from the database; a failure is kept for the screen.
 */
public class InvitationsLoader extends AsyncTaskLoader<List<Invitation>> {

    private final UserSession mSession;
    private final boolean mFromServer;
    private Exception mException;

    public InvitationsLoader(Context context, UserSession session, boolean fromServer) {
        super(context);
        mSession = session;
        mFromServer = fromServer;
    }

    public Exception getException() {
        return mException;
    }

    @Override
    public List<Invitation> loadInBackground() {
        // Cleared at the start so a failure from an earlier load is not reported after a later one
        // succeeds.
        mException = null;
        try {
            if (mFromServer) {
                return new ServerApiHelper().getInvitations(mSession);
            }
            return CursorParser.getInvitationList("SELECT * FROM invitations", CalendarApplication.openDatabase());
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }
}
