/*
 * Registers the device with Google Cloud Messaging on whichever thread runs it, and passes the
 * registration id or the failure to a listener.
 */
package ru.pelraro.calendar.tasks;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class AsyncGcmRegistration implements Runnable {	
	
	public interface OnGcmRegistrationListener {
		void onGcmRegistrated(Exception e, String registrationId);
	}
	
	private GoogleCloudMessaging mGcm;
	private final OnGcmRegistrationListener mListener;
	private final Context mContext;
	
	public AsyncGcmRegistration(GoogleCloudMessaging gcm, Context context, OnGcmRegistrationListener l) {
		mGcm = gcm;
		mContext = context;
		mListener = l;
	}

	@Override
	public void run() {
		Exception e = null;
        String registrationId = null;
		try {
			// With no instance given, one is obtained from the context on first run.
			if (mGcm == null) {
				mGcm = GoogleCloudMessaging.getInstance(mContext);
			}
			registrationId = mGcm.register("YOUR_GCM_SENDER_ID");
		} catch (IOException ex) {
			ex.printStackTrace();
			e = ex;
		}
		// Reached on success, with the id and a null exception, or after an IOException, with a
		// null id; any other exception leaves run without a callback.
		mListener.onGcmRegistrated(e, registrationId);
	}

}
