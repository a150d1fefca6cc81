/*
 * Checks that feedback and crash reports reach the stub feedback server, which collects each
 * posted issue in FeedbackServer.RECEIVED in arrival order. The first test fills the feedback form
 * through its view hierarchy and checks that the summary is the text's first line and the
 * description is the whole text. The second sets the crash level so that new reports are dropped.
 * It then checks that a report kept before that change is sent once the app is started again after
 * exit.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;

import com.atlassian.jconnect.droid.FeedbackActivity;

import org.acra.ErrorReporter;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.beldavo.rtuprototype.core.R;
import stubserver.FeedbackServer;

/** Feedback and crash reports, posted to the server program's feedback endpoint. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Test
    public void feedbackReachesServer() throws Exception {
        Device.boot();
        Device.clickPreference(Device.openSettings(Device.login("carol", "carol123")), "Send feedback");
        FeedbackActivity screen = Device.runUntilTop(FeedbackActivity.class);
        // The form is the content view's first child, with the text field as its first child and
        // the send button as its second, so reordering the layout breaks these lookups.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Echo on calls\nfrom the second minute");
        form.getChildAt(1).performClick();
        // The toast shows the issue key the server returned, RTU-1 for the first issue.
        assertTrue(Device.runUntil(() -> "Feedback sent: RTU-1".equals(ShadowToast.getTextOfLatestToast())));
        FeedbackServer.Issue issue = FeedbackServer.RECEIVED.get(0);
        assertEquals("rtuclient", issue.apiKey);
        JSONObject json = new JSONObject(issue.issue);
        // The summary is the text cut at its first line break.
        assertEquals("Echo on calls", json.getString("summary"));
        assertEquals("Echo on calls\nfrom the second minute", json.getString("description"));
    }

    @Test
    public void crashReportFollowsLevelAndReachesServerWhenPending() throws Exception {
        Device.boot();
        PreferenceSettingsActivity settings = Device.openSettings(Device.login("carol", "carol123"));
        // at the first level, "Ask before sending", a report is made and kept until it can go
        ErrorReporter.getInstance().handleSilentException(new IllegalStateException("kept")).join();
        Device.clickPreference(settings, "Crash reports");
        Device.run(100);
        // Item 0 of the level dialog is Never send, as the summary check below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Device.run(100);
        assertEquals("Never send", settings.findPreference(settings.getString(R.string.key_crash_notification)).getSummary());
        // With Never send chosen, a new silent exception yields no report, so the call returns
        // null instead of a thread to join.
        assertNull(ErrorReporter.getInstance().handleSilentException(new IllegalStateException("dropped")));

        // pending reports go with the service's next start
        Device.back();
        // Exit stops the service, and the kept report only goes out when it starts again through
        // Device.launch.
        shadowOf(Device.runUntilTop(PhoneActivity.class)).clickMenuItem(R.id.menu_exit);
        Device.run(500);
        Device.launch();
        assertTrue(Device.runUntil(() -> FeedbackServer.RECEIVED.size() == 1));
        JSONObject json = new JSONObject(FeedbackServer.RECEIVED.get(0).issue);
        assertTrue(json.getBoolean("isCrash"));
        // The summary is also the failure message, so a mismatch shows what was sent.
        assertTrue(json.getString("summary"), json.getString("summary").contains("IllegalStateException: kept"));
    }
}
