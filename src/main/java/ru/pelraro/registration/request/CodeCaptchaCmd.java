/*
 * Sends a captcha answer for a registration attempt as a POST to the signup confirm endpoint. The
 * account id, captcha identifier and typed code are packed into a JSON "reg_token" field, together
 * with the email. prepareConnection sets timeouts, the cookie and POST mode, then writes the body
 * itself. onRespError records a status of 449 as CAPCHA and other statuses as ERROR, and
 * getErrList exposes the parsed errors.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.Response;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "CodeCaptchaCmd")
public class CodeCaptchaCmd extends RegServerRequest
{
	private static final Log LOG = Log.getLog(CodeCaptchaCmd.class);
	private static final int PARAM_CONNECT_TIMEOUT = 20 * 1000;
	private static final int PARAM_READ_TIMEOUT = 30 * 1000;
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_CAPCHA = "capcha";
	private static final String ATTR_ID = "id";
	private static final String ATTR_REG_TOKEN = "reg_token";
	private static final String ATTR_EMAIL = "email";

	private String mCode;
	private String mCapcha;
	private List<ErrorValues> mErrList;

	public CodeCaptchaCmd(Context context, AccountData data, String capcha, String code,
			Bundle args)
	{
		super(context, data, args);
		mCapcha = capcha;
		mCode = code;
	}

	@Override
	protected List<NameValuePair> prepareBodyParams()
	{
		// Both pairs are added inside the try block, so a JSONException leaves the body empty.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		try
		{
			JSONObject obj = new JSONObject();
			obj.put(ATTR_ID, getAccountData().getId());
			obj.put(ATTR_CAPCHA, mCapcha);
			obj.put(ATTR_VALUE, mCode);
			nvps.add(new BasicNameValuePair(ATTR_REG_TOKEN, obj.toString()));
			nvps.add(new BasicNameValuePair(ATTR_EMAIL, getAccountData().getEmail()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		return nvps;
	}

	@Override
	protected void prepareConnection(HttpURLConnection connection) throws IOException
	{
		connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
		connection.setReadTimeout(PARAM_READ_TIMEOUT);
		connection.setDoInput(true);
		// The cookie must be set before writeRequestBody, because writing the body opens the
		// connection and headers cannot be added after that.
		setUpSession(connection);
		try
		{
			// POST and doOutput must be set before writeRequestBody writes the output stream.
			// ProtocolException and UnsupportedEncodingException are caught here, but other
			// IOExceptions propagate to the caller.
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			writeRequestBody(connection);
		}
		catch (ProtocolException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onRespError(Response response)
	{
		try
		{
			JSONObject object = new JSONObject(response.getResponseString());
			String body = object.getString("body");
			int status = object.getInt("status");

			// 449 asks for a captcha again; its field errors come from checkValues.
			if (status == 449)
			{
				setStatus(Request.ResponseStatus.CAPCHA);
				mErrList = checkValues(body);
			}
			else
			{
				List<ErrorValues> list = getErrorMessage(status, body);
				// An empty error list keeps any earlier mErrList and only sets ERROR.
				if (list.size() > 0)
				{
					setStatus(Request.ResponseStatus.ERROR);
					mErrList = list;
				}
				else
				{
					setStatus(Request.ResponseStatus.ERROR);
				}
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	public List<ErrorValues> getErrList()
	{
		return mErrList;
	}

	protected void setUpSession(URLConnection connection)
	{
		// Sends the stored cookie value as the whole Cookie header, without a name prefix.
		connection.setRequestProperty(CheckCaptchaCmd.COOKIE, getAccountData().getCookie());
	}

	@Override
	protected Uri createUrl(HostProvider mHostProvider)
	{

		// The same path as in CheckCaptchaCmd, but without query parameters.
		return mHostProvider.getUrlBuilder().appendPath("api").appendPath("v1")
				.appendPath("user").appendPath("signup").appendPath("confirm").build();
	}

	@Override
	protected String getLogTag()
	{
		return null;
	}

}
