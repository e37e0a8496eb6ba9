/*
 * Base for commands that send a data source to a server. executeCommand runs the subclass's
 * execute and stores its Result, and isOkResult and onComplete then read that stored Result. If
 * either is called before executeCommand, no Result is stored yet, and onComplete would hand null
 * to the listener.
 */
package ru.pelraro.util.log.logger.commands;

import ru.pelraro.util.log.logger.data.Data;

/**
 * Класс, описывающий отправку сообщения на сервер.
 *
 *
 */
public abstract class SendStatisticsCommand
{
    /**
     * A success Result holds no data; a failure Result holds the text of the part that could not
     * be sent.
     */
    public static class Result
    {
        private final boolean mIsOk;
        private final String mData;

        public Result()
        {
            mIsOk = true;
            mData = null;
        }

        public Result(final String errorData)
        {
            mIsOk = false;
            mData = errorData;
        }

        public boolean isIsOk()
        {
            return mIsOk;
        }

        public String getString()
        {
            return mData;
        }
    }

    private final Data mData;
    private final String mBaseUrl;
    private final CommandCompleteListener mListener;
    private     Result mResult;

    public SendStatisticsCommand(final Data data, final String baseUrl, final CommandCompleteListener listener)
    {
        mData = data;
        mBaseUrl = baseUrl;
        mListener = listener;
    }

    public Data getData()
    {
        return mData;
    }

    public String getUrl()
    {
        return mBaseUrl;
    }

    public void executeCommand() {
        setResult(execute());
    }

    protected abstract Result execute();

    private Result getResult() {
        return mResult;
    }

    public boolean isOkResult() {
        return getResult().isIsOk();
    }

    public void setResult(final Result result) {
        mResult = result;
    }

    /**
     * Does nothing when the command was built without a listener.
     */
    public void onComplete()
    {
        if (mListener != null) {
            mListener.onCommandComplete(getResult());
        }
    }
}
