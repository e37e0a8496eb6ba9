/*
 * A command's outcome, told by which subclass it is, with getData returning what that subclass
 * carries. OK carries a payload, ERROR and ERROR_CONNECTION_TIMEOUT an Exception,
 * ERROR_WITH_STATUS_CODE the integer code, and BAD_SESSION and NO_AUTH a BadSessionInfo; the
 * others carry null. Because outcomes are told apart by type, ERROR_CONNECTION_TIMEOUT also passes
 * an instanceof ERROR check.
 */
package ru.pelraro.mailbox.cmd.server;

/**
 * Outcome of a command: one subclass per kind of outcome, some carrying data (OK), an error or
 * the session info of a refused request.
 */
public class CommandStatus<T> {

    private final T mData;

    /**
     * No data: getData returns null.
     */
    public CommandStatus() {
        this(null);
    }

    public CommandStatus(T data) {
        mData = data;
    }

    public T getData() {
        return mData;
    }

    public static class OK<T> extends CommandStatus<T> {
        public OK(T data) {
            super(data);
        }
    }

    public static class NOT_COMPLETED<T> extends CommandStatus<T> {
    }

    public static class CANCELLED<T> extends CommandStatus<T> {
    }

    public static class NOT_MODIFIED<T> extends CommandStatus<T> {
    }

    public static class REDIRECT<T> extends CommandStatus<T> {
    }

    /**
     * Whatever T is, ERROR extends CommandStatus<Exception>, so getData is typed Exception.
     */
    public static class ERROR<T> extends CommandStatus<Exception> {
        public ERROR() {
        }

        public ERROR(Exception error) {
            super(error);
        }
    }

    public static class ERROR_CONNECTION_TIMEOUT<T> extends ERROR<T> {
        public ERROR_CONNECTION_TIMEOUT() {
        }

        public ERROR_CONNECTION_TIMEOUT(Exception error) {
            super(error);
        }
    }

    public static class ERROR_WITH_STATUS_CODE extends CommandStatus<Integer> {
        public ERROR_WITH_STATUS_CODE(int statusCode) {
            super(statusCode);
        }
    }

    public static class BAD_SESSION extends CommandStatus<BadSessionInfo> {
        public BAD_SESSION(BadSessionInfo info) {
            super(info);
        }
    }

    public static class NO_AUTH extends CommandStatus<BadSessionInfo> {
        public NO_AUTH(BadSessionInfo info) {
            super(info);
        }
    }
}
