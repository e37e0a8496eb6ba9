/*
 * Sends an empty POST to api/v1/user/signup/confirm on the registration host and reports success
 * whatever the server answers.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.PostRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.Response;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "RegCapchaCmd", logLevel = Log.Level.V)
public class RegCapchaCmd extends PostRequest {
    private static final Log LOG = Log.getLog(RegCapchaCmd.class);

    public RegCapchaCmd(Context mContext) {
        super(new PreferenceHostProvider(mContext, "registration", R.string.registration_default_scheme, R.string.registration_default_host), mContext);
    }

    /**
     * No form fields are sent; a new empty list is returned on each call.
     */
    protected List<NameValuePair> prepareBodyParams() {
        return new ArrayList();
    }

    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.getUrlBuilder().appendPath("api").appendPath("v1").appendPath("user").appendPath("signup").appendPath("confirm").build();
    }

    /**
     * Sets OK without reading the HTTP code or the body, so this command's status cannot
     * distinguish a failed reply from a good one.
     */
    protected void processResponse(Response response) {
        setStatus(Request.ResponseStatus.OK);
    }

    protected String getLogTag() {
        return null;
    }
}
