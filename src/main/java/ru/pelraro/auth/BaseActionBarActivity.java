/*
 * Base activity that installs the layout's toolbar as the action bar and finishes the activity
 * when the home button is pressed, unless a subclass overrides onToolbarHomeButtonClicked.
 */
package ru.pelraro.auth;

import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.pelraro.Authenticator.R;

public class BaseActionBarActivity extends ActionBarActivity
{
	protected void initActionBar()
	{
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		// Layouts without R.id.toolbar are skipped and get no action bar from here.
		if(toolbar != null)
		{
			// The icon is captured before setSupportActionBar and reapplied afterwards, so the
			// toolbar keeps the icon it already had.
			Drawable navigationIcon = toolbar.getNavigationIcon();

			setSupportActionBar(toolbar);

			toolbar.setNavigationIcon(navigationIcon);
		}
	}

	protected void onToolbarHomeButtonClicked()
	{
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch(item.getItemId())
		{
		case android.R.id.home:
			onToolbarHomeButtonClicked();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
