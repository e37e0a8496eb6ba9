/*
 * Confirmation screen whose auth delegate, on success, returns the received mpop value to the
 * caller inside the result extras and then finishes; account switching does nothing.
 */
package ru.pelraro.calendar.activity;

import android.content.Intent;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

import ru.pelraro.auth.BaseAuthActivity;
import ru.pelraro.registration.ui.AuthDelegate;
import ru.pelraro.registration.ui.ConfirmationActivity;

public class MailRuConfirmationActivity extends ConfirmationActivity {

	public static String EXT_MPOP = "mpop";

	@Override
	@NotNull
	protected AuthDelegate createDelegate() {
		return new AuthDelegate() {

			@Override
			public void onAuthSucceeded(BaseAuthActivity activity, String mpop, String accessToken, Bundle data) {
				Intent i = new Intent();
				// Written into the delegate's data bundle, so data must not be null; the caller
				// reads it under EXT_MPOP with RESULT_OK.
				data.putString(EXT_MPOP, mpop);
				i.putExtras(data);
				activity.setResult(RESULT_OK, i);
				activity.finish();
			}

			@Override
			public void swithToAccount(String email, BaseAuthActivity activity) {}
		};
	}

}
