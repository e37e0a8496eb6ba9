/*
 * Gives RegistrationCmd its two commands for this sign-up flow, Signup and RequestCode, each built
 * with a bundle that carries device info.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "MobileSignUp", logLevel = Log.Level.V)
public class MobileSignUp extends RegistrationCmd {
    private static final Log LOG = Log.getLog(MobileSignUp.class);

    public MobileSignUp(Context context, AccountData accountData) {
        super(context, accountData);
    }

    RegCodeCmd createRegCodeCmd(AccountData accountData, Context context) {
        return new Signup(context, accountData, getRegBundle());
    }

    RegTokenCmd createRegTokenCmd(AccountData accountData, Context context) {
        return new RequestCode(context, accountData, getRegBundle());
    }

    /**
     * Builds a new bundle on each call, so the two commands never share one; it holds a
     * RegDeviceInfo made from getContext() under "deviceInfo".
     */
    private Bundle getRegBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("deviceInfo", new RegDeviceInfo(getContext()));
        return bundle;
    }
}
