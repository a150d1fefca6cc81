package ru.beldavo.rtuprototype.common;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.audiofx.AcousticEchoCanceler;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * Static helpers shared by the whole application: XML and HTTP, numbers and SIP URIs, call logs,
 * network state, ringtones, dialogs and device checks.
 */
public class Utils {

    private static final String HTC_ONE_S_MODEL = "HTC One S";

    ///////////////////
    // XML and HTTP  //
    ///////////////////

    public static Document createDocumentFromString(String xml)
            throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
    }

    public static Document createDocumentFromStream(InputStream stream)
            throws ParserConfigurationException, SAXException, IOException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
    }

    /**
     * Posts the XML body as UTF-8 and returns the reply body. HTTPS uses the default trust store.
     * An error status ends in IOException.
     */
    public static String executePostRequest2(String url, String body)
            throws NoSuchAlgorithmException, KeyManagementException, IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
        }
        try {
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    reply.write(buffer, 0, count);
                }
                return reply.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    //////////////////////////
    // Numbers and SIP URIs //
    //////////////////////////

    /**
     * Builds "sip:[user@]host[:port][;transport=t]". Null or empty parts are left out.
     */
    public static String createSipUri(String transport, String host, String port, String user) {
        StringBuilder uri = new StringBuilder("sip:");
        if (user != null && !user.isEmpty()) {
            uri.append(user).append('@');
        }
        uri.append(host);
        if (port != null && !port.isEmpty()) {
            uri.append(':').append(port);
        }
        if (transport != null && !transport.isEmpty()) {
            uri.append(";transport=").append(transport.toLowerCase(Locale.US));
        }
        return uri.toString();
    }

    /**
     * Keeps only the dialable characters of a phone number: digits, '+', '*', '#' and pauses.
     */
    public static String normalizeNumber(String number) {
        return PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * Drops the visual separators (spaces, dashes, brackets, dots) and keeps everything else, so
     * a SIP user name stays as typed. Null gives "".
     */
    public static String normalizeNumberForCall(String number) {
        if (number == null) {
            return "";
        }
        return number.replaceAll("[\\s\\-().]", "");
    }

    /**
     * The number or user part of an IM login, SIP address or phone number: "<sip:123@host>" and
     * "123@host" give "123", "+7 (495) 123" gives "+7495123". Null gives "".
     */
    public static String parseImNumber(String login) {
        if (login == null) {
            return "";
        }
        String number = login.trim().replace("<", "").replace(">", "");
        number = number.replaceFirst("^[a-zA-Z]+:", "");
        int end = number.indexOf('@');
        if (end >= 0) {
            number = number.substring(0, end);
        }
        end = number.indexOf(';');
        if (end >= 0) {
            number = number.substring(0, end);
        }
        return normalizeNumberForCall(number);
    }

    /**
     * A call that reaches one of the user's terminals carries the server's call id with
     * "_<terminal id>" appended; this gives back the server's call id.
     */
    public static String removeTerminalIdFromCallId(String callId) {
        if (callId == null) {
            return null;
        }
        int separator = callId.lastIndexOf('_');
        if (separator > 0 && separator < callId.length() - 1
                && callId.substring(separator + 1).matches("[0-9]+")) {
            return callId.substring(0, separator);
        }
        return callId;
    }

    ///////////////
    // Call logs //
    ///////////////

    /**
     * An incoming call that was not answered.
     */
    public static boolean isMissed(LinphoneCallLog log) {
        return log.getDirection() == CallDirection.Incoming
                && log.getStatus() == LinphoneCallLog.CallStatus.Missed;
    }

    /**
     * An incoming call that is not a missed one.
     */
    public static boolean isIncoming(LinphoneCallLog log) {
        return log.getDirection() == CallDirection.Incoming && !isMissed(log);
    }

    public static boolean isOutgoing(LinphoneCallLog log) {
        return log.getDirection() == CallDirection.Outgoing;
    }

    /**
     * User part of the other side: the caller for incoming calls, the callee otherwise.
     */
    public static String getRemoteClearUserName(LinphoneCallLog log) {
        return log.getDirection() == CallDirection.Incoming
                ? log.getFrom().getClearUserName() : log.getTo().getClearUserName();
    }

    public static boolean isRemoteClearUserNameMatches(LinphoneCallLog log, String userName) {
        return userName != null && userName.equals(getRemoteClearUserName(log));
    }

    /**
     * Sorts the list in place, oldest first, and returns it.
     */
    public static List<LinphoneCallLog> sortLinphoneCallLogListByTimestamp(List<LinphoneCallLog> logs) {
        Collections.sort(logs, new Comparator<LinphoneCallLog>() {
            @Override
            public int compare(LinphoneCallLog lhs, LinphoneCallLog rhs) {
                return Long.compare(lhs.getTimestamp(), rhs.getTimestamp());
            }
        });
        return logs;
    }

    /**
     * Seconds as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public static String durationToString(int duration) {
        int hours = duration / 3600;
        int minutes = (duration % 3600) / 60;
        int seconds = duration % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The screen to show for this call state, as the vendor's ApplicationConfig chooses it.
     */
    public static Intent getCallActivityIntentForState(Context context, LinphoneCall.State state,
                                                       boolean isEarlyStageIncoming) {
        return VendorConfig.getInstance(context).getApplicationConfig()
                .getCallActivityIntentForState(context, state, isEarlyStageIncoming);
    }

    /**
     * True while the phone's own (GSM) line rings or has a call.
     */
    public static boolean isInGsmCall(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /////////////
    // Network //
    /////////////

    /**
     * The active network, whatever the settings say.
     */
    public static NetworkInfo getCurrentNetworkInfo(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * The active network the application may use: with the "Wi-Fi only" setting on, a network
     * other than Wi-Fi gives null.
     */
    public static NetworkInfo getNetWorkInfo(Context context) {
        NetworkInfo networkInfo = getCurrentNetworkInfo(context);
        if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                && SoftphoneManager.get(context).getSettings().getUseWifiOnly()) {
            return null;
        }
        return networkInfo;
    }

    public static boolean isNetworkConnected(NetworkInfo networkInfo) {
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkConnected(getNetWorkInfo(context));
    }

    public static void logNetworkState(Context context) {
        RtuLog.i("Network", "active network: " + getCurrentNetworkInfo(context));
    }

    ///////////////
    // Ringtones //
    ///////////////

    private static SharedPreferences getSettingsPreferences(Context context) {
        return context.getSharedPreferences(Constants.SETTINGS_SHARED_PREFERNCES, Context.MODE_PRIVATE);
    }

    public static void storeGeneralRingtone(Context context, Uri ringtone) {
        getSettingsPreferences(context).edit()
                .putString(Constants.SETTINGS_SHARED_PREFERNCES_RINGTONE_URL, ringtone.toString()).commit();
    }

    /**
     * The ringtone URI chosen for all calls, or null when none is chosen.
     */
    public static String getGeneralRingtone(Context context) {
        return getSettingsPreferences(context).getString(Constants.SETTINGS_SHARED_PREFERNCES_RINGTONE_URL, null);
    }

    public static void removeGeneralRingtone(Context context) {
        getSettingsPreferences(context).edit()
                .remove(Constants.SETTINGS_SHARED_PREFERNCES_RINGTONE_URL).commit();
    }

    /**
     * The contact's own ringtone URI, or null when it uses the general one.
     */
    public static String getPersonalRingtone(Context context, Uri contactUri) {
        String ringtone = null;
        Cursor cursor = context.getContentResolver().query(contactUri,
                new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE }, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ringtone = cursor.getString(0);
            }
        } finally {
            closeCursor(cursor);
        }
        return ringtone;
    }

    /**
     * Sets the contact's own ringtone; null makes it use the general one again.
     */
    public static void setPersonalRingtone(Context context, Uri ringtone, Uri contactUri) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtone != null ? ringtone.toString() : null);
        context.getContentResolver().update(contactUri, values, null, null);
    }

    /**
     * True when the content behind the URI can be opened.
     */
    public static boolean contentUriExists(Context context, String uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(uri));
            return in != null;
        } catch (FileNotFoundException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * The display name of a content URI, else its last path segment.
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                closeCursor(cursor);
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /////////////////////
    // UI and dialogs  //
    /////////////////////

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showAlert(Context context, int messageResId) {
        showAlert(context, context.getString(messageResId));
    }

    /**
     * Shows the message; the action runs once the user closes the alert.
     */
    public static void showAlertAndRunActionAfter(Context context, String message, final Runnable action) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                })
                .show();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs the task on a new thread behind a progress dialog, which closes when the task ends.
     */
    public static void runBackgroundTask(Context context, String title, String message, final Runnable task) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, title, message, true, false);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    public static Drawable getDrawable(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(resId);
        }
        return context.getResources().getDrawable(resId);
    }

    public static int dipToPixels(Context context, float dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public static void setViewVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /////////////////////////
    // Storage and process //
    /////////////////////////

    /**
     * Keeps an error message for the next start of the account screen (see loadError).
     */
    public static void saveError(Context context, String errorMessage) {
        getSettingsPreferences(context).edit().putString(Constants.ERROR_MESSAGE, errorMessage).commit();
    }

    /**
     * The error kept by saveError, or null. It is returned once and then forgotten.
     */
    public static String loadError(Context context) {
        SharedPreferences preferences = getSettingsPreferences(context);
        String errorMessage = preferences.getString(Constants.ERROR_MESSAGE, null);
        if (errorMessage != null) {
            preferences.edit().remove(Constants.ERROR_MESSAGE).commit();
        }
        return errorMessage;
    }

    /**
     * The authority the manifest declares for this content provider class, or null.
     */
    public static String getDeclaredComponentAuthority(Context context, Class<?> providerClass) {
        try {
            return context.getPackageManager()
                    .getProviderInfo(new ComponentName(context, providerClass), 0).authority;
        } catch (PackageManager.NameNotFoundException e) {
            RtuLog.e("No provider declared for " + providerClass.getName(), e);
            return null;
        }
    }

    /**
     * Name of the process this code runs in; the package name when the system does not tell.
     */
    public static String getCurrentProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            int pid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return context.getPackageName();
    }

    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    public static boolean getBoolFromInt(int value) {
        return value != 0;
    }

    /////////////////////////
    // Text and hashing    //
    /////////////////////////

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * MD5 of the UTF-8 text, as lower-case hex.
     */
    public static String md5hash(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return bytesToHex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text up to the first white space; "" for null or blank text.
     */
    public static String firstWord(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        return trimmed.split("\\s+", 2)[0];
    }

    ///////////////////////////
    // Device and SDK checks //
    ///////////////////////////

    /**
     * The native media engine is built for ARMv7 and newer Arm processors, and for x86.
     */
    public static boolean checkCpuCompatibility() {
        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
        }
        for (String abi : abis) {
            if (abi != null && (abi.startsWith("armeabi-v7") || abi.startsWith("arm64") || abi.startsWith("x86"))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The contacts provider has the alternative (family name first) display name from Lollipop on.
     */
    public static boolean isDisplayNameModesAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * True when the device has a hardware acoustic echo canceler.
     */
    public static boolean isHwAecAvailable() {
        return hasJellyBean() && AcousticEchoCanceler.isAvailable();
    }

    /**
     * Whether the user switched video on in the settings.
     */
    public static boolean isVideoEnabledInConfig(Context context) {
        return SoftphoneManager.get(context).getSettings().getEnableVideo();
    }

    /**
     * Samsung Galaxy S4 with the Snapdragon chip (GT-I9505).
     */
    public static boolean isSamsungS4Snapdragon() {
        return Constants.SAMSUNG_MANUFACTURER.equalsIgnoreCase(Build.MANUFACTURER)
                && Constants.SAMSUNG_S4_SNAP_DEVICE.equals(Build.MODEL);
    }

    public static boolean isHtcOneS() {
        return HTC_ONE_S_MODEL.equalsIgnoreCase(Build.MODEL);
    }
}
