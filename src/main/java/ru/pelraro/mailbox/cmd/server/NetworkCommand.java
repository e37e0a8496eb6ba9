/*
 * Runs one server request for a command and turns the reply into a CommandStatus. executeRequest
 * builds the URL through onCreateUrl: host, @UrlPath segments, query parameters, session and
 * platform parameters, then a signature. It then opens an HttpURLConnection with headers, timeouts
 * and session cookies, and reads the body only on HTTP 200. processResponse hands the resulting
 * Response to a ResponseProcessor from the API factory, which calls back into a
 * NetworkCommandBaseDelegate. onExecute repeats the request after an IOException, and
 * mSessionSetter, mHostProvider, mUrl and mConnection are reassigned on each attempt.
 * mLoggerParams collects values for the event logger across all attempts.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.NameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutionInfo;
import ru.pelraro.mailbox.cmd.ExecutionPool;
import ru.pelraro.util.log.Log;

/**
 * @param <P> - param type or ServerParamsFactory inheritor 
 * @param <T> - result type
 */
@ExecutionPool(pool = ExecutionPool.Pool.NETWORK)
@Log.LogConfig(logTag = "NetworkCommand", logLevel = Log.Level.D)
public abstract class NetworkCommand<P, T> extends Command<P, CommandStatus<?>> implements CommandExecutionInfo {

	private static final Log LOG = Log.getLog(NetworkCommand.class);

	public static final String URL_PATH_PARAM_PREFIX = "{";
	public static final String URL_PATH_PARAM_SUFFIX = "}";

	/**
	 * Holds the connection of the latest attempt; executeRequest disconnects it in finally but
	 * keeps the reference, so getConnection returns an already closed connection.
	 */
	private HttpURLConnection mConnection;

	/**
	 * Both timeouts are in milliseconds as HttpURLConnection expects: 30 s for reads and 20 s for
	 * connecting.
	 */
	private static final int PARAM_READ_TIMEOUT = 30000;
	private static final int PARAM_CONNECT_TIMEOUT = 20000;
	public static final String PARAM_HEADER_USER_AGENT = "User-Agent";
	private static final int MAX_ATTEMPT_COUNT = 3;
	private String mUrl;
	private final Context mContext;

	private Authorization.SessionSetter mSessionSetter;
	/**
	 * Negative pseudo status codes cannot collide with HTTP codes; getErrorResponse maps the
	 * timeout code to ERROR_CONNECTION_TIMEOUT and any other code to ERROR.
	 */
	private static final int STATUS_CODE_TIMEOUT = -1;
	private static final int STATUS_CODE_ERROR = -2;
	/**
	 * Declares a User-Agent request header read through getUserAgent, so the header value comes
	 * from the host provider rather than from the field itself.
	 */
	@Param(name = PARAM_HEADER_USER_AGENT, method = HttpMethod.HEADER, useGetter = true, getterName = "getUserAgent")
	private HostProvider mHostProvider;

	/**
	 * Keys are overwritten on repeat, so after retries "attemptCount" and "httpStatusCode" hold
	 * the values of the last attempt only.
	 */
	private Map<String, String> mLoggerParams = new HashMap<String, String>();

	private String mAuthToken;

	/**
	 * hostProvider may be null; getHostProvider then resolves it lazily on the first request.
	 */
	public NetworkCommand(Context context, P param, HostProvider hostProvider) {
		super(param);
		mHostProvider = hostProvider;
		mContext = context;
	}

	public NetworkCommand(Context context, P param) {
		this(context, param, null);
	}

	@Nullable
	private HostProvider getHostProviderFromMeta() {
		// Only a class carrying @HostProviderAnnotation gets a provider here, built by the
		// subclass's createHostProvider.
		final HostProviderAnnotation annotation = getClass().getAnnotation(HostProviderAnnotation.class);
		if (annotation != null) {
			return createHostProvider(annotation);
		}
		return null;
	}

	@NotNull
	protected HostProvider getHostProvider() {
		// Resolution order is constructor argument, then class annotation, then the API factory's
		// default; the first non-null result is cached in the field.
		if (mHostProvider == null) {
			mHostProvider = getHostProviderFromMeta();
			if (mHostProvider == null) {
				mHostProvider = getApiInterface().getApiFactory().getApiHostProvider(mContext);
			}
		}
		return mHostProvider;
	}

	@Override
	protected CommandStatus<?> onExecute() {
		// Attempt counter; with the default limit of 3, IOExceptions on attempts 1 and 2 retry,
		// and one on attempt 3 ends with ERROR_CONNECTION_TIMEOUT and attemptCount "3".
		int i = 0;
		CommandStatus<?> editStatusResult =null;
		do {
			i++;
			try {
				Response response = executeRequest();
				// A command cancelled during the request discards the response and reports
				// CANCELLED without processing it.
				if (!isCancelled()) {
					editStatusResult = processResponse(response);
					// This IllegalStateException is unchecked and not caught below, so it leaves
					// onExecute instead of being retried.
					if (editStatusResult ==null) {
						throw new IllegalStateException("processResponse() must return CommandStatus<?> NOT NULL!");
					}
					saveTryCountForLogger(i);
				} else {
					LOG.w("onExecute() CommandStatus.CANCELLED()");
					saveTryCountForLogger(i);
					editStatusResult= new CommandStatus.CANCELLED<T>();
				}
				break;
			} catch (IOException e) {
				LOG.w("IOException while requesting server: " + i + "attempt", e);
				// Retry only while not cancelled and below the limit; otherwise the original
				// exception is replaced by a generic timeout error.
				if (!isCancelled() && i < getMaxAttemptCount()) {
					continue;
				}
				final IOException error = new IOException("Connection time out " + getMaxAttemptCount() + " times :(");
				LOG.e("Error while sending request to the server", error);
				saveTryCountForLogger(i);
				editStatusResult= new CommandStatus.ERROR_CONNECTION_TIMEOUT<T>(error);
				break;
			} catch (BadSignTokenException e) {
				LOG.w("Invalid security token", e);
				saveTryCountForLogger(i);
				editStatusResult= new CommandStatus.NO_AUTH(getNoAuthInfo());
				break;
			} catch (BadSessionException e) {
				LOG.w("No session specified in the context of request", e);
				saveTryCountForLogger(i);
				editStatusResult= new CommandStatus.BAD_SESSION(getNoAuthInfo());
				break;
			}

		} while (true);

		return editStatusResult;
	}

	@Override
	protected synchronized void setResult(CommandStatus<?> result) {
		super.setResult(result);
		if (result != null) {
			addLoggerParam("result", result.getClass().getSimpleName());
		}
	}

	private void saveTryCountForLogger(int i) {
		final String AttemptCountKey = "attemptCount";
		addLoggerParam(AttemptCountKey, String.valueOf(i));
	}


	/**
	 * Return true, if status is OK
	 *
	 * @return true, if status is OK
	 */
	protected boolean statusOK() {
		return statusOK(getResult());
	}

	protected int getMaxAttemptCount() {
		return MAX_ATTEMPT_COUNT;
	}

	public String getUserAgent() {
		// Reads the field directly, so it relies on getHostProvider having already assigned
		// mHostProvider.
		return mHostProvider.getUserAgent();
	}

	/**
	 * Return true, if status is OK
	 *
	 * @return true, if status is OK
	 */
	public static boolean statusOK(Object s) {
		// instanceof is false for null, so a missing result counts as not OK.
		return (s instanceof CommandStatus.OK);
	}

	/**
	 * Return true, if status is REDIRECT
	 *
	 * @return true, if status is REDIRECT
	 */
	public static boolean statusRedirect(Object s) {
		return (s instanceof CommandStatus.REDIRECT);
	}

	@SuppressWarnings("unchecked")
	protected T getOkData() {
		// Throws for any non-OK status; the cast to T is unchecked, so a wrong data type only
		// fails where the caller uses it.
		if (!statusOK()) {
			throw new IllegalStateException("you try to get result not for OK status !");
		}
		return (T) ((CommandStatus.OK<?>) getResult()).getData();
	}

	@SuppressWarnings({"unchecked", "UnusedDeclaration"})
	public T getOkData(CommandStatus<?> s) {
		if (!statusOK(s)) {
			throw new IllegalStateException("you try to get result not for OK status !");
		}
		return (T) ((CommandStatus.OK<?>) s).getData();
	}

	/**
	 * Returning null makes processResponse fall back to the API factory's default delegate.
	 */
	protected NetworkCommandBaseDelegate getCustomDelegate() {
		return null;
	}

	ResponseProcessor getResponseProcessor(Response resp, Authorization.ApiFactory<?> apiFactory, NetworkCommandBaseDelegate customDelegate) {
		return apiFactory.createResponseProcessor(resp, customDelegate);
	}

	/**
	 * The delegate is chosen first, the custom one if present or else the factory default, and the
	 * processor built from it decides the final status.
	 */
	protected CommandStatus<?> processResponse(Response resp) {
		@SuppressWarnings("rawtypes")
		final Authorization.ApiFactory apiFactory = getApiInterface().getApiFactory();
		NetworkCommandBaseDelegate customDelegate = getCustomDelegate();
		if (customDelegate == null) {
			customDelegate = apiFactory.createDefaultDelegate(this);
		}
		final ResponseProcessor processor = getResponseProcessor( resp, apiFactory, customDelegate);
		return  processor.process();
	}

	@SuppressWarnings("unchecked")
	protected Authorization.ApiInterface getApiInterface() {
		// A new factory instance is created by reflection on every call from the class's
		// @Authorization, which the concrete class must carry; a factory without an accessible
		// no-arg constructor is logged and ends in IllegalArgumentException.
		final Class<? extends Authorization.ApiInterfaceFactory> factoryClass = getAuthInfo().factory();
		try {
			Authorization.ApiInterfaceFactory apiInterfaceFactory = factoryClass.newInstance();
			return apiInterfaceFactory.createApiInterface(getAuthInfo().api());
		} catch (InstantiationException e) {
			LOG.e("InstantiationException", e);
		} catch (IllegalAccessException e) {
			LOG.e("IllegalAccessException", e);
		}
		throw new IllegalArgumentException("unknow api:" + getAuthInfo().api());
	}

	protected CommandStatus<?> getErrorResponse(int statusCode) {
		if (statusCode == STATUS_CODE_TIMEOUT) {
			return new CommandStatus.ERROR_CONNECTION_TIMEOUT<T>();
		} else {
			return new CommandStatus.ERROR<T>();
		}
	}

	/**
	 * Step order matters: the session setter and host provider must exist before onCreateUrl and
	 * onPrepareConnection, because both dereference them.
	 */
	private Response executeRequest() throws IOException, BadSessionException {
		InputStream is = null;
		Response resp = null;
		try {
			mSessionSetter = getApiInterface().getApiFactory().createSessionSetter(this);
			mHostProvider = getHostProvider();
			mUrl = onCreateUrl();
			LOG.d(this + " url: " + mUrl);
			final URL url = new URL(mUrl);
			mConnection = (HttpURLConnection) url.openConnection();
			onPrepareConnection(mConnection);
			mConnection.connect();

			LOG.d(this + " connected");
			// getResponseCode waits for the response headers, so a read timeout can surface here
			// as an IOException.
			final int statusCode = mConnection.getResponseCode();
			addLoggerParam("httpStatusCode", String.valueOf(statusCode));

			// Only 200 has its body read; any other code gets an empty body and the processor
			// decides from the code alone.
			if (statusCode == HttpURLConnection.HTTP_OK) {
				is = getInputStream();
				byte[] data = getResponseData(is);
				resp = new Response(statusCode, data, null);
			} else {
				resp = new Response(statusCode, new byte[0], null);
			}
		} catch (MalformedURLException e) {
			LOG.e("Url encoding error", e);
			resp = new Response(STATUS_CODE_ERROR, new byte[0], e);
		} finally {
			// Runs on every path, including a thrown IOException, so each attempt releases its
			// stream and connection before any retry.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOG.e("Exception while closing input stream", e);
				}
			}
			if (mConnection != null) {
				LOG.d(this + " disconnected");
				mConnection.disconnect();
			}
		}
		return resp;
	}

	protected boolean isStringResponse() {
		return true;
	}
	
	/**
	 * When false, neither the session nor the platform parameters go into the URL, but the URL is
	 * still signed.
	 */
	protected boolean needPlatformParams() {
		return true;
	}

	/**
	 * Assembles the URL in a fixed order: base builder, path segments, query parameters, the
	 * onPrepareUrl hook, then session and platform parameters. Signing runs last on a
	 * UriSignCreator over the URI built so far, so it sees every parameter added above.
	 */
	public final String onCreateUrl() throws BadSessionException {
		Uri.Builder builder = mHostProvider.getUrlBuilder();
		builder = appendUrlPath(builder);
		builder = appendGetParameters(builder);
		Uri uri = onPrepareUrl(builder);
		builder = uri.buildUpon();

		if (needPlatformParams()) {
			onSetupSessionInUrl(builder);
			mHostProvider.getPlatformSpecificParams(builder);
		}
		mHostProvider.sign(builder, new UriSignCreator(builder.build()));

		return builder.build().toString();
	}

	private Uri.Builder appendUrlPath(Uri.Builder builder) {
		// Segments are appended in declaration order, and placeholders are replaced by parameter
		// values.
		final UrlPath urlPathAnnotation = getClass().getAnnotation(UrlPath.class);
		if (urlPathAnnotation != null && urlPathAnnotation.pathSegments() != null) {
			for (String segment : urlPathAnnotation.pathSegments()) {
				builder.appendPath(getSegmentValue(segment));
			}
		}
		return builder;
	}

	private Uri.Builder appendGetParameters(Uri.Builder builder) {
		final List<NameValuePair> pairs = HttpMethod.parseGetParams(getParams());
		for (NameValuePair each : pairs) {
			builder.appendQueryParameter(each.getName(), each.getValue());
		}
		return builder;
	}

	private void addHeaders(HttpURLConnection urlConnection) {
		// The command's own @Param fields, such as User-Agent, come first, followed by those of
		// the param object; addRequestProperty keeps duplicate names rather than replacing them.
		List<NameValuePair> headers = HttpMethod.parseHeaders(this);
		headers.addAll(HttpMethod.parseHeaders(getParams()));

		for (NameValuePair pair : headers) {
			urlConnection.addRequestProperty(pair.getName(), pair.getValue());
		}
	}

	private String getSegmentValue(String segment) {
		// For "{id}" the name runs from index 1 to 4 - 1 = 3, giving "id"; a segment without both
		// braces is used literally.
		if (segment.startsWith(URL_PATH_PARAM_PREFIX) && segment.endsWith(URL_PATH_PARAM_SUFFIX)) {
			final int paramNameStarts = URL_PATH_PARAM_PREFIX.length();
			final int paramNameEnds = segment.length() - URL_PATH_PARAM_SUFFIX.length();
			segment = getUrlPathParam(segment.substring(paramNameStarts, paramNameEnds));
		}
		return segment;
	}

	private String getUrlPathParam(String paramName) {
		// The first pair with a matching name wins; a placeholder with no matching parameter
		// throws IllegalArgumentException while the URL is being built.
		final List<NameValuePair> pairs = HttpMethod.parseUrlPathParams(getParams());
		for (NameValuePair each : pairs) {
			if (each.getName().equals(paramName)) {
				return each.getValue();
			}
		}
		throw new IllegalArgumentException("Can't find param with name " + paramName);
	}

	Authorization getAuthInfo() {
		// Returns null when the concrete class has no @Authorization annotation.
		return getClass().getAnnotation(Authorization.class);
	}

	protected void onSetupSessionInUrl(Uri.Builder url) throws BadSessionException {
		mSessionSetter.urlSetup(url);
	}

	private InputStream getInputStream() throws IOException {
		// Wraps the stream in a gunzipper only when Content-Encoding is "gzip", ignoring case.
		String contentEncoding = mConnection.getContentEncoding();
		return "gzip".equalsIgnoreCase(contentEncoding) ? new GZIPInputStream(mConnection.getInputStream()) : mConnection.getInputStream();
	}

	protected byte[] getResponseData(InputStream is) throws IOException {
    	// An EOFException is logged and swallowed, leaving the result null; Response accepts null
    	// data and getRespString then yields "".
    	byte[] b = null;
        try {
            b = readByParts(is);
        } catch (EOFException ex) {
        	LOG.e("EOFException occurs while reading response on request '" + mUrl + "'", ex);
        }
        return b;
	}

	private byte[] readByParts(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

		// Reads up to 4048 bytes per call until end of stream (-1) or cancellation; a cancel
		// returns only the bytes read so far.
		int readBlockSize = 4048;
		byte[] readBlockBuffer = new byte[readBlockSize];

        int actual = 0;
        
        while (!isCancelled() && (actual != -1)) {
        	actual = is.read(readBlockBuffer, 0, readBlockSize);
            if (actual > 0) {
            	dos.write(readBlockBuffer, 0, actual);
            }
        }
		return baos.toByteArray();
	}

	@SuppressWarnings("unused")
	private byte[] readWhole(InputStream is, int len) throws IOException {
        int bytesread = 0;
        int actual = 0;
        byte[] data = new byte[len];
        
        while (!isCancelled() && (bytesread != len) && (actual != -1)) {
        	actual = is.read(data, bytesread, len - bytesread);
            bytesread += actual;
        }
		return data;
	}

	/**
	 * Adds headers, then timeouts, then session cookies; an override replaces all of these unless
	 * it calls super.
	 */
	protected void onPrepareConnection(HttpURLConnection connection) throws BadSessionException {
		addHeaders(connection);
		connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
		connection.setReadTimeout(PARAM_READ_TIMEOUT);
		connection.setDoInput(true);
		setUpSession(connection);
	}

	protected Authorization.SessionSetter getSessionSetter() {
		return mSessionSetter;
	}

	protected void setUpSession(URLConnection connection) throws BadSessionException {
		mSessionSetter.cookieSetup(connection);
	}

	@Override
	public String getNameForEventLogger() {
		// Joins the raw segments with "_", placeholders included, so segments {"api","{id}"} give
		// "api_{id}"; without segments it uses the class's simple name.
		StringBuilder sb = new StringBuilder();
		final UrlPath urlPathAnnotation = getClass().getAnnotation(UrlPath.class);
		if (urlPathAnnotation != null && urlPathAnnotation.pathSegments() != null) {
			for (String segment : urlPathAnnotation.pathSegments()) {
				if (sb.length() != 0) {
					sb.append("_");
				}
				sb.append(segment);
			}
		}
		String result = sb.toString();
		if (TextUtils.isEmpty(result)) {
			result = getClass().getSimpleName();
		}
		return result;
	}

	@Override
	public Map<String, String> getParamsForLogger() {
		// Returns the live map, not a copy, so later addLoggerParam calls remain visible to the
		// caller.
		return mLoggerParams;
	}

	protected void addLoggerParam(String key, String value) {
		mLoggerParams.put(key, value);
	}

	@NonNull
	@NotNull
	protected Uri onPrepareUrl(Uri.Builder builder) throws BadSessionException {
		return builder.build();
	}

	public Context getContext(){
		return mContext;
	}

	protected HttpURLConnection getConnection() {
		return mConnection;
	}

	/**
	 * True for 300, 301, 302, 303, 304, 305 and 307.
	 */
	public boolean isRedirect(int statusCode) {
		return HttpURLConnection.HTTP_MOVED_PERM == statusCode
				| statusCode == HttpURLConnection.HTTP_NOT_MODIFIED
				| statusCode == 307
				| statusCode == HttpURLConnection.HTTP_MOVED_TEMP
				| statusCode == HttpURLConnection.HTTP_MULT_CHOICE
				| statusCode == HttpURLConnection.HTTP_NOT_MODIFIED
				| statusCode == HttpURLConnection.HTTP_SEE_OTHER
				| statusCode == HttpURLConnection.HTTP_USE_PROXY;
	}

	public String getAuthToken() {
		return mAuthToken;
	}

	protected void setAuthToken(String authToken) {
		mAuthToken = authToken;
	}

	protected abstract HostProvider createHostProvider(HostProviderAnnotation annotation);

	public abstract NoAuthInfo getNoAuthInfo();

	@NonNull
	@NotNull
	protected abstract T onPostExecuteRequest(Response resp) throws PostExecuteException;

	@SuppressWarnings("unchecked")
	public abstract class NetworkCommandBaseDelegate {

		/**
		 * Also records the parsed status under "status" in the command's logger parameters.
		 */
		final String getResponseStatus(String resp) {
			final String responseStatus = getResponseStatusImpl(resp);
			addLoggerParam("status", responseStatus);
			return responseStatus;
		}

		protected abstract String getResponseStatusImpl(String resp);

		CommandStatus<?> onError(Response resp) {
			LOG.d("response status code: " + resp.mStatusCode);
			return getErrorResponse(resp.mStatusCode);
		}

		CommandStatus<?> onUnauthorized() {
			return new CommandStatus.NO_AUTH(getNoAuthInfo());
		}

		/**
		 * A null result is treated as a programming error and thrown; only PostExecuteException is
		 * converted into an ERROR status.
		 */
		CommandStatus<?> onResponseOk(final Response resp) {
			CommandStatus<?> status;
			try {
				final T result = onPostExecuteRequest(resp);
				if (result == null) {
					throw new IllegalStateException("result must not be null!");
				}
				status = new CommandStatus.OK<T>(result);
			} catch (PostExecuteException e) {
				status = new CommandStatus.ERROR<T>(e);
			}
			return status;
		}

		protected CommandStatus<?> onNotModified() {
			return new CommandStatus.NOT_MODIFIED<T>();
		}

		/**
		 * Ignores the body and always reports status code 400.
		 */
		protected CommandStatus<?> onBadRequest(JSONObject responseBody) {
			return new CommandStatus.ERROR_WITH_STATUS_CODE(HttpURLConnection.HTTP_BAD_REQUEST);
		}

		abstract CommandStatus<?> onFolderAccessDenied();
	}

	public static class PostExecuteException extends Exception {

		private static final long serialVersionUID = -534233124L;

		public PostExecuteException() {
		}

		public PostExecuteException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public PostExecuteException(String detailMessage) {
			super(detailMessage);
		}

		public PostExecuteException(Throwable throwable) {
			super(throwable);
		}
	}

	public static final class BadSignTokenException extends BadSessionException {

		private static final long serialVersionUID = 6050969192085384354L;

		public BadSignTokenException() {
		}

		public BadSignTokenException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public BadSignTokenException(String detailMessage) {
			super(detailMessage);
		}

		public BadSignTokenException(Throwable throwable) {
			super(throwable);
		}
	}

	public static class BadSessionException extends Exception {

		private static final long serialVersionUID = -3035311927929667680L;

		public BadSessionException() {
		}

		public BadSessionException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public BadSessionException(String detailMessage) {
			super(detailMessage);
		}

		public BadSessionException(Throwable throwable) {
			super(throwable);
		}
	}

	/**
	 * Holds one reply: status code or pseudo code, body bytes and an optional exception, with the
	 * body decoded to UTF-8 text on demand.
	 */
	public static final class Response {
		private int mStatusCode;
		private byte[] mData;
		private Exception mError;
		private String mRespString;

		public Response(int statusCode, byte[] data, Exception error) {
			super();
			mStatusCode = statusCode;
			mError = error;
			// data is null when the response body could not be read completely
			mData = data != null ? Arrays.copyOf(data, data.length) : null;
		}

		public int getStatusCode() {
			return mStatusCode;
		}

		public void setStatusCode(int statusCode) {
			mStatusCode = statusCode;
		}

		/**
		 * Returns a copy; after getRespString has run, the stored bytes are an empty array, so the
		 * copy is empty.
		 */
		public byte[] getData() {
			return Arrays.copyOf(mData, mData.length);
		}

		public void setData(byte[] data) {
			mData = Arrays.copyOf(data, data.length);
		}

		public Exception getError() {
			return mError;
		}

		public void setError(Exception error) {
			mError = error;
		}

		@Deprecated
		public void createStringFromData() {
			dataToString();
		}

		/**
		 * Decodes once and caches the text, then drops the bytes to free memory; a null body
		 * becomes "".
		 */
		private void dataToString() {
			if (mData == null) {
				mRespString = "";
			} else if (mRespString == null) {
				try {
					mRespString = new String(mData, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				mData = new byte[0];
			}
		}

		public String getRespString() {
			if (mRespString == null) {
				dataToString();
			}
			return mRespString;
		}

	}
}
