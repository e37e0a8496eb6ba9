/*
 * Base for the lookup of OAuth parameters by account type. Subclasses implement getParams and may
 * call useTestClientId to read a boolean switch from the default SharedPreferences.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ru.pelraro.OauthParams;
import ru.pelraro.util.log.Log;

public abstract class OauthParamsProvider {

	private static final Log LOG = Log.getLog(OauthParamsProvider.class);

    public abstract OauthParams getParams(String accountType, Context context);

    protected boolean useTestClientId(Context context, String key) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A key that is absent reads as false, so the regular client ids apply until the flag is
        // set.
        return preferences.getBoolean(key, false);
    }
}
