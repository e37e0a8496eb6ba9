/*
 * Tests the logging library as L.init configures it, against a local HTTP receiver started for
 * each test on a free port that records every request's query and body. The main test checks that
 * a Log taken before L.init reaches logcat and the file while one taken after reaches the file
 * only, above level D. It then uploads the file log and sends one live line over HTTP. Services
 * never run by themselves here, so runStarted handles the next started service in place, and each
 * upload appears as one entry in received. Other tests cover Cyrillic text, a default folder
 * holding other files, and a send asked for before its line is logged.
 */
package ru.pelraro.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.calendar.utils.log.L;
import ru.pelraro.util.log.logger.FileLogger;
import ru.pelraro.util.log.logger.SendLogsService;

/** Job 24: logcat and file logging as L.init (run by the app's start) sets it, and log upload to a receiver on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    /**
     * Gives the logs of this class the tag "Logged" and file level D, so the v line below stays
     * out of the file.
     */
    @Log.LogConfig(logTag = "Logged", fileLogLevel = Log.Level.D)
    static class Logged {
    }

    /**
     * Adds device=robo to the upload URL, which is why every received entry starts with it.
     */
    static class Device extends SendLogsService.LogDeviceInfo {
        @Override
        public void appendDeviceInfoQueryParameters(Uri.Builder uriBuilder) {
            uriBuilder.appendQueryParameter("device", "robo");
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server's handler thread appends while the test thread reads, hence a thread-safe list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer receiver;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL; a backlog of 0
        // takes the system default.
        receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                for (int b = in.read(); b >= 0; b = in.read()) {
                    body.write(b);
                }
            }
            // Each entry is the query, a space, then the body as UTF-8; a request without a query
            // starts with "null".
            received.add(exchange.getRequestURI().getQuery() + " " + body.toString("UTF-8"));
            // A length of -1 sends a 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/log";
    }

    @After
    public void tearDown() {
        receiver.stop(0);
        // Debug mode is static state, so it is switched off to keep live HTTP logging from leaking
        // into the next test.
        Log.enableDebugMode(false);
    }

    /** Runs the service the last startService call asked for. */
    private static <T extends IntentService> void runStarted(Class<T> service) {
        // Takes the oldest unhandled start, checks it targets the expected service, then runs its
        // handler synchronously on this thread.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(service, intent).create().handleIntent();
    }

    @Test
    public void logsToLogcatAndFileThenUploads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Log.setDebugAll(true);
        // The same class's Log is fetched before and after L.init, so the two instances show the
        // configuration before and after init.
        Log before = Log.getLog(Logged.class);
        L.init();
        Log after = Log.getLog(Logged.class);

        File dir = folder.newFolder();
        // Setting up the file logger starts SendLogsService, which must run before lines reach the
        // log folder.
        Log.configFileLogger(app, dir.getPath(), folder.getRoot().getPath());
        runStarted(SendLogsService.class);
        before.d("to logcat and file");
        after.d("to file only");
        after.v("below the file level");
        // Exactly one logcat entry under the tag: the line from the Log fetched before init.
        assertEquals(1, ShadowLog.getLogsForTag("Logged").size());
        // The first log file sits at logs/application_0.log.0 under the folder given to
        // configFileLogger.
        String file = new String(Files.readAllBytes(new File(dir, "logs/application_0.log.0").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(file.contains("to logcat and file") && file.contains("to file only"));
        assertTrue(!file.contains("below the file level"));

        // Asking for the upload only starts the service; the request reaches the receiver when
        // runStarted handles it.
        Log.sendFileLog(app, new Device(), url);
        runStarted(SendLogsService.class);
        assertEquals(1, received.size());
        assertTrue(received.get(0).startsWith("device=robo "));
        assertTrue(received.get(0).contains("to logcat and file") && received.get(0).contains("to file only"));

        // The HTTP logger sends a line live only with debug mode on, and that send also runs as a
        // started service, making the second entry.
        Log.configureHttpLogger(url, app);
        Log.enableDebugMode(true);
        after.i("live line");
        runStarted(ru.pelraro.util.log.logger.httplog.SendHttpLogService.class);
        assertEquals(2, received.size());
        assertTrue(received.get(1).contains("live line"));
    }

    /** Logs the line to file with the given folders, sends the logs and checks that it arrived. */
    private void assertLineUploaded(String logDir, String defaultDir, String line) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Repeats the main flow for one line: init, folder setup, logging, then an upload that
        // must be the only request received.
        L.init();
        Log.configFileLogger(app, logDir, defaultDir);
        runStarted(SendLogsService.class);
        Log.getLog(Logged.class).d(line);
        Log.sendFileLog(app, new Device(), url);
        runStarted(SendLogsService.class);
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains(line));
    }

    @Test
    public void uploadsCyrillicLogText() throws Exception {
        // The line is Cyrillic, so it survives the upload only if it is written and sent as UTF-8.
        assertLineUploaded(folder.newFolder().getPath(), folder.getRoot().getPath(), "Встреча перенесена");
    }

    @Test
    public void uploadsFromDefaultDirectoryHoldingOtherFiles() throws Exception {
        File files = folder.newFolder();
        assertTrue(new File(files, "settings.json").createNewFile());
        // The log folder given is a plain file, not a directory, so the upload has to come from
        // the default folder, which also holds settings.json.
        assertLineUploaded(folder.newFile("no-dir").getPath(), files.getPath(), "kept in the default directory");
    }

    @Test
    public void sendAskedForBeforeTheFolderIsSetUploadsFromThatFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        L.init();
        // as in a new process, the logger has no folder yet
        ReflectionHelpers.setField(FileLogger.instance(), "mLogsDirectoryName", null);
        Log.configFileLogger(app, folder.newFolder().getPath(), folder.getRoot().getPath());
        Log.sendFileLog(app, new Device(), url);
        // This run handles the service the folder setup started; the send's own service stays
        // queued until after the line is logged, so its upload must include that line.
        runStarted(SendLogsService.class);
        Log.getLog(Logged.class).d("logged before the send runs");
        runStarted(SendLogsService.class);
        assertEquals(1, received.size());
        assertTrue(received.get(0).contains("logged before the send runs"));
    }
}
