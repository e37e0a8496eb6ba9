package ru.pelraro.calendar.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.server.ServerApiHelper;
import ru.pelraro.calendar.utils.container.Container;

/**
 * Loads the user's settings from the server; the stored user stands in when the server gives none.
 */
public class UserSettingsLoader extends AsyncTaskLoader<User> {

    private final UserSession mSession;
    private boolean mShouldLoad = true;

    public UserSettingsLoader(Context context, UserSession session) {
        super(context);
        mSession = session;
    }

    /**
     * Asks for one more load, for example after the settings were changed elsewhere.
     */
    public void setShouldLoad(boolean shouldLoad) {
        mShouldLoad = shouldLoad;
        if (shouldLoad) {
            onContentChanged();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mShouldLoad) {
            forceLoad();
        }
    }

    @Override
    public User loadInBackground() {
        mShouldLoad = false;
        User user = null;
        try {
            user = new ServerApiHelper().getUser(mSession);
        } catch (UnauthorizedException e) {
            e.printStackTrace();
        }
        return user != null ? user : Container.getsInstance().getUser();
    }
}
