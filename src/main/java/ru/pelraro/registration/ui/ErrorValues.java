package ru.pelraro.registration.ui;

import java.io.Serializable;

/**
 * One error reported by the registration server: what went wrong and for which field.
 */
public class ErrorValues implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ErrorStatus mErr;
    private final String mKey;

    public ErrorValues(ErrorStatus err, String key) {
        mErr = err;
        mKey = key;
    }

    public ErrorStatus getErr() {
        return mErr;
    }

    public String getKey() {
        return mKey;
    }

    @Override
    public String toString() {
        return mKey + ":" + mErr;
    }
}
