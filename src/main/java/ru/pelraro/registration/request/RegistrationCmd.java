/*
 * Two-step registration group: RegCodeCmd with the given account data runs first, and only if it
 * reports OK is a RegTokenCmd for the same account data added. The inner visitor copies each
 * finished command's status into the group and records which step was reached in mRequestCode. It
 * also takes the error list from the command that ended the chain. With null data no request is
 * added at all.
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

@Log.LogConfig(logTag = "RegistrationCmd", logLevel = Log.Level.V)
public class RegistrationCmd extends RequestGroup {

    private static final Log LOG = Log.getLog(RegistrationCmd.class);

    private ArrayList<ErrorValues> mErrorList;

    private Request.ResponseStatus mStatus;

    private Context mContext;

    /**
     * 0 while the code step is current, and 1 once it succeeded and the token step was added. This
     * lets callers tell which step the status and errors belong to.
     */
    private int mRequestCode = 0;
    private final CommandVisitor mVisitor;

    public RegistrationCmd(Context context, AccountData data) {
        mContext = context;
        mVisitor = new CommandVisitor();
        if (data != null) {
            mRequestCode = 0;
            RegCodeCmd regCmd = createRegCodeCmd(data, context);
            addRequest(regCmd);
        }
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Each factory builds a fresh extras bundle carrying the device info under "deviceInfo".
     */
    RegCodeCmd createRegCodeCmd(AccountData data, Context context) {
        Bundle b = new Bundle();
        b.putSerializable("deviceInfo", new RegDeviceInfo(mContext));
        return new RegCodeCmd(context, data, b);
    }

    @Override
    public void onRequestCompleted(SingleRequest request) {
        ((CommandExecution) request).onExecuteCommand(mVisitor);
    }

    RegTokenCmd createRegTokenCmd(AccountData data, Context context) {
        Bundle b = new Bundle();
        b.putSerializable("deviceInfo", new RegDeviceInfo(mContext));
        return new RegTokenCmd(context, data, b);
    }

    public int getmRequestCode() {
        return mRequestCode;
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrorList;
    }

    public void setErrorList(ArrayList<ErrorValues> mErrorList) {
        this.mErrorList = mErrorList;
    }

    @Override
    public void setStatus(Request.ResponseStatus mStatus) {
        this.mStatus = mStatus;
    }

    @Override
    public Request.ResponseStatus getStatus() {
        return mStatus;
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    private class CommandVisitor implements Visitor {

        private final Log LOG = Log.getLog(CommandVisitor.class);

        @Override
        public void visit(RegCodeCmd regCode) {
            // The token command reuses the account data the code command returned.
            if (regCode.getStatus() == Request.ResponseStatus.OK) {
                mRequestCode = 1;
                RegTokenCmd tokenCmd = createRegTokenCmd(regCode.getAccountData(), mContext);
                addRequest(tokenCmd);
            } else {
                mErrorList = regCode.getErrorList();
            }
            // Copied after the branch, so the group reads OK while the token step is pending.
            setStatus(regCode.getStatus());
        }

        @Override
        public void visit(RegTokenCmd cmd) {
            // Overwrites the error list even with null, which is what an OK token reply leaves.
            setStatus(cmd.getStatus());
            setErrorList(cmd.getErrorList());
        }
    }
}
