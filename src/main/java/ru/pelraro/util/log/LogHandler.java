package ru.pelraro.util.log;

/**
 * One output of {@link Log} (logcat, file, http): a message at each level, with or without a
 * throwable.
 */
public interface LogHandler {

    void v(String message);

    void v(String message, Throwable tr);

    void i(String message);

    void i(String message, Throwable tr);

    void d(String message);

    void d(String message, Throwable tr);

    void w(String message);

    void w(String message, Throwable tr);

    void e(String message);

    void e(String message, Throwable tr);
}
