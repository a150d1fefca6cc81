/*
 * Builds the paths of diagnostic log files on external storage and maps the crash-notification
 * setting to ACRA preferences. Diagnostic and trace logging are passed on to RtuLog.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.acra.ACRA;

import ru.beldavo.rtuprototype.common.RtuLog;

/**
 * Object that manages report of diagnostics and error
 */
public class ReportManager {

    private final Context mContext;

    public ReportManager(Context context) {
        mContext = context;
    }

    public static String getLinphoneLogFilePath(Context context) {
        // Example: for package p the result is external storage, then
        // /Android/data/p/Diagnostics/logs/p_linphone_log.txt.
        return getLogStoragePath(context) + "logs/" + context.getPackageName() + "_linphone_log.txt";
    }

    private static String getLogStoragePath(Context context) {
        return Environment.getExternalStorageDirectory() +
                "/Android/data/" +
                context.getPackageName() +
                "/Diagnostics/";
    }

    public void init() {
        // Set ACRA values
        SharedPreferences prefs = ACRA.getACRASharedPreferences();
        int iNotify = SoftphoneManager.get(mContext).getSettings().getCrashNotifications();

        // All three flags are reset to false first, so values from earlier runs do not linger. The
        // switch then sets them: 0 disables ACRA, 2 enables it, and any other value enables it
        // with always-accept.
        SharedPreferences.Editor acraPrefEditor = prefs.edit();
        acraPrefEditor.putBoolean("acra.disable", false);
        acraPrefEditor.putBoolean("acra.enable", false);
        acraPrefEditor.putBoolean("acra.alwaysaccept", false);
        switch (iNotify) {
            case 0:
                acraPrefEditor.putBoolean("acra.disable", true);
                break;
            case 2:
                acraPrefEditor.putBoolean("acra.enable", true);
                break;
            default:
                acraPrefEditor.putBoolean("acra.enable", true);
                acraPrefEditor.putBoolean("acra.alwaysaccept", true);
                break;
        }
        // commit writes the preferences synchronously before init returns.
        acraPrefEditor.commit();
    }

    public void startDiagnostic() {
        RtuLog.startDiagnostics(mContext);
    }

    public void startTraceLog() {
        RtuLog.startTraceLog(mContext);
    }

    public void stopTraceLog() {
        RtuLog.disableMessageTrace();
    }
}
