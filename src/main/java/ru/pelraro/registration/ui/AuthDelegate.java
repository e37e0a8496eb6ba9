/*
 * Base for a helper tied to one BaseAuthActivity subtype: subclasses decide how to switch accounts
 * and what to do after authentication. The base supplies a fixed account type and a Bundle with
 * the AppsFlyer device id under "extenid".
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

import ru.pelraro.auth.BaseAuthActivity;

public abstract class AuthDelegate<T extends BaseAuthActivity> {

    public abstract void swithToAccount(String login, T activity);

    public String getAccountType() {
        return "ru.pelraro";
    }

    public Bundle getExtraAuthParameters(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("extenid", AppsFlyerLib.getAppsFlyerUID(context));
        return bundle;
    }

    public abstract void onAuthSucceeded(T activity, String cookie, String body, Bundle extraAuthParameter);
}
