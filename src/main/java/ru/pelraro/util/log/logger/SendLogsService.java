/*
 * An IntentService that, on its worker thread, either points FileLogger at a directory or uploads
 * log files. A send request first reopens the logger's file handler. It then queues a single
 * command for waiting_file when that file has data; otherwise it queues one command per finished
 * rotated log file. Commands run in queue order and stop at the first failure. A failed log upload
 * appends its result string to waiting_file, and that file is sent on its own in the next request
 * and deleted once sent. A toast with the ok or fail text from the intent reports the outcome.
 */
package ru.pelraro.util.log.logger;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.pelraro.util.log.logger.commands.CommandCompleteListener;
import ru.pelraro.util.log.logger.commands.DefaultSendStatisticsCommandsFactory;
import ru.pelraro.util.log.logger.commands.SendStatisticsCommand;
import ru.pelraro.util.log.logger.commands.SendStatisticsCommandsFactory;
import ru.pelraro.util.log.logger.data.Data;
import ru.pelraro.util.log.logger.data.LogFileData;
import ru.pelraro.util.log.logger.data.WaitingFileData;

public class SendLogsService extends IntentService {

    public static final String ACTION_SEND_LOGS = "ru.pelraro.util.log.ACTION_SEND_LOGS";
    public static final String ACTION_SET_DIRECTORY = "ru.pelraro.util.log.ACTION_SET_DIRECTORY";

    public static final String BASE_URL_EXTRA = "base_url";
    public static final String DEVICE_INFO_EXTRA = "device_info_extra";

    /**
     * createRequest fills this queue and executeNextCommand drains it. Commands skipped after a
     * failure stay queued and, while this instance lives, run before those queued by the next
     * send.
     */
    private Queue<SendStatisticsCommand> mCommands = new LinkedList<SendStatisticsCommand>();
    private SendStatisticsCommandsFactory mCommandsFactory;
    public static final String LOGS_DIR_EXTRA = "logs_dir_extra";
    public static final String LOGS_DEFAULT_DIR_EXTRA = "logs_default_dir_extra";
    public static final String SEND_OK_MESSAGE_EXTRA = "send_ok_message_extra";
    public static final String SEND_FAIL_MESSAGE_EXTRA = "send_fail_message_extra";
    private final IBinder mBinder = new LocalBinder();
    private String mSendOkMessage;
    private String mSendFailMessage;
    private DataFactory mDataFactory;

    /**
     * Lets in-process clients reach this instance, for example to replace the factories.
     */
    public class LocalBinder extends Binder {
        SendLogsService getService() {
            return SendLogsService.this;
        }
    }

    public SendLogsService() {
        super("SendLogsService");
    }

    public SendLogsService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These defaults are set on creation; setCommandsFactory and setDataFactory called
        // afterwards replace them.
        mCommandsFactory = new DefaultSendStatisticsCommandsFactory();
        mDataFactory = new FilesDataFactory();
    }

    public void setCommandsFactory(SendStatisticsCommandsFactory factory) {
        mCommandsFactory = factory;
    }

    public void setDataFactory(DataFactory dataFactory) {
        mDataFactory = dataFactory;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sendLogs(intent);
    }

    public interface DataFactory {
        Data getLogFileData(String filePath);

        Data getWaitingFileData(String filePath);
    }

    public static class FilesDataFactory implements DataFactory {

        @Override
        public Data getLogFileData(String filePath) {
            return new LogFileData(filePath);
        }

        @Override
        public Data getWaitingFileData(String filePath) {
            return new WaitingFileData(filePath);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void sendLogs(Intent intent) {
        // A null intent or an unknown action does nothing.
        String action = intent == null ? null : intent.getAction();

        if (ACTION_SEND_LOGS.equals(action)) {
            String baseUrl = intent.getStringExtra(BASE_URL_EXTRA);
            String logsDirectory = intent.getStringExtra(LOGS_DIR_EXTRA);
            LogDeviceInfo deviceInfo = (LogDeviceInfo) intent.getSerializableExtra(DEVICE_INFO_EXTRA);
            mSendOkMessage = intent.getStringExtra(SEND_OK_MESSAGE_EXTRA);
            mSendFailMessage = intent.getStringExtra(SEND_FAIL_MESSAGE_EXTRA);
            // An empty base URL or missing device info skips the send entirely, with no toast.
            if (!TextUtils.isEmpty(baseUrl) && deviceInfo != null) {
                // Reopening the handler first closes the file being written and yields the cutoff
                // time used in createCommands.
                long lastUpdateFileHandler = FileLogger.instance().updateFileHandler();
                // An intent built before the set-directory intent ran carries no directory; the
                // logger has it by now.
                if (logsDirectory == null) {
                    logsDirectory = FileLogger.instance().getLogsDirectoryName();
                }
                sendFileLogs(baseUrl, deviceInfo, lastUpdateFileHandler, logsDirectory);
            }
        } else if (ACTION_SET_DIRECTORY.equals(action)) {
            String logsDirectoryName = intent.getStringExtra(LOGS_DIR_EXTRA);
            String applicationFilesDirectoryName = intent.getStringExtra(LOGS_DEFAULT_DIR_EXTRA);
            FileLogger.instance().setDirectory(logsDirectoryName, applicationFilesDirectoryName);
        }
    }

    /**
     * When waiting_file has data, log files are not queued on this pass and wait for a later
     * request. An empty queue counts as success and shows the ok message.
     */
    private void sendFileLogs(String baseUrl, DeviceInfoAppender deviceInfo, long lastUpdateFileHandler, String logsDirectoryName) {
        boolean hasWaitingFile = createSendWaitingFileCommand(deviceInfo, baseUrl, logsDirectoryName);
        if (!hasWaitingFile) {
            List<String> fileNames = getLogFiles(logsDirectoryName);
            createCommands(deviceInfo, lastUpdateFileHandler, fileNames, baseUrl, logsDirectoryName);
        }
        boolean result = executeNextCommand();
        showResultToast(result);
    }

    /**
     * Recurses while commands remain and the last one succeeded. For example, with three queued
     * and the second failing, this returns false and the third stays queued.
     */
    private boolean executeNextCommand() {
        boolean result = true;
        SendStatisticsCommand cmd;
        cmd = mCommands.poll();
        if (cmd != null) {
            cmd.executeCommand();
            cmd.onComplete();
            result = cmd.isOkResult();
            boolean noMoreCommands = mCommands.isEmpty();
            boolean shouldExec = !noMoreCommands && result;
            if (shouldExec) {
                result = executeNextCommand();
            }
        }
        return result;
    }

    private void showResultToast(boolean result) {
        final String toastMessage = result ? mSendOkMessage : mSendFailMessage;
        if (toastMessage != null) {
            // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SendLogsService.this.getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void createCommands(DeviceInfoAppender deviceInfo,
                                long lastUpdateFileHandler, List<String> fileNames,
                                String baseUrl, String directory) {
        for (String fileName : fileNames) {
            String newFilePath = getFilePath(fileName, directory);
            File logFile = new File(newFilePath);
            // Only files that are readable, writable and last modified no later than the cutoff
            // are sent. Every log command's listener points at waiting_file in the same directory.
            if (logFile.canRead() && logFile.canWrite() && logFile.lastModified() <= lastUpdateFileHandler) {
                Log.d(FileLogger.class.getName(), "create request for logFile = " + newFilePath);
                createRequest(mDataFactory.getLogFileData(newFilePath), deviceInfo, new SendLogCompleteListener(getWaitingFilePath(directory)), baseUrl);
            }
        }
    }

    private String getWaitingFilePath(String directoryName) {
        return directoryName + "/" + "waiting_file";
    }

    private boolean createSendWaitingFileCommand(DeviceInfoAppender deviceInfo, String baseUrl, String directory) {
        boolean hasWaitingFile = false;
        File file = new File(getWaitingFilePath(directory));
        // File.length() returns 0 for a missing file, so a missing or empty waiting_file queues
        // nothing.
        if (file.length() > 0) {
            createRequest(mDataFactory.getWaitingFileData(getWaitingFilePath(directory)), deviceInfo, new SendWaitingFileCompleteListener(getWaitingFilePath(directory)),baseUrl);
            hasWaitingFile = true;
        }
        return hasWaitingFile;
    }

    private void createRequest(Data logData, DeviceInfoAppender deviceInfoAppender, CommandCompleteListener completeListener, String baseUrl) {
        if (mCommandsFactory != null) {
            // Each command's URL is the base URL plus the query parameters appended by the device
            // info. With no commands factory, nothing is queued.
            Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
            deviceInfoAppender.appendDeviceInfoQueryParameters(builder);
            mCommands.add(mCommandsFactory.createCommand(logData, builder.toString(), completeListener));
        }
    }

    String getFilePath(String name, String directoryName) {
        StringBuilder builder = new StringBuilder();
        builder.append(directoryName).append("/").append(name);
        return builder.toString();
    }

    private static class SendWaitingFileCompleteListener extends CommandCompleteListener {
        private final String mFilePath;

        public SendWaitingFileCompleteListener(String filePath) {
            mFilePath = filePath;
        }

        @Override
        protected void onCommandSuccess() {
            File waitingFile = new File(mFilePath);
            waitingFile.delete();
        }

        /**
         * The file is kept, so the next send request queues it again.
         */
        @Override
        protected void onCommandFail(SendStatisticsCommand.Result result) {
            //will sent again later
        }
    }

    private static class SendLogCompleteListener extends CommandCompleteListener {
        private final String mWaitingFilePath;

        public SendLogCompleteListener(String waitingFilePath) {
            mWaitingFilePath = waitingFilePath;
        }

        @Override
        protected void onCommandSuccess() {
        }

        @Override
        protected void onCommandFail(SendStatisticsCommand.Result commandResult) {
            // The failed result's text is added to waiting_file, which is capped at
            // FileLogger.FILE_SIZE_BYTES_LIMIT bytes.
            WaitingFile waitingFile = new WaitingFile(FileLogger.FILE_SIZE_BYTES_LIMIT, mWaitingFilePath);
            try {
                waitingFile.addDataPart(commandResult.getString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private List<String> getLogFiles(String logsDirectoryName) {
        File directory = new File(logsDirectoryName);
        FileNameFilter filter = new FileNameFilter();
        // Arrays.asList gives a fixed-size list that still allows the in-place sort.
        List<String> result = Arrays.asList(directory.list(filter));
        Collections.sort(result, new DirectoryFlleNamesComparator());
        return result;
    }

    public static class FileNameFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            // Keeps rotated generation files such as application_0.log.3 and drops waiting_file,
            // lock files and WaitingFile's temporary copies.
            return !filename.contains("waiting_file") && !filename.contains(".lck") && !filename.contains("_tmp")
                    && filename.matches(".*\\.\\d+");
        }
    }

    private static class DirectoryFlleNamesComparator implements Comparator<String>, Serializable {
        @Override
        public int compare(String lhs, String rhs) {
            // The operands are swapped to sort suffixes in descending numeric order. For example,
            // .10, .2 and .0 sort as 10, 2, 0, where a string sort would put "2" after "10".
            return Integer.valueOf(getSuffix(rhs)).compareTo(Integer.valueOf(getSuffix(lhs)));
        }

        private int getSuffix(String fileName) {
            return Integer.parseInt(fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()));
        }
    }

    public interface DeviceInfoAppender {
        void appendDeviceInfoQueryParameters(Uri.Builder uriBuilder);
    }

    /**
     * This is Serializable so it can travel as an intent extra; subclasses supply the query
     * parameters.
     */
    public static abstract class LogDeviceInfo implements DeviceInfoAppender, Serializable {
    }
}
