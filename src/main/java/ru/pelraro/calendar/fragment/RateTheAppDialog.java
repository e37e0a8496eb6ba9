/*
 * Decides once per fresh creation whether to show a rating prompt, keeping a launch counter and a
 * done flag in PrefUtil. onCreate asks isTimeToAsk, which counts the launch. If the answer is no,
 * the fragment turns off its dialog and removes itself in onStart. The buttons either set the done
 * flag, with rating also opening the store page, or restart the count.
 */
package ru.pelraro.calendar.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.ui.DialogHelper;

/**
 * Asks the user to rate the app. Home shows it on every first create; the dialog itself counts
 * the launches and appears only every LAUNCHES_BEFORE_ASKING-th one, until the user rates the app
 * or answers "never".
 */
public class RateTheAppDialog extends DialogFragment {

    /**
     * With 5, launches 1 to 4 are only counted; the fifth returns true and resets the count to 0.
     */
    private static final int LAUNCHES_BEFORE_ASKING = 5;

    private static final String PREF_LAUNCHES = "rate_launches";

    private static final String PREF_DONE = "rate_done";

    public static RateTheAppDialog newInstance() {
        return new RateTheAppDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh creation counts a launch. On re-creation DialogFragment restores its own
        // showsDialog state, so a rotation neither counts twice nor asks again.
        if (savedInstanceState == null) {
            setShowsDialog(isTimeToAsk(getActivity()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Not shown this time: nothing to keep.
        if (!getShowsDialog()) {
            // commitAllowingStateLoss keeps the removal from throwing if the state is already
            // saved; losing the removal only leaves behind a fragment with no dialog.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context outlives the activity, which may already be gone when a button
        // handler runs.
        final Context context = getActivity().getApplicationContext();
        AlertDialog.Builder builder = DialogHelper.createBuilder(getActivity());
        builder.setTitle(R.string.label__rate_title);
        builder.setMessage(R.string.label__rate_message);
        builder.setPositiveButton(R.string.btn__rate, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PrefUtil.getInstance(context).saveBoolean(PREF_DONE, true);
                openStorePage(context);
            }
        });
        builder.setNeutralButton(R.string.btn__rate_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Keeps the count at 0, so a full new round of launches passes before the next
                // prompt. A dismissal by back leaves the same reset already made in isTimeToAsk.
                PrefUtil.getInstance(context).saveInt(PREF_LAUNCHES, 0);
            }
        });
        builder.setNegativeButton(R.string.btn__rate_never, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Shares the flag with rating, so isTimeToAsk returns false from then on.
                PrefUtil.getInstance(context).saveBoolean(PREF_DONE, true);
            }
        });
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed by a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Counts this launch; true once enough launches have passed since the last answer.
     */
    private static boolean isTimeToAsk(Context context) {
        PrefUtil pref = PrefUtil.getInstance(context);
        if (pref.loadBoolean(PREF_DONE, false)) {
            return false;
        }
        // Example: a stored 3 becomes 4, is saved, and the method returns false.
        int launches = pref.loadInt(PREF_LAUNCHES, 0) + 1;
        if (launches >= LAUNCHES_BEFORE_ASKING) {
            pref.saveInt(PREF_LAUNCHES, 0);
            return true;
        }
        pref.saveInt(PREF_LAUNCHES, launches);
        return false;
    }

    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // Required to start an activity from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles the market: scheme, the same intent is retried with the web page
            // address.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }
}
