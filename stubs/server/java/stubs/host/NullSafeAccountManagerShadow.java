/*
 * Part of the Robolectric host, not of the app: the platform's AccountManager keeps a user-data value
 * of null as "no value", while Robolectric's shadow calls toString() on each value. This shadow leaves
 * the null values out, as the platform stores them. Named in src/test/resources/robolectric.properties.
 */
package stubs.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class NullSafeAccountManagerShadow extends ShadowAccountManager {

    @Implementation
    @Override
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        Bundle values = new Bundle();
        if (userdata != null) {
            for (String key : userdata.keySet()) {
                if (userdata.get(key) != null) {
                    values.putString(key, userdata.get(key).toString());
                }
            }
        }
        return super.addAccountExplicitly(account, password, values);
    }
}
