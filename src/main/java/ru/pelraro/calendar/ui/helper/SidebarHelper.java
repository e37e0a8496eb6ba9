/*
 * Runs the navigation sidebar of a FragmentActivity: it wires the invitations, add and edit
 * buttons and fills a sticky-header list. The list holds five fixed account options plus
 * calendars, which a Loader reads in the background. onLoadFinished hands the calendars to the
 * adapter. Item clicks dispatch by EntityType. Toggling a calendar flips it in memory, writes the
 * new state to the database on an AsyncTask and notifies the OnCalendarStateChangeListener.
 * Deleting a calendar goes through a confirm dialog guarded by mDeleteCalendarMode. mEditMode is
 * shared between the edit button, defaultState and the loader callback, and is pushed to the
 * adapter after every reload.
 */
package ru.pelraro.calendar.ui.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.CalendarActivity;
import ru.pelraro.calendar.activity.InvitationsListActivity;
import ru.pelraro.calendar.adapter.SidebarOptionsAdapter;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.entities.Calendar;
import ru.pelraro.calendar.entities.SidebarItem;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.EntityType;
import ru.pelraro.calendar.enums.FlurryEvent;
import ru.pelraro.calendar.enums.TableDisabledCalendars;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.library.utils.RobotoFontFactory;
import ru.pelraro.calendar.library.utils.RobotoFontHelper;
import ru.pelraro.calendar.listeners.OnHttpRequestResult;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.managers.CalendarAccountManager;
import ru.pelraro.calendar.managers.OfflineManager;
import ru.pelraro.calendar.ui.sidebar.SideBarLayout;
import ru.pelraro.calendar.ui.sidebar.SidebarListener;
import ru.pelraro.calendar.ui.stickylistheaders.StickyListHeadersListView;
import ru.pelraro.calendar.utils.FlurryWorker;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.container.Container;
import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.calendar.utils.ui.DialogHelper;

public class SidebarHelper implements View.OnClickListener, SidebarOptionsAdapter.OnCalendarItemClickListener,
		OnHttpRequestResult, LoaderManager.LoaderCallbacks<List<SidebarItem>> {

	public interface OnExitListener {
		public void onExit();
	}

	public interface OnCalendarStateChangeListener {

		public void onCalendarChanged();

	}

	private final FragmentActivity mActivity;
	private SidebarListener mSidebarListener;
	private OfflineManager mOfflineManager;
	private Container mContainer;
	private ImageButton mAddCalendarButton;
	private ImageButton mEditCalendarButton;
	private TextView mCountInvitationsBtn;
	private boolean mEditMode;
	private StickyListHeadersListView mListView;
	private OnExitListener mOnExitListener;
	private SidebarOptionsAdapter mAdapter;
	private SideBarLayout mSidebar;
	private boolean mDeleteCalendarMode;
	private OnOfflineTaskListener mTaskListener;

	private final int mSidebarResource;
	private OnCalendarStateChangeListener mCalendarStateListener;
	private final Resources mRes;
	private final Handler mHandler;

	/**
	 * init must run before the adapter is attached because it sets mListView. The adapter starts
	 * with only the account options; calendars arrive after populate() triggers the loader.
	 */
	public SidebarHelper(FragmentActivity activity, int sidebarResource, OfflineManager offlineManager) {
		mActivity = activity;
		mSidebarResource = sidebarResource;
		mOfflineManager = offlineManager;
		mRes = this.mActivity.getResources();
		mContainer = Container.getsInstance();
		mHandler = new Handler();

		init(activity);

		List<SidebarItem> sidebarItems = populateAccountOptions();
		mAdapter = new SidebarOptionsAdapter(mActivity.getApplicationContext(), sidebarItems, this);
		mAdapter.setEditMode(mEditMode);
		mListView.setAdapter(mAdapter);
	}

	public void setOnCalendarStateChangeListener(OnCalendarStateChangeListener listener) {
		this.mCalendarStateListener = listener;
	}

	public void setOnTaskListener(OnOfflineTaskListener onTheTaskListener) {
		mTaskListener = onTheTaskListener;
	}

	@Override
	public void onSettingsCalendar(SidebarItem item) {
		// Edit mode is left first, then the form opens with the calendar's uid, so
		// CalendarActivity gets the UID extra and opens in edit mode.
		defaultState();
		openAddCalendarForm(item.getCalendar().getUid());
	}

	@Override
	public void onSidebarItemClicked(SidebarItem item) {
		processItemClicked(item);
	}

	@Override
	public void onDeleteCalendar(final SidebarItem item) {
		// The flag stops a second dialog from stacking while one is open; it is cleared on
		// confirm, on cancel and on the error path.
		if (!mDeleteCalendarMode) {
			mDeleteCalendarMode = true;
			// Deletion is allowed only while more than one calendar is listed. With a single
			// calendar an error dialog is shown instead, so the last calendar cannot be removed
			// here.
			if (mAdapter.getCalendarsCount() > 1) {
				DialogHelper.showConfirmDialog(this.mActivity,
						mRes.getString(R.string.dlg_msg__delete_calender), null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FlurryWorker.sendEvent(FlurryEvent.CALENDARS_DELETED);
								// Clears the stored last-calendar preference first when it points
								// at the calendar being deleted.
								defaultLastCalendar(item.getCalendar().getUid());
								// The removal is queued through OfflineManager with mTaskListener.
								// The adapter row is then removed locally, without waiting for a
								// reload.
								mOfflineManager.processEntity(item.getCalendar(), Task.REMOVE_CALENDAR, mTaskListener);
								invokeOnCalendarChanged();
								mAdapter.setEditMode(false);
								mAdapter.removeCalendar(item);
								defaultState();
								mDeleteCalendarMode = false;
								dialog.dismiss();
							}
						}, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mDeleteCalendarMode = false;
							}
						});
			} else {
				DialogHelper.showErrorDialog(this.mActivity, mRes.getString(R.string.err__delete_calendar), null);
				mDeleteCalendarMode = false;
			}
		}
	}

	/**
	 * The sidebar and list are found in the activity's layout, so the activity's content view must
	 * already be set. All three buttons route to this object's onClick.
	 */
	public void init(Context ctx) {
		this.mSidebar = (SideBarLayout) mActivity.findViewById(mSidebarResource);
		this.mListView = (StickyListHeadersListView) mActivity.findViewById(R.id.list__sidebar);

		mCountInvitationsBtn = (TextView) mActivity.findViewById(R.id.btn__notifications);
		Typeface font = RobotoFontFactory.getInstance().getFont(ctx, RobotoFontHelper.getFontPath(3));
		mCountInvitationsBtn.setTypeface(font);
		mCountInvitationsBtn.setOnClickListener(this);

		mAddCalendarButton = (ImageButton) mActivity.findViewById(R.id.ic__navigation_plus);
		mAddCalendarButton.setOnClickListener(this);
		mEditCalendarButton = (ImageButton) mActivity.findViewById(R.id.ic__navigation_edit);
		mEditCalendarButton.setOnClickListener(this);
	}

	public void setSidebarListener(SidebarListener sidebarListener) {
		this.mSidebarListener = sidebarListener;
		// mSidebar is set in init, which the constructor runs, so this can be called any time
		// after construction.
		this.mSidebar.setListener(this.mSidebarListener);
	}

	public void populate() {
		loadOptions();
	}
	
	/**
	 * mEditMode changes at once, but the icon and adapter update is posted to mHandler. That
	 * Handler is bound to the thread that built this helper, so the update runs there. The
	 * runnable reads mEditMode when it runs, not when it is posted.
	 */
	public void defaultState() {
		mEditMode = false;
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mEditCalendarButton.setImageResource(R.drawable.ic_drawer_ab_edit);
				mAdapter.setEditMode(mEditMode);
				
			}
		});
		
	}

	public SideBarLayout getLayout() {
		return this.mSidebar;
	}

	public void showSidebarViews(boolean willShow) {
		// Only opening does anything: it reloads the calendars on every open. Passing false leaves
		// the list as it is.
		if (willShow) {
			FlurryWorker.sendEvent(FlurryEvent.VIEW_MAIN_MENU);
			mListView.setVisibility(View.VISIBLE);
			populate();
		}
	}

	@Override
	public void onRequestCompleted(Task task, Object result) {
		// Any completed request reloads the calendar list, whatever the task was.
		loadOptions();
	}

	@Override
	public void onRequestError(Exception e) {
		CalendarApplication.CrashReporter.sendException(e);
	}

	public void updateCalendarsAfterChanging() {
		populate();
	}

	/**
	 * All five items share the account header, and their order here (settings, sync, help,
	 * feedback, exit) is the order the list receives them in.
	 */
	private List<SidebarItem> populateAccountOptions() {
		List<SidebarItem> items = new ArrayList<SidebarItem>();

		SidebarItem settings = new SidebarItem();
		settings.setHeader(R.string.label__category_account);
		settings.setIcAction(R.drawable.ic_settings);
		settings.setTitle(mRes.getString(R.string.label__option_settings));
		settings.setType(EntityType.SETTINGS);
		items.add(settings);

		SidebarItem sync = new SidebarItem();
		sync.setHeader(R.string.label__category_account);
		sync.setTitle(mRes.getString(R.string.label__option_sync));
		sync.setIcAction(R.drawable.sync);
		sync.setType(EntityType.SYNC);
		items.add(sync);

		SidebarItem help = new SidebarItem();
		help.setHeader(R.string.label__category_account);
		help.setIcAction(R.drawable.ic_help);
		help.setTitle(mRes.getString(R.string.label__option_help));
		help.setType(EntityType.HELP);
		items.add(help);

		SidebarItem feedback = new SidebarItem();
		feedback.setHeader(R.string.label__category_account);
		feedback.setIcAction(R.drawable.ic_feedback);
		feedback.setTitle(mRes.getString(R.string.label__option_feedback));
		feedback.setType(EntityType.FEEDBACK);
		items.add(feedback);

		SidebarItem exit = new SidebarItem();
		exit.setHeader(R.string.label__category_account);
		exit.setIcAction(R.drawable.ic_exit);
		exit.setTitle(mRes.getString(R.string.label__option_exit));
		exit.setType(EntityType.EXIT);
		items.add(exit);

		return items;
	}

	public void processItemClicked(SidebarItem item) {
		switch (item.getType()) {
		case CALENDAR:
			changeCalendar(item.getCalendar());
			break;
		case SETTINGS:
			CalendarAccountManager.settings(mActivity);
			break;
		case EXIT:
			FlurryWorker.sendEvent(FlurryEvent.LOGOUT);
			// The logged duration covers only the onExit callback. If no exit listener is set it
			// measures almost nothing.
			long startTime = System.currentTimeMillis();
			if (mOnExitListener != null) {
				mOnExitListener.onExit();
			}
			L.verbose("Performance. Logout2 : [%d]", ((System.currentTimeMillis() - startTime)));
			break;
		case HELP:
			CalendarAccountManager.help(mActivity);
			break;
		case FEEDBACK:
			CalendarAccountManager.feedback(mActivity);
			break;
		case SYNC:
			CalendarAccountManager.syncAll(mActivity);
			break;
		// Any other type is ignored.
		default:
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn__notifications:
			// Each button acts only while mSidebar.isOpening() is true; otherwise the click is
			// dropped.
			if (mSidebar.isOpening()) {
				FlurryWorker.sendEvent(FlurryEvent.VIEW_INVITES_FROM_MENU);
				// The result reaches the activity's onActivityResult with request code 1008.
				mActivity.startActivityForResult(new Intent(mActivity.getApplicationContext(),
						InvitationsListActivity.class), 1008);
			}
			break;
		case R.id.ic__navigation_plus:
			if (mSidebar.isOpening()) {
				openAddCalendarForm(null);
			}
			break;
		case R.id.ic__navigation_edit:
			if (mSidebar.isOpening()) {
				// Turning edit mode on changes the icon and adapter directly. Turning it off goes
				// through defaultState, so that update is posted to the handler.
				mEditMode = !mEditMode;
				if (mEditMode) {
					enableEditMode();
				} else {
					disableEditMode();
				}
			}
			break;
		default:
		}
	}

	private void changeCalendar(final Calendar calendar) {
		// The flip happens in memory first, so the adapter redraw and the listener see the new
		// state before the background write finishes.
		calendar.setEnabled(!calendar.isEnabled());

		if (calendar.isEnabled()) {
			FlurryWorker.sendEvent(FlurryEvent.CALENDARS_ON);
		} else {
			FlurryWorker.sendEvent(FlurryEvent.CALENDARS_OFF);
		}
		L.verbose("changeCalendar. Calendar : [%s], Enabled : [%s]", calendar.getSummary(),
				calendar.isEnabled());

		// The task captures uid and the new state at creation, so a later toggle starts its own
		// task with its own value.
		UpdateCalendarTask task = new UpdateCalendarTask(calendar.getUid(), calendar.isEnabled());
		task.execute();

		mAdapter.notifyDataSetChanged();
		invokeOnCalendarChanged();
	}

	private void enableEditMode() {
		mEditCalendarButton.setImageResource(R.drawable.ic_read_only);
		mAdapter.setEditMode(true);
	}

	private void disableEditMode() {
		defaultState();
	}

	class UpdateCalendarTask extends AsyncTask<Void, Void, Void> {

		String uid;
		boolean enabled;

		UpdateCalendarTask(String uid, boolean enabled) {
			this.uid = uid;
			this.enabled = enabled;
		}

		@Override
		protected Void doInBackground(Void... params) {
			CalendarDatabase db = CalendarApplication.openDatabase();
			db.setCalendarEnabled(uid, enabled);
			return null;
		}

	}

	public void showNotificationButton(int countOfNotification) {
		// Zero hides the badge. Any other count, negative included, shows it with the plural
		// string; the count is both the plural quantity and the format argument.
		if (countOfNotification == 0) {
			mCountInvitationsBtn.setVisibility(View.GONE);
		} else {
			mCountInvitationsBtn.setVisibility(View.VISIBLE);
			mCountInvitationsBtn.setText(CalendarApplication.mPluralResources.getQuantityString(R.plurals.notifications,
					countOfNotification, countOfNotification));
		}
	}

	private void invokeOnCalendarChanged() {
		if (mCalendarStateListener != null) {
			mCalendarStateListener.onCalendarChanged();
		}
	}

	private void openAddCalendarForm(String uid) {
		Intent i = new Intent(mActivity.getApplicationContext(), CalendarActivity.class);
		// A null or empty uid opens an empty form and logs an add event. Otherwise the uid is
		// passed as an extra and an edit event is logged. The result returns with request code
		// 1002.
		if (!TextUtils.isEmpty(uid)) {
			FlurryWorker.sendEvent(FlurryEvent.VIEW_CALENDARS_EDIT);
			i.putExtra("biz.cactussoft.mail.calendar.extras.UID", uid);
		} else {
			FlurryWorker.sendEvent(FlurryEvent.CALENDARS_ADDED);
		}
		mActivity.startActivityForResult(i, 1002);
	}

	private void loadOptions() {
		LoaderManager loaderManager = mActivity.getSupportLoaderManager();
		// initLoader reuses loader 1000 once it exists. The anonymous AsyncTaskLoader does not
		// start itself from onStartLoading, so forceLoad is what actually runs loadInBackground on
		// each call.
		loaderManager.<List<SidebarItem>> initLoader(1000, null, this).forceLoad();
	}

	private void defaultLastCalendar(String uid) {
		PrefUtil pref = PrefUtil.getInstance(mActivity.getApplicationContext());
		String currentUid = pref.loadString("Last_calendar", null);
		// Nothing changes when no calendar is stored. When the deleted uid matches, the preference
		// is overwritten with an empty string rather than removed.
		if (!TextUtils.isEmpty(currentUid)) {
			if (uid.equals(currentUid)) {
				pref.saveString("Last_calendar", "");
			}
		}
	}

	public void setOnExitListener(OnExitListener onExitListener) {
		this.mOnExitListener = onExitListener;
	}

	public Context getContext() {
		return mActivity;
	}

	@Override
	public Loader<List<SidebarItem>> onCreateLoader(int id, Bundle args) {

		return new AsyncTaskLoader<List<SidebarItem>>(getContext()) {
			@Override
			public List<SidebarItem> loadInBackground() {
				// With no user the list stays empty, and the adapter receives no calendars.
				List<SidebarItem> result = new LinkedList<SidebarItem>();
				User user = mContainer.getUser();
				if (user != null) {
					// quotes are doubled so the e-mail stays a literal inside the SQL string
					String email = user.getEmail();
					String escapedEmail = email == null ? null : email.replace("'", "''");

					// Own calendars whose category is not public. The three queries fill the
					// result in order (private, common, events), each sorted by summary. An own
					// calendar with category shared therefore shows up only here.
					String sqlPrivate = String.format(
							"SELECT uid, summary, c.color, attendees, owner FROM calendars, colors as c "
									+ "WHERE " + "calendars.color=c.id AND owner='%s' " + "AND category!='public' "
									+ "AND deleted='0' " + "order by summary", escapedEmail);

					populateCalendars(sqlPrivate, R.string.label__category_private, result);

					// Other owners' calendars with category shared. A foreign calendar whose
					// category is neither shared nor public matches no query and is not listed.
					String sqlCommon = String.format(
							"SELECT uid, summary, c.color, attendees, owner FROM calendars, colors as c "
									+ "WHERE "
									+ "calendars.color=c.id AND owner!='%s' "
									+ "AND category='shared' "
									+ " AND deleted='0' "
									+ "order by summary", escapedEmail);

					populateCalendars(sqlCommon, R.string.label__category_common, result);

					// Public calendars are listed whatever their owner, so this query needs no
					// e-mail.
					String sqlEvents = "SELECT uid, summary, c.color, attendees, owner "
							+ "FROM calendars, colors as c WHERE " + "calendars.color=c.id " + "AND category='public' "
							+ "AND deleted='0' " + "order by summary";

					populateCalendars(sqlEvents, R.string.label__category_events, result);

					// Runs after all three sections are filled, so the disabled marks reach every
					// listed calendar.
					populateEnabled(result);
				}
				return result;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<SidebarItem>> loader, List<SidebarItem> data) {
		// The current mEditMode is sent along with the new list, so a reload during editing keeps
		// the adapter in the same mode.
		mAdapter.updateCalendars(data);
		mAdapter.setEditMode(mEditMode);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Nothing is cleared on reset; the adapter keeps its last list.
	 */
	@Override
	public void onLoaderReset(Loader<List<SidebarItem>> loader) {

	}

	private void populateCalendars(String sql, int headerInt, List<SidebarItem> results) {
		// A null cursor adds nothing. Otherwise the cursor is closed in finally even if a row
		// fails to parse.
		Cursor c = mOfflineManager.getDatabase().query(sql);
		if (c != null) {
			try {
				if (c.moveToFirst()) {

					do {
						Calendar calendar = new Calendar(c);
						SidebarItem item = new SidebarItem();
						item.setTitle(calendar.getSummary());
						item.setHeader(headerInt);

						String colorStr = c.getString(c.getColumnIndex("color"));
						// Color.parseColor accepts forms such as "#RRGGBB". For example, "#FF0000"
						// gives 0xFFFF0000. Text it cannot parse throws IllegalArgumentException,
						// which ends this load.
						item.setIcColor(Color.parseColor(colorStr));

						// Shared calendars also get a user logo next to their color.
						if (calendar.isShared()) {
							item.setIcLogo(R.drawable.ic_user);
						}
						item.setType(EntityType.CALENDAR);
						item.setCalendar(calendar);
						results.add(item);

					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}
	}

	// every calendar whose uid is stored in enabled_calendars is marked as disabled
	private void populateEnabled(List<SidebarItem> calendars) {
		Cursor c = mOfflineManager.getDatabase().query("SELECT uid FROM enabled_calendars");
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						// getColumnIndexOrThrow fails loudly if the query lacks the column named
						// by TableDisabledCalendars.COLUMN_UID.
						String uid = c.getString(c.getColumnIndexOrThrow(TableDisabledCalendars.COLUMN_UID.getName()));
						// Each stored uid is matched against every item, so the cost is rows times
						// items. Matching only sets enabled to false; it never sets it back to
						// true.
						for (SidebarItem calendar : calendars) {
							if (calendar.getCalendar().getUid().equals(uid)) {
								calendar.getCalendar().setEnabled(false);
							}
						}

					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}

	}
}
