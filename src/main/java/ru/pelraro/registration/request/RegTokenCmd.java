/*
 * Asks the registration server to send a confirmation code for the account id to the account's
 * phone, by POSTing to api/v1/tokens/send. The body has a "reg_token" JSON string and the account
 * email. A body status of 200 sets OK. Status 400 sets ERROR and decodes per-field errors with
 * checkValues, and other statuses set ERROR with getErrorMessage. A visitor reads the outcome
 * through getStatus and getErrorList after onExecuteCommand dispatches to it.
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

@Log.LogConfig(logTag = "RegTokenCmd", logLevel = Log.Level.V)
public class RegTokenCmd extends RegServerRequest implements CommandExecution {

    private static final Log LOG = Log.getLog(RegTokenCmd.class);

    private static final String ATTR_REG_TOKEN = "reg_token";
    private static final String ATTR_EMAIL = "email";
    private static final String ATTR_REG_TOKEN_ID = "id";
    private static final String ATTR_REG_TOKEN_TARGET = "target";
    private static final String ATTR_REG_TOKEN_FORMAT = "format";
    private static final String ATTR_REG_TOKEN_TRANSPORT = "transport";
    private static final String ATTR_REG_TOKEN_ADDRESS = "address";

    private static final String TOKEN_TARGET = "user/signup";
    private static final String TOKEN_FORMAT = "only_code";
    private static final String TOKEN_TRANSPORT = "phone";
    /**
     * The token purpose sent as "target": "user/signup" by default, and subclasses such as
     * RequestCode supply another one.
     */
    private final String mTokenTarget;

    /**
     * Null until an error reply produces entries, and it stays null after an OK reply or an
     * unmapped error status.
     */
    private ArrayList<ErrorValues> mErrorList;

    public RegTokenCmd(Context context, AccountData accountData, Bundle extra) {
        this(context, accountData, TOKEN_TARGET, extra);
    }

    public RegTokenCmd(Context context, AccountData accountData, String tokenTarget, Bundle extra) {
        super(context, accountData, extra);
        mTokenTarget = tokenTarget;
    }

    @Override
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        try {
            if (getAccountData().getId() == null) {
                return null;
            }
            JSONObject regToken = new JSONObject();
            regToken.put(ATTR_REG_TOKEN_ID, getAccountData().getId());
            regToken.put(ATTR_REG_TOKEN_TARGET, mTokenTarget);
            regToken.put(ATTR_REG_TOKEN_FORMAT, TOKEN_FORMAT);
            regToken.put(ATTR_REG_TOKEN_TRANSPORT, TOKEN_TRANSPORT);
            regToken.put(ATTR_REG_TOKEN_ADDRESS, getAccountData().getPhone());
            list.add(new BasicNameValuePair(ATTR_REG_TOKEN, regToken.toString()));
            list.add(new BasicNameValuePair(ATTR_EMAIL, getAccountData().getEmail()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    protected void onRespError(Response response) {
        try {
            JSONObject respJson = new JSONObject(response.getResponseString());
            String body = respJson.getString("body");
            // If "body" or "status" is missing, the JSONException is thrown before any setStatus,
            // so the status stays unchanged.
            int status = respJson.getInt("status");
            if (status == 400) {
                setStatus(Request.ResponseStatus.ERROR);
                mErrorList = checkValues(body);
            } else {
                // Both branches set ERROR. For example, 429 also stores LIMIT_EXCEED_MIN, while an
                // unmapped code such as 418 leaves mErrorList untouched.
                ArrayList<ErrorValues> errList = getErrorMessage(status, body);
                if (errList.size() > 0) {
                    setStatus(Request.ResponseStatus.ERROR);
                    mErrorList = errList;
                } else {
                    setStatus(Request.ResponseStatus.ERROR);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRespOk(Response resp) {
        LOG.d("onPostExecuteRequest: " + resp.getResponseString());
        try {
            JSONObject respJson = new JSONObject(resp.getResponseString());
            int status = respJson.getInt("status");
            if (status == 200) {
                setStatus(Request.ResponseStatus.OK);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    @Override
    protected Uri createUrl(HostProvider hostProvider) {
        // Produces <scheme>://<host>/api/v1/tokens/send from the preference-backed host.
        return hostProvider.getUrlBuilder().appendPath("api")
                .appendPath("v1").appendPath("tokens").appendPath("send").build();
    }

    @Override
    public void onExecuteCommand(Visitor visitor) {
        visitor.visit(this);
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrorList;
    }
}
