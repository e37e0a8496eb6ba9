/*
 * Keeps a single process-wide ReceiverManager that registers broadcast receivers on the Context it
 * was first built with and records them in a static list, so unregistering a receiver it did not
 * register skips the Context call.
 */
package ru.pelraro.calendar.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.calendar.app.CalendarApplication;

public class ReceiverManager {

    /**
     * Only the first caller's context is kept; contexts passed on later calls are ignored.
     */
    public static synchronized ReceiverManager getInstance(Context mContext) {
        if (INSTANCE == null) {
            INSTANCE = new ReceiverManager(mContext);
        }
        return INSTANCE;
    }

    private ReceiverManager(Context mContext) {
        this.context = mContext;
    }

    private static List<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private static ReceiverManager INSTANCE = null;
    private Context context;



    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The receiver is recorded before registering; registering it twice adds two entries, and
        // one unregister removes only the first.
        mReceivers.add(receiver);
        return context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            if (isReceiverRegistered(receiver)) {
                mReceivers.remove(receiver);
                context.unregisterReceiver(receiver);
            }
        } catch (IllegalArgumentException e) {
            // receiver was not registered with the context, ignore
        } catch (Exception e) {
            CalendarApplication.CrashReporter.sendException(e);
        }
    }

    private boolean isReceiverRegistered(BroadcastReceiver receiver) {
        return mReceivers.contains(receiver);
    }

}
