/*
 * Registration request that sends a confirmation code and account id as a JSON "reg_anketa" field,
 * together with the email, to the signup confirm endpoint. The connection is set up with timeouts
 * and a "mrcu" cookie before the base class prepares it further. A successful response stores the
 * "body" string, which is read with getCookieUrl; an error response fills an ErrorValues list.
 * onExecuteCommand lets a SecretVisitor dispatch on this type.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.net.HttpURLConnection;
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

@Log.LogConfig(logLevel = Log.Level.V, logTag = "CheckCaptchaCmd")
public class CheckCaptchaCmd extends RegServerRequest implements SecretCommandExecution
{
	private static final Log LOG = Log.getLog(CheckCaptchaCmd.class);
	/**
	 * 20 seconds to connect; the read timeout below is 30 seconds.
	 */
	private static final int PARAM_CONNECT_TIMEOUT = 20 * 1000;
	private static final int PARAM_READ_TIMEOUT = 30 * 1000;
	private static final String REG_ANKETA = "reg_anketa";
	private static final String ID = "id";
	private static final String CAPCHA = "capcha";
    public static final String COOKIE = "Cookie";

	private List<ErrorValues> mErrorList;
	private String mCookieUrl;

	public CheckCaptchaCmd(Context context, AccountData accountData, Bundle args)
	{
		super(context, accountData, args);
	}

	@Override
	protected List<NameValuePair> prepareBodyParams()
	{
		// If building the JSON fails, reg_anketa is left out, but email is still sent.
		List<NameValuePair> nvps = new ArrayList<>();

		try
		{
			JSONObject obj = new JSONObject();
			obj.put(CAPCHA, getAccountData().getCode());
			obj.put(ID, getAccountData().getId());
			nvps.add(new BasicNameValuePair(REG_ANKETA, obj.toString()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		nvps.add(new BasicNameValuePair("email", getAccountData().getEmail()));
		return nvps;
	}

	@Override
	protected void onRespOk(Response response)
	{
		try
		{
			// Status is set only after "body" has been read, so a response without it leaves the
			// status unchanged and mCookieUrl null.
			JSONObject mObj = new JSONObject(response.getResponseString());
			Request.ResponseStatus status = Request.ResponseStatus.OK;
			String body = mObj.getString("body");
			setStatus(status);
			mCookieUrl = body;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onRespError(Response response)
	{
		try
		{
			JSONObject mObj = new JSONObject(response.getResponseString());
			String body = mObj.getString("body");
			int status = mObj.getInt("status");

			// A 400 status is parsed into field errors by checkValues; any other status is passed
			// with its body to getErrorMessage, and both paths end as ERROR.
			if (status == 400)
			{
				setStatus(Request.ResponseStatus.ERROR);
				mErrorList = checkValues(body);
			}
			else
			{
				List<ErrorValues> list = getErrorMessage(status, body);
				setStatus(Request.ResponseStatus.ERROR);
				mErrorList = list;
			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

	}

	public List<ErrorValues> getErrorList()
	{
		return mErrorList;
	}

	@Override
	protected Uri createUrl(HostProvider mHostProvider)
	{
		return mHostProvider.getUrlBuilder().appendPath("api").appendPath("v1")
				.appendPath("user").appendPath("signup").appendPath("confirm")
				.appendQueryParameter("htmlencoded", String.valueOf(false))
				.appendQueryParameter("client", "mobile").build();

	}

	@Override
	public void prepareConnection(HttpURLConnection connection) throws IOException
	{
		connection.setConnectTimeout(PARAM_CONNECT_TIMEOUT);
		connection.setReadTimeout(PARAM_READ_TIMEOUT);
		connection.setDoInput(true);
		// The cookie header is set before super.prepareConnection, while request properties can
		// still be added.
		setUpSession(connection);
		connection.setUseCaches(false);
		super.prepareConnection(connection);
	}

	public void setUpSession(URLConnection connection)
	{
        // For a stored cookie value "abc", the header sent is "Cookie: mrcu=abc".
        connection.setRequestProperty(COOKIE, "mrcu=" + getAccountData().getCookie());
	}

	@Override
	protected String getLogTag()
	{
		return null;
	}

	public String getCookieUrl()
	{
		return mCookieUrl;
	}

	@Override
	public void onExecuteCommand(SecretVisitor visitor)
	{
		// Double dispatch: the visitor's overload for CheckCaptchaCmd is chosen.
		visitor.visit(this);
	}

}
