/*
 * Three-step registration group. RegQstCmd runs first, and on OK, if the returned account data
 * carries a cookie, a CheckCaptchaCmd is added. On its OK, a CookieRequest to the captcha
 * command's cookie URL is added. The visitor copies the status of the question and captcha steps
 * into the group and keeps the error list of whichever one failed. mCurReqCode records whether the
 * captcha step was reached, and the mpop cookie from the last step is exposed through getCookie.
 */
package ru.pelraro.registration.request;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import ru.pelraro.auth.request.Request;
import ru.pelraro.auth.request.RequestGroup;
import ru.pelraro.auth.request.SingleRequest;
import ru.pelraro.deviceinfo.RegDeviceInfo;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValues;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logTag = "SecretRegistrationCmd", logLevel = Log.Level.V)
public class SecretRegistrationCmd extends RequestGroup {

    private Context mContext;

    private static final Log LOG = Log.getLog(SecretRegistrationCmd.class);

    private List<ErrorValues> mErrList;

    /**
     * 0 during the question step and 1 once the captcha step is added. The cookie step does not
     * change it.
     */
    private int mCurReqCode = 0;

    private final CommandVisitor mVisitor;

    private String mCookie;

    public SecretRegistrationCmd(AccountData data, Context context) {
        mContext = context;
        mVisitor = new CommandVisitor();
        if (data != null) {
            Bundle b = new Bundle();
            b.putSerializable("deviceInfo", new RegDeviceInfo(mContext));
            RegQstCmd regQstCmd = new RegQstCmd(context, data, b);
            mCurReqCode = 0;
            addRequest(regQstCmd);
        }
    }

    @Override
    public void onRequestCompleted(final SingleRequest request) {
        ((SecretCommandExecution) request).onExecuteCommand(mVisitor);
    }

    public List<ErrorValues> getErrList() {
        return mErrList;
    }

    public String getCookie() {
        return mCookie;
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    public int getCurReqCode() {
        return mCurReqCode;
    }

    private class CommandVisitor implements SecretVisitor {

        private final Log LOG = Log.getLog(CommandVisitor.class);

        public CommandVisitor() {
        }

        @Override
        public void visit(final RegQstCmd regCmd) {
            // Status is set first and then read back through the group's inherited getStatus.
            setStatus(regCmd.getStatus());
            if (getStatus() == Request.ResponseStatus.OK) {
                // An OK reply without a cookie adds nothing, so the group ends OK with mCurReqCode
                // still 0.
                if (regCmd.getAccountData().getCookie() != null) {
                    Bundle b = new Bundle();
                    b.putSerializable("deviceInfo", new RegDeviceInfo(mContext));
                    CheckCaptchaCmd capchaCmd = new CheckCaptchaCmd(mContext, regCmd.getAccountData(), b);
                    mCurReqCode = 1;
                    addRequest(capchaCmd);
                }
            } else {
                mErrList = regCmd.getErrorList();
            }
        }

        @Override
        public void visit(CheckCaptchaCmd cmd) {
            setStatus(cmd.getStatus());
            if (cmd.getStatus() == Request.ResponseStatus.OK) {
                addRequest(
                        new CookieRequest(mContext, cmd.getmHostProvider(), cmd.getCookieUrl())
                );
            } else {
                mErrList = cmd.getErrorList();
            }
        }

        @Override
        public void visit(CookieRequest cmd) {
            if (cmd.getStatus() == Request.ResponseStatus.OK) {
                mCookie = cmd.getMpopCookie();
            }
        }
    }
}
