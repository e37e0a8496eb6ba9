/*
 * Dialog fragment that lists domain strings and reports the tapped index to its host activity.
 * newInstance stores the title resource id and the string array in the arguments, so they survive
 * recreation. onCreateDialog builds the list from them, and clicks go to the listener captured in
 * onAttach and cleared in onDetach.
 */
package ru.pelraro.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import ru.pelraro.uikit.dialog.AlertDialog;

public class DomainsDialog extends DialogFragment
{
	private static final String EXTRA_TITLE = "title";
	protected static final String EXTRA_ACTIONS = "actions";
	private OnDomainItemClickListener mClickListener;

	public static DomainsDialog newInstance(int title, String[] actions)
	{
		final DomainsDialog fr = new DomainsDialog();
		fr.setArguments(getBundle(title, actions));
		return fr;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getInt(EXTRA_TITLE)).setAdapter(getListAdapter(), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// which is the position in the actions array, e.g. 0 for its first string.
				mClickListener.onDomainClick(which);
			}
		});
		return builder._create().getDialog();
	}

	/**
	 * title is a string resource id, read back with getInt and passed to setTitle.
	 */
	protected static Bundle getBundle(int title, String[] actions)
	{
		Bundle args = new Bundle();
		args.putStringArray(EXTRA_ACTIONS, actions);
		args.putInt(EXTRA_TITLE, title);
		return args;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement OnDomainItemClickListener, otherwise this cast throws
		// ClassCastException when the dialog attaches.
		mClickListener = (OnDomainItemClickListener) activity;
	}

	@Override
	public void onDetach()
	{
		// Cleared so the fragment holds no reference to the activity once detached.
		mClickListener = null;
		super.onDetach();
	}

	protected ListAdapter getListAdapter()
	{
		return new ArrayAdapter<String>(getActivity(), getSelectDialogItemId(), getArguments().getStringArray(EXTRA_ACTIONS)); 
	}

	protected static int getSelectDialogItemId()
	{
		return android.R.layout.select_dialog_item;
	}

	public interface OnDomainItemClickListener
	{
		void onDomainClick(int which);
	}
}
