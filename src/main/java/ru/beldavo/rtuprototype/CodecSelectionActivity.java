/*
 * Builds one checkbox for each allowed audio mime the linphone core offers, plus a radio group for
 * automatic or manual mode. Each change is written to the settings and then refreshAudioCodecs is
 * called, so the core follows without a separate save step. In automatic mode the checkboxes stay
 * visible but are disabled.
 */
package ru.beldavo.rtuprototype;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.linphone.core.PayloadType;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * Audio codec selection of the settings (extra codec_type 1, the audio codecs): automatic, or
 * manual with a switch per allowed codec of the core. Choices are stored under the keys the
 * settings read (Constants.CODEC_SELECTION_TYPE and "codec:" + mime) and applied to the core at
 * once; the settings refresh their summary on the result.
 */
public class CodecSelectionActivity extends SherlockActivity implements RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    private SoftphoneManager mSoftphoneManager;
    /**
     * The boxes built in onCreate, kept so a mode switch can enable or disable them together.
     */
    private final List<CheckBox> mCodecBoxes = new ArrayList<CheckBox>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSoftphoneManager = SoftphoneManager.get(this);
        // Without a core there are no codecs to list, so the screen closes.
        if (mSoftphoneManager.getLC() == null) {
            finish();
            return;
        }
        setContentView(R.layout.codec_selection_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LinearLayout llCodecs = (LinearLayout) findViewById(R.id.llCodecs);
        // Only mimes in the allowed_audio_codecs array get a box.
        List<String> allowedCodecs = Arrays.asList(getResources().getStringArray(R.array.allowed_audio_codecs));
        List<String> shownMimes = new ArrayList<String>();
        for (PayloadType pt : mSoftphoneManager.getLC().getAudioCodecs()) {
            String mime = pt.getMime();
            // Rates of one codec share the "codec:" + mime switch, so each mime is shown once.
            if (!allowedCodecs.contains(mime) || shownMimes.contains(mime)) {
                continue;
            }
            shownMimes.add(mime);
            CheckBox box = new CheckBox(this);
            // The tag carries the mime, which is the key setEnableCodec stores under.
            box.setTag(mime);
            // PCMA and PCMU are shown under their G711 names; other mimes are shown as they are.
            box.setText(mime.equals("PCMA") ? "G711.A" : mime.equals("PCMU") ? "G711.U" : mime);
            // The initial state comes from the first payload of that mime.
            box.setChecked(mSoftphoneManager.getSettings().isEnableCodec(pt));
            box.setOnCheckedChangeListener(this);
            llCodecs.addView(box);
            mCodecBoxes.add(box);
        }

        boolean isAutomatic = mSoftphoneManager.getSettings().getCodecSelectionMode() == Constants.CODEC_SELECTION_MODE_AUTO;
        RadioGroup rgCodecSelection = (RadioGroup) findViewById(R.id.rgCodecSelection);
        ((RadioButton) findViewById(isAutomatic ? R.id.rbAutomatic : R.id.rbManual)).setChecked(true);
        setCodecBoxesEnabled(!isAutomatic);
        // Attached last, so the setChecked above does not count as a user change that would store
        // the mode and refresh the codecs.
        rgCodecSelection.setOnCheckedChangeListener(this);
    }

    private void setCodecBoxesEnabled(boolean enabled) {
        for (CheckBox box : mCodecBoxes) {
            box.setEnabled(enabled);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        boolean isAutomatic = checkedId == R.id.rbAutomatic;
        mSoftphoneManager.getSettings().setCodecSelectionMode(
                isAutomatic ? Constants.CODEC_SELECTION_MODE_AUTO : Constants.CODEC_SELECTION_MODE_MANUAL);
        setCodecBoxesEnabled(!isAutomatic);
        applyCodecs();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mSoftphoneManager.getSettings().setEnableCodec((String) buttonView.getTag(), isChecked);
        applyCodecs();
    }

    private void applyCodecs() {
        mSoftphoneManager.getLinphoneConnection().refreshAudioCodecs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
