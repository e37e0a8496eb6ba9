package ru.pelraro.calendar.fragment;

import android.os.Bundle;
import android.widget.Toast;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.MailLoginFragment;
import ru.pelraro.calendar.R;

/**
 * Login screen that lets only the DEFAULT authenticator type go through to the inherited login;
 * any other type shows a network-error toast instead.
 */
public class CalendarLoginFragment extends MailLoginFragment {
    public CalendarLoginFragment() {
        super();
    }

    /**
     * Stores the account type under "accountType" and the options under "extra_options" as the
     * fragment arguments.
     */
    public static CalendarLoginFragment newInstance(String pAccountName, Bundle pOptions) {
        final CalendarLoginFragment f = new CalendarLoginFragment();
        final Bundle b = new Bundle();
        b.putString("accountType", pAccountName);
        b.putBundle("extra_options", pOptions);
        f.setArguments(b);
        return f;
    }

    @Override
    public void authenticate(String mailDomain, String password, Authenticator.Type type, Bundle options) {
        if (type == Authenticator.Type.DEFAULT) {
            super.authenticate(mailDomain, password, type, options);
        } else {
            Toast.makeText(getActivity(), R.string.authenticator_network_error, Toast.LENGTH_SHORT).show();
        }
    }
}
