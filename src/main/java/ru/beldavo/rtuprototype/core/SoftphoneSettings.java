/*
 * Wraps the app's SharedPreferences as typed getters and setters. Each getter reads one key with
 * its own default, and each setter writes that key with commit(), so the value is on disk when the
 * setter returns. Every call reopens the preferences, and no value is cached in the object, so
 * separate instances see each other's writes. Autostart is read from and written to a second
 * preferences file. setEnableDiagnostic also starts or stops the diagnostic logs through
 * SoftphoneManager and RtuLog.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.linphone.core.PayloadType;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * The user's settings, read and written at once in the "SettingsPrefs" preferences. Autostart
 * alone lives in "sip_profiles", where AutostartBroadcastReceiver reads it at boot.
 */
public class SoftphoneSettings {

    /**
     * Used to open the preferences files, to read the codec resource array and to reach
     * SoftphoneManager; it is held for the object's whole life.
     */
    private final Context mContext;

    /**
     * Package-private, so only code in the core package can create instances.
     */
    SoftphoneSettings(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(Constants.SETTINGS_SHARED_PREFERNCES, Context.MODE_PRIVATE);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    private void putBoolean(String key, boolean value) {
        // commit() writes synchronously, so a read made right after the setter returns already
        // sees the new value.
        getPreferences().edit().putBoolean(key, value).commit();
    }

    public boolean getAlawaysShowState() {
        return getBoolean(Constants.ALWAYS_SHOW_STATE_KEY, false);
    }

    public void setAlawaysShowState(boolean value) {
        putBoolean(Constants.ALWAYS_SHOW_STATE_KEY, value);
    }

    public boolean getAutostart() {
        // Defaults to true: autostart stays on until the user turns it off.
        return mContext.getSharedPreferences(Constants.SIP_PROFILES_STORAGE, Context.MODE_PRIVATE)
                .getBoolean(Constants.AUTOSTART, true);
    }

    public void setAutostart(boolean value) {
        mContext.getSharedPreferences(Constants.SIP_PROFILES_STORAGE, Context.MODE_PRIVATE).edit()
                .putBoolean(Constants.AUTOSTART, value).commit();
    }

    /**
     * The index in the crash-report list: 0 off, 1 on and always sent, 2 on and asked first.
     */
    public int getCrashNotifications() {
        // With nothing stored, index 2 is returned, so crash reports are asked about before they
        // are sent.
        return getPreferences().getInt(Constants.CRASH_NOTIFICATION_KEY, 2);
    }

    public void setCrashNotifications(int value) {
        getPreferences().edit().putInt(Constants.CRASH_NOTIFICATION_KEY, value).commit();
    }

    public boolean getDoNotDisturbOption() {
        return getBoolean(Constants.DO_NOT_DISTURB_OPTION_KEY, false);
    }

    public void setDoNotDisturbOption(boolean value) {
        putBoolean(Constants.DO_NOT_DISTURB_OPTION_KEY, value);
    }

    public boolean getEchoLimiterEnabled() {
        return getBoolean(Constants.ECHO_LIMITER_ENABLED_KEY, false);
    }

    public void setEchoLimiterEnabled(boolean value) {
        putBoolean(Constants.ECHO_LIMITER_ENABLED_KEY, value);
    }

    public boolean getEnableDiagnostic() {
        return getBoolean(Constants.ENABLE_DIAGNOSTIC, false);
    }

    /**
     * The file logs start or stop at once; SoftphoneManager.init starts them again at each start.
     */
    public void setEnableDiagnostic(boolean value) {
        putBoolean(Constants.ENABLE_DIAGNOSTIC, value);
        // Turning diagnostics on goes through SoftphoneManager's report manager. Turning them off
        // is a static RtuLog call and needs no manager instance.
        if (value) {
            SoftphoneManager.get(mContext).getReportManager().startDiagnostic();
        } else {
            RtuLog.stopDiagnostic();
        }
    }

    public boolean getEnableVideo() {
        // Video defaults to on.
        return getBoolean(Constants.ENABLE_VIDEO_KEY, true);
    }

    public void setEnableVideo(boolean value) {
        putBoolean(Constants.ENABLE_VIDEO_KEY, value);
    }

    /**
     * Whether the do-not-disturb switches may be used: false while the server has not confirmed
     * the last change.
     */
    public boolean getIsDNDEnabled() {
        // Defaults to true: when no pending change is stored, the switches can be used.
        return getBoolean(Constants.DND_ENABLED_KEY, true);
    }

    public void setIsDNDEnabled(boolean value) {
        putBoolean(Constants.DND_ENABLED_KEY, value);
    }

    public boolean getIsDNDNotificationClosedManually() {
        return getBoolean(Constants.DND_NOTIFICATION_CLOSED_MANUALLY_KEY, false);
    }

    public void setIsDNDNotificationClosedManually(boolean value) {
        putBoolean(Constants.DND_NOTIFICATION_CLOSED_MANUALLY_KEY, value);
    }

    public boolean getOngoingStatusEnabled() {
        return getBoolean(Constants.ONGOING_STATUS_KEY, false);
    }

    public void setOngoingStatusEnabled(boolean value) {
        putBoolean(Constants.ONGOING_STATUS_KEY, value);
    }

    public boolean getUnheardVoicemailStatusEnabled() {
        // Unheard voicemail status defaults to on.
        return getBoolean(Constants.VOICEMAIL_SHOW_UNHEARD_KEY, true);
    }

    public void setUnheardVoicemailStatusEnabled(boolean value) {
        putBoolean(Constants.VOICEMAIL_SHOW_UNHEARD_KEY, value);
    }

    public boolean getUseWifiOnly() {
        return getBoolean(Constants.USE_WIFI_ONLY, false);
    }

    public void setUseWifiOnly(boolean value) {
        putBoolean(Constants.USE_WIFI_ONLY, value);
    }

    public boolean useAlternativeDisplayName() {
        return getBoolean(Constants.USE_ALTERNATIVE_DISPLAY_NAME_KEY, false);
    }

    public void setUseAlternativeDisplayName(boolean value) {
        putBoolean(Constants.USE_ALTERNATIVE_DISPLAY_NAME_KEY, value);
    }

    /**
     * Constants.CODEC_SELECTION_MODE_AUTO (1000) or CODEC_SELECTION_MODE_MANUAL (1001).
     */
    public int getCodecSelectionMode() {
        // With no mode stored, automatic codec selection is used.
        return getPreferences().getInt(Constants.CODEC_SELECTION_TYPE, Constants.CODEC_SELECTION_MODE_AUTO);
    }

    public void setCodecSelectionMode(int mode) {
        getPreferences().edit().putInt(Constants.CODEC_SELECTION_TYPE, mode).commit();
    }

    /**
     * The manual choice for the codec's MIME type; a codec never switched is on when it is one of
     * the allowed audio codecs, which alone the codec screen offers.
     */
    public boolean isEnableCodec(PayloadType pt) {
        // The key is CODEC_CONSTANT joined to the MIME type. The default is recomputed on every
        // call from the allowed_audio_codecs array, so editing that array changes the state of
        // every codec the user never switched. The match is case-sensitive, because List.contains
        // uses String.equals.
        return getBoolean(Constants.CODEC_CONSTANT + pt.getMime(),
                Arrays.asList(mContext.getResources().getStringArray(R.array.allowed_audio_codecs)).contains(pt.getMime()));
    }

    public void setEnableCodec(String mime, boolean value) {
        // Takes the MIME text rather than the PayloadType, so it must be exactly what pt.getMime()
        // returns; otherwise isEnableCodec builds a different key and never finds the stored
        // value.
        putBoolean(Constants.CODEC_CONSTANT + mime, value);
    }

    /**
     * Expiry of the SIP registration, in seconds.
     */
    public int getRegistrationTimeout() {
        // With nothing stored this is 3600 seconds, that is one hour.
        return getPreferences().getInt(Constants.REGISTRATION_TIMEOUT_KEY, 3600);
    }
}
