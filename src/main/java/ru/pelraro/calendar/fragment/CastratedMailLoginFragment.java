/*
 * Login fragment that only allows default authentication. Any other Authenticator.Type is refused
 * with a toast, and authentication does not go ahead.
 */
package ru.pelraro.calendar.fragment;

import android.os.Bundle;
import android.widget.Toast;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.MailLoginFragment;
import ru.pelraro.calendar.R;

public class CastratedMailLoginFragment extends MailLoginFragment
{
	/**
	 * Stores the account type and the options Bundle under "accountType" and "extra_options".
	 */
	public static CastratedMailLoginFragment newInstance(final String accountType, final Bundle options)
	{
		CastratedMailLoginFragment loginFragment = new CastratedMailLoginFragment();
		Bundle args = new Bundle();
		args.putString("accountType", accountType);
		args.putBundle("extra_options", options);
		loginFragment.setArguments(args);
		return loginFragment;
	}

	@Override
	public void authenticate(String userName, String password, Authenticator.Type type, Bundle extras) 
	{
		if(type == Authenticator.Type.DEFAULT)
		{
			super.authenticate(userName, password, type, extras);
		}
		else
		{
			// Every non-default type lands here. It shows the network-error string and returns
			// without calling super, so no request is made.
			Toast.makeText(getActivity(), R.string.authenticator_network_error, Toast.LENGTH_SHORT).show();
		}
	}
}
