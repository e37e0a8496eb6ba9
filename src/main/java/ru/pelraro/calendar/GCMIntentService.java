/*
 * Receives GCM intents on the IntentService worker thread and routes them. An intent carrying a
 * registration id registers the device with the push server; any other intent is parsed into a
 * PushInfo and shown as a system notification. Failures go to the crash reporter, except that an
 * unauthorized answer from the push server is announced by an app-wide broadcast. Notifications
 * are built with NotificationCompat on newer systems and through a reflective legacy call on older
 * ones, and each is posted under the id its push type supplies.
 */
package ru.pelraro.calendar;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.Device;
import ru.pelraro.calendar.entities.PushInfo;
import ru.pelraro.calendar.enums.PushType;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.gcm.PushParser;
import ru.pelraro.calendar.gcm.PushServerUtilities;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.log.L;

/**
 * {@link IntentService}, который получает и обрабатывает GCM-сообщения.
 * 
 */
public class GCMIntentService extends IntentService {

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Wraps the push subject in a bold tag so that Html.fromHtml renders the notification title
	 * bold; a subject of Meeting becomes <b>Meeting</b>.
	 */
	private static final String STRING_PATTERN_SUBJECT_BOLD = "<b>%s</b>";

	// ------------------------------------------------------- CONSTRUCTORS --
	public GCMIntentService() {
		// IntentService uses the string passed here only to name its worker thread.
		super(SENDER_ID);
	}

	// ------------------------------------------------------ GCM INTERFACE --

	public void onRegistered(final Context context, final String regId) {
		L.verbose("GCM Service. onRegistered. RegId  : [%s]", regId);

		// The registration id becomes the device token sent to the push server, tagged with the
		// android platform.
		Device device = new Device();
		device.setPlatform("android");
		device.setToken(regId);

		try {
			PushServerUtilities.register(context, device, 1);
		} catch (URISyntaxException e) {
			handleException(e);
		} catch (UnauthorizedException e) {
			e.printStackTrace();
			// An unauthorized answer is not sent to the crash reporter; this broadcast lets the
			// app react to the lost authorization.
			sendBroadcast(new Intent("ru.pelraro.calendar.action.ACTION_USER_UNAUTHORIZED"));
		}
	}

	protected void onUnregistered(final Context context, final String regId) {
		L.verbose("GCM Service. onUnregistered. RegId  : [%s]", regId);

		try {
			PushServerUtilities.unregister(context, regId);
		} catch (IOException e) {
			handleException(e);
		} catch (URISyntaxException e) {
			handleException(e);
		} catch (UnauthorizedException e) {
			e.printStackTrace();
			sendBroadcast(new Intent("ru.pelraro.calendar.action.ACTION_USER_UNAUTHORIZED"));
		}
	}

	protected void onMessage(final Context context, final Intent intent) {
		if (intent == null) {
			L.error("GCM Service. POST notification message is empty!");
		} else {
			// Parse failures surface as IllegalArgumentException or IllegalStateException; either
			// one drops the message without a notification and is reported.
			try {
				PushInfo pushInfo = PushParser.parse(intent.getExtras());
				generateNotification(context, pushInfo);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				handleException(e);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				handleException(e);
			}
		}
	}

	/**
	 * A registration intent carries the device's registration id; any other intent is a message.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, one intent at a time, so the network
		// registration and the parsing stay off the UI thread.
		String regId = intent.getStringExtra("registration_id");
		if (regId != null) {
			onRegistered(this, regId);
		} else {
			onMessage(this, intent);
		}
	}

	/**
	 * Generates {@link Notification} with defined params, which extracted from input {@link PushInfo}.
	 * 
	 * @param pushInfo
	 *            - parsed push params
	 */
	@SuppressLint("NewApi")
	private static void generateNotification(final Context context, final PushInfo pushInfo) {
		final long when = System.currentTimeMillis();

		// Held as markup until Html.fromHtml converts it, because the title is passed as styled
		// text on both notification paths.
		String title = StringUtil.getFormattedString(STRING_PATTERN_SUBJECT_BOLD, pushInfo.getSubject());
		String message = pushInfo.getMessageText();
		final PushType pushType = pushInfo.getPushType();

		// Создаём PendingIntent, который будет открывать приложение.
		Intent intent = new Intent(context, pushType.getActivityClass());
		Bundle pushBundle = new Bundle();
		// The opened activity reads the push type and object uid back from this nested bundle.
		pushBundle.putInt("biz.cactussoft.mail.calendar.extras.PUSH_TYPE", pushType.getPushTypeInt());
		pushBundle.putString("biz.cactussoft.mail.calendar.extras.PUSH_OBJECT_UID", pushInfo.getObjectUid());
		intent.putExtra("biz.cactussoft.mail.calendar.extras.PUSH_BUNDLE", pushBundle);
		// If the target activity is already on top, the existing instance receives the intent; if
		// it is deeper in the task, the activities above it are cleared first.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 is shared by all pushes, so the system matches PendingIntents for the
		// same activity class regardless of extras, and the per-type flag decides how a matching
		// one is reused.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, pushType.getPendingIntentFlag());

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = null;

		// Newer systems use the compat builder; older ones construct the Notification directly and
		// attach its content through setLatestEventInfo.
		if (OSSystemHelper.OsVersion.OS_3_0.getIntVersion() <= OSSystemHelper.OS_VERSION) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

			L.verbose("PUSH. Title : [%s], Message : [%s]", title, message);

			builder.setContentIntent(pIntent).setSmallIcon(R.drawable.ic__push).setWhen(when).setAutoCancel(true)
					.setContentTitle(Html.fromHtml(title)).setContentText(message);

			notification = builder.build();

		} else {
			notification = new Notification(R.drawable.ic__push, message, when);
			try {
				// The method is looked up by name at runtime, so no compile-time reference to it
				// is needed.
				Class<? extends Notification> oldClazz = notification.getClass();
				Method oldMethod;
				oldMethod = oldClazz.getMethod("setLatestEventInfo", new Class[] { Context.class, CharSequence.class,
						CharSequence.class, PendingIntent.class });

				oldMethod.invoke(notification, context, Html.fromHtml(title), message, pIntent);
			} catch (Exception e) {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

				L.verbose("PUSH. Title : [%s], Message : [%s]", title, message);

				builder.setContentIntent(pIntent).setSmallIcon(R.drawable.ic__push).setWhen(when).setAutoCancel(true)
						.setContentTitle(Html.fromHtml(title)).setContentText(message);

				notification = builder.build();
			}
		}

		// Сообщения удаляются после нажатия.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Звук и вибрация по умолчанию.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// Posting under the push type's id means a new push with the same id replaces the
		// notification already shown.
		manager.notify(pushType.getGroupNotificationId(), notification);
	}

	/**
	 * Выброшено какое-то исключение, отправляем его в CrashReporter.
	 */
	private void handleException(final Throwable t) {
		// Only reports the throwable; the caller goes on as if the failure had not happened.
		CalendarApplication.CrashReporter.sendException(t);
	}
}
