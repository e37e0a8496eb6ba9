package ru.pelraro.calendar.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class AbstractBackgroundTask<T> {

    private T sResult;

    /**
     * Bound to the main looper, so makeCallback always runs on the UI thread, whichever thread
     * calls callbackMainThread.
     */
    private final Handler HANDLER = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sResult = (T) msg.obj;
            makeCallback();
        }
    };

    private OnBackgroundTaskCallback mCallback;

    public AbstractBackgroundTask(OnBackgroundTaskCallback callback) {
        mCallback = callback;
    }

    /**
     * Result returns in MainLooper thread
     *
     * @param param Result
     */
    public void callbackMainThread(T param) {
        // The message carries the result; sResult is set from it on the main thread when the
        // message is handled, before makeCallback reads it.
        HANDLER.obtainMessage(0, param).sendToTarget();
    }

    /**
     * call if Callback is not null
     */
    private void makeCallback() {
        if (mCallback != null) {
            mCallback.onBackgroundTaskFinished(sResult);
        }
    }

    public interface OnBackgroundTaskCallback<T> {
        void onBackgroundTaskFinished(T result);
    }
}
