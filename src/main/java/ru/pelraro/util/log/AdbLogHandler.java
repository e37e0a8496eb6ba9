/*
 * Sends log messages to the Android logcat under a fixed tag, dropping each message whose level is
 * below the threshold given at construction.
 */
package ru.pelraro.util.log;

public class AdbLogHandler implements LogHandler {

    private final String mName;
    /**
     * Threshold on the Log.Level scale from ALL 0 to OFF 6; a message passes when this value is at
     * most the message level. For example, with W (4) verbose, debug and info calls are dropped
     * while warn and error go through; OFF (6) blocks everything and ALL (0) lets everything pass.
     */
    private final int mLevel;

    public AdbLogHandler(int logLevel, String name) {
        mLevel = logLevel;
        mName = name;
    }

    @Override
    public void v(String message) {
        if (mLevel <= Log.Level.V.getValue()) {
            android.util.Log.v(mName, message);
        }
    }

    @Override
    public void v(String message, Throwable tr) {
        // The throwable variants use the same check, so an exception is logged only when its
        // message level passes.
        if (mLevel <= Log.Level.V.getValue()) {
            android.util.Log.v(mName, message, tr);
        }
    }

    @Override
    public void i(String message) {
        if (mLevel <= Log.Level.I.getValue()) {
            android.util.Log.i(mName, message);
        }
    }

    @Override
    public void i(String message, Throwable tr) {
        if (mLevel <= Log.Level.I.getValue()) {
            android.util.Log.i(mName, message, tr);
        }
    }

    @Override
    public void d(String message) {
        if (mLevel <= Log.Level.D.getValue()) {
            android.util.Log.d(mName, message);
        }
    }

    @Override
    public void d(String message, Throwable tr) {
        if (mLevel <= Log.Level.D.getValue()) {
            android.util.Log.d(mName, message, tr);
        }
    }

    @Override
    public void w(String message) {
        if (mLevel <= Log.Level.W.getValue()) {
            android.util.Log.w(mName, message);
        }
    }

    @Override
    public void w(String message, Throwable tr) {
        if (mLevel <= Log.Level.W.getValue()) {
            android.util.Log.w(mName, message, tr);
        }
    }

    @Override
    public void e(String message) {
        if (mLevel <= Log.Level.E.getValue()) {
            android.util.Log.e(mName, message);
        }
    }

    @Override
    public void e(String message, Throwable tr) {
        if (mLevel <= Log.Level.E.getValue()) {
            android.util.Log.e(mName, message, tr);
        }
    }

}
