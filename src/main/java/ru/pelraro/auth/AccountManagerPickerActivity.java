/*
 * Shows the names passed in EXTRA_ACCOUNTS as a plain one-line list. A tap finishes the screen
 * with RESULT_OK and the tapped name in EXTRA_SELECTED_ACCOUNT; leaving without a tap keeps the
 * activity's default result, RESULT_CANCELED.
 */
package ru.pelraro.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lets the user pick one of the device accounts given in the extra "accounts"; the chosen name
 * is returned in "selected_account".
 */
public class AccountManagerPickerActivity extends BaseActionBarActivity {

    public static final String EXTRA_ACCOUNTS = "accounts";
    public static final String EXTRA_SELECTED_ACCOUNT = "selected_account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] accounts = getIntent().getStringArrayExtra(EXTRA_ACCOUNTS);
        ListView list = new ListView(this);
        // A missing extra becomes an empty list, so no item can be tapped and the null array is
        // never indexed below.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                accounts == null ? new String[0] : accounts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built on this same array, so position always indexes a real
                // entry.
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECTED_ACCOUNT, accounts[position]));
                finish();
            }
        });
        setContentView(list);
    }
}
