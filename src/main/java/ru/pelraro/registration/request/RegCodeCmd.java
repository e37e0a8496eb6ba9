/*
 * Starts a sign-up by posting the registration fields plus the account's phone to
 * api/v1/user/signup. The body of a successful reply becomes the account data's id, which
 * RegCheckCmd later sends back inside reg_token. Errors are gathered for getErrorList.
 * onExecuteCommand hands the command to a Visitor for type-specific handling.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.Response;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "RegCodeCmd", logLevel = Log.Level.V)
public class RegCodeCmd extends RegServerRequest implements CommandExecution {
    private static final Log LOG = Log.getLog(RegCodeCmd.class);
    static final String ATTR_PHONES = "phones";
    private static final String ATTR_PHONES_COUNTRY = "country";
    private static final String ATTR_PHONES_MOBILE = "mobile";
    private static final String ATTR_PHONES_PHONE = "phone";
    private static final String ATTR_PHONES_VISIBILITY = "visibility";
    private static final String COUNTRY = "ru";
    private static final boolean MOBILE = true;
    private static final String VISIBILITY = "hidden";
    private ArrayList<ErrorValues> mErrorList;

    public RegCodeCmd(Context context, AccountData accountData, Bundle bundle) {
        super(context, accountData, bundle);
    }

    public ArrayList<ErrorValues> getErrorList() {
        return this.mErrorList;
    }

    /**
     * Takes the base list from getRegList and appends "phones": a JSON array holding exactly one
     * object, e.g. [{"phone":"<phone>","visibility":"hidden","country":"ru","mobile":true}].
     */
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> list = getRegList();
        list.add(new BasicNameValuePair(ATTR_PHONES, new JSONArray().put(getPhonesJson(getAccountData().getPhone())).toString()));
        return list;
    }

    /**
     * Static, so the phone object can be built without a command instance. Visibility, country and
     * mobile are fixed, and only the number varies. A JSONException is printed and a partly filled
     * object is returned rather than null.
     */
    public static JSONObject getPhonesJson(String phone) {
        JSONObject json = new JSONObject();
        try {
            json.put(ATTR_PHONES_PHONE, phone);
            json.put(ATTR_PHONES_VISIBILITY, VISIBILITY);
            json.put(ATTR_PHONES_COUNTRY, COUNTRY);
            json.put(ATTR_PHONES_MOBILE, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Replaces any earlier account id. A reply without "body" throws before OK is set, so neither
     * the status nor the id changes.
     */
    protected void onRespOk(Response resp) {
        try {
            String body = new JSONObject(resp.getResponseString()).getString("body");
            setStatus(Request.ResponseStatus.OK);
            getAccountData().setId(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outcome sets ERROR. Status 400 uses checkValues. For other statuses, getErrorMessage's
     * result is stored only when it is non-empty; otherwise the previous list stays. A missing
     * "body" or "status" throws first, and no status is set.
     */
    protected void onRespError(Response response) {
        try {
            JSONObject jResponse = new JSONObject(response.getResponseString());
            String body = jResponse.getString("body");
            int status = jResponse.getInt("status");
            if (status == 400) {
                setStatus(Request.ResponseStatus.ERROR);
                this.mErrorList = checkValues(body);
                return;
            }
            ArrayList<ErrorValues> errorMessages = getErrorMessage(status, body);
            if (errorMessages.size() > 0) {
                setStatus(Request.ResponseStatus.ERROR);
                this.mErrorList = errorMessages;
                return;
            }
            setStatus(Request.ResponseStatus.ERROR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showError(String message) {
        LOG.d(message);
    }

    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.getUrlBuilder().appendPath("api").appendPath("v1").appendPath("user").appendPath("signup").build();
    }

    protected String getLogTag() {
        return null;
    }

    public void onExecuteCommand(Visitor visitor) {
        visitor.visit(this);
    }
}
