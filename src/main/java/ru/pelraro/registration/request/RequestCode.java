/*
 * Token request identical to RegTokenCmd except that the target it sends is "user/signup/mobile".
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "RequestCode", logLevel = Log.Level.V)
public class RequestCode extends RegTokenCmd {

    /**
     * Passed as the token target in place of RegTokenCmd's default "user/signup".
     */
    private static final String TOKEN_TARGET = "user/signup/mobile";

    public RequestCode(Context context, AccountData accountData, Bundle extra) {
        super(context, accountData, TOKEN_TARGET, extra);
    }
}
