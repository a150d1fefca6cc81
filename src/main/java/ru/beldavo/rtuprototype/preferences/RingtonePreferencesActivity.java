/*
 * Shows a settings screen with two preferences for the app-wide custom ringtone: one picks a file
 * and one removes the stored choice. Picking goes through MusicSelector and returns in
 * onActivityResult, which stores the URI via Utils. Removal goes through a yes/no dialog whose
 * buttons call back into onClick. After each change, and on create and resume, the screen is
 * resynced from the stored value. The remove entry is shown only while a ringtone is stored, and
 * the pick entry's title and summary reflect whether one exists.
 */
package ru.beldavo.rtuprototype.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NavUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.obvovio.mayakmobile.demo.R;

import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.MusicSelector;

public class RingtonePreferencesActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener,
        DialogInterface.OnClickListener {

    /**
     * Request code matched in onActivityResult, so only results from the music picker launched
     * here are handled.
     */
    private static final int SET_RINGTONE_REQUEST_CODE = 1002;
    /**
     * The remove preference is kept in a field because it is taken off the screen when no ringtone
     * is stored and must be added back later from this reference.
     */
    private Preference mSettingsRingtoneSet, mSettingsRingtoneRemove;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.ringtone_preference);
        getSupportActionBar().setTitle(R.string.settings_ringtone);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSettingsRingtoneSet = findPreference(getString(ru.beldavo.rtuprototype.core.R.string.key_custom_ringtone_set));
        mSettingsRingtoneRemove = findPreference(getString(ru.beldavo.rtuprototype.core.R.string.key_custom_ringtone_remove));
        mSettingsRingtoneSet.setOnPreferenceClickListener(this);
        mSettingsRingtoneRemove.setOnPreferenceClickListener(this);
        setRingtonePrefsVisibility();
        setRingtoneFileName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resyncs on every return to the screen, so a ringtone stored or cleared elsewhere shows
        // up here.
        setRingtonePrefsVisibility();
        setRingtoneFileName();
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Dispatches by comparing the key string against the two resource keys; returning false lets
     * the default preference click handling run as well.
     */
    public boolean onPreferenceClick(Preference preference) {

        if (preference.getKey().equals(getResources().getString(ru.beldavo.rtuprototype.core.R.string.key_custom_ringtone_set))) {
            MusicSelector.startActivityForResult(this, SET_RINGTONE_REQUEST_CODE);
        } else if (preference.getKey().equals(getResources().getString(ru.beldavo.rtuprototype.core.R.string.key_custom_ringtone_remove))) {
            showRemoveRingtoneDialog();
        }

        return false;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Ignores cancelled picks and other request codes. On success the URI is stored first, so
        // setRingtonePrefsVisibility sees it and shows the remove entry; then the summary shows
        // the file's name.
        if (requestCode == SET_RINGTONE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            Utils.storeGeneralRingtone(getApplicationContext(), uri);
            setRingtonePrefsVisibility();
            mSettingsRingtoneSet.setSummary(Utils.getFileName(getApplicationContext(), uri));
            Toast.makeText(getApplicationContext(), R.string.set_ringtone_toast_message, Toast.LENGTH_SHORT).show();
        }
    }

    public void onClick(DialogInterface dialog, int which) {

        switch (which) {

            // The summary is cleared here because setRingtoneFileName leaves it untouched when
            // nothing is stored.
            case DialogInterface.BUTTON_POSITIVE:
                Utils.removeGeneralRingtone(getApplicationContext());
                Toast
                        .makeText(getApplicationContext(), R.string.remove_ringtone_toast_message, Toast.LENGTH_SHORT)
                        .show();
                mSettingsRingtoneSet.setSummary("");
                setRingtonePrefsVisibility();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
        }
    }

    /**
     * Sets the summary to the stored ringtone's file name; with nothing stored, the current
     * summary is kept as is.
     */
    private void setRingtoneFileName() {
        String ringtoneUriString = Utils.getGeneralRingtone(getApplicationContext());
        if (ringtoneUriString != null) {
            String fileName = Utils.getFileName(getApplicationContext(), Uri.parse(ringtoneUriString));
            mSettingsRingtoneSet.setSummary(fileName);
        }
    }

    private void showRemoveRingtoneDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(ru.beldavo.rtuprototype.core.R.string.remove_ringtone_dialog_title)
                .setPositiveButton(android.R.string.yes, this).setNegativeButton(android.R.string.no, this)
                .setMessage(ru.beldavo.rtuprototype.core.R.string.remove_ringtone_dialog_message);
        AlertDialog alertDialog = adb.create();
        alertDialog.show();
    }

    /**
     * Adds or removes the remove entry and switches the pick title between the change and set
     * strings, depending on whether Utils returns a stored ringtone URI.
     */
    private void setRingtonePrefsVisibility() {
        if (Utils.getGeneralRingtone(getApplicationContext()) != null) {
            getPreferenceScreen().addPreference(mSettingsRingtoneRemove);
            mSettingsRingtoneSet.setTitle(getString(ru.beldavo.rtuprototype.core.R.string.custom_ringtone_change));
        } else {
            getPreferenceScreen().removePreference(mSettingsRingtoneRemove);
            mSettingsRingtoneSet.setTitle(getString(ru.beldavo.rtuprototype.core.R.string.custom_ringtone_set));
        }
    }
}
