/*
 * Defines the validation contract: a validator turns a value into a Result, which reports success
 * or carries an error. An error's text is resolved only when getErrorMessage is given a Context.
 * ErrorResult fixes isError to true and ResStrResult stores just a string resource id, while
 * OkResult reports no error and a null message, so callers test isError before asking for the
 * message.
 */
package ru.pelraro.registration.validator;

import android.content.Context;

import java.io.Serializable;

import ru.pelraro.util.log.Log;

public abstract class UserDataValidator<T> implements Serializable
{
    private static final Log LOG = Log.getLog(UserDataValidator.class);

    protected UserDataValidator()
    {
    }

    public abstract Result getValidationResult(T value);

    public static abstract class Result
    {
        private final Log LOG = Log.getLog(Result.class);

        public abstract boolean isError();

        public abstract String getErrorMessage(Context context);
    }

    public static class ResStrResult extends ErrorResult
    {
        private final Log LOG = Log.getLog(ResStrResult.class);
        private int mStringResId;

        public ResStrResult(int strResId)
        {
            mStringResId = strResId;
        }

        @Override
        public String getErrorMessage(Context context)
        {
            // The text is resolved here rather than at construction, so it follows whichever
            // Context is passed at call time.
            return context.getString(mStringResId);
        }

        public int getStringResId()
        {
            return mStringResId;
        }
    }

    public static abstract class ErrorResult extends Result
    {
        private final Log LOG = Log.getLog(OkResult.class);

        @Override
        public final boolean isError()
        {
            return true;
        }
    }

    public static class OkResult extends Result
    {
        private final Log LOG = Log.getLog(OkResult.class);

        @Override
        public final boolean isError()
        {
            return false;
        }

        @Override
        public String getErrorMessage(Context context)
        {
            return null;
        }
    }
}
