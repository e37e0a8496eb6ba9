/*
 * Sends an HTTP DELETE that removes one entity on the server for a queued calendar task, then
 * reports the outcome on the main thread. The constructor captures the task and the entity uid.
 * run builds the URL and sends the request through doRequestDELETE, then hands the response to
 * parseResponse. parseResponse either drops the offline task or records a problem request. Every
 * exception caught in run goes to catchException; client errors that Validator judges unauthorized
 * are replaced by the application's unauthorized exception.
 */
package ru.pelraro.calendar.tasks;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.entity.StringEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientException;

import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.entities.AbstractRequest;
import ru.pelraro.calendar.entities.BaseEntity;
import ru.pelraro.calendar.entities.HttpCalendarRequest;
import ru.pelraro.calendar.enums.Task;
import ru.pelraro.calendar.server.RestHelper;
import ru.pelraro.calendar.utils.StringUtil;
import ru.pelraro.calendar.utils.Validator;
import ru.pelraro.calendar.utils.log.L;

public class AsyncHttpDelete extends AbstractHttpRequest implements Runnable {
	/**
	 * Chooses the URL pattern in run and whether doRequestDELETE sends anything at all.
	 */
	private final Task mTask;
	private final String mUid;

	public AsyncHttpDelete(AbstractBackgroundTask.OnBackgroundTaskCallback<AbstractRequest> resultDelegate,
			HttpCalendarRequest param) {
		super(resultDelegate, param);
		mTask = param.getTask();
		// The uid is read once at construction. run throws for an empty uid before any request,
		// and that exception lands in its IllegalArgumentException catch.
		mUid = param.getEntity().getUid();
	}

	@Override
	public void run() {
		try {
			L.verbose("Offline. DELETE");
			if (TextUtils.isEmpty(mUid)) {
				throw new IllegalArgumentException("Uid of removed entity cannot be empty!");
			}
			String oauthToken = mRequest.getRequestInfo().getSession().getApiKey();
			String stage = CalendarApplication.getDevelopmentStage().getApiUrl();
			// The pattern is formatted with the uid as the first argument and the session API key
			// as the second, and the result is appended to the stage's API base URL.
			stage += StringUtil.getFormattedString(mTask.getRequestUrl(), mUid, oauthToken);

			HttpResponse response = doRequestDELETE(stage);
			parseResponse(response, stage);
			// Reached only when sending and parsing return without throwing; a failed deletion
			// recorded by parseResponse still ends here.
			callbackMainThread(mRequest);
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
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			catchException(e);
		} catch (RestClientException e) {
			e.printStackTrace();
			if (Validator.isUnauthorized(e, mRequest.getRequestInfo().getContext())) {
				catchException(CalendarApplication.getUnauthorizedException());
			} else {
				catchException(new IllegalStateException("There is not Internet conntection!"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			catchException(e);
		} catch (IOException e) {
			e.printStackTrace();
			catchException(e);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			catchException(e);
		} catch (Exception e) {
			e.printStackTrace();
			catchException(e);
		}
	}

	/**
	 * This class never reads a response body as text; the outcome is judged from the HttpResponse
	 * alone.
	 */
	@Override
	protected String getStringHttpResponse(String url, StringEntity stringEntity) throws Exception {
		return null;
	}

	/**
	 * Accepts every status; success is decided in parseResponse through Validator.isEntityDeleted.
	 */
	@Override
	protected boolean checkHttpStatus(int httpStatus, List<String> httpError) {
		return true;
	}

	/**
	 * Builds the request with the session's settings from RestHelper. A malformed URL (an
	 * IOException) or a URI syntax error propagates to run's matching catch.
	 */
	private <T extends BaseEntity> HttpResponse doRequestDELETE(String stage) throws Exception {
		HttpDelete delete = RestHelper.getDelete(mRequest.getRequestInfo().getSession());
		URL lUrl = new URL(stage);
		delete.setURI(lUrl.toURI());

		L.verbose("DELETE. : [%s]", stage);
		HttpResponse response = null;
		// Only the four REMOVE_* tasks send the request; any other task returns a null response,
		// which parseResponse then reports with code -1 unless Validator accepts it.
		switch (mTask) {
			case REMOVE_CALENDAR:
				response = getHttpResponse(delete);
				break;
			case REMOVE_EVENT:
				response = getHttpResponse(delete);
				break;
			case REMOVE_TODO:
				response = getHttpResponse(delete);
				break;
			case REMOVE_NOTIFICATION:
				response = getHttpResponse(delete);
				break;
			default:
				break;
		}
		return response;
	}

	private void parseResponse(HttpResponse response, String urlString) {
		if (TextUtils.isEmpty(mUid)) {
			throw new IllegalArgumentException("Uid of removed entity cannot be empty!");
		}

		// On a confirmed deletion the queued offline task for this uid is removed; otherwise it is
		// kept and a problem request records the task, URL and HTTP status.
		if (Validator.isEntityDeleted(response)) {
			removeOfflineTask(mUid);
		} else {
			if (response == null) {
				generateProblemRequest(mTask, urlString,
						"Cannot perform Task : [%s], \n\n HttpInfo : %s", -1);
			} else {
				generateProblemRequest(mTask, urlString,
						"Cannot perform Task : [%s], \n\n HttpInfo : %s", response.getStatusLine().getStatusCode());
			}
		}
	}
}
