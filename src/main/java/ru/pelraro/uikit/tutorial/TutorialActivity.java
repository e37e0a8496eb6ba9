/*
 * Sets up a screen whose toolbar acts as the support action bar in list navigation mode, with
 * DefaultSpinnerAdapter feeding the navigation dropdown. setSupportActionBar must run before
 * getSupportActionBar, otherwise there is no bar to configure. The options menu comes from
 * R.menu.test, and the settings item is consumed without further action.
 */
package ru.pelraro.uikit.tutorial;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SpinnerAdapter;

import ru.pelraro.uikit.R;

public class TutorialActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The title is hidden so the navigation spinner takes its place.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        SpinnerAdapter adapter = new DefaultSpinnerAdapter(getApplicationContext());
        // A null callback means choosing a navigation item triggers no handler here.
        actionBar.setListNavigationCallbacks(adapter, null);
        // Starts on "Android", the first item.
        actionBar.setSelectedNavigationItem(0);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.test, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true marks the item handled, so it does not reach the superclass.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
