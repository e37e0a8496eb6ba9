/*
 * Asks the registration server whether an address is taken for a user's first and last name, and
 * collects the alternative addresses it offers. prepareBodyParams and createUrl build a POST to
 * api/v1/user/exists from the account data and the optional auth token. processResponse routes the
 * reply by its JSON "status" field to onRespOk or onRespError. Those handlers fill the state later
 * read through getEmail, getAlternatives and getErrList. Until a reply has been processed, both
 * lists are null and getEmail returns the account data's address.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.Authenticator.R;
import ru.pelraro.auth.request.PostRequest;
import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.Response;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorStatus;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "GetAltEmailByNameCmd", logLevel = Log.Level.V)
public class GetAltEmailByNameCmd extends PostRequest {
    private static final Log LOG = Log.getLog(GetAltEmailByNameCmd.class);
    public static final String MONTH = "month";
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String YEAR = "year";
    public static final String DAY = "day";
    public static final String BIRTHDAY = "birthday";
    /**
     * SimpleDateFormat pattern that gives the month as an unpadded number counted from 1, e.g. "3"
     * for March and "12" for December.
     */
    public static final String FORMAT_MONTH = "M";
    protected AccountData mAccountData;
    protected boolean isEmailExist = false;
    /**
     * Null until an OK reply is parsed; then holds the server's alternatives in the order of its
     * JSON array.
     */
    protected List<String> mAlternativesList;
    /**
     * Starts as the account data's e-mail and is replaced by the "email" field of an OK reply.
     */
    protected String mEmail;
    protected List<ErrorValues> mErrList;
    /**
     * Null when built with the two-argument constructor; when set, it is sent as "auth_token" and
     * adds "phone" to the URL path.
     */
    private final String mAuthToken;

    /**
     * With no auth token, the request goes to .../exists and carries no auth_token field.
     */
    public GetAltEmailByNameCmd(AccountData acData, Context mContext) {
        this(acData, mContext, null);
    }

    public GetAltEmailByNameCmd(AccountData acData, Context mContext, String authToken) {
        super(new PreferenceHostProvider(mContext, "registration", R.string.registration_default_scheme, R.string.registration_default_host), mContext);
        this.mAccountData = acData;
        this.mAuthToken = authToken;
        // Copied once here, so later changes to the account's e-mail are not seen by getEmail
        // before an OK reply.
        this.mEmail = this.mAccountData.getEmail();
    }

    /**
     * Builds the form fields. "name" is a JSON object string such as {"first":"A","last":"B"}.
     * "birthday" is added only when a date is set, and "auth_token" only when a token was given.
     * If JSON building throws, the fields gathered so far are returned instead of an error.
     */
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> params = new ArrayList();
        try {
            JSONObject jsonName = new JSONObject();
            jsonName.put(FIRST, this.mAccountData.getUserName());
            jsonName.put(LAST, this.mAccountData.getSurName());
            params.add(new BasicNameValuePair(NAME, jsonName.toString()));
            if (this.mAccountData.getDate() != null) {
                params.add(new BasicNameValuePair(BIRTHDAY, createBirthdayJson().toString()));
            }
            if (this.mAuthToken != null) {
                params.add(new BasicNameValuePair("auth_token", this.mAuthToken));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Calendar field 5 is DAY_OF_MONTH and field 1 is YEAR. The month comes from the "M" format
     * rather than Calendar.MONTH, which counts from 0. For 7 March 1990 the result is
     * {"day":7,"month":"3","year":1990}: the month is a string and the others are numbers.
     * getDate() must be non-null, which prepareBodyParams checks before calling.
     */
    protected JSONObject createBirthdayJson() throws JSONException {
        Calendar calendar = this.mAccountData.getDate();
        SimpleDateFormat format = new SimpleDateFormat(FORMAT_MONTH);
        JSONObject date = new JSONObject();
        date.put(DAY, calendar.get(5));
        date.put(MONTH, format.format(calendar.getTime()));
        date.put(YEAR, calendar.get(1));
        return date;
    }

    public List<ErrorValues> getErrList() {
        return this.mErrList;
    }

    /**
     * A non-200 HTTP code sets IO_ERROR without reading the body. Otherwise the body's "status"
     * field, parsed as an integer, selects onRespOk for 200 and onRespError for any other value.
     * If the body is not JSON or lacks "status", the exception is only printed and this method
     * sets no status.
     */
    protected void processResponse(Response response) {
        if (response.getStatusCode() != 200) {
            setStatus(Request.ResponseStatus.IO_ERROR);
            return;
        }
        LOG.d("response is " + response.getResponseString());
        try {
            switch (Integer.parseInt(new JSONObject(response.getResponseString()).getString("status"))) {
                case 200:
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

    /**
     * If "body" or an integer "status" is missing, the method stops with only a stack trace,
     * before any status is set.
     */
    protected void onRespError(Response resp) {
        try {
            JSONObject jResponse = new JSONObject(resp.getResponseString());
            String body = jResponse.getString("body");
            int status = jResponse.getInt("status");
            // Only 400 fills the field error list. Any other status sets ERROR and leaves the list
            // untouched.
            if (status == 400) {
                setStatus(Request.ResponseStatus.ERROR);
                this.mErrList = checkValues(body);
            } else {
                setStatus(Request.ResponseStatus.ERROR);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply must hold both "body" and "email"; if either is missing, the method throws before
     * OK is set. "body" is itself a JSON string whose "alternatives" array is copied item by item.
     * For example, "{\"alternatives\":[\"a1\",\"a2\"]}" gives a two-item list.
     */
    protected void onRespOk(Response resp) {
        LOG.d(resp.getResponseString());
        try {
            JSONObject jResponse = new JSONObject(resp.getResponseString());
            String body = jResponse.getString("body");
            String email = jResponse.getString(EMAIL);
            if (email != null) {
                this.mEmail = email;
            }
            // OK is set before the body is parsed, so a body without a valid "alternatives" array
            // still leaves the status OK while mAlternativesList keeps its previous value.
            setStatus(Request.ResponseStatus.OK);
            JSONObject jBody = new JSONObject(body);
            List<String> alternatives = new ArrayList();
            JSONArray altJSON = jBody.getJSONArray("alternatives");
            for (int i = 0; i < altJSON.length(); i++) {
                alternatives.add(altJSON.getString(i));
            }
            this.mAlternativesList = alternatives;
        } catch (JSONException e) {
            LOG.d(e.getMessage(), e);
            e.printStackTrace();
        }
    }

    /**
     * Turns a 400 body of the form {"field":{"error":"code"}} into one ErrorValues per field,
     * keyed by field name. Values that are not objects, and codes other than "required" and
     * "invalid", are skipped. An object without "error" throws and discards the whole list.
     * Example: {"name":{"error":"required"},"x":1} yields a single REQUIRED entry for "name".
     */
    protected List<ErrorValues> checkValues(String body) throws JSONException {
        List<ErrorValues> nList = new ArrayList();
        JSONObject jBody = new JSONObject(body);
        Iterator i = jBody.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            if (jBody.get(key) instanceof JSONObject) {
                JSONObject value = (JSONObject) jBody.get(key);
                if (value.getString("error").equals("required")) {
                    nList.add(new ErrorValues(ErrorStatus.REQUIRED, key));
                } else if (value.getString("error").equals("invalid")) {
                    // The INVALID_END message is added when the error is shown, not to the key.
                    nList.add(new ErrorValues(ErrorStatus.INVALID, key));
                }
            }
        }
        return nList;
    }

    /**
     * Gives .../api/v1/user/exists without a token and .../api/v1/user/exists/phone with one; it
     * is the same token that prepareBodyParams sends as "auth_token".
     */
    protected Uri createUrl(HostProvider hostProvider) {
        Uri.Builder builder = hostProvider.getUrlBuilder().appendPath("api").appendPath("v1").appendPath("user").appendPath("exists");
        if (this.mAuthToken != null) {
            builder.appendPath("phone");
        }
        return builder.build();
    }

    protected String getLogTag() {
        return null;
    }

    public List<String> getAlternatives() {
        return this.mAlternativesList;
    }

    public String getEmail() {
        return this.mEmail;
    }

    /**
     * Read from the account data on each call, not from the reply.
     */
    public String getDomain() {
        return this.mAccountData.getRegistrationDomain();
    }

    public boolean isEmailExist() {
        return this.isEmailExist;
    }
}
