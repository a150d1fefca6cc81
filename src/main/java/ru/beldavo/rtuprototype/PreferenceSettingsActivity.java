/*
 * Drives the softphone settings screen. onCreate inflates the preference XML and saves the root
 * items, then fills each preference from the SoftphoneManager settings and removes items that the
 * account, device or selected terminal does not support. User edits arrive in onPreferenceChange,
 * which writes them to the settings, the ACRA preferences or the account manager and raises
 * events, while onPreferenceClick opens sub-activities. Do-not-disturb changes are asynchronous:
 * both DND items stay disabled until the call forwarding manager reports back through
 * onDNDStatusUpdated. A USSD menu tree is browsed in place by swapping the screen content, with
 * mCurrentUssdMenuGroup as the shared cursor and the saved root list used to rebuild the main
 * screen when the cursor is null.
 */
package ru.beldavo.rtuprototype;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.atlassian.jconnect.droid.Api;

import java.util.ArrayList;
import java.util.Locale;

import org.acra.ACRA;
import org.linphone.core.PayloadType;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.CallForwardingManager;
import ru.beldavo.rtuprototype.core.OnCallForwardingUpdatedListener;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.VoicemailService;
import ru.beldavo.rtuprototype.core.service.RtuTerminalData;
import ru.beldavo.rtuprototype.preferences.RingtonePreferencesActivity;
import ru.beldavo.rtuprototype.rtuconnection.UssdMenuInfo;
import ru.beldavo.rtuprototype.ui.AccountPreferences;

public class PreferenceSettingsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener,
		Preference.OnPreferenceChangeListener, SoftphoneEventListener, OnCallForwardingUpdatedListener {
	/**
	 * Request code passed when starting AccountPreferences. onActivityResult reacts only to code
	 * 1, so a result with this code triggers no refresh.
	 */
	private final static int ACCOUNT_PREFERENCES_CODE = 10005;
	private final static int RINGTONE_PREFERENCES_CODE = 10006;
	private Preference mSettingsRingtone;
	private CheckBoxPreference mSettingsDnd;
	private Preference mSettingsAccount;
	private CheckBoxPreference mSettingsAlwaysShowNotification;
	private CheckBoxPreference mSettingsEnableVoicemailStatus;
	private CheckBoxPreference mSettingsEnableOngoingStatus;
	/**
	 * Capability flags, read once in onCreate from the profile's account info. They decide which
	 * items stay on screen and gate the DND and voicemail work in onResume.
	 */
	private boolean mIsCallForwardAvailable;
	private boolean mIsDNDStatusAvailable;
	private boolean mIsVoicemailBoxAccessAvailable;
	private SoftphoneManager mSoftphoneManager;
	private CheckBoxPreference mSettingsSwEchoLimiter;
	private Preference mSettingsAudioCodecs;
	private Preference mSettingsUssdCommands;
	private Preference mSettingsCallForwarding;
	/**
	 * Cursor into the USSD menu tree. When it is null the normal settings screen is shown;
	 * otherwise the screen lists that group's items.
	 */
	private UssdMenuInfo.UssdMenuGroup mCurrentUssdMenuGroup;
	private UssdMenuInfo mUssdMenuInfo;
	private CheckBoxPreference mSettingsEnableSync;
	/**
	 * Root title and top-level items, captured right after inflation so the main screen can be
	 * rebuilt after removeAll. A root item removed later must also leave mSavedRootPreferences, or
	 * a rebuild brings it back.
	 */
	private String mSavedRootTitle;
	private ArrayList<Preference> mSavedRootPreferences;
	private CheckBoxPreference mSettingsEnableVideo;
	private PreferenceGroup mSettingsGroupUser;
	private PreferenceGroup mSettingsGroupCalls;
	private PreferenceGroup mSettingsGroupNotifications;
	private PreferenceGroup mSettingsGroupAdvanced;
	private PreferenceGroup mSettingsGroupFeedback;

	private void updatePreference(CheckBoxPreference pref, boolean value) {
		pref.setChecked(value);
	}

	/**
	 * Selects the entry at the given index and shows the stored value, not the readable entry, as
	 * the summary. The index must lie within the values array; for example, 1 picks the second
	 * value.
	 */
	private void updatePreference(ListPreference pref, int value) {
		pref.setValueIndex(value);
		pref.setSummary(pref.getValue());
	}

	/**
	 * In auto mode the summary is the automatic-selection text. Otherwise it lists the MIME names
	 * of every enabled codec in core order, with PCMA and PCMU shown as G711.A and G711.U. For
	 * example, enabled PCMU and speex build "G711.U, speex, ", and cutting the last two characters
	 * gives "G711.U, speex".
	 */
	private void updateAudioCodecs(Preference pref) {
		if (mSoftphoneManager.getSettings().getCodecSelectionMode() == Constants.CODEC_SELECTION_MODE_AUTO)
			pref.setSummary(R.string.automatic_selection);
		else {
			String codecList = "";
			PayloadType sourceArray[] = mSoftphoneManager.getLC().getAudioCodecs();
			for (PayloadType listElem : sourceArray) {
				if (mSoftphoneManager.getSettings().isEnableCodec(listElem)) {
					if (listElem.getMime().equals("PCMA"))
						codecList += "G711.A, ";
					else if (listElem.getMime().equals("PCMU"))
						codecList += "G711.U, ";
					else
						codecList += listElem.getMime() + ", ";
				}
			}
			// An empty list means no codec is enabled, and substring with an end index of -2 would
			// throw, so this case gets its own summary.
			if (!codecList.isEmpty())
				pref.setSummary(codecList.substring(0, (codecList.length() - 2)));
			else {
				RtuLog.e("updateAudioCodecs: cannot find any codec");
				pref.setSummary("Codecs are not selected. Call cannot be placed");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Show the up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The XML resource and some of the keys below come from a different R class than the
		// imported one.
		addPreferencesFromResource(com.obvovio.mayakmobile.demo.R.xml.settings_preference);
		// The snapshot is taken before any removal. Removals from child groups still persist after
		// a rebuild, because the saved list holds the same group objects.
		mSavedRootTitle = getTitle().toString();
		int cnt = getPreferenceScreen().getPreferenceCount();
		mSavedRootPreferences = new ArrayList<Preference>(cnt);
		for (int i = 0; i < cnt; i++) {
			mSavedRootPreferences.add(getPreferenceScreen().getPreference(i));
		}
		mSoftphoneManager = SoftphoneManager.get(this);
		// Without a Linphone connection or core, none of the bindings below can be made, so the
		// user is sent to LauncherActivity and this screen closes.
		if (mSoftphoneManager.getLinphoneConnection() == null) {
			RtuLog.e("!!!!! Linphone connection is null !!!! Finish");
			startActivity(new Intent(this, LauncherActivity.class));
			finish();
		} else {
			if (mSoftphoneManager.getLC() == null) {
				RtuLog.e("!!!!! Linphone core is null !!!! Finish");
				startActivity(new Intent(this, LauncherActivity.class));
				finish();
			} else {
				// The subscription lets EVENT_FINISH_ALL close this screen. onDestroy removes it.
				mSoftphoneManager.getEventManager().subscribe(this);
				// The casts assume the XML declares these keys with matching preference types. A
				// key that is absent gives null, and the later calls on it would throw.
				mSettingsGroupUser = (PreferenceGroup)findPreference(getString(R.string.key_accouts_group));
				mSettingsAccount = findPreference(getResources().getString(R.string.key_account));
				mSettingsDnd = (CheckBoxPreference) findPreference(getString(R.string.key_do_not_disturb_switcher));
				mSettingsCallForwarding = findPreference(getString(R.string.key_call_forwarding_setup));
				mSettingsUssdCommands = findPreference(getString(R.string.key_ussd_commands));
				mSettingsGroupCalls = (PreferenceGroup)findPreference(getString(com.obvovio.mayakmobile.demo.R.string.key_calls_group));
				mSettingsEnableVideo = (CheckBoxPreference) findPreference(getString(R.string.key_enable_video));
				mSettingsGroupNotifications = (PreferenceGroup)findPreference(getString(com.obvovio.mayakmobile.demo.R.string.key_notifications));
				mSettingsAudioCodecs = findPreference(getString(R.string.key_audio_codecs));
				mSettingsRingtone = findPreference(getString(R.string.key_custom_ringtone));
				mSettingsEnableVoicemailStatus = (CheckBoxPreference) findPreference(getString(R.string.key_voicemail_show_unheard));
				mSettingsEnableOngoingStatus = (CheckBoxPreference) findPreference(getString(R.string.key_enable_ongoing_status));
				mSettingsAlwaysShowNotification = (CheckBoxPreference) findPreference(getString(R.string.key_always_show_notification));
				mSettingsGroupAdvanced= (PreferenceGroup)findPreference(getString(com.obvovio.mayakmobile.demo.R.string.key_advanced));
				mSettingsEnableSync = (CheckBoxPreference) findPreference(getString(R.string.key_enable_sync));
				mSettingsSwEchoLimiter = (CheckBoxPreference) findPreference(getString(R.string.key_echo_limiter));
				mSettingsGroupFeedback = (PreferenceGroup)findPreference(getString(R.string.key_feedback));
				mSettingsRingtone.setOnPreferenceClickListener(this);

				mIsCallForwardAvailable = false;
				mIsDNDStatusAvailable = false;
				mIsVoicemailBoxAccessAvailable = false;
				// Capabilities are not re-read while the screen exists.
				mIsCallForwardAvailable = mSoftphoneManager.getProfileData().getAccountInfo()
						.isCallForwardAvailable();
				mIsDNDStatusAvailable = mSoftphoneManager.getProfileData().getAccountInfo()
						.isDnDAvailable();
				mIsVoicemailBoxAccessAvailable = mSoftphoneManager.getProfileData().getAccountInfo()
						.isVoicemailBoxAccessAvailable();

				mSettingsAccount.setOnPreferenceClickListener(this);
				// These checkboxes are loaded from the SoftphoneManager settings instead of their
				// own persisted values, so the screen reflects the settings object.
				CheckBoxPreference useWifiOnly = (CheckBoxPreference) findPreference(getString(R.string.key_use_wifi_only));
				useWifiOnly.setChecked(mSoftphoneManager.getSettings().getUseWifiOnly());
				useWifiOnly.setOnPreferenceChangeListener(this);

				CheckBoxPreference autostart = (CheckBoxPreference) findPreference(getString(com.obvovio.mayakmobile.demo.R.string.key_autostart));
				autostart.setChecked(mSoftphoneManager.getSettings().getAutostart());
				autostart.setOnPreferenceChangeListener(this);

				CheckBoxPreference diagnostic = (CheckBoxPreference) findPreference(getString(R.string.key_enable_diagnostic));
				diagnostic.setChecked(mSoftphoneManager.getSettings().getEnableDiagnostic());
				diagnostic.setOnPreferenceChangeListener(this);
				
				mSettingsEnableOngoingStatus.setChecked( mSoftphoneManager.getSettings().getOngoingStatusEnabled());
				mSettingsEnableOngoingStatus.setOnPreferenceChangeListener(this);

				// With DND support, both DND items get listeners, and their checked state and
				// visibility come from the settings. Without it, only the DND switch is removed
				// from the user group.
				if (mIsDNDStatusAvailable) {
					mSettingsDnd.setOnPreferenceChangeListener(this);
					mSettingsAlwaysShowNotification.setOnPreferenceChangeListener(this);
					setNetworkStatusPrefsVisibility();
				} else {
					mSettingsGroupUser.removePreference(mSettingsDnd);
				}
				if (mIsCallForwardAvailable) {
					mSettingsCallForwarding.setOnPreferenceClickListener(this);
				} else {
					mSettingsGroupUser.removePreference(mSettingsCallForwarding);
				}

				// The voicemail status checkbox is kept only when the account can reach the
				// voicemail box; otherwise it is removed from the notifications group.
				if (mIsVoicemailBoxAccessAvailable) {
					mSettingsEnableVoicemailStatus.setChecked(mSoftphoneManager.getSettings()
							.getUnheardVoicemailStatusEnabled());
					mSettingsEnableVoicemailStatus.setOnPreferenceChangeListener(this);
				} else {
					mSettingsGroupNotifications.removePreference(mSettingsEnableVoicemailStatus);
				}
				

				// The summary shows the readable entry of the current value.
				ListPreference pref = (ListPreference) findPreference(getString(R.string.key_display_name_mode));
				pref.setOnPreferenceChangeListener(this);
				pref.setSummary(pref.getEntry());
				// The crash notification setting is stored as an index into this list's values.
				ListPreference szPref = (ListPreference) findPreference(getString(R.string.key_crash_notification));
				updatePreference(szPref, mSoftphoneManager.getSettings().getCrashNotifications());
				szPref.setOnPreferenceChangeListener(this);

				Preference sendReport = findPreference(getString(R.string.key_send_feedback));
				sendReport.setOnPreferenceClickListener(this);

				updatePreference(mSettingsSwEchoLimiter, mSoftphoneManager.getSettings()
						.getEchoLimiterEnabled());
				mSettingsSwEchoLimiter.setOnPreferenceChangeListener(this);

				mSettingsAudioCodecs.setOnPreferenceClickListener(this);
				updateAudioCodecs(mSettingsAudioCodecs);

				mSettingsEnableSync.setOnPreferenceChangeListener(this);
				updatePreference(mSettingsEnableSync, mSoftphoneManager.getAccountManager()
						.isAutoSyncEnabled());

				// When hardware echo cancellation is available, the software echo limiter item is
				// removed.
				if (Utils.isHwAecAvailable())
					mSettingsGroupAdvanced.removePreference(mSettingsSwEchoLimiter);

				// The contacts group sits at the root, so it is also dropped from the saved root
				// list. Otherwise, leaving a USSD menu would show it again.
				if (!Utils.isDisplayNameModesAvailable()) {
					PreferenceGroup preferenceList = (PreferenceGroup) findPreference(getResources()
							.getString(R.string.key_contacts_group));
					getPreferenceScreen().removePreference(preferenceList);
					mSavedRootPreferences.remove(preferenceList);
				}
				if (!mSoftphoneManager.hasVideoSupport()) {
					mSettingsGroupCalls.removePreference(mSettingsEnableVideo);
				} else {
					updatePreference(mSettingsEnableVideo, mSoftphoneManager.getSettings()
							.getEnableVideo());
					mSettingsEnableVideo.setOnPreferenceChangeListener(this);
				}

				if (mSoftphoneManager != null) {
					// Assumes a selected terminal exists. With a valid USSD menu, the item takes
					// the root group's title in the device language, and clicking it enters the
					// menu at the root group.
					mUssdMenuInfo = mSoftphoneManager.getProfileData().findSelectedTerminal()
							.getUssdMenuInfo();
					if ((mUssdMenuInfo != null) && mUssdMenuInfo.isValid()) {
						mSettingsUssdCommands.setTitle(mUssdMenuInfo.getRootGroup().getTitle(
								Locale.getDefault().getLanguage()));
						mSettingsUssdCommands
								.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
									@Override
									public boolean onPreferenceClick(Preference preference) {
										mCurrentUssdMenuGroup = mUssdMenuInfo.getRootGroup();
										showPreferencesForCurrentGroup();
										return true;
									}
								});
					} else {
						mSettingsGroupUser.removePreference(mSettingsUssdCommands);
					}
				} else {
					mSettingsGroupUser.removePreference(mSettingsUssdCommands);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each DND item is enabled exactly when the settings report DND as enabled.
		// updateDNDStatus(this) then refreshes the state and answers through onDNDStatusUpdated,
		// which re-enables both items and reloads them.
		if (mIsDNDStatusAvailable) {
			mSettingsDnd.setEnabled(mSoftphoneManager.getSettings().getIsDNDEnabled());
			mSettingsAlwaysShowNotification.setEnabled(mSoftphoneManager.getSettings()
					.getIsDNDEnabled());
			mSoftphoneManager.getCallForwardingManager().updateDNDStatus(this);
		}

		if (mIsVoicemailBoxAccessAvailable) {
			updatePreference(mSettingsEnableVoicemailStatus, mSoftphoneManager.getSettings()
					.getUnheardVoicemailStatusEnabled());
		}

		// When the terminal description is null or empty, the summary falls back to the terminal
		// id, because TextUtils.isEmpty treats both cases as empty.
		Preference terminalPref = findPreference(getResources().getString(R.string.key_terminal));
		if (terminalPref != null) {
			RtuTerminalData terminal = mSoftphoneManager.getProfileData().findSelectedTerminal();
			if (!TextUtils.isEmpty(terminal.getDescription())) {
				terminalPref.setSummary(terminal.getDescription());
			} else {
				terminalPref.setSummary(terminal.getId());
			}
		}
		// Auto sync can change outside this screen, so it is re-read on every resume.
		updatePreference(mSettingsEnableSync, mSoftphoneManager.getAccountManager()
				.isAutoSyncEnabled());
	}

	/**
	 * Reloads the checked state of both DND items from the settings. The always-show item stays in
	 * the notifications group only while DND is checked. It runs after each DND status report, so
	 * the screen matches the stored state.
	 */
	private void setNetworkStatusPrefsVisibility() {
		if (mIsDNDStatusAvailable) {
			mSettingsAlwaysShowNotification.setChecked(mSoftphoneManager.getSettings()
					.getAlawaysShowState());
			mSettingsDnd.setChecked(mSoftphoneManager.getSettings().getDoNotDisturbOption());
			if (mSettingsDnd.isChecked())
				mSettingsGroupNotifications.addPreference(mSettingsAlwaysShowNotification);
			else
				mSettingsGroupNotifications.removePreference(mSettingsAlwaysShowNotification);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Dispatches on the preference key. Codec selection uses request code 1 so that
		// onActivityResult can refresh the codec summary. Returning false leaves the click
		// unconsumed for any default handling.
		if (preference.getKey().equals(getString(R.string.key_audio_codecs))) {
			startActivityForResult(
					new Intent(this, CodecSelectionActivity.class).putExtra("codec_type", 1), 1);
		} else if (preference.getKey().equals(getString(R.string.key_account))) {
			startActivityForResult(new Intent(this, AccountPreferences.class), ACCOUNT_PREFERENCES_CODE);
		} else if (preference.getKey().equals(getResources().getString(R.string.key_send_feedback))) {
			startActivity(Api.createFeedbackIntent(this));
		} else if (preference.getKey().equals(
				getResources().getString(R.string.key_call_forwarding_setup))) {
			startActivity(new Intent(mSoftphoneManager.getContext(),
					CallForwardingConditionsActivity.class));
		} else if (preference.getKey().equals(getString(R.string.key_custom_ringtone))) {
			startActivity(new Intent(mSoftphoneManager.getContext(),
					RingtonePreferencesActivity.class));
		}
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back and Home go through onBackPressed so that they leave a USSD submenu first. The key
		// is consumed here, as super would call onBackPressed a second time.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			onBackPressed();
			return true;
		}
		// Any other key falls through to the default handling.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Leave the current USSD submenu, or navigate up from the root screen
		if (mCurrentUssdMenuGroup == null)
			NavUtils.navigateUpFromSameTask(this);
		else {
			// Climbs one level. When the parent is null, showPreferencesForCurrentGroup restores
			// the saved root screen.
			mCurrentUssdMenuGroup = mCurrentUssdMenuGroup.getParentGroup();
			showPreferencesForCurrentGroup();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only code 1, codec selection, is handled. The summary is recomputed whatever the result
		// code is, since the enabled codecs may have changed.
		switch (requestCode) {
		case 1:
			mSettingsAudioCodecs.setOnPreferenceClickListener(this);
			updateAudioCodecs(mSettingsAudioCodecs);
		}
	}

	/**
	 * Always returns true, so Android also persists each new value into the preference's own
	 * storage, on top of the explicit setter calls.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(getString(R.string.key_echo_limiter))) {
			mSoftphoneManager.getSettings().setEchoLimiterEnabled((Boolean) newValue);
		} else if (preference.getKey().equals(getString(R.string.key_use_wifi_only))) {
			mSoftphoneManager.getSettings().setUseWifiOnly((Boolean) newValue);
			RtuLog.i("RAISE_EVENT", "PreferenceSettingsActivity -> EVENT_CONNECTIVITY_CHANGED");
			// Raised so that subscribers react to the new Wi-Fi-only value.
			mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_CONNECTIVITY_CHANGED);
		} else if (preference.getKey().equals(getString(com.obvovio.mayakmobile.demo.R.string.key_autostart))) {
			mSoftphoneManager.getSettings().setAutostart((Boolean) newValue);
		} else if (preference.getKey().equals(getString(R.string.key_enable_diagnostic))) {
			mSoftphoneManager.getSettings().setEnableDiagnostic((Boolean) newValue);
		} else if (preference.getKey().equals(getString(R.string.key_display_name_mode))) {
			ListPreference pref = (ListPreference) preference;
			String szValue = (String) newValue;
			pref.setValue(szValue);
			// The value "0" selects the standard display name; any other value switches to the
			// alternative one.
			if (szValue.equals("0"))
				mSoftphoneManager.getSettings().setUseAlternativeDisplayName(false);
			else
				mSoftphoneManager.getSettings().setUseAlternativeDisplayName(true);
			pref.setSummary(pref.getEntry());
		} else if (preference.getKey().equals(getString(R.string.key_crash_notification))) {
			ListPreference pref = (ListPreference) preference;
			// iNotify is the index of the chosen value, or -1 if the value is not in the list. The
			// value -1 reaches the default label, which shares its branch with case 1.
			int iNotify = pref.findIndexOfValue((String) newValue);
			pref.setSummary((String) newValue);
			mSoftphoneManager.getSettings().setCrashNotifications(iNotify);
			SharedPreferences prefs = ACRA.getACRASharedPreferences();
			SharedPreferences.Editor acraPrefEditor = prefs.edit();
			// All three ACRA flags are reset first, so only one combination is committed. Index 0
			// disables reporting, index 2 enables it, and index 1 or any other index enables it
			// with always-accept set.
			acraPrefEditor.putBoolean(ACRA.PREF_DISABLE_ACRA, false);
			acraPrefEditor.putBoolean(ACRA.PREF_ENABLE_ACRA, false);
			acraPrefEditor.putBoolean(ACRA.PREF_ALWAYS_ACCEPT, false);
			switch (iNotify) {
			case 0:
				acraPrefEditor.putBoolean(ACRA.PREF_DISABLE_ACRA, true);
				break;
			case 2:
				acraPrefEditor.putBoolean(ACRA.PREF_ENABLE_ACRA, true);
				break;
			default:
			case 1:
				acraPrefEditor.putBoolean(ACRA.PREF_ENABLE_ACRA, true);
				acraPrefEditor.putBoolean(ACRA.PREF_ALWAYS_ACCEPT, true);
				break;
			}
			acraPrefEditor.commit();
		} else if (preference.getKey().equals(getString(R.string.key_do_not_disturb_switcher))) {
			// Both DND items stay disabled until onDNDStatusUpdated runs. isChecked still holds
			// the old state, because the change listener runs before the checkbox is toggled, so
			// unchecked means the user is turning DND on.
			mSoftphoneManager.getSettings().setIsDNDNotificationClosedManually(false);
			mSettingsDnd.setEnabled(false);
			mSettingsAlwaysShowNotification.setEnabled(false);
			if (!((CheckBoxPreference) preference).isChecked()){
				// Turning DND on also schedules the missed calls refresh task, and turning it off
				// cancels it.
				mSoftphoneManager.getCallForwardingManager().editDNDStatus(true, this);
				mSoftphoneManager.scheduleRefreshMissedCallsTask();
			}
			else{
				mSoftphoneManager.getCallForwardingManager().editDNDStatus(false, this);
				mSoftphoneManager.cancelRefreshMissedCallsTask();
			}
		} else if (preference.getKey().equals(getString(R.string.key_always_show_notification))) {
			mSoftphoneManager.getSettings().setIsDNDNotificationClosedManually(false);
			mSoftphoneManager.getSettings().setAlawaysShowState((Boolean) newValue);
			// The event carries a DND flag of false and a notification-type-change flag of true
			// for EVENT_UPDATE_DND_STATUS subscribers.
			Intent intent = new Intent();
			intent.putExtra("IS_DO_NOT_DISTURB_ENABLED_EXTRA", false);
			intent.putExtra("CHANGE_NOTIFICATION_TYPE_EXTRA", true);
			mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_DND_STATUS, intent);
		} else if (preference.getKey().equals(getString(R.string.key_enable_sync))) {
			mSoftphoneManager.getAccountManager().setAutoSync((Boolean) newValue);
		} else if (preference.getKey().equals(getString(R.string.key_enable_ongoing_status))) {
			mSoftphoneManager.getSettings().setOngoingStatusEnabled((Boolean) newValue);
			mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_FORCE_UPDATE_STATUS);
		} else if (preference.getKey().equals(getString(R.string.key_enable_video))) {
			mSoftphoneManager.getSettings().setEnableVideo((Boolean) newValue);
		} else if (preference.getKey().equals(getString(R.string.key_voicemail_show_unheard))) {
			mSoftphoneManager.getSettings().setUnheardVoicemailStatusEnabled((Boolean) newValue);
			// Enabling requests the voicemail messages; disabling requests a voicemail
			// notification update instead.
			if ((Boolean) newValue == true) {
				VoicemailService.requestVoicemailMessages(this);
			}
			else{
				VoicemailService.requestVoicemailNotification(this);
			}
		}
		return true;
	}

	@Override
	protected void onStop() {
		// Runs a DND status refresh with no listener each time the screen stops.
		mSoftphoneManager.getCallForwardingManager().updateDNDStatus();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSoftphoneManager.getEventManager().unsubscribe(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {

		// The action bar Up button goes through onBackPressed, so like Back it leaves a USSD
		// submenu first.
		case android.R.id.home:
			onBackPressed();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public void onNewEvent(int eventType, Intent data) {
		// Only EVENT_FINISH_ALL is handled; every other event type is ignored.
		switch (eventType) {
		case Constants.EVENT_FINISH_ALL:
			RtuLog.i("RECEIVE_EVENT", "PreferenceSettingsActivity <- EVENT_FINISH_ALL");
			finish();
			break;
		}
	}

	@Override
	public void onDNDStatusUpdated(final boolean isUpdated) {
		if (this != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (!isUpdated)
						CallForwardingManager.showDNDErrorToast(mSoftphoneManager.getContext());
					mSettingsDnd.setEnabled(true);
					mSettingsAlwaysShowNotification.setEnabled(true);
					setNetworkStatusPrefsVisibility();
				}
			});
			
		}
	}

	/**
	 * Call forwarding results need no handling on this screen.
	 */
	@Override
	public void onCallForwardingsUpdated(boolean isUpdated) {
	}

	// Replaces the screen content with the items of the current USSD menu group
	private void showPreferencesForCurrentGroup() {
		// removeAll only detaches the root items; they stay referenced in mSavedRootPreferences
		// for the rebuild.
		getPreferenceScreen().removeAll();
		if (mCurrentUssdMenuGroup == null) {
			showRootPreferences();
		} else {
			String lang = Locale.getDefault().getLanguage();
			getSupportActionBar().setTitle(mCurrentUssdMenuGroup.getTitle(lang));
			for (final UssdMenuInfo.UssdMenuItem item : mCurrentUssdMenuGroup.getItems()) {
				if (item.isCommand()) {
					// A command item shows its USSD string as the summary. Clicking it dials
					// through ACTION_CALL, which needs the CALL_PHONE permission, and the value is
					// URI-encoded so that characters such as # survive in the tel: URI.
					Preference cmdPreference = new Preference(this);
					cmdPreference.setTitle(item.getTitle(lang));

					cmdPreference.setSummary(item.asCommand().getValue());

					cmdPreference
							.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
                                    Intent intent = new Intent(Intent.ACTION_CALL,
                                            Uri.parse("tel:" + Uri.encode(item.asCommand().getValue())));

                                    startActivity(intent);
									return true;
								}
							});
					getPreferenceScreen().addPreference(cmdPreference);
				} else {
					// item is group
					Preference groupPreference = new Preference(this);
					groupPreference.setTitle(item.getTitle(lang));

					groupPreference
							.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
									// The cursor descends into the subgroup and the screen is
									// rebuilt. Back later climbs through getParentGroup.
									mCurrentUssdMenuGroup = item.asGroup();
									showPreferencesForCurrentGroup();
									return true;
								}
							});
					getPreferenceScreen().addPreference(groupPreference);
				}
			}
		}
	}

	/**
	 * Restores the saved title and re-adds the saved root items in their original order.
	 */
	private void showRootPreferences() {
		getSupportActionBar().setTitle(mSavedRootTitle);
		for (Preference pref : mSavedRootPreferences) {
			getPreferenceScreen().addPreference(pref);
		}
	}
}
