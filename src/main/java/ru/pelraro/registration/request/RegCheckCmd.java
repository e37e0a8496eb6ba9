/*
 * Confirms a sign-up by posting the code the user entered, together with the account's
 * registration id and e-mail, to api/v1/user/signup/confirm. On success, the reply body, a URL
 * string, is kept for getCookieUrl. On failure, field or message errors go to getErrorList.
 * onExecuteCommand passes the command to a SignupVisitor so the caller can act on its concrete
 * type.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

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

@Log.LogConfig(logTag = "RegCheckCmd", logLevel = Log.Level.V)
public class RegCheckCmd extends RegServerRequest implements SignupExecution {
    private static final Log LOG = Log.getLog(RegCheckCmd.class);
    private static final String ATTR_EMAIL = "email";
    private static final String ATTR_ID = "id";
    private static final String ATTR_REG_TOKEN = "reg_token";
    private static final String ATTR_VALUE = "value";
    /**
     * The code entered by the user; it is sent as "value" inside reg_token.
     */
    private String mCode;
    private String mCookieUrl;
    private ArrayList<ErrorValues> mErrList;

    public RegCheckCmd(Context mContext, AccountData acData, String code, Bundle bundle) {
        super(mContext, acData, bundle);
        this.mCode = code;
    }

    /**
     * The body has two fields: "reg_token", a JSON string such as {"id":"<id>","value":"<code>"},
     * and "email". The id is the one RegCodeCmd and RegQstCmd write into account data from a
     * successful reply.
     */
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> postDataList = new ArrayList();
        try {
            JSONObject jResponse = new JSONObject();
            jResponse.put(ATTR_ID, getAccountData().getId());
            jResponse.put(ATTR_VALUE, this.mCode);
            postDataList.add(new BasicNameValuePair(ATTR_REG_TOKEN, jResponse.toString()));
            postDataList.add(new BasicNameValuePair(ATTR_EMAIL, getAccountData().getEmail()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postDataList;
    }

    protected String getLogTag() {
        return null;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return this.mErrList;
    }

    protected Uri createUrl(HostProvider hostProvider) {
        // Query parameters htmlencoded=false and client=mobile are added on every call.
        return hostProvider.getUrlBuilder().appendPath("api").appendPath("v1").appendPath("user").appendPath("signup").appendPath("confirm").appendQueryParameter("htmlencoded", String.valueOf(false)).appendQueryParameter("client", "mobile").build();
    }

    /**
     * Every outcome sets ERROR. Status 400 fills the list from checkValues. For other statuses,
     * getErrorMessage's result is stored only when it is non-empty; otherwise the list keeps what
     * it held before, possibly null. A missing "body" or "status" throws before any status is set.
     */
    protected void onRespError(Response response) {
        try {
            JSONObject jResponse = new JSONObject(response.getResponseString());
            String body = jResponse.getString("body");
            int status = jResponse.getInt("status");
            if (status == 400) {
                setStatus(Request.ResponseStatus.ERROR);
                this.mErrList = checkValues(body);
                return;
            }
            ArrayList<ErrorValues> errorMessages = getErrorMessage(status, body);
            if (errorMessages.size() > 0) {
                setStatus(Request.ResponseStatus.ERROR);
                this.mErrList = errorMessages;
                return;
            }
            setStatus(Request.ResponseStatus.ERROR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The "body" string is taken as the cookie URL unchanged. A reply without "body" throws before
     * OK is set, so the status is left as it was.
     */
    protected void onRespOk(Response resp) {
        try {
            JSONObject jResponse = new JSONObject(resp.getResponseString());
            String body = jResponse.getString("body");
            setStatus(Request.ResponseStatus.OK);
            this.mCookieUrl = body;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCookieUrl() {
        return this.mCookieUrl;
    }

    /**
     * Double dispatch: passing this selects the visitor's RegCheckCmd overload.
     */
    public void onExecuteCommand(SignupVisitor visitor) {
        visitor.visit(this);
    }
}
