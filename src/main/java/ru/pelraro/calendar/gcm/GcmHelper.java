/*
 * Keeps this device's push registration id in preferences and starts a background registration
 * when the id is missing or stale, or the device is not yet recorded on the server. init reads the
 * stored id and the server flag; with a connection and either problem, it runs
 * AsyncGcmRegistration. That task's callback saves the new id, starts GCMIntentService with it,
 * then sends a Handler message that creates the GoogleCloudMessaging instance. Otherwise the
 * instance is created at once.
 */
package ru.pelraro.calendar.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.lang.ref.WeakReference;

import ru.pelraro.calendar.GCMIntentService;
import ru.pelraro.calendar.app.CalendarApplication;
import ru.pelraro.calendar.tasks.AsyncExecutor;
import ru.pelraro.calendar.tasks.AsyncGcmRegistration;
import ru.pelraro.calendar.utils.OSSystemHelper;
import ru.pelraro.calendar.utils.PrefUtil;
import ru.pelraro.calendar.utils.log.L;

public class GcmHelper implements AsyncGcmRegistration.OnGcmRegistrationListener {

    /**
     * Comes to 604,800,000 ms, so the int product fits without overflow.
     */
    private static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7; // 7 days
    private static GcmHelper sInstance;

    private final Context mContext;
    private final PrefUtil mPref;
    private String mRegid;
    private GcmHandler mHandler;

    private GoogleCloudMessaging mGcm;
    private boolean wasDeviceRegistered;

    private GcmHelper(Context context) {
        mContext = context;
        mPref = PrefUtil.getInstance(mContext);
    }

    public static GcmHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GcmHelper.class) {
                sInstance = new GcmHelper(context);
            }
        }
        return sInstance;
    }

    public void init() {
        initHandler();
        mRegid = getRegistrationId();
        wasDeviceRegistered = mPref.loadBoolean("was_device_registered_on_server", false);

        // When offline, no registration is attempted even if the id is missing; the
        // GoogleCloudMessaging instance is still obtained.
        if (OSSystemHelper.isInternetConnected(mContext) && (TextUtils.isEmpty(mRegid) || !wasDeviceRegistered)) {
            registerBackground();
        } else {
            initGoogleCloudMessaging();
        }
    }

    @Override
    public void onGcmRegistrated(Exception error, String result) {
        // On failure nothing is saved, but the handler message below is still sent, so
        // GoogleCloudMessaging gets initialized either way.
        if (null == error) {
            setRegistrationId(result);
            mContext.startService(new Intent(mContext, GCMIntentService.class).putExtra("registration_id", result));
        }
        // The message runs initGoogleCloudMessaging on the thread whose looper the handler was
        // created with in init.
        mHandler.obtainMessage().sendToTarget();
    }

    private String getRegistrationId() {
        String registrationId = mPref.loadString("registration_id", "");
        if (registrationId.length() == 0) {
            return "";
        }
        // Check for app version
        int registeredVersion = mPref.loadInt("appVersion", Integer.MIN_VALUE);
        // An id saved under another app version code, or past its expiry time, counts as absent,
        // which makes init register again.
        if (registeredVersion != CalendarApplication.getVersionAppCode() || isRegistrationExpired()) {
            L.error("App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    private boolean isRegistrationExpired() {
        // With no saved time the default -1 is always in the past, so the registration counts as
        // expired.
        final long expirationTime = mPref.loadLong("onServerExpirationTimeMs", -1L);
        return System.currentTimeMillis() > expirationTime;
    }

    private void registerBackground() {
        AsyncGcmRegistration task = new AsyncGcmRegistration(mGcm, mContext, this);
        AsyncExecutor.startTask(task);
    }

    private void setRegistrationId(String regId) {
        mRegid = regId;
        mPref.saveString("registration_id", regId);
        mPref.saveInt("appVersion", CalendarApplication.getVersionAppCode());
        // Example: an id saved at time t stays valid until t plus seven days, after which
        // getRegistrationId returns an empty string.
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        mPref.saveLong("onServerExpirationTimeMs", expirationTime);
    }

    private void initHandler() {
        mHandler = new GcmHandler(this);
    }

    private void initGoogleCloudMessaging() {
        mGcm = GoogleCloudMessaging.getInstance(mContext);
    }

    private static class GcmHandler extends Handler {
        /**
         * The weak reference stops a pending message from keeping the helper alive; if the target
         * has been cleared, the message does nothing.
         */
        private final WeakReference<GcmHelper> mTarget;

        public GcmHandler(GcmHelper target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            final GcmHelper target = mTarget.get();
            if (null != target) {
                target.initGoogleCloudMessaging();
            }
        }
    }
}
