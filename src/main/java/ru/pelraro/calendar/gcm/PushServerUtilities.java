/*
 * Registers and unregisters the device with the calendar back end over HTTP, putting the session's
 * API key into the request URL. register posts the device JSON, retrying with exponential backoff.
 * It records the outcome in the was_device_registered_on_server preference, which GcmHelper.init
 * reads to decide whether to register again.
 */
package ru.pelraro.calendar.gcm;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;

import ru.pelraro.calendar.app.UserSession;
import ru.pelraro.calendar.entities.Device;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.server.RestHelper;
import ru.pelraro.calendar.server.response.DeviceResponse;
import ru.pelraro.calendar.ssl.CalendarHttpUtils;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.entity.EntityConverter;
import ru.pelraro.calendar.utils.log.L;

public class PushServerUtilities {

	private static final int MAX_ATTEMPTS = 10;
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	private static final Random random = new Random();

	private static final int MULTIPLIER = 2;
	private static final int RANDOM_VALUE = 1000; // 1 second

	private PushServerUtilities() {
	}

	/**
	 * Register this device on back end server
	 * 
	 * Try to register to server in a loop until it succeeds or runs out of
	 * attempts - interval between attempts is increased every iteration.
	 * 
	 * @param context
	 *            Current application context
	 * @param attemptNumber
	 *            Attempt number to start from
	 * @throws URISyntaxException
	 */
	public static void register(final Context context, Device device, int attemptNumber) throws URISyntaxException, UnauthorizedException {
		L.verbose("Register device on calendar.example server. RegId : [%s]", device.getToken());
		// The first wait is 2000 ms plus 0 to 999 ms of jitter, for example 2500 ms.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(RANDOM_VALUE);

		PrefUtil pref = PrefUtil.getInstance(context);

		// Attempts run from attemptNumber up to 10 inclusive, and a start above 10 sends no
		// request and leaves the preference unchanged. Starting at 1 with 2500 ms, the waits are
		// 2500, 5000, 10000 and so on, doubling for nine sleeps, 1,277,500 ms in total.
		for (int i = attemptNumber; i <= MAX_ATTEMPTS; i++) {
			try {
				// BasicResponseHandler throws an IOException subclass for status codes of 300 and
				// above, so such replies are retried like network failures.
				post(Task.POST_DEVICE, device, context);
				pref.saveBoolean("was_device_registered_on_server", true);
				return;
			} catch (IOException e) {
				L.error("Failed to register on attempt : [%d]", i);
				// Only the last failed attempt marks the device as not registered; earlier
				// failures leave the stored flag as it was.
				if (i == MAX_ATTEMPTS) {
					pref.saveBoolean("was_device_registered_on_server", false);
					break;
				}
				try {
					L.error("Sleeping for [%d] ms before retry", backoff);
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Restore the interrupt flag and stop retrying.
					Thread.currentThread().interrupt();
					return;
				}
				// increase backoff exponentially
				backoff *= MULTIPLIER;
			} catch (URISyntaxException e) {
				// A malformed URL and, below, an empty response are not retried: the flag is
				// cleared and the exception rethrown. UnauthorizedException is not caught and
				// passes through without touching the flag.
				e.printStackTrace();
				pref.saveBoolean("was_device_registered_on_server", false);
				throw e;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				pref.saveBoolean("was_device_registered_on_server", false);
				throw e;
			}
		}
	}

	/**
	 * Unregister this device from the back end server
	 * 
	 * @param context
	 *            Current application context
	 * @param regId
	 *            Device's registration id
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	public static void unregister(final Context context, String regId) throws IOException, URISyntaxException, IllegalStateException,
			UnauthorizedException {
		// The URL comes from the REMOVE_DEVICE template filled with the registration id and the
		// API key.
		String key = UserSession.restore(context).getApiKey();
		String url = StringUtil.getFormattedString(Task.REMOVE_DEVICE.getRequestUrl(), regId, key);
		try {
			UserSession session = UserSession.restore(context);
			HttpDelete delete = RestHelper.getDelete(session);
			URL lUrl = new URL(url);
			delete.setURI(lUrl.toURI());

			HttpClient client = CalendarHttpUtils.getNewHttpClient();
			HttpResponse httpResult = client.execute(delete);

			// Any reply that Validator does not accept as a deletion becomes an
			// IllegalStateException naming the id.
			if (!Validator.isEntityDeleted(httpResult)) {
				throw new IllegalStateException(StringUtil.getFormattedString("Error while unregistering regId : [%s]", regId));
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static DeviceResponse post(final Task task, Device device, Context context) throws IOException, URISyntaxException, UnauthorizedException,
			IllegalArgumentException {
		// The device is converted to the JSON form that the task names as its entity to send.
		final String json = EntityConverter.toJsonString(task.getEntityToSend(), device);
		final String api = UserSession.restore(context).getApiKey();
		String url = StringUtil.getFormattedString(task.getRequestUrl(), api);
		// the formatted url carries the api key, so only the template is logged
		L.verbose("POST = [%s]", task.getRequestUrl());
		L.verbose("POST DEVICE. JSON = [%s]", json);
		StringEntity se = null;
		// An empty JSON string sends the POST with no body instead of an empty entity.
		if (!TextUtils.isEmpty(json)) {
			se = new StringEntity(json, "UTF-8");
		}
		UserSession session = UserSession.restore(context);
		HttpPost post = RestHelper.getPost(session);
		URL lUrl = new URL(url);
		post.setURI(lUrl.toURI());
		if (null != se) {
			post.setEntity(se);
		}
		HttpClient postClient = CalendarHttpUtils.getNewHttpClient();
		ResponseHandler<String> postHandler = new BasicResponseHandler();

		String response = postClient.execute(post, postHandler);
		// An empty body becomes IllegalArgumentException, which register does not retry; otherwise
		// the reply is parsed into a DeviceResponse, a value register discards.
		if (TextUtils.isEmpty(response)) {
			throw new IllegalArgumentException("Http response cannot be empty!");
		}
		return JsonUtil.convertObject(response, DeviceResponse.class);
	}

}
