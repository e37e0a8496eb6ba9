/*
 * Applies NameValidator's checks unchanged to a surname. Only the three resource getters are
 * overridden, so the empty, too-long and bad-character errors use the last-name messages.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import ru.pelraro.Authenticator.R;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "SurnameValidator")
public class SurnameValidator extends NameValidator
{
    private static final Log LOG = Log.getLog(SurnameValidator.class);

    public SurnameValidator(Context context)
    {
        super(context);
    }

    @Override
    protected int getSmallNameRes()
    {
        return R.string.reg_err_last_name_small;
    }

    @Override
    protected int getLongNameRes()
    {
        return R.string.reg_err_last_name_long;
    }

    @Override
    protected int getWrongCharsetRes()
    {
        return R.string.reg_err_last_name_exist_charset;
    }
}
