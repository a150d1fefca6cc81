/*
 * Checks, under Robolectric, that turning on diagnostic logs in settings writes a per-process log
 * file under the app's external data folder and leaves the switch checked. It also checks that
 * entering the trace code on the dialer switches a separate trace log on and off. The trace helper
 * keys star, pound, the digits and pound again, reusing the dialer test's digit typing. Each entry
 * flips the trace state, so the test enters the code twice and expects the enabled dialog and then
 * the disabled one.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;

/** The diagnostics switch of the settings and the dialer's trace code. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Returns the file's text as UTF-8, or an empty string when the file is absent, so a contains
     * check on a log not yet written fails instead of throwing; any I/O error is rethrown as an
     * AssertionError carrying its cause.
     */
    private static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void traceCode(PhoneActivity phone) {
        phone.findViewById(R.id.star).performClick();
        phone.findViewById(R.id.pound).performClick();
        DialerTest.type(phone, "26011788");
        phone.findViewById(R.id.pound).performClick();
    }

    @Test
    public void diagnosticsWritesLogFileAndTraceCodeTogglesTrace() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        Device.clickPreference(Device.openSettings(phone), "Diagnostic logs");
        // Logs live under the external storage's Android/data/<package>/Diagnostics/logs, and the
        // main log is named after the current process.
        File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/" + phone.getPackageName() + "/Diagnostics/logs");
        File log = new File(logs, Utils.getCurrentProcessName(phone) + ".txt");
        assertTrue(read(log).contains("RtuClient Android 1.0 (1) with customization " + phone.getPackageName()));
        Device.back();
        assertTrue(SettingsTest.checked(Device.openSettings(phone), R.string.key_enable_diagnostic));

        Device.back();
        traceCode(phone);
        assertEquals("Trace enabled!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        File trace = new File(logs, "_trace_log.txt");
        shadowOf(phone).clickMenuItem(android.R.id.home); // the registration is updated
        // The request is made asynchronously, so the looper is run until the trace file records
        // it.
        assertTrue(Device.runUntil(() -> read(trace).contains("API Request")));
        // The main log keeps receiving events while tracing is on.
        assertTrue(read(log).contains("PhoneActivity -> EVENT_UPDATE_REGISTRATION"));
        traceCode(phone);
        assertEquals("Trace disabled!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Switching the trace off deletes its file rather than leaving it empty.
        assertFalse(trace.exists());
    }
}
