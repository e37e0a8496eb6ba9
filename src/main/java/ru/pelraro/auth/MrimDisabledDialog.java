/*
 * Shows an alert dialog about a blocked login, with a button that opens an unblock page.
 * newInstance builds the dialog from getView, and getView fills its label from getLabel, which
 * highlights the login in a text colour. The positive button's listener keeps the context and the
 * login. On click it opens a URL built from the login and the current locale, then logs an
 * analytics event.
 */
package ru.pelraro.auth;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.Authenticator.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsLogger;
import ru.pelraro.uikit.dialog.AlertDialog;
import ru.pelraro.uikit.view.FontTextView;

public class MrimDisabledDialog {

    public static AlertDialog newInstance(final Context context, String login) {
        return new AlertDialog.Builder(context)
                .setIcon(0)
                .setView(getView(context, login))
                .setPositiveButton(context.getString(R.string.unblock), new PositiveButtonListener(context, login))
                ._create();
    }

    private static View getView(Context context, String login) {
        // Inflated with no parent because the dialog builder attaches the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.mrim_disabled_dialog, null);

        FontTextView blockingLabel = (FontTextView) view.findViewById(R.id.blocking_label);
        blockingLabel.setUseMultilineHeightComputing(true);
        blockingLabel.setText(getLabel(context, login));

        return view;
    }

    private static Spannable getLabel(Context context, String login) {
        String label = context.getString(R.string.mrim_disabled_label, login);
        Spannable labelSpan = new SpannableString(label);
        // Example: for the label "Account a@b is blocked" and the login "a@b", colorStart is 8 and
        // the span covers 8 to 11. Only the first occurrence is coloured. If the formatted label
        // does not contain the login, indexOf returns -1 and setSpan throws
        // IndexOutOfBoundsException.
        int colorStart = label.indexOf(login);
        labelSpan.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_primary_inverse)), colorStart, colorStart + login.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return labelSpan;
    }

    private static class PositiveButtonListener implements DialogInterface.OnClickListener {

        private final Context mContext;
        private final String mLogin;

        private PositiveButtonListener(Context context, String login) {
            mContext = context;
            mLogin = login;
        }

        @Analytics(name = "MrimDisabled", type = Analytics.Type.ACTION, params = {
                @Analytics.Param(name = "Action", value = "Unblock")
        })
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The URL comes from a string resource formatted with the login and the locale's
            // toString, for example "ru_RU". If it formats to an empty string, no browser is
            // launched.
            String unblockUrl = getContext().getString(R.string.mrim_disabled_url, mLogin, String.valueOf(getContext().getResources().getConfiguration().locale));
            if (!TextUtils.isEmpty(unblockUrl)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(unblockUrl));
                getContext().startActivity(intent);
            }
            // The event is logged whether or not a URL was opened, using the same name and Action
            // value as the @Analytics annotation.
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", String.valueOf("Unblock"));
            AnalyticsLogger.getEventLogger().logEvent("MrimDisabled_Action", params);
        }

        private Context getContext() {
            return mContext;
        }
    }
}
