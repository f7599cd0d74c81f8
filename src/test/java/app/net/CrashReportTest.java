/*
 * Checks that crash reports from ACRA reach a log file in the app's external files folder through
 * CrashReportSender, in "[FIELD]=value" form with the fields the app configures. Each test starts
 * ACRA afresh on the Robolectric application, since ACRA keeps static state between tests.
 * Building a sender moves an earlier log to osfm.old.log, and a sender whose folder cannot hold
 * the log must not throw.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import app.ServerTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.acra.ACRA;
import org.acra.collector.CrashReportData;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CrashReportTest extends ServerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final File log = new File(application.getExternalFilesDir(null), "osfm.log");

    /** ACRA keeps the first application of the test run; this test's application starts it afresh. */
    @Before
    public void startAcra() throws Exception {
        // setAccessible lets the test write these static fields whatever their access; onCreate
        // runs only after both are cleared, so its start of ACRA is not skipped.
        for (String name : new String[] {"mApplication", "errorReporterSingleton"}) {
            Field field = ACRA.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        application.onCreate();
    }

    private String read(File file) {
        try {
            // Any read failure, a missing file included, gives an empty string, so the waits keep
            // polling instead of throwing.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void reportedErrorIsWrittenToTheLogWithTheConfiguredFields() throws Exception {
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("broken on purpose"));

        waitUntil(() -> read(log).contains("[STACK_TRACE]="));
        String report = read(log);
        assertTrue(report.contains("[STACK_TRACE]=java.lang.IllegalStateException: broken on purpose"));
        assertTrue(report.contains("[PACKAGE_NAME]=de.selvavel.mgmt.android.ui"));
        for (String field : new String[] {"APP_VERSION_CODE", "APP_VERSION_NAME", "ANDROID_VERSION", "REPORT_ID",
                "BUILD"}) {
            assertTrue(field, report.contains("[" + field + "]="));
        }

        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("broken again"));
        // A second report must reach the log as well, so the sender keeps writing after its first
        // report.
        waitUntil(() -> read(log).contains("broken again"));
    }

    @Test
    public void earlierLogIsKeptAsTheOldOne() throws Exception {
        Files.write(log.toPath(), "earlier report".getBytes());

        // Building the sender alone moves the earlier log aside; afterwards the log reads empty,
        // whether it was emptied or removed.
        new CrashReportSender(application);
        assertEquals("earlier report", read(new File(application.getExternalFilesDir(null), "osfm.old.log")));
        assertEquals("", read(log));
    }

    @Test
    public void logThatCannotBeOpenedDropsTheReport() {
        Context noStorage = new ContextWrapper(application) {
            @Override
            public File getExternalFilesDir(String type) {
                // The folder handed out lies under the log file's own path; the test passes as
                // long as send returns without throwing.
                return new File(log, "unusable");
            }
        };
        new CrashReportSender(noStorage).send(application, new CrashReportData());
    }
}
