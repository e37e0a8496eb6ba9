package ru.pelraro.calendar.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import ru.pelraro.calendar.R;
import ru.pelraro.calendar.activity.HomeActivity;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.Todo;
import ru.pelraro.calendar.enums.Entities;
import ru.pelraro.calendar.enums.Status;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.listeners.OnOfflineTaskListener;
import ru.pelraro.calendar.managers.OfflineManager;
import ru.pelraro.calendar.utils.C;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.IntentHelper;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.SmartContainerLoader;
import ru.pelraro.calendar.utils.SmartTimeBorder;
import ru.pelraro.calendar.utils.date.DateTimeUtil;
import ru.pelraro.calendar.utils.entity.EntityUtil;
import ru.pelraro.calendar.utils.log.L;

public class CalendarWidget extends AppWidgetProvider implements OnOfflineTaskListener {

	/**
	 * Request code of the PendingIntent template that opens HomeActivity from list rows. With a
	 * fixed code and FLAG_UPDATE_CURRENT, all widget instances share one pending intent and each
	 * rebuild refreshes its extras.
	 */
	private static final int REQUEST_CODE_CREATE_ADAPTER = 12345678;

	/**
	 * Set by the receiver when a clock or time-zone change moved the current day. The next
	 * detected day change is then treated as caused by that clock change: it only consumes the
	 * flag and skips the container-clean broadcast. It is static so that provider instances and
	 * the receiver see the same value.
	 */
	private static boolean isTimezoneChanged;

	/**
	 * Request code passed to CalendarUtil when registering the day-change alarm aimed at this
	 * provider.
	 */
	private final static int CODE_WIDGET_ALARM_MANAGER = 123457;

	/**
	 * Kept static because a manifest receiver such as this provider gets a new instance per
	 * broadcast. The object registered in onEnabled must be the same one unregistered in
	 * onDisabled. Being an inner class, it holds the provider instance that created it.
	 */
	private static DateTimezoneChangedReceiver sDateTimezoneReceiver;

	/**
	 * Prevents registering the receiver twice. unregisterReceivers resets it.
	 */
	private static boolean isReceiverInitialized;

	/**
	 * Start of the day as last seen through DateTimeUtil.getTodayInMillis, taken when the class
	 * loads. A later call returning a different value means the day has changed.
	 */
	private static long sTodayInMillis = DateTimeUtil.getTodayInMillis();
	/**
	 * True from API 11 onward, where RemoteViews can host a list adapter. It selects between the
	 * remote list and the WidgetUpdater rows.
	 */
	private boolean isAndroidOsAllowWorkWithListView;

	/**
	 * Actions for the runtime-registered receiver. ACTION_TIME_TICK is delivered only to receivers
	 * registered in code, not to ones declared in the manifest.
	 */
	private static IntentFilter sIntentFilter;

	static {
		sIntentFilter = new IntentFilter();
		sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
	}

	/**
	 * Context from the most recent callback on this instance. onOfflineTaskProcessed sends its
	 * self-broadcast through it, so that callback depends on one of the lifecycle methods having
	 * run on this instance first. onDisabled clears it.
	 */
	private Context context;

	/**
	 * Last entity OfflineManager reported. A repeated report of an equal entity does not trigger
	 * another refresh.
	 */
	private BaseEntity mLastUpdatedEntity;

	/**
	 * Creates the shared receiver only for the first instance in the process. Every instance then
	 * repeats the OS version check.
	 */
	public CalendarWidget() {
		if (sDateTimezoneReceiver == null) {
			sDateTimezoneReceiver = new DateTimezoneChangedReceiver();
		}
		isAndroidOsAllowWorkWithListView = OSSystemHelper.OS_VERSION >= OSSystemHelper.OsVersion.OS_3_0.getIntVersion();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stored before anything else so that the custom actions, which super.onReceive does not
		// dispatch to a callback, still leave a context for the later offline-task callback.
		this.context = context;
		super.onReceive(context, intent);
		
		L.verbose("Widget. onReceive. Action : [%s]", intent.getAction());
		
		String action = intent.getAction();

        // Sent for every broadcast, including this widget's own update and tap actions, before any
        // action-specific handling.
        context.sendBroadcast(new Intent("ru.pelraro.calendar.action.ACTION_RUN_UPDATING_SERVICE_FROM_WIDGET"));

		// The midnight alarm's intent has no action.
		if (action == null || "ru.pelraro.calendar.action.ACTION_UPDATE_MAIL_RU_CALENDAR_WIDGET".equals(action)) {
			updateWidget(context);
		}
		
		// A tap broadcast without extras is ignored. Extras present without the widget bundle make
		// onReceive throw IllegalStateException.
		if ("ru.pelraro.calendar.action.ACTION_TAP_TODO_WIDGET".equals(action)) {
			Bundle args = intent.getExtras();
			if (args != null) {
				Bundle bundle = args.getBundle("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE");
				if (bundle != null) {
					String todoUid = bundle.getString("biz.cactussoft.mail.calendar.extras.UID");
					processTodo(todoUid, context);
				} else {
					throw new IllegalStateException("'Bundle' cannot be null!");
				}
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		this.context = context;
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Redraws only the ids the system passed in, whereas updateWidget fetches every id of this
		// provider.
		updateCalendarWidget(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		this.context = context;
		super.onEnabled(context);
		L.verbose("CalendarWidget. onEnabled");
		// Registered on the application context because a manifest receiver's own context may not
		// register receivers, and its lifetime ends with the broadcast.
		if (!isReceiverInitialized) {
			isReceiverInitialized = true;
			context.getApplicationContext().registerReceiver(sDateTimezoneReceiver, sIntentFilter);
		}
		
		// Draws at once on enabling, then schedules the day-change alarm.
		updateWidget(context);
		// Day-change alarm aimed at this provider under its own request code.
		registerAlarmNewDay(context);

	}

	@Override
	public void onDisabled(Context context) {
		L.verbose("CalendarWidget. onDisabled");
		super.onDisabled(context);
		// onDisabled runs after the last instance is removed, so the minute ticks and clock-change
		// events stop here.
		unregisterReceivers(context);
		this.context = null;
	}
	
	
	/**
	 * Restores the session and refreshes date data once for all ids. Then, for each id, it builds
	 * a fresh layout, header, badge, visibility and login state before the agenda, because
	 * WidgetUpdater's populateUi may override the visibility set earlier. An empty id array still
	 * runs the day-change check but draws nothing.
	 */
	public void updateCalendarWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		final int appWidgetIdsLength = appWidgetIds.length;
		final UserSession userSession = UserSession.restore(context);

		boolean isUserAuthorized = userSession.isAuthorized();

		updateDateTime();

		// проверка информации о смене даты // если новый день
		if (sTodayInMillis != DateTimeUtil.getTodayInMillis()) {
			sTodayInMillis = DateTimeUtil.getTodayInMillis();

			if (isTimezoneChanged) {
				isTimezoneChanged = false;

			} else {
				L.verbose("Widget. updateCalendarWidget. NewDate");
				Intent intentCleanContainer = new Intent();
				intentCleanContainer.setAction("ru.pelraro.calendar.action.ACTION_CLEAN_WIDGET_CONTAINER");
				context.sendBroadcast(intentCleanContainer);
			}
		}

		RemoteViews remoteViews;

		for (int i = 0; i < appWidgetIdsLength; i++) {

			int appWidgetId = appWidgetIds[i];

			// Each widget gets its own RemoteViews because the list adapter and its intent carry
			// that widget's id.
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_ui_list);

			processHeaderView(remoteViews, context);
			showCountInvitations(remoteViews, context, isUserAuthorized);

			showHideViewContainers(remoteViews, isUserAuthorized);

			showThatUserIsAuthorized(context, remoteViews, isUserAuthorized);

			if (isUserAuthorized) {
				if (isAndroidOsAllowWorkWithListView) {
					buildWidgetUiAfter11(context, remoteViews, appWidgetId);
				} else {
					buildWidgetUiBefore11(context, remoteViews);
				}
			}


			// Asks the list factory to reload its data. This is skipped when logged out, because
			// the list is hidden and no adapter was set in this pass.
			if (isAndroidOsAllowWorkWithListView && isUserAuthorized) {
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget__lv_agenda_container);
			}
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}

	/**
	 * Redraws every instance of this provider. The id array may be empty.
	 */
	public void updateWidget(Context context) {
		ComponentName thisWidget = new ComponentName(context, CalendarWidget.class);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

		updateCalendarWidget(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onOfflineTaskProcessed(Task offlineTask, BaseEntity entity) {
		// Whether the entity is new is decided by equals against the previous report. Only a
		// changed entity sends the self-update that redraws all widgets.
		if(!entity.equals(mLastUpdatedEntity)){
			sendSelfBroadcast(this.context);
		}
		mLastUpdatedEntity = entity;
	}
	
	/**
	 * An explicit intent addressed to this provider with the update action, so onReceive rebuilds
	 * every instance.
	 */
	private void sendSelfBroadcast(Context context) {
		Intent intent = new Intent(context, CalendarWidget.class);
		intent.setAction("ru.pelraro.calendar.action.ACTION_UPDATE_MAIL_RU_CALENDAR_WIDGET");
		context.sendBroadcast(intent);		
	}	


	////////////////////////////////////////////
	// PRIVATE
	////////////////////////////////////////////
	
	
	private void updateDateTime() {
		// Refreshes DateTimeUtil's current-date data. Every comparison with sTodayInMillis is
		// preceded by this call.
		DateTimeUtil.initMainData(null, null, false);
	}

	@TargetApi(11)
	private void buildWidgetUiAfter11(Context context, RemoteViews remoteViews, int appWidgetId) {
		L.verbose("Widget. buildWidgetUiAfter11");

		final Intent intent = new Intent(context, CalendarWidgetService.class);

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Embedding the intent's own URI as its data makes the intents for different widget ids
		// unequal under Intent.filterEquals. The system therefore binds a separate factory per
		// widget instead of reusing one.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		remoteViews.setRemoteAdapter(appWidgetId, R.id.widget__lv_agenda_container, intent);

		// Даем instructions for the PendingIntent template
		final Intent homeActivityIntent = new Intent(context, HomeActivity.class);

		// Template that row fill-in intents from the list factory are merged into when a row is
		// tapped.
		PendingIntent pendingIntentTemplate = PendingIntent.getActivity(context, REQUEST_CODE_CREATE_ADAPTER,
				homeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		remoteViews.setPendingIntentTemplate(R.id.widget__lv_agenda_container, pendingIntentTemplate);
	}
	
	/**
	 * Pre-3.0 path: WidgetUpdater adds rows directly into this same RemoteViews, which
	 * updateCalendarWidget sends afterwards.
	 */
	private void buildWidgetUiBefore11(Context context, RemoteViews remoteViews) {
		WidgetUpdater widgetUpdater = new WidgetUpdater(context, remoteViews);
		widgetUpdater.process();
	}
	
	private void processHeaderView(RemoteViews remoteViews, Context context) {
		showCurrentDate(remoteViews, context);
		remoteViews.setViewVisibility(R.id.widget__header_container_ic, View.VISIBLE);
		// Tapping the header opens the app with no extra arguments.
		processViewOpenApp(remoteViews, context, R.id.widget__header_container_ic, C.PendingIntentTypes.WIDGET_OPEN_APP.getRequestCode(), null);

		Bundle bundle = new Bundle();
		// Key and value are the same string. Only its presence in the bundle marks the add-event
		// request.
		bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_ADD_EVENT", "biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_ADD_EVENT");
		Pair<String, Bundle> pairArgs = new Pair<String, Bundle>("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", bundle);
		processViewOpenApp(remoteViews, context, R.id.widget__header_ic_add, C.PendingIntentTypes.WIDGET_OPEN_ADD_EVENT.getRequestCode(), pairArgs);
	}

	/**
	 * Binds a click on view typeResID to a PendingIntent from IntentHelper. Each caller passes its
	 * own request code from C.PendingIntentTypes.
	 */
	private void processViewOpenApp(RemoteViews remoteViews, Context context, int typeResID, int requestCode, Pair<String, Bundle> pairArgs) {
		PendingIntent pendingIntent = IntentHelper.buildWidgetPendingIntent(context, requestCode, pairArgs);
		remoteViews.setOnClickPendingIntent(typeResID, pendingIntent);
	}

	private void showCurrentDate(RemoteViews remoteViews, Context context) {
		// Day text comes from DateTimeUtil.getDay with the months_case array and is upper-cased in
		// the default locale.
		remoteViews.setTextViewText(R.id.widget__header_tv_description, DateTimeUtil.getDay(System.currentTimeMillis(),
				context.getResources().getStringArray(R.array.months_case)).toUpperCase());
		remoteViews.setTextViewText(R.id.widget__header_tv_title, context.getString(R.string.label__today));
	}
	
	private void processTodo(String uid, Context context) {
		// Update time is stored in whole seconds since the epoch.
		long updated = System.currentTimeMillis()/1000;
		BaseEntity entity = EntityUtil.getBaseEntityByUid(uid, Entities.TODO, false);

		if (entity == null) {
			throw new IllegalStateException("Todo must exist!");
		}

		Todo todo = (Todo)entity;
		Status status = Status.fromString(todo.getStatus());

		if (Status.NEEDS_ACTION.equals(status)) {
			todo.setStatus(Status.COMPLETED.getStatus());
		} else if (Status.COMPLETED.equals(status)) {
			todo.setStatus(Status.NEEDS_ACTION.getStatus());
		} else {
			throw new IllegalStateException("Status cannot be different to 'needs-action' or 'completed'!");
		}
		todo.setUpdated(updated);

		UserSession session = UserSession.restore(context);
		final OfflineManager offlineManager = new OfflineManager(context, session);
		// Passes this provider as the listener, so completion reaches onOfflineTaskProcessed and
		// triggers the self-update.
		offlineManager.processEntity(entity, Task.PUT_TODO, this);

		
	}
	

	private void showCountInvitations(RemoteViews remoteViews, Context context, boolean isUserAuthorized) {
		int count = 0;

		// When logged out the query is skipped, so count stays 0 and both badge views are hidden.
		if (isUserAuthorized) {
			String sql = "SELECT COUNT(uid) AS count FROM invitations WHERE answer IS NULL";
			count = CursorParser.getCountInvitations(sql, CalendarApplication.openDatabase());
		}

		if (count == 0) {
			remoteViews.setViewVisibility(R.id.widget__header_tv_count_invitations, View.GONE);
			remoteViews.setViewVisibility(R.id.widget__header_fl_count_invitations, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.widget__header_tv_count_invitations, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widget__header_fl_count_invitations, View.VISIBLE);

			remoteViews.setTextViewText(R.id.widget__header_tv_count_invitations, String.valueOf(count));

			// The click target is bound only when there is something to show.
			Bundle bundle = new Bundle();
			bundle.putString("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_INVITATIONS", "biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_OPEN_INVITATIONS");
			Pair<String, Bundle> pairArgs = new Pair<String, Bundle>("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", bundle);
			PendingIntent pendingIntent = IntentHelper.buildWidgetPendingIntent(context, C.PendingIntentTypes.WIDGET_OPEN_INVITATIONS.getRequestCode(), pairArgs);
			remoteViews.setOnClickPendingIntent(R.id.widget__header_fl_count_invitations, pendingIntent);
		}
	}

	/**
	 * Only one of the two agenda containers is used per OS path. Being logged out hides whichever
	 * one applies.
	 */
	private void showHideViewContainers(RemoteViews remoteViews, boolean isUserAuthorized) {
		if (isUserAuthorized) {
			if (isAndroidOsAllowWorkWithListView) {
				remoteViews.setViewVisibility(R.id.widget__lv_agenda_container, View.VISIBLE);
			} else {
				remoteViews.setViewVisibility(R.id.widget__agenda_container, View.VISIBLE);
			}
		} else {
			if (isAndroidOsAllowWorkWithListView) {
				remoteViews.setViewVisibility(R.id.widget__lv_agenda_container, View.GONE);
			} else {
				remoteViews.setViewVisibility(R.id.widget__agenda_container, View.GONE);
			}	
		}
	}
	
	private void showThatUserIsAuthorized(Context context, RemoteViews remoteViews, boolean isUserAuthorized) {
		if (isUserAuthorized) {
			// When logged in, the info text and login button are hidden. WidgetUpdater may later
			// show the info text again for a free day.
			remoteViews.setTextViewText(R.id.widget__info_layout_tv, context.getString(R.string.label__user_is_not_authorized));
			remoteViews.setViewVisibility(R.id.widget__info_layout_tv, View.GONE);
			remoteViews.setViewVisibility(R.id.widget__info_layout_container_btn_enter, View.GONE);
		} else {
			remoteViews.setViewVisibility(R.id.widget__info_layout_container_btn_enter, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.widget__info_layout_tv, View.VISIBLE);
			remoteViews.setTextViewText(R.id.widget__info_layout_tv, context.getString(R.string.label__user_is_not_authorized));

			// The login button gets the widget bundle key with an empty bundle.
			Bundle bundle = new Bundle();
			Pair<String, Bundle> pairArgs = new Pair<String, Bundle>("biz.cactussoft.mail.calendar.extras.EXTRA_WIDGET_BUNDLE", bundle);
			processViewOpenApp(remoteViews, context, R.id.widget__info_layout_container_btn_enter, C.PendingIntentTypes.WIDGET_OPEN_LOGIN.getRequestCode(), pairArgs);
		}
	}
	
	private void registerAlarmNewDay(Context context) {
		CalendarUtil.registerDayChangingObserver(context, CalendarWidget.class, CODE_WIDGET_ALARM_MANAGER);
	}
	
	/**
	 * The flag is cleared before unregistering, so a failed call cannot leave it set.
	 * IllegalArgumentException, which unregisterReceiver throws for a receiver it does not know,
	 * is ignored. Other exceptions go to the crash reporter.
	 */
	private void unregisterReceivers(Context context) {
		try {
			if (isReceiverInitialized) {
				isReceiverInitialized = false;
				context.getApplicationContext().unregisterReceiver(sDateTimezoneReceiver);
			}
		} catch (IllegalArgumentException e) {
			// receiver was not registered
		} catch (Exception e) {
			CalendarApplication.CrashReporter.sendException(e);
		}
	}

	private void updateDayInMillis(Context context) {
		// Runs a SmartContainerLoader of type UPDATE_EVENTS for the restored session. The receiver
		// calls it after a clock or time-zone change.
		final UserSession userSession = UserSession.restore(context);
		SmartContainerLoader smartContainerLoader = new SmartContainerLoader(SmartTimeBorder.Type.UPDATE_EVENTS, context, null, null);
		smartContainerLoader.perform(userSession);
	}

	// /////////////////////////////////////////////////////////////////////////////
	// region RECEIVER
	// /////////////////////////////////////////////////////////////////////////////

	public class DateTimezoneChangedReceiver extends BroadcastReceiver {
		
		/**
		 * Runs on the application context for as long as the widget is enabled, and calls the
		 * outer provider's methods.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			L.verbose("Widget. DateTimezoneChangedReceiver. onReceive : [%s]", action);

			if (Intent.ACTION_TIME_TICK.equals(action)) { // запускаем каждую минуту

				updateDateTime();

				// Example: at the first tick after midnight the two values differ. Unless a clock
				// change already flagged this, the container is cleaned and every widget is
				// redrawn.
				if (sTodayInMillis != DateTimeUtil.getTodayInMillis()) {
					sTodayInMillis = DateTimeUtil.getTodayInMillis();

					if (isTimezoneChanged) {
						isTimezoneChanged = false;

					} else {

						L.verbose("Widget. DateTimezoneChangedReceiver. NewDate");

						Intent intentCleanContainer = new Intent();
						intentCleanContainer.setAction("ru.pelraro.calendar.action.ACTION_CLEAN_WIDGET_CONTAINER");
						context.sendBroadcast(intentCleanContainer);

						Intent intentUpdateWidget = new Intent(context, CalendarWidget.class);
						intentUpdateWidget.setAction("ru.pelraro.calendar.action.ACTION_UPDATE_MAIL_RU_CALENDAR_WIDGET");
						context.sendBroadcast(intentUpdateWidget);
					}
				}

			} else if (Intent.ACTION_TIMEZONE_CHANGED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action)) {
				updateDateTime();
				// sTodayInMillis is left unchanged here. If the clock moved across midnight, the
				// flag becomes true, and the next day-change test only consumes it instead of
				// cleaning a second time.
				isTimezoneChanged = sTodayInMillis != DateTimeUtil.getTodayInMillis();

				Intent intentCleanContainer = new Intent();
				intentCleanContainer.setAction("ru.pelraro.calendar.action.ACTION_CLEAN_WIDGET_CONTAINER");
				context.sendBroadcast(intentCleanContainer);
				
				// After the clean, event data is reloaded, and then the self-broadcast redraws all
				// widgets.
				updateDayInMillis(context);

				sendSelfBroadcast(context);
			}
		}

	}
	
	// /////////////////////////////////////////////////////////////////////////////
	// endregion 
	// /////////////////////////////////////////////////////////////////////////////
	

}
