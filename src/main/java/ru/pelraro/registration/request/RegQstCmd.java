/*
 * Posts only the base registration fields from getRegList to api/v1/user/signup and, on success,
 * stores the reply body as the account data's id. Unlike RegCodeCmd, it adds no phone, and it
 * reaches a SecretVisitor through onExecuteCommand.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.Response;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "RegQstCmd", logLevel = Log.Level.V)
public class RegQstCmd extends RegServerRequest implements SecretCommandExecution {
    private static final Log LOG = Log.getLog(RegQstCmd.class);
    private List<ErrorValues> mErrorList;

    public RegQstCmd(Context mContext, AccountData acData, Bundle bundle) {
        super(mContext, acData, bundle);
    }

    /**
     * A reply without "body" sets ERROR here. The other commands in this package print the
     * exception and leave the status as it was.
     */
    protected void onRespOk(Response resp) {
        try {
            String body = new JSONObject(resp.getResponseString()).getString("body");
            setStatus(Request.ResponseStatus.OK);
            getAccountData().setId(body);
        } catch (JSONException e) {
            setStatus(Request.ResponseStatus.ERROR);
        }
    }

    /**
     * For statuses other than 400, getErrorMessage's result is stored even when empty, replacing
     * any earlier list. A missing "body" or "status" throws before any status is set.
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
            List<ErrorValues> errorMessages = getErrorMessage(status, body);
            setStatus(Request.ResponseStatus.ERROR);
            this.mErrorList = errorMessages;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected Uri createUrl(HostProvider hostProvider) {
        return hostProvider.getUrlBuilder().appendPath("api").appendPath("v1").appendPath("user").appendPath("signup").build();
    }

    public void onExecuteCommand(SecretVisitor visitor) {
        visitor.visit(this);
    }

    protected String getLogTag() {
        return null;
    }

    public List<ErrorValues> getErrorList() {
        return this.mErrorList;
    }

    /**
     * Sends the getRegList fields unchanged, with no extra field added.
     */
    protected List<NameValuePair> prepareBodyParams() {
        return getRegList();
    }
}
