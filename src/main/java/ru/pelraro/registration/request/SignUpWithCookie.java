/*
 * Runs a two-step sign-up as a request group: a registration check command is queued first, and
 * each completed request is dispatched to an inner visitor. A successful check queues a cookie
 * request built from the check's host provider and cookie URL, while a failed check keeps its
 * error list instead. The group's status comes from the check alone, and a cookie is stored only
 * if the cookie request succeeds.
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

@Log.LogConfig(logLevel = Log.Level.V, logTag = "SignUpWithCookie")
public class SignUpWithCookie extends RequestGroup {
    private static final Log LOG = Log.getLog(SignUpWithCookie.class);
    private final Context mContext;
    private ArrayList<ErrorValues> mErrList;
    private String mCookie;

    public SignUpWithCookie(Context context, AccountData acdata, String code) {

        mContext = context;
        Bundle extra = new Bundle();
        // Device info reaches the check command inside the extra bundle under the key deviceInfo.
        extra.putSerializable("deviceInfo", new RegDeviceInfo(context));
        addRequest(new RegCheckCmd(context, acdata, code, extra));
    }

    @Override
    protected String getLogTag() {
        return null;
    }

    /**
     * Every completed request is cast to SignupExecution, so any request added to this group must
     * implement it.
     */
    @Override
    public void onRequestCompleted(SingleRequest request) {
        ((SignupExecution) request).onExecuteCommand(new Visitor());
    }

    public ArrayList<ErrorValues> getErrorList() {
        return mErrList;
    }

    public String getCookie() {
        return mCookie;
    }

    @Override
    protected void setStatusFromPrevious(SingleRequest request) {
        //nothing to do here
    }

    private class Visitor implements SignupVisitor {
        private final Log LOG = Log.getLog(Visitor.class);

        @Override
        public void visit(RegCheckCmd regcheck) {
            SignUpWithCookie.this.setStatus(regcheck.getStatus());
            if (regcheck.getStatus() == Request.ResponseStatus.OK) {
                addRequest(new CookieRequest(mContext, regcheck.getmHostProvider(), regcheck.getCookieUrl()));
            } else {
                mErrList = regcheck.getErrorList();
            }
        }

        @Override
        public void visit(CookieRequest cookieReq) {
            if (cookieReq.getStatus() == Request.ResponseStatus.OK) {// we got a cookie
                mCookie = cookieReq.getMpopCookie();
            }
        }
    }
}
