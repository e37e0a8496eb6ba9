package ru.pelraro.uikit.dialog;

import android.content.Context;

/**
 * Progress dialog whose progress number text comes from getProgressText, so subclasses can show
 * it in their own units.
 */
public class ProgressDialog extends android.app.ProgressDialog {

    private static final String NUMBER_FORMAT = "%1d/%2d";

    public ProgressDialog(Context context) {
        this(context, STYLE_SPINNER);
    }

    /**
     * @param style STYLE_SPINNER or STYLE_HORIZONTAL
     */
    public ProgressDialog(Context context, int style) {
        super(context);
        setProgressStyle(style);
    }

    @Override
    public void setProgress(int value) {
        // The platform dialog formats the number text with String.format, so '%' is escaped.
        setProgressNumberFormat(getProgressText(NUMBER_FORMAT, value, getMax()).replace("%", "%%"));
        super.setProgress(value);
    }

    protected String getProgressText(String format, int progress, int max) {
        return String.format(format, progress, max);
    }
}
