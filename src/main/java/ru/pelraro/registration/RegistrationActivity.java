/*
 * Screen that loads the registration layout and action bar and logs a "Registration_View"
 * analytics event on creation.
 */
package ru.pelraro.registration;

import android.os.Bundle;

import java.util.LinkedHashMap;

import ru.pelraro.Authenticator.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.auth.BaseActionBarActivity;

public class RegistrationActivity extends BaseActionBarActivity
{
	@Override
	@Analytics(name = "Registration", type = Analytics.Type.VIEW)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		initActionBar();
		// The event carries no parameters; the map is left empty.
		LinkedHashMap<String,String> params = new LinkedHashMap<>();
		AnalyticsLogger.getEventLogger().logEvent("Registration_View", params);
	}
}
