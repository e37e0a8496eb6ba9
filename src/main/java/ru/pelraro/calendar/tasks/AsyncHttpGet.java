/*
 * Runs one GET task in the background, fetches its data from the server and passes the parsed
 * response on for storage, reporting back on the main thread. run checks the stop flag before and
 * after performRequest. performRequest builds the URL from the task and the session API key, then
 * fetches through one of three paths: Spring's RestTemplate for most tasks, a raw HttpClient with
 * a cookie context for the user and the address book, or a string fetch for notifications. The
 * result goes to parseResponse with this object as SQLite listener. onSQLiteOperationFinished sets
 * a default calendar after a calendar insert, then calls back. Exceptions are funnelled to
 * catchException, with unauthorized client errors mapped to the application's unauthorized
 * exception.
 */
package ru.pelraro.calendar.tasks;

import android.database.SQLException;
import android.text.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.protocol.HttpContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.database.CalendarDatabase;
import ru.pelraro.calendar.database.CursorParser;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.entities.User;
import ru.pelraro.calendar.enums.SqliteTask;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.exception.CrfTokenException;
import ru.pelraro.calendar.exception.UnauthorizedException;
import ru.pelraro.calendar.server.ResponseParser;
import ru.pelraro.calendar.server.RestHelper;
import ru.pelraro.calendar.server.response.AbstractResponse;
import ru.pelraro.calendar.server.response.AddressBookResponse;
import ru.pelraro.calendar.server.response.CalendarCategoryResponse;
import ru.pelraro.calendar.server.response.CalendarResponse;
import ru.pelraro.calendar.server.response.ColorResponse;
import ru.pelraro.calendar.server.response.EventResponse;
import ru.pelraro.calendar.server.response.TodoResponse;
import ru.pelraro.calendar.server.response.UserResponse;
import ru.pelraro.calendar.ssl.CalendarHttpUtils;
import ru.pelraro.calendar.utils.CalendarUtil;
import ru.pelraro.calendar.utils.JsonUtil;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.log.L;

public final class AsyncHttpGet extends AbstractHttpRequest
		implements Runnable, AsyncExecutor.SQLiteOperationListener {
	private final Task mTask;
	/**
	 * URL of the current request, set by performRequest; the unreadable-body handler in run reuses
	 * it to fetch the raw text again.
	 */
	private String mUrlString;

	public AsyncHttpGet(HttpCalendarRequest request,
			AbstractBackgroundTask.OnBackgroundTaskCallback<AbstractRequest> backgroundTask) {
		super(backgroundTask, request);
		mTask = request.getTask();
		// performRequest switches on the task, so a null task is rejected here instead of failing
		// later inside run.
		if (mTask == null) {
			throw new IllegalArgumentException("Task cannot be null!");
		}
	}

	@Override
	public void run() {
		try {
			// When stopped, before or after the request, the caller is still called back, but
			// nothing is parsed.
			if (stop) {
				callbackMainThread(mRequest);
			} else {
				AbstractResponse response = performRequest();
				if (stop) {
					callbackMainThread(mRequest);
				} else {
					// On this path run does not call back itself; the callback comes from
					// onSQLiteOperationFinished.
					parseResponse(mTask, response, this);
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			catchException(e);
		} catch (HttpClientErrorException e) {
			e.printStackTrace();

			if (Validator.isUnauthorized(e, mRequest.getRequestInfo().getContext())) {
				catchException(CalendarApplication.getUnauthorizedException());
			} else {
				catchException(new IllegalStateException("There is not internet connection!"));
			}
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			catchException(e);
		} catch (KeyManagementException e) {
			e.printStackTrace();
			catchException(e);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			catchException(e);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			catchException(e);
		} catch (CertificateException e) {
			e.printStackTrace();
			catchException(e);
		} catch (IOException e) {
			e.printStackTrace();
			catchException(e);
		} catch (SQLException e) {
			e.printStackTrace();
			catchException(e);
		} catch (HttpMessageNotReadableException e) {
			// The converter could not read the body. A timeout is only reported. Otherwise the
			// same URL is fetched again as plain text, logged as a problem JSON request and sent
			// to the crash reporter before the error is reported.
			Throwable throwable = e.getCause();
			if (throwable instanceof SocketTimeoutException) {
				catchException(e);
			} else {
				String response = getStringHttpResponse(mUrlString, null);
				generateProblemJsonRequest(mUrlString, mTask, response);
				CalendarApplication.CrashReporter.sendException(e);
				catchException(e);
			}
		} catch (RestClientException e) {
			e.printStackTrace();
			if (Validator.isUnauthorized(e, mRequest.getRequestInfo().getContext())) {
				catchException(CalendarApplication.getUnauthorizedException());
			} else {
				catchException(new IllegalStateException("There is not internet connection!"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			catchException(e);
		}
	}

	@Override
	public void onSQLiteOperationFinished(SqliteTask task) {
		// Only a calendar insert triggers the default calendar setup; every finished operation
		// then calls back once.
		if (task == SqliteTask.INSERT_CALENDAR) {
			initDefaultCalendar();
		}
		callbackMainThread(mRequest);
	}

	@Override
	protected String getStringHttpResponse(String url, StringEntity se) {
		String response = null;
		try {
			HttpGet get = RestHelper.getGet(mRequest.getRequestInfo().getSession());
			URL lUrl = new URL(url);
			get.setURI(lUrl.toURI());
			response = executeHttpRequest(get);
		} catch (CrfTokenException e) {
			throwException(e);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (UnauthorizedException e) {
			catchException(e);
		}
		return response;
	}

	@Override
	protected boolean checkHttpStatus(int httpStatus, List<String> httpError) {
		boolean result;
		// Only 200 counts as success. Any other code is reported with 200 as the expected value;
		// a refused session (401) is reported as unauthorized, as a 401 from the template is.
		if (httpStatus != 200) {
			String error = buildHttpErrorMessage(httpStatus, 200, "",
					CalendarUtil.listToString(httpError));
			catchException(httpStatus == 401 ? CalendarApplication.getUnauthorizedException()
					: new IllegalArgumentException(error));
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	private AbstractResponse performRequest()
			throws HttpClientErrorException, UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException,
			KeyManagementException, IOException, CertificateException, UnauthorizedException {
		AbstractResponse target = null;
		// The address book URL is used as-is, while every other task URL is appended to the
		// stage's API base.
		if (Task.GET_ADDRESS_BOOK.equals(mTask)) {
			mUrlString = mTask.getRequestUrl();
		} else {
			mUrlString = CalendarApplication.getDevelopmentStage().getApiUrl() + mTask.getRequestUrl();
		}
		String oauthToken = mRequest.getRequestInfo().getSession().getApiKey();

		switch (mTask) {
			case GET_CALENDARS:
				mUrlString = StringUtil.getFormattedString(mUrlString, oauthToken);
				target = getResponse(mUrlString, CalendarResponse.class, mTask);
				break;
			case GET_UPDATED_CALENDARS: {
				// The updated-data tasks format the URL with the update time first and the API key
				// second.
				long timeToUpdate = mTimeUpdater.getTimeToUpdate();
				mUrlString = StringUtil.getFormattedString(mUrlString, timeToUpdate, oauthToken);
				target = getResponse(mUrlString, CalendarResponse.class, mTask);
				break;
			}
			case GET_COLORS:
				mUrlString = StringUtil.getFormattedString(mUrlString, oauthToken);
				target = getResponse(mUrlString, ColorResponse.class, mTask);
				break;
			case GET_EVENT_FIRST:
			case GET_EVENT_SECOND:
			case GET_EVENT_THIRD:
			case GET_EVENT_FOURTH:
			case GET_EVENT_FIFTH:
			case GET_EVENT_SIXTH:
			case GET_EVENT_SEVENTH:
			case GET_EVENTS_ALL:
				mUrlString = StringUtil.getFormattedString(mUrlString, oauthToken);
				target = getResponse(mUrlString, EventResponse.class, mTask);
				break;
			case GET_TODO:
				mUrlString = StringUtil.getFormattedString(mUrlString, oauthToken);
				target = getResponse(mUrlString, TodoResponse.class, mTask);
				break;
			case GET_CALENDAR_CATEGORY:
				mUrlString = StringUtil.getFormattedString(mUrlString, oauthToken);
				target = getResponse(mUrlString, CalendarCategoryResponse.class, mTask);
				break;
			case GET_USER: {
				// Times are in seconds. For example, a request starts at 1000 and returns at 1003
				// with server time 998: the delay is 3, the clock gap is |1003 − 998| = 5, and 8
				// is saved. Any other failure, including a null user response, is swallowed and
				// leaves the saved value unchanged; a refused session is reported as the other
				// requests report it.
				long start = System.currentTimeMillis() / 1000;
				try {
					target = getUserResponse(mUrlString);
					long clientTime = System.currentTimeMillis() / 1000;
					long inaccuracy = clientTime - start;
					long serverTime = ((User) ((UserResponse) target).getData().get(0)).getServerTime();
					long diffClient = Math.abs(clientTime - serverTime);
					long totalInaccuracy = diffClient + inaccuracy;
					mPrefs.saveLong("server_inaccuracy", totalInaccuracy);
				} catch (Exception ex) {
					ex.printStackTrace();
					if (ex instanceof HttpResponseException && ((HttpResponseException) ex).getStatusCode() == 401) {
						throw CalendarApplication.getUnauthorizedException();
					}
				}
				break;
			}
			case GET_UPDATED_EVENTS: {
				long timeToUpdate = mTimeUpdater.getTimeToUpdate();
				mUrlString = StringUtil.getFormattedString(mUrlString, timeToUpdate, oauthToken);
				target = getResponse(mUrlString, EventResponse.class, mTask);
				break;
			}
			case GET_UPDATED_TODO: {
				long timeToUpdate = mTimeUpdater.getTimeToUpdate();
				mUrlString = StringUtil.getFormattedString(mUrlString, timeToUpdate, oauthToken);
				target = getResponse(mUrlString, TodoResponse.class, mTask);
				break;
			}
			// Fetched as raw text and parsed by JsonUtil; a null body becomes an IOException so
			// run reports it instead of parsing nothing.
			case GET_NOTIFICATIONS: {
				mUrlString = StringUtil.getFormattedString(mUrlString, oauthToken);
				String jsonString = getStringHttpResponse(mUrlString, null);
				if (jsonString == null) {
					throw new IOException("Notifications response is null");
				}
				target = JsonUtil.getInvitationResponse(jsonString);
				break;
			}
			case GET_ADDRESS_BOOK:
				try {
					HttpClient postClient;
					HttpContext cookieStore;
					String response;

					HttpGet get = RestHelper.getGet(mRequest.getRequestInfo().getSession());
					mUrlString = mTask.getRequestUrl();
					URL url = new URL(mUrlString);
					get.setURI(url.toURI());

					postClient = CalendarHttpUtils.getNewHttpClient();
					cookieStore = CalendarHttpUtils.getCookieStore();
					// BasicResponseHandler returns the body for 2xx responses and throws
					// HttpResponseException for codes of 300 and above, which the catch below
					// maps. The CSRF token is then saved from the cookie context into the session.
					response = postClient.execute(get, new BasicResponseHandler(), cookieStore);
					CalendarHttpUtils.saveCsrfToken(cookieStore, mRequest.getRequestInfo().getSession());
					if (!TextUtils.isEmpty(response)) {
						// The body may carry text around the JSON, so parsing starts at the first
						// {"total" and drops one trailing ]: for example [{"total":2,...}] becomes
						// {"total":2,...}. An empty body or a missing marker leaves target null.
						int indexPattern = response.indexOf("{\"total\"");
						if (indexPattern != -1) {
							String json = response.substring(indexPattern);
							if (json.endsWith("]")) {
								json = json.substring(0, json.length() - 1);
							}
							target = JsonUtil.GSON.fromJson(json, AddressBookResponse.class);
							// Set by hand because this object is built from raw JSON rather than
							// returned by the template with a status.
							target.setStatus(200);
						}
					}
				} catch (Exception e) {
					// Any failure is passed on; a refused session is reported as unauthorized.
					e.printStackTrace();
					if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 401) {
						throw CalendarApplication.getUnauthorizedException();
					}
					throw new IOException(e);
				}
				break;
			default:
				break;
		}
		return target;
	}

	/**
	 * Sends the request with the HTTP method of mTask, not necessarily GET, and the session
	 * headers through the shared RestTemplate. The task argument is used only in the log line. A
	 * null ResponseEntity is recorded as a problem request with code -1 and yields null.
	 */
	private <T extends AbstractResponse> T getResponse(String url, Class<T> lClass, Task task)
			throws UnauthorizedException {
		L.verbose("HTTP GET. Task : [%s], Url : [%s]", task, url);
		T target = null;
		HttpMethod method = mTask.getHttpMethod();
		HttpHeaders headers = RestHelper.getHeaders(mRequest.getRequestInfo().getSession());
		ResponseEntity<T> response = RestHelper.getTemplate().exchange(url, method, new HttpEntity(headers), lClass);

		if (response == null) {
			generateProblemRequest(mTask, url, "Http Response is NULL from Task : [%s], \n\n HttpInfo : %s", -1);
		} else {
			target = response.getBody();
		}
		return target;
	}

	/**
	 * Fetches the user with a raw HttpClient, saves the CSRF token from the cookies and wraps the
	 * single parsed User in a UserResponse with status 200. A null body or an unparsable user
	 * gives null.
	 */
	private UserResponse getUserResponse(String url)
			throws UnauthorizedException, URISyntaxException, IOException {
		HttpGet get = RestHelper.getGet(mRequest.getRequestInfo().getSession());
		URL lUrl = new URL(url);
		get.setURI(lUrl.toURI());

		HttpClient httpClient = CalendarHttpUtils.getNewHttpClient();
		HttpContext cookieStore = CalendarHttpUtils.getCookieStore();
		String response = httpClient.execute(get, new BasicResponseHandler(), cookieStore);
		CalendarHttpUtils.saveCsrfToken(cookieStore, mRequest.getRequestInfo().getSession());
		if (response != null) {
			User user = ResponseParser.buildUser(response);
			if (user != null) {
				UserResponse userResponse = new UserResponse();
				List<User> results = new ArrayList<User>(1);
				results.add(user);

				userResponse.setData(results);
				userResponse.setStatus(200);

				return userResponse;
			}
		}
		return null;
	}

	/**
	 * Acts only when no "Last_calendar" value is saved. It then looks up the default calendar uid
	 * in the database and saves it. If none is found, an IllegalStateException is reported, yet
	 * onSQLiteOperationFinished still calls back afterwards.
	 */
	private void initDefaultCalendar() {
		String calendar = PrefUtil.getInstance(mContext).loadString("Last_calendar", null);
		if (TextUtils.isEmpty(calendar)) {
			CalendarDatabase helper = CalendarApplication.openDatabase();
			calendar = CursorParser.getDefaultCalendarUid(helper);

			if (TextUtils.isEmpty(calendar)) {
				catchException(new IllegalStateException("Default calendar should be exist!"));
			} else {
				mPrefs.saveString("Last_calendar", calendar);
			}
		}
	}
}
