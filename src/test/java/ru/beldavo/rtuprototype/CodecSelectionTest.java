/*
 * Checks that a manual codec choice made in Settings reaches the call engine. The test opens the
 * audio codecs screen, switches it to manual and records each offered check box with its starting
 * state, unticking G711.U. It then hands that screen's result back to Settings by hand and checks
 * the summary and the engine's audio payload types.
 */
package ru.beldavo.rtuprototype;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.PayloadType;
import org.robolectric.RobolectricTestRunner;

import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

@RunWith(RobolectricTestRunner.class)
public class CodecSelectionTest {
    @Test
    public void manualChoiceReachesEngine() throws Exception {
        Device.boot();
        PhoneActivity phone = Device.login("carol", "carol123");
        PreferenceSettingsActivity settings = Device.openSettings(phone);
        Device.clickPreference(settings, "Audio codecs");
        CodecSelectionActivity codecs = Device.runUntilTop(CodecSelectionActivity.class);
        // Manual mode lists the codecs as check boxes.
        codecs.findViewById(R.id.rbManual).performClick();
        LinearLayout boxes = (LinearLayout) codecs.findViewById(R.id.llCodecs);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            // Each box is recorded before the click, as its name and + for ticked or - for
            // unticked, so the list shows the starting state.
            offered.add(box.getText() + (box.isChecked() ? "+" : "-"));
            if (box.getText().equals("G711.U")) {
                box.performClick();
            }
        }
        assertEquals("[G711.U+, G711.A+, speex+]", offered.toString()); // the allowed codecs of the engine
        Device.back();
        // The result is handed back by hand with the codecs screen's intent as the request.
        shadowOf(settings).receiveResult(codecs.getIntent(), Activity.RESULT_OK, null);
        // The summary names only the codecs still ticked.
        assertEquals("G711.A, speex", settings.findPreference(settings.getString(R.string.key_audio_codecs)).getSummary());

        // the engine's payload types, which the next registration and calls offer
        List<String> engine = new ArrayList<>();
        for (PayloadType pt : SoftphoneManager.get(phone).getLC().getAudioCodecs()) {
            engine.add(pt.toString());
        }
        // G711.U and G711.A are PCMU and PCMA in payload names; PCMU is now disabled, and GSM, not
        // offered on the screen, stays disabled.
        assertEquals("[PCMU disabled, PCMA enabled, speex enabled, GSM disabled]", engine.toString());
    }
}
