/*
 * Base class for registration POST requests whose host comes from a preference-backed provider
 * keyed "registration", with scheme and host defaults taken from string resources. processResponse
 * first checks the HTTP status. It then reads the "status" field inside the JSON body and passes
 * the response to the onRespOk or onRespError hook, which subclasses override to set their own
 * status. The helpers turn server replies into sorted ErrorValues lists and build the common
 * sign-up form fields from the shared AccountData.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.PostRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.Response;
import ru.pelraro.deviceinfo.DeviceInfo;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

public abstract class RegServerRequest extends PostRequest {
    private static final Log LOG = Log.getLog(RegServerRequest.class);
    public static final String PREF_KEY = "registration";

    public static final String ATTR_ERROR = "error";
    public static final String ATTR_INVALID = "invalid";
    public static final String ATTR_REQUIRED = "required";

    public static final String ATTR_AUTH_TOKEN = "auth_token";
    public static final String ATTR_LOGIN = "login";
    public static final String ATTR_PASSWORD = "password";
    public static final String ATTR_PHONE = "phones[0].phone";

    private final Context mContext;
    private final AccountData mAccountData;

    public RegServerRequest(Context context, AccountData accountData, Bundle extra) {
        // The extra bundle is handed unchanged to the host provider together with PREF_KEY and the
        // two resource fallbacks.
        super(new PreferenceHostProvider(context, PREF_KEY, R.string.registration_default_scheme, R.string.registration_default_host, extra), context);
        mAccountData = accountData;
        mContext = context;
    }

    /**
     * Maps a status code taken from the response JSON to at most one ErrorValues. Codes not listed
     * give an empty list, and RegTokenCmd checks for that. Only 500 keeps the server message; the
     * other mapped codes carry an empty string.
     */
    ArrayList<ErrorValues> getErrorMessage(int statusCode, String message) {
        ArrayList<ErrorValues> errList = new ArrayList<ErrorValues>();
        switch (statusCode) {
            case 403:
                errList.add(new ErrorValues(ErrorStatus.ACCESS_DENIED, ""));
                break;
            case 404:
                errList.add(new ErrorValues(ErrorStatus.METHOD_UNAVAILABLE, ""));
                break;
            case 429:
                errList.add(new ErrorValues(ErrorStatus.LIMIT_EXCEED_MIN, ""));
                break;
            case 449:
                errList.add(new ErrorValues(ErrorStatus.LIMIT_EXCEED, ""));
                break;
            case 500:
                errList.add(new ErrorValues(ErrorStatus.SERVERERROR, message));
                break;
            case 503:
                errList.add(new ErrorValues(ErrorStatus.SERVER_UNAVAILABLE, ""));
                break;
            default:
                break;
        }
        return errList;
    }

    /**
     * Expects a JSON object keyed by field name whose values are objects holding an "error"
     * string. For example, {"login":{"error":"exists"}} yields EXISTS for "login". Keys whose
     * value is not an object are skipped. A value object without "error" makes getString throw,
     * and the JSONException goes to the caller. The error strings tested are all distinct, so each
     * key adds at most one entry.
     */
    ArrayList<ErrorValues> checkValues(String responseString) throws JSONException {
        ArrayList<ErrorValues> errList = new ArrayList<ErrorValues>();
        JSONObject obj = new JSONObject(responseString);
        Iterator<?> i = obj.keys();
        while(i.hasNext()) {
            String currKey = (String) i.next();
            if(obj.get(currKey) instanceof JSONObject) {
                JSONObject val = (JSONObject)obj.get(currKey);
                if(val.getString(ATTR_ERROR).equals(ATTR_REQUIRED)) {
                    errList.add(new ErrorValues(ErrorStatus.REQUIRED, currKey));
                } else if(val.getString(ATTR_ERROR).equals(ATTR_INVALID)) {
                    errList.add(new ErrorValues(ErrorStatus.INVALID, currKey));
                }

                // "reached_accounts" is honoured only on the phone and auth-token keys, and
                // "exists" only on login. The same string under any other key adds nothing.
                if ((currKey.equals(ATTR_PHONE) || currKey.equals(ATTR_AUTH_TOKEN)) &&
                        val.getString(ATTR_ERROR).equals("reached_accounts")){
                    errList.add(new ErrorValues(ErrorStatus.REACHED_ACCOUNTS, currKey));
                }

                if (currKey.equals(ATTR_LOGIN) &&
                        val.getString(ATTR_ERROR).equals("exists")){
                    errList.add(new ErrorValues(ErrorStatus.EXISTS, currKey));
                }

                // The password-specific codes are checked only for the "password" key. A plain
                // "invalid" or "required" on that key is already handled above.
                if (currKey.equals(ATTR_PASSWORD)){
                    if (val.getString(ATTR_ERROR).equals("invalid_only_digits")) {
                        errList.add(new ErrorValues(ErrorStatus.DIGISTS, currKey));
                    } else if (val.getString(ATTR_ERROR).equals("invalid_as_username")) {
                        errList.add(new ErrorValues(ErrorStatus.ASUSERNAME, currKey));
                    } else if (val.getString(ATTR_ERROR).equals("invalid_as_secret")) {
                        errList.add(new ErrorValues(ErrorStatus.ASSECRET, currKey));
                    } else if (val.getString(ATTR_ERROR).equals("invalid_weak")) {
                        errList.add(new ErrorValues(ErrorStatus.WEAK, currKey));
                    } else if (val.getString(ATTR_ERROR).equals("invalid_like_username")) {
                        errList.add(new ErrorValues(ErrorStatus.PASSWORD_LIKE_USERNAME, currKey));
                    }
                }
            }
        }

        // Sorts ascending by getPriority, so keys that are not listed (priority 0) come before the
        // name, login and password errors. Collections.sort is stable, so equal priorities keep
        // the JSON key iteration order. For example, password(4), name.first(1) and
        // phones[0].phone(0) sort to phone, name.first, password.
        Collections.sort(errList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ErrorValues e1 = (ErrorValues) o1;
                ErrorValues e2 = (ErrorValues) o2;
                return getPriority(e1.getKey()) - getPriority(e2.getKey());
            }
        });
        return errList;
    }

    /**
     * Ranks form fields in on-screen order; every other name ranks 0.
     */
    public int getPriority(String name){
        if (name.equals("name.first"))
            return 1;
        if (name.equals("name.last"))
            return 2;
        if (name.equals("login"))
            return 3;
        if (name.equals("password"))
            return 4;
        return 0;
    }

    /**
     * Builds the shared sign-up parameters. The name is sent as one JSON string
     * {"first":...,"last":...}. Sex, birthday and password are added only when non-null. On a
     * JSONException the method returns null, not a partial list.
     */
    protected List<NameValuePair> getRegList() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        JSONObject name = new JSONObject();
        try {
            list.add(new BasicNameValuePair(ATTR_LOGIN, mAccountData.getLogin()));
            list.add(new BasicNameValuePair("domain", mAccountData.getRegistrationDomain()));
            name.put("first", mAccountData.getUserName());
            name.put("last", mAccountData.getSurName());
            list.add(new BasicNameValuePair("name", name.toString()));
            list.add(new BasicNameValuePair("lang", DeviceInfo.getLanguage(mContext)));
            AccountData.Sex sex = mAccountData.getSex();
            if (sex != null) {
                list.add(new BasicNameValuePair("sex", sex.getStringValue()));
            }

            list.add(new BasicNameValuePair("device", new RegDeviceInfo(mContext).getJson()));

            // For 5 March 1990 this yields {"day":5,"month":"3","year":1990}. The month is a
            // string because it comes from the formatter.
            JSONObject birthDate = new JSONObject();
            Calendar birth = mAccountData.getDate();
            if (birth != null) {
                birthDate.put("day", birth.get(Calendar.DAY_OF_MONTH));
                // Calendar.MONTH is zero-based, the formatter gives the 1-based month
                birthDate.put("month", new SimpleDateFormat("M").format(birth.getTime()));
                birthDate.put("year", birth.get(Calendar.YEAR));
                list.add(new BasicNameValuePair("birthday", birthDate.toString()));
            }

            String password = mAccountData.getPassword();
            if (password != null) {
                list.add(new BasicNameValuePair(ATTR_PASSWORD, password));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Called only when the body status is 200. The default does nothing, so a subclass that does
     * not override it sets no status.
     */
    protected void onRespOk(Response resp) {

    }

    /**
     * Called for any non-200 body status. The default does nothing.
     */
    protected void onRespError(Response response) {

    }


    @Override
    protected void processResponse(Response response) {
        // A non-200 transport status marks an IO error, and the body is never inspected.
        if (response.getStatusCode() != 200) {
            setStatus(Request.ResponseStatus.IO_ERROR);
        } else {
            LOG.d("response is " + response.getResponseString());
            try {
                JSONObject responseJson = new JSONObject(response.getResponseString());
                // The status is read with getString and then parsed, so the server may send it as
                // either a number or a numeric string.
                int status = Integer.parseInt(responseJson.getString("status"));
                switch (status) {
                    case 200: // Success
                        onRespOk(response);
                        break;
                    default:
                        onRespError(response);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public AccountData getAccountData() {
        return mAccountData;
    }

    @Override
    public Context getContext() {
        return mContext;
    }
}
