package ru.pelraro.util.log;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.util.log.logger.FileLogger;
import ru.pelraro.util.log.logger.SendLogsService;

/**
 * <p>
 * Класс используется для записи информационных сообщений. Поддерживается
 * запись в стоковый logcat, запись в лог-файл, а также отправка по HTTP.
 * </p>
 * <p>
 * Экземпляры класса получаются посредством {@link ru.pelraro.util.log.Log#getLog(Class)};
 * тег и уровни логирования берутся из аннотации {@link ru.pelraro.util.log.Log.LogConfig} класса.
 * </p>
 */
public class Log {

    // Тег по умолчанию
    private static final String DBG_TAG_DEFAULT = "MailApplication";

    /**
     * Read only in getLog, so changing it leaves existing Log instances unaffected.
     */
    private static boolean DBG_ALL = true;
    /**
     * Starts at 0 (ALL). FileLogHandler takes the lower of this and its own level, so every
     * message reaches the file logger until a higher value is set here.
     */
    private static volatile int mFileLogLevel;

    /**
     * Filled only in the constructor; dispatch iterates without locking.
     */
    private List<LogHandler> mHandlers = new CopyOnWriteArrayList<LogHandler>();

    /**
     * Уровни логирования.
     */
    public enum Level {
        /**
         * A handler passes a message when its threshold is at or below the message value. OFF is
         * above E, so nothing passes it.
         */
        ALL(0), V(1), D(2), I(3), W(4), E(5), OFF(6);

        private final int value;

        /**
         * Конструктор.
         *
         * @param value Значение уровня
         */
        private Level(int value) {
            this.value = value;
        }

        /**
         * Получение значения уровня логирования.
         *
         * @return Значение уровня логирования
         */
        public int getValue() {
            return value;
        }

        /**
         * Получение имени по значению.
         *
         * @param value Значение
         * @return Имя
         */
        public static String valueToName(int value) {
            for (final Level e : values()) {
                if (value == e.getValue()) {
                    return e.name();
                }
            }
            // Returns null for values with no level, such as 7.
            return null;
        }
    }

    /**
     * Параметры конфигурирования Log.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface LogConfig {

        /**
         * @return Уровень логирования logcat, заданный в аннотации
         */
        Level logLevel() default Level.ALL;

        /**
         * @return Уровень логирования файлом - заданный в аннотации
         */
        Level fileLogLevel() default Level.OFF;

        /**
         * @return Тег logcat для сообщений журнала
         */
        String logTag() default DBG_TAG_DEFAULT;
    }

    /**
     * Each message goes to all three handlers in this order, and each handler filters on its own.
     */
    private Log(String tag, int level, int fileLogLevel) {
        final LogHandler adbLogHandler = new AdbLogHandler(level, tag);
        mHandlers.add(adbLogHandler);

        final LogHandler fileHandler = new FileLogHandler(fileLogLevel, tag);
        mHandlers.add(fileHandler);

        final LogHandler httpLogHandler = new HttpLogHandler(tag);
        mHandlers.add(httpLogHandler);
    }

    /**
     * Установка флага режима работы приложения.
     *
     * @param debugAll флаг режима работы приложения
     */
    public static void setDebugAll(boolean debugAll) {
        DBG_ALL = debugAll;
    }

    /**
     * Конфигурирование логгера для записи логов в файл
     *
     * @param context           Контекст
     * @param logsDirectoryPath Каталог для записи файла с логом
     * @param defaulLogsDir     Каталог логов по умолчанию
     */
    public static void configFileLogger(final Context context, String logsDirectoryPath, String defaulLogsDir) {
        Intent intent = FileLogger.instance().getSetDirectoryIntent(context, logsDirectoryPath, defaulLogsDir);
        // The directory is applied by the started service, not inside this call.
        context.startService(intent);
    }

    /**
     * Установка уровня логирования файлом.
     *
     * @param level уровень логирования файлом
     */
    public static void setFileLogLevel(int level) {
        mFileLogLevel = level;
    }

    /**
     * Получение уровня логирования файлом.
     *
     * @return уровень логирования файлом
     */
    public static int getFileLogLevel() {
        return mFileLogLevel;
    }

    /**
     * Сконфигурировать логгер для отправки логов по HTTP
     *
     * @param mailServerStatisticUrl адрес для отправки логов
     * @param context                контекст
     */
    public static void configureHttpLogger(String mailServerStatisticUrl, Context context) {
        HttpLogHandler.configure(mailServerStatisticUrl, context);
    }

    public static void enableDebugMode(boolean enable) {
        // Enables HTTP sending for all Log instances at once, at every level.
        HttpLogHandler.setEnableHandler(enable);
    }

    /**
     * Отправка логов на сервер статистики
     *
     * @param context контекст
     * @throws java.io.IOException при ошибке отправки
     */
    public static void sendFileLog(final Context context, final SendLogsService.LogDeviceInfo deviceInfo, final String mailServerStatisticUrl) throws
            IOException {
        // Passes null for both toast texts.
        sendFileLog(context, deviceInfo, mailServerStatisticUrl, null, null);
    }

    /**
     * Отправка логов на сервер статистики
     *
     * @param context контекст
     * @throws java.io.IOException при ошибке отправки
     */
    public static void sendFileLog(final Context context, final SendLogsService.LogDeviceInfo deviceInfo, final String mailServerStatisticUrl,
                                   String toastOk, String toastError) throws IOException {
        FileLogger.instance().sendStatisticsToServer(context, deviceInfo, mailServerStatisticUrl, toastOk, toastError);
    }

    /**
     * См. {@link android.util.Log#v(String, String)}
     *
     * @param message Запись отладочных сообщений
     */
    public void v(final String message) {
        for (LogHandler handler : mHandlers) {
            handler.v(message);
        }
    }

    /**
     * См. {@link android.util.Log#v(String, String, Throwable)}
     *
     * @param message Запись отладочных сообщений
     * @param tr      Исключение
     */
    public void v(final String message, final Throwable tr) {
        for (LogHandler handler : mHandlers) {
            handler.v(message, tr);
        }
    }

    /**
     * См. {@link android.util.Log#i(String, String)}
     *
     * @param message Запись отладочных сообщений
     */
    public void i(final String message) {
        for (LogHandler handler : mHandlers) {
            handler.i(message);
        }
    }

    /**
     * См. {@link android.util.Log#i(String, String, Throwable)}
     *
     * @param message Запись отладочных сообщений
     * @param tr      Исключение
     */
    public void i(final String message, final Throwable tr) {
        for (LogHandler handler : mHandlers) {
            handler.i(message, tr);
        }
    }

    /**
     * См. {@link android.util.Log#d(String, String)}
     *
     * @param message Запись отладочных сообщений
     */
    public void d(final String message) {
        for (LogHandler handler : mHandlers) {
            handler.d(message);
        }
    }

    /**
     * См. {@link android.util.Log#d(String, String, Throwable)}
     *
     * @param message Запись отладочных сообщений
     * @param tr      Исключение
     */
    public void d(final String message, final Throwable tr) {
        for (LogHandler handler : mHandlers) {
            handler.d(message, tr);
        }
    }

    /**
     * См. {@link android.util.Log#w(String, String)}
     *
     * @param message Запись отладочных сообщений
     */
    public void w(final String message) {
        for (LogHandler handler : mHandlers) {
            handler.w(message);
        }
    }

    /**
     * См. {@link android.util.Log#w(String, String, Throwable)}
     *
     * @param message Запись отладочных сообщений
     * @param tr      Исключение
     */
    public void w(final String message, final Throwable tr) {
        for (LogHandler handler : mHandlers) {
            handler.w(message, tr);
        }
    }

    /**
     * См. {@link android.util.Log#e(String, String)}
     *
     * @param message Запись отладочных сообщений
     */
    public void e(final String message) {
        for (LogHandler handler : mHandlers) {
            handler.e(message);
        }
    }

    /**
     * См. {@link android.util.Log#e(String, String, Throwable)}
     *
     * @param message Запись отладочных сообщений
     * @param tr      Исключение
     */
    public void e(final String message, final Throwable tr) {
        for (LogHandler handler : mHandlers) {
            handler.e(message, tr);
        }
    }

    /**
     * Создание экземпляра {@linkplain Log} по аннотации {@link LogConfig} класса.
     *
     * @param cls Класс - владелец экземпляра {@linkplain Log}
     * @return Экземпляр {@linkplain Log}.
     */
    public static final Log getLog(Class<?> cls) {
        // LogConfig is not @Inherited, so a subclass does not pick up its superclass's
        // configuration.
        final LogConfig config = cls.getAnnotation(LogConfig.class);

        int level = Level.ALL.getValue();
        // With DBG_ALL false, logcat output is OFF whatever the annotation says; the file level is
        // unaffected.
        if (!DBG_ALL) {
            level = Level.OFF.getValue();
        } else if (config != null) {
            level = config.logLevel().getValue();
        }

        // Without an annotation, file logging defaults to OFF.
        int fileLogLevel = Level.OFF.getValue();
        if (config != null) {
            fileLogLevel = config.fileLogLevel().getValue();
        }

        final String logTag = config == null ? DBG_TAG_DEFAULT : config.logTag();

        // A new instance with its own handlers is built on every call; nothing is cached.
        return new Log(logTag, level, fileLogLevel);
    }

}
