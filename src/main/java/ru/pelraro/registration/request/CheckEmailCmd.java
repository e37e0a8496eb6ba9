/*
 * Checks whether an email address is taken and gathers suggested alternatives. It adds the email
 * to the parent request's body parameters and parses the response into fields inherited from
 * GetAltEmailByNameCmd: mEmail, isEmailExist, mAlternativesList and mErrList.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.Response;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "CheckEmailCmd")
public class CheckEmailCmd extends GetAltEmailByNameCmd
{

	private static final Log LOG = Log.getLog(CheckEmailCmd.class);

	public CheckEmailCmd(AccountData data, Context context)
	{
		this(data, context, null);
	}

	public CheckEmailCmd(AccountData data, Context context, String authToken)
	{
		super(data, context, authToken);
	}

	@Override
	protected List<NameValuePair> prepareBodyParams()
	{

		// Relies on the parent returning a list that can be modified.
		List<NameValuePair> list = super.prepareBodyParams();
		list.add(new BasicNameValuePair("email", mAccountData.getEmail()));

		return list;
	}

	@Override
	protected void onRespOk(Response response)
	{
		try
		{
			JSONObject obj = new JSONObject(response.getResponseString());
			String body = obj.getString("body");
			// The "body", "email" and "status" keys are all required; if one is missing, a
			// JSONException is caught and every field keeps its previous value.
			String email = obj.getString("email");
			// An empty email leaves the previously known mEmail as it was.
			if (!TextUtils.isEmpty(email))
			{
				mEmail = email;
			}
			int status = obj.getInt("status");
			switch (status)
			{
			case 200:
				setStatus(Request.ResponseStatus.OK);
				// On 200 the body is itself a JSON string; for
				// {"exists":true,"alternatives":["a","b"]} this gives isEmailExist true and the
				// list [a, b].
				JSONObject objData = new JSONObject(body);
				List<String> list = new ArrayList<String>();
				JSONArray jsArr = objData.getJSONArray("alternatives");
				for (int i = 0; i < jsArr.length(); ++i)
				{
					list.add(jsArr.getString(i));
				}
				boolean result = objData.getBoolean("exists");
				isEmailExist = result;
				mAlternativesList = list;
				break;
			case 400:
				setStatus(Request.ResponseStatus.ERROR);
				// 400 means validation failed; checkValues turns the body into per-field errors.
				mErrList = checkValues(body);
				break;
			default:
				setStatus(Request.ResponseStatus.ERROR);
				break;

			}

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

}
