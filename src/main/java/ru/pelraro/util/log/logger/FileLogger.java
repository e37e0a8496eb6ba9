/*
 * A single shared logger that writes Event JSON lines through java.util.logging to rotating files
 * in a logs directory, and builds the intents that drive SendLogsService. setDirectory must run
 * before anything reaches disk: it creates <directory>/logs and opens a FileHandler there, falling
 * back to the default directory when that fails. updateFileHandler closes and reopens the handler
 * so that finished files can be uploaded, and it returns a cutoff time. Handler and directory
 * state are changed only while holding mLock, so logging never runs during a handler swap.
 */
package ru.pelraro.util.log.logger;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ThreadSafe
public class FileLogger {

    /**
     * Each file holds up to 100000 bytes and up to 20 files rotate, so about 2,000,000 bytes at
     * most; SendLogsService also uses this limit as the waiting_file size cap.
     */
    public static final int FILE_SIZE_BYTES_LIMIT = 100000;
    public static final int MAX_FILES_COUNT = 20;
    private static FileLogger sInstance;

    private final Object mLock = new Object();

    @GuardedBy("mLock")
    private Logger mLogger;

    @GuardedBy("mLock")
    private String mLogsDirectoryName;

    /**
     * It is written only in setDirectory and read in setFileHandler, both under mLock, though it
     * carries no annotation.
     */
    private String mDefaultLogsDirectory;

    @GuardedBy("mLock")
    @Nullable
    private FileHandler mFileHandler;

    private FileLogger() {
        mLogger = Logger.getLogger(FileLogger.class.getName());
    }

    @SuppressWarnings("UnusedDeclaration")
    @NotNull
    public static synchronized FileLogger instance() {
        if (sInstance == null) {
            sInstance = new FileLogger();
        }

        return sInstance;
    }

    /**
     * For example, "/data/app" becomes "/data/app/logs", created with its parents if missing. When
     * creation fails, this throws and mLogsDirectoryName keeps its old value.
     */
    private void setLogsDirectoryName(String logsDirectoryPath) throws IOException {
        String name = logsDirectoryPath + "/logs";
        File logsDirectory = new File(name);
        if (!logsDirectory.exists()) {
            boolean created = logsDirectory.mkdirs();
            if (!created) {
                throw new IOException("fail to create logs dir:" + name);
            }
        }
        mLogsDirectoryName = name;
    }

    /**
     * @return time at which the file handler was updated
     */
    public long updateFileHandler() {
        // The returned time is read before the new handler opens. SendLogsService uploads only
        // files last modified at or before it, so a file the new handler writes to afterwards is
        // left for a later send.
        synchronized (mLock) {
            resetFileHandler();

            return setFileHandler();
        }
    }

    /**
     * Callers hold mLock. Removing the handler stops the logger from writing to a closed file;
     * mFileHandler itself is left pointing at the closed handler.
     */
    private void resetFileHandler() {
        if (mFileHandler != null) {
            mFileHandler.flush();
            mFileHandler.close();
            mLogger.removeHandler(mFileHandler);
        }
    }

    /**
     * The %u slot is filled in by java.util.logging. Because the count is greater than 1 and the
     * pattern has no %g, a ".<generation>" suffix is appended, giving names such as
     * application_0.log.0, which is what SendLogsService.FileNameFilter matches.
     */
    private long setFileHandler() {
        long updateTime = System.currentTimeMillis();
        mFileHandler = createFileHandler(getLogsDirectoryName() + "/application_%u.log");
        if (mFileHandler == null) {
            // The fallback uses the default directory as is, without "/logs", and records it as
            // the logs directory so that later sends read from where logging now goes.
            mFileHandler = createFileHandler(mDefaultLogsDirectory + "/application_%u.log");
            mLogsDirectoryName = mDefaultLogsDirectory;
        }
        // If both attempts fail, no file handler is attached and events are not written to any
        // file.
        if (mFileHandler != null) {
            mFileHandler.setFormatter(new LogMessageFormatter());
            mLogger.addHandler(mFileHandler);
        }
        return updateTime;
    }

    /**
     * An IOException yields null instead of propagating, so setFileHandler can try the default
     * directory.
     */
    FileHandler createFileHandler(String directory){
        FileHandler fileHandler;
        try {
            fileHandler = new FileHandler(directory,
                    FILE_SIZE_BYTES_LIMIT, MAX_FILES_COUNT, false);
        } catch (IOException e) {
            fileHandler = null;
        }
        return fileHandler;
    }

    String getLogsDirectoryName() {
        synchronized (mLock) {
            return mLogsDirectoryName;
        }
    }

    /**
     * Flushes and closes the current file without opening a new one.
     */
    public void close() {
        synchronized (mLock) {
            resetFileHandler();
        }
    }

    /**
     * Only starts the service; the upload runs later on the service's worker thread.
     */
    public void sendStatisticsToServer(Context context,
                                       SendLogsService.LogDeviceInfo deviceInfo,
                                       String baseUrl,
                                       String messageOk,
                                       String messageFail) throws IOException {
        Intent intent = getIntent(context, deviceInfo, baseUrl, messageOk, messageFail);
        context.startService(intent);
    }

    @NotNull
    public Intent getIntent(Context context,
                            SendLogsService.LogDeviceInfo deviceInfo,
                            String baseUrl,
                            String messageOk,
                            String messageFail) {
        Intent intent = new Intent(context, SendLogsService.class);
        intent.setAction(SendLogsService.ACTION_SEND_LOGS);
        intent.putExtra(SendLogsService.BASE_URL_EXTRA, baseUrl);
        intent.putExtra(SendLogsService.DEVICE_INFO_EXTRA, deviceInfo);
        // The directory is read when the intent is built. It is null until setDirectory has run,
        // and the service then takes the logger's directory when it sends.
        intent.putExtra(SendLogsService.LOGS_DIR_EXTRA, getLogsDirectoryName());
        // Omitted messages arrive as null in the service, which then shows no toast for that
        // outcome.
        if (messageOk != null) {
            intent.putExtra(SendLogsService.SEND_OK_MESSAGE_EXTRA, messageOk);
        }
        if (messageFail != null) {
            intent.putExtra(SendLogsService.SEND_FAIL_MESSAGE_EXTRA, messageFail);
        }
        return intent;
    }

    @NotNull
    public Intent getSetDirectoryIntent(Context context, String directory, String defaultDirectory) {
        Intent intent = new Intent(context, SendLogsService.class);
        intent.setAction(SendLogsService.ACTION_SET_DIRECTORY);
        intent.putExtra(SendLogsService.LOGS_DIR_EXTRA, directory);
        intent.putExtra(SendLogsService.LOGS_DEFAULT_DIR_EXTRA, defaultDirectory);
        return intent;
    }

    @NotNull
    public Intent getIntent(Context context,
                            SendLogsService.LogDeviceInfo deviceInfo,
                            String baseUrl) {
        return getIntent(context, deviceInfo, baseUrl, null, null);
    }

    public void log(Event event) {
        // Holding the lock keeps a write from landing on a handler that updateFileHandler or
        // setDirectory is closing.
        synchronized (mLock) {
            mLogger.log(Level.INFO, event.toString());
        }
    }

    public void setDirectory(String directory, String defaultDirectory) {
        synchronized (mLock) {
            mDefaultLogsDirectory = defaultDirectory;
            resetFileHandler();
            // A failure to create the logs directory is ignored. setFileHandler then tries
            // whatever mLogsDirectoryName already holds and, if that fails, the default directory.
            try {
                setLogsDirectoryName(directory);
            } catch (IOException ignored) {
            }
            setFileHandler();
        }
    }
}
