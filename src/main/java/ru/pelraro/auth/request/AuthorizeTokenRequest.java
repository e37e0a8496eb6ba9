/*
 * Builds the account authorization URL from the host provider's base URL and the path
 * cgi-bin/auth. It appends the login and fixed mobile JSON flags, then every caller-supplied query
 * parameter. The rest of the request lifecycle is inherited from AuthorizeRequest, which calls
 * createUrl with the host provider.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "AuthorizeSecStepRequest")
public class AuthorizeTokenRequest extends AuthorizeRequest {

    private static final Log LOG = Log.getLog(AuthorizeTokenRequest.class);

    private final String mLogin;
    /**
     * Extra query parameters added after the fixed ones; a null map makes createUrl throw
     * NullPointerException.
     */
    private final Map<String, String> mQueryParams;


    public AuthorizeTokenRequest(Context context, HostProvider hostProvider, String login, Map<String, String> params) {
        super(context, hostProvider);
        mLogin = login;
        mQueryParams = params;
    }

    @Override
    protected Uri createUrl(HostProvider provider) {
        Uri.Builder builder = provider.getUrlBuilder()
                .appendPath("cgi-bin").appendPath("auth").appendQueryParameter("Login", mLogin)
                .appendQueryParameter("mobile", String.valueOf(1))
                .appendQueryParameter("simple", String.valueOf(1))
                .appendQueryParameter("useragent", "android")
                .appendQueryParameter("mob_json", String.valueOf(1));
        // Appended rather than merged, so a key such as "mobile" in the map yields that parameter
        // twice in the URL.
        for (Map.Entry<String, String> e : mQueryParams.entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build();
    }

    @Override
    protected String getLogTag() {
        // Matches the LogConfig tag above, not the class name.
        return "AuthorizeSecStepRequest";
    }

}
