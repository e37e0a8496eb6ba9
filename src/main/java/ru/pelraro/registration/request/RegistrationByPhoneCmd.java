/*
 * Request group for phone registration that first runs RegConfirmCmd with the given auth token.
 * When that step reports OK, a CookieRequest for the confirm command's cookie URL is added, and
 * its mpop cookie is kept for getCookie. The inner visitor handles each completed request and
 * copies that request's status into the group, so the group status is always the status of the
 * last finished step. Errors are taken only from a failed confirm step.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.RequestGroup;
import ru.pelraro.auth.request.SingleRequest;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "RegistrationByPhoneCmd", logLevel = Log.Level.V)
public class RegistrationByPhoneCmd extends RequestGroup {

    private static final Log LOG = Log.getLog(RegistrationByPhoneCmd.class);

    private CommandVisitor mVisitor = new CommandVisitor();
    private ArrayList<ErrorValues> mErrorList;
    private Request.ResponseStatus mStatus;
    private String mCookie;
    private Context mContext;

    public RegistrationByPhoneCmd(Context context, AccountData accountData, String authToken) {
        mContext = context;
        Bundle b = new Bundle();
        // Device info is put in the extras under "deviceInfo" for the confirm command.
        b.putSerializable("deviceInfo", new RegDeviceInfo(mContext));
        addRequest(new RegConfirmCmd(mContext, accountData, authToken, b));
    }

    @Override
    public void onRequestCompleted(SingleRequest request) {
        ((RegistrationCommandExecution) request).onExecuteCommand(mVisitor);
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrorList;
    }

    @Override
    public void setStatus(Request.ResponseStatus mStatus) {
        this.mStatus = mStatus;
    }

    @Override
    public Request.ResponseStatus getStatus() {
        return mStatus;
    }

    public String getCookie() {
        return mCookie;
    }

    private class CommandVisitor implements RegistrationVisitor {

        @Override
        public void visit(RegConfirmCmd cmd) {
            // On success the cookie request is added as the next step. On failure the confirm
            // command's errors are kept and nothing more is added.
            if (cmd.getStatus() == Request.ResponseStatus.OK) {
                addRequest(
                        new CookieRequest(mContext, cmd.getmHostProvider(), cmd.getCookieUrl())
                );
            } else {
                mErrorList = cmd.getErrorList();
            }
            // Set after the branch, so the group reports OK between the two steps until the cookie
            // step overwrites it.
            setStatus(cmd.getStatus());
        }

        @Override
        public void visit(CookieRequest cmd) {
            LOG.d("mpop cookie = " + cmd.getMpopCookie());
            // The cookie is stored only on OK, but the status is copied either way.
            if (cmd.getStatus() == Request.ResponseStatus.OK) {
                mCookie = cmd.getMpopCookie();
            }
            setStatus(cmd.getStatus());
        }
    }
}
