/*
 * A progress dialog for file sending whose progress label shows the current value as a byte size
 * in KB or MB rather than as a fraction. The constructors set title and message and keep the
 * dialog cancelable, though not by an outside touch. A cancel button is added only when a listener
 * is given.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;

import java.text.DecimalFormat;

import ru.pelraro.Authenticator.R;
import ru.pelraro.uikit.dialog.ProgressDialog;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "FileSendingProgressDialog")
public class FileSendingProgressDialog extends ProgressDialog {
    private final static Log LOG = Log.getLog(FileSendingProgressDialog.class);
    /**
     * Shows up to two decimals with no grouping, so 1.5 prints as 1.5 and 2.0 as 2.
     */
    private final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("###.##");

    private String mKbStr;
    private String mMbStr;

    public FileSendingProgressDialog(Context context, String title, String message) {
        this(context, title, message, null);
    }

    public FileSendingProgressDialog(Context context, String title, DialogInterface.OnClickListener cancelListener) {
        this(context, title, " \n  ", cancelListener);
    }

    public FileSendingProgressDialog(Context context, String title, String message, DialogInterface.OnClickListener cancelListener) {
        super(context, 1);
        setTitle(title);
        setMessage(message);
        setIcon(0);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        setMax(100);

        if (cancelListener != null) {
            setButton(context.getString(android.R.string.cancel), cancelListener);
        }
        mKbStr = context.getString(R.string.kilobytes);
        mMbStr = context.getString(R.string.megobytes);
    }

    /**
     * format and max are ignored, and progress is read as bytes. 500 gives 1 KB because anything
     * under a kilobyte shows as 1, 1536 gives 1.5 KB, and 3145728 gives 3 MB.
     */
    @Override
    protected String getProgressText(String format, int progress, int max) {
        String ret;
        double kiloBytes = progress / 1024.d;
        if (kiloBytes < 1) {
            ret = "1 " + mKbStr;
        } else if (kiloBytes < 1024) {
            ret = DECIMAL_FORMAT.format(kiloBytes) + " " + mKbStr;
        } else {
            double megaBytes = kiloBytes / 1024;
            ret = DECIMAL_FORMAT.format(megaBytes) + " " + mMbStr;
        }

        return ret;
    }
}
