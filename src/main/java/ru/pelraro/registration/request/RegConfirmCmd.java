/*
 * Finishes a sign-up that holds an auth token by posting the registration fields plus that token
 * to api/v1/user/signup/mobile/confirm. On success, the reply's body string is kept as a cookie
 * URL. Errors are collected for getErrorList, and onExecuteCommand lets a RegistrationVisitor
 * handle this type.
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

public class RegConfirmCmd extends RegServerRequest implements RegistrationCommandExecution {
    private static final String ATTR_AUTH_TOKEN = "auth_token";
    private final String mAuthToken;
    private String mCookieUrl;
    private ArrayList<ErrorValues> mErrList;

    public RegConfirmCmd(Context mContext, AccountData accountData, String authToken, Bundle regBundle) {
        super(mContext, accountData, regBundle);
        this.mAuthToken = authToken;
    }

    /**
     * Appends "auth_token" after the fields from getRegList; the token is the one given to the
     * constructor.
     */
    protected List<NameValuePair> prepareBodyParams() {
        List<NameValuePair> list = getRegList();
        list.add(new BasicNameValuePair("auth_token", this.mAuthToken));
        return list;
    }

    protected String getLogTag() {
        return null;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return this.mErrList;
    }

    protected Uri createUrl(HostProvider hostProvider) {
        // Query parameters htmlencoded=false and client=mobile are fixed for every call.
        return hostProvider.getUrlBuilder().appendPath("api").appendPath("v1").appendPath("user").appendPath("signup").appendPath("mobile").appendPath("confirm").appendQueryParameter("htmlencoded", String.valueOf(false)).appendQueryParameter("client", "mobile").build();
    }

    /**
     * Status 400 sets ERROR and takes field errors from checkValues. Other statuses also set
     * ERROR, but getErrorMessage's result replaces the list only when it is non-empty. A reply
     * missing "body" or "status" throws before any status is set.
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
     * A reply without "body" throws before OK is set; otherwise the body string is stored
     * unchanged as the cookie URL.
     */
    protected void onRespOk(Response resp) {
        try {
            String body = new JSONObject(resp.getResponseString()).getString("body");
            setStatus(Request.ResponseStatus.OK);
            this.mCookieUrl = body;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCookieUrl() {
        return this.mCookieUrl;
    }

    public void onExecuteCommand(RegistrationVisitor visitor) {
        visitor.visit(this);
    }
}
