/*
 * Robolectric tests of FileLogger and LogFileCleaner. Logs are written into a directory under the
 * app's files dir, then a CleanTask runs the cleaner on its own thread against a RemoteReportApi
 * stub or a real gateway client. FileLogger is set up through static state, so each configure and
 * log pair runs under the FileLogger class lock, which keeps another thread from changing the
 * logger between the two calls.
 */
package app.logfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.prefs.FileContentReader;
import app.security.device.sdk.core.rpc.ErrorLogger;
import app.security.device.sdk.core.rpc.model.ReportData;
import app.security.device.sdk.core.rpc.model.ReportResult;
import app.security.device.sdk.core.rpc.remote.RemoteReportApi;

@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    /**
     * Creates the directory and writes one line into each named file under a header of "head-"
     * plus the name; files are written in argument order, so the last name is the newest.
     */
    private static File logDir(String name, String... files) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        for (String f : files) {
            synchronized (FileLogger.class) { // the app's start thread configures the logger too
                FileLogger.configure(dir.getPath(), f, "head-" + f);
                FileLogger.logMessage("line of " + f);
            }
        }
        return dir;
    }

    private static void cleanAndWait(File dir, RemoteReportApi api) throws Exception {
        // Waits up to 10 s; if the task is still running then, the assertions run anyway.
        Thread t = new Thread(new CleanTask(new LogFileCleaner(dir.getPath(), api)));
        t.start();
        t.join(10000);
    }

    @Test
    public void loggerAppendsUnderItsHeaderAndStartsOverPast50Kb() throws Exception {
        File dir = logDir("logs1", "a.log");
        File file = new File(dir, "a.log");
        String text = FileContentReader.read(file.getPath());
        assertTrue(text.startsWith("head-a.log") && text.contains("line of a.log"));
        // Two lines of 30000 characters, 60000 bytes in all, pass the 51200-byte limit, so the
        // file must start over and lose its earlier line.
        char[] big = new char[30000];
        Arrays.fill(big, 'x');
        synchronized (FileLogger.class) {
            FileLogger.configure(dir.getPath(), "a.log", "head-a.log");
            FileLogger.logMessage(new String(big));
            FileLogger.logMessage(new String(big));
        }
        assertTrue(file.length() < 51200);
        assertTrue(!FileContentReader.read(file.getPath()).contains("line of a.log"));
    }

    @Test
    public void cleanerUploadsTheNewestLogAndDeletesAll() throws Exception {
        File dir = logDir("logs2", "1.log", "2.log", "3.log");
        final List<String> uploaded = new ArrayList<>();
        cleanAndWait(dir, new RemoteReportApi() {
            public boolean collectLog(String logData) {
                uploaded.add(logData);
                return true;
            }

            public ReportResult reportData(ReportData reportData) {
                return null;
            }
        });
        // Only the newest file, 3.log, is uploaded, as JSON, and the successful upload lets every
        // file be deleted.
        assertEquals(1, uploaded.size());
        String content = new JSONObject(uploaded.get(0)).optString("");
        assertTrue(content.contains("line of 3.log"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void failedUploadThroughTheGatewayClientKeepsTheNewestLog() throws Exception {
        File dir = logDir("logs3", "1.log", "2.log", "3.log");
        // The gateway client points at a local address where the upload fails, so only the older
        // logs are deleted and the newest stays.
        cleanAndWait(dir, ErrorLogger.createRemoteClient(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/"));
        assertEquals(Arrays.asList("3.log"), Arrays.asList(dir.list()));
    }
}
