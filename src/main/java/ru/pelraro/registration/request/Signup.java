/*
 * Sign-up command that keeps the registration code command's behaviour and changes only the
 * endpoint, which is the host provider's base URL with api/v1/user/signup/mobile appended.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "Signup")
public class Signup extends RegCodeCmd {

    private static final Log LOG = Log.getLog(Signup.class);

    public Signup(Context context, AccountData acData, Bundle extra) {
        super(context, acData, extra);
    }

    /**
     * Builds the URL from the given provider's URL builder each time it is called.
     */
    @Override
    protected Uri createUrl(HostProvider mHostProvider) {
        return mHostProvider.getUrlBuilder().appendPath("api")
                .appendPath("v1").appendPath("user").appendPath("signup")
                .appendPath("mobile").build();
    }
}
