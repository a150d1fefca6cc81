/*
 * Sends app log messages to logcat, a size-rotated text file and Crashlytics, and keeps a separate
 * trace file of messages. All switches and writers live on one instance held in a static field, so
 * create must run before any other static method, since each one dereferences it. create turns
 * every output off and sets up Crashlytics. startDiagnostics then prepares the log directory,
 * opens the file writer and writes a header, and stopDiagnostic closes it. Before each file write,
 * the app log and the Linphone log are checked against a 10 MB limit and rotated, while tracing is
 * switched on its own by startTraceLog and stopTraceLog.
 */
package ru.beldavo.rtuprototype.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import ru.beldavo.rtuprototype.SoftphoneApplication;
import ru.beldavo.rtuprototype.core.ReportManager;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * class RtuLog
 * Logging to Android log & file
 */
public class RtuLog {
    /**
     * While false, the two-argument info and debug calls return early for the CONTACTS type.
     */
    private final static boolean  DEBUG_CONTACTS_SYNC = false;

    public final static String CONTACTS = "contacts";
    private final static String DEFAULT_TAG = "RTU_LOG";
    /**
     * Set by create and read by every static method without a null check, so any call before
     * create throws NullPointerException.
     */
    private static RtuLog _this = null;
    private SoftphoneApplication mApplication;
    private Crashlytics mCrashlytics;
    private boolean mEnableLogcat = true;
    /**
     * Volatile, so a change made on one thread, such as rotation clearing it, is seen by logging
     * calls on other threads.
     */
    private volatile boolean mEnableLogFile;
    private FileWriter mFileWriter;
    private boolean mEnableMessageTrace;
    private FileWriter mTraceWriter;
    /**
     * mFileName has no extension: ".txt" is appended for the live file and "_old.txt" for the
     * rotated copy.
     */
    private String mFileName, mLinphoneFileName, mTraceFile;
    private final String mProcessFingerprint;
    private String mSessionId;

    private RtuLog() {
        Calendar now = Calendar.getInstance();
        // Calendar months start at zero, hence the + 1, so March formats as 03; every field is
        // zero-padded to fixed width and the suffix ends with the pid in brackets, e.g. _(1234).
        mProcessFingerprint =
                String.format("_%04d-%02d-%02d_%02d-%02d-%02d_(%d)"
                , now.get(Calendar.YEAR)
                , now.get(Calendar.MONTH) + 1
                , now.get(Calendar.DAY_OF_MONTH)
                , now.get(Calendar.HOUR_OF_DAY)
                , now.get(Calendar.MINUTE)
                , now.get(Calendar.SECOND)
                , android.os.Process.myPid());
    }

    public static void create(SoftphoneApplication application) {
        Context ctx = application.getApplicationContext();

        // Replaces any earlier instance and all of its state.
        _this = new RtuLog();
        _this.mSessionId = UUID.randomUUID().toString();

        // All outputs start off, overriding the field initializer for logcat; file output is
        // switched on by startLoggingToFile and tracing by startMessageTrace.
        _this.mEnableLogcat = false;
        _this.mEnableLogFile = false;
        _this.mEnableMessageTrace = false;
        _this.mApplication = application;

        _this.mCrashlytics = new Crashlytics.Builder()
                .disabled(false)
                .build();

        //logs/
        String storageDir = getLogStoragePath(application);
        // Base path without extension, inside the logs folder of the diagnostics directory and
        // named after the current process name.
        _this.mFileName = storageDir + "logs/" + Utils.getCurrentProcessName(application);
        _this.mLinphoneFileName = ReportManager.getLinphoneLogFilePath(ctx);

        // Registers the Crashlytics kit built above with Fabric, then tags reports with this
        // session's random id.
        Fabric.with(ctx, getCrashlyticsInstance());
        Crashlytics.setString("sessionId", _this.mSessionId);

        // Only the first account of the app's own account type is used; with no such account the
        // login key is left unset.
        Account[] accounts = AccountManager.get(ctx).getAccountsByType( ctx.getPackageName() + ".account.type");
        if ( accounts.length > 0 && accounts[0] != null && accounts[0].name != null ) {
            Crashlytics.setString("jmcRtuLogin", accounts[0].name);
        }

        // Goes through i, so it reaches only the outputs enabled at this point.
        RtuLog.i("Starting new session: " + _this.mSessionId);
    }

    public static String getSessionId(){
        return _this.mSessionId;
    }

    public static Crashlytics getCrashlyticsInstance() {
        return _this.mCrashlytics;
    }

    /**
     * The result is the current Date.toString text, the fixed RTU_LOG tag, the type and the
     * message, joined by single spaces.
     */
    public static String buildLogString(String type, String message) {
        Date currentDate = new Date(System.currentTimeMillis());
        String str = currentDate.toString() + " " + DEFAULT_TAG + " " + type + " " + message;
        return str;
    }

    /**
     * Each line of a multi-line message becomes its own Crashlytics entry with the level and a
     * fresh timestamp, so a three-line stack trace gives three entries; a null message is skipped
     * and a null level becomes empty.
     */
    private static void logToCrashlytics(String logLevel, String type, String message) {
       if (message != null) {
           if (logLevel == null) logLevel = "";
           for (String line: message.split("\n")) {
               Crashlytics.log(logLevel + " " + buildLogString(type, line));
           }
       }
    }

    /**
     * Synchronized on the class, so rotation and writes from concurrent threads can't interleave;
     * flushing after each write keeps the file current if the process dies.
     */
    private static synchronized void writeToFile(String outMessage) {
        // Rotation is checked before each write, so the live file can pass 10 MB only by the
        // message written after the check.
        _this.checkRotation();

        try {
            _this.mFileWriter.write(outMessage);
            _this.mFileWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(RtuLog.class.getSimpleName(), "Can't write to log file", e);
        }
    }

    //Util function for cleaning already created files
    private void checkRotation() {
        // After the app log is rotated, its writer is closed and reopened in append mode on the
        // now-empty file.
        if (checkRotationForFile(mFileName + ".txt", mFileName + "_old.txt")) {
            // File output is held off while the writer is swapped.
            _this.mEnableLogFile = false;
            try {
                if (_this.mFileWriter != null)
                    _this.mFileWriter.close();
                _this.startLoggingToFile(_this.mFileName + ".txt");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(RtuLog.class.getSimpleName(), "Can't rotate log file", e);
            }
            _this.mEnableLogFile = true;
        }

        // The Linphone log follows the same size rule, and after rotation the Linphone connection
        // is told to start logging again.
        if (checkRotationForFile(_this.mLinphoneFileName, _this.mLinphoneFileName + "_old.txt")) {
            SoftphoneManager.get(_this.mApplication.getApplicationContext()).getLinphoneConnection().startLogging();
        }
    }

    /**
     * Rotates only when the file exists and is larger than 10 * 1024 * 1024 = 10,485,760 bytes,
     * and returns whether it rotated so the caller can reopen its writer.
     */
    private boolean checkRotationForFile(@NonNull String logFileName, @NonNull String oldLogFileName) {
        boolean result = false;
        File currentLogFile = new File(logFileName);
        if (currentLogFile.exists() && currentLogFile.length() > 10 * 1024 * 1024) {
            result = true;
            _this.mEnableLogFile = false;
            rotateFile(logFileName, oldLogFileName);
            _this.mEnableLogFile = true;
        }
        return result;
    }

    /**
     * Keeps one generation: any older copy is deleted, the current file is copied over it, then
     * the current file is emptied in place. If the copy fails, truncation is skipped and the
     * current file is kept whole.
     */
    private static void rotateFile(@NonNull String logFileName, @NonNull String oldLogFileName){
        File currentLogFile = new File(logFileName);
        if (currentLogFile.exists()) {
            File oldLogFile = new File(oldLogFileName);
            oldLogFile.delete();
            try {
                FileUtils.copyFile(currentLogFile, oldLogFile);
                try {
                    // Opened in append mode so opening does not empty the file; truncate(0) on its
                    // channel does that.
                    FileOutputStream fout = new FileOutputStream(currentLogFile, true);
                    FileChannel outChan = fout.getChannel();
                    outChan.truncate(0);
                    outChan.close();
                } catch (Exception ex) {
                    Log.e(RtuLog.class.getSimpleName(), "Can't truncate log file", ex);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(RtuLog.class.getSimpleName(), "Can't rotate log file", e);
            }
        }
    }

    // Log wrappers
    public static void d(String type, String message) {
        // debug output is not written anywhere
        if (type.equals(CONTACTS) && ! DEBUG_CONTACTS_SYNC)
            return;
    }

    /**
     * Crashlytics output follows the file flag rather than a flag of its own, so nothing reaches
     * Crashlytics while file output is off.
     */
    public static void i(String type, String message) {
        if (type.equals(CONTACTS) && ! DEBUG_CONTACTS_SYNC)
            return;

        if (_this.mEnableLogcat)
            Log.i(DEFAULT_TAG, type + " : " + message);
        if (_this.mEnableLogFile) {
            logToCrashlytics("[i]", type, message);
            writeToFile("[i] " + buildLogString(type, message) + "\n");
        }
    }

    public static void i(String message, Exception e) {
        i(DEFAULT_TAG, message, e);
    }

    /**
     * Unlike the two-argument form, this overload does not skip the CONTACTS type. The stack trace
     * is rendered once into a string and sent both to Crashlytics, line by line with an empty
     * type, and to the file after the message line.
     */
    public static void i(String type, String message, Exception exp) {
        if (_this.mEnableLogcat)
            Log.i(DEFAULT_TAG, type + " : " + message, exp);
        if (_this.mEnableLogFile) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exp.printStackTrace(pw);

            logToCrashlytics("[i]", type, message);
            logToCrashlytics("[i]", "", sw.toString());
            writeToFile("[i] " + buildLogString(type, message) + "\n");
            writeToFile(sw.toString());
        }
    }

    public static void e(String type, String message, Exception exp) {
        if (_this.mEnableLogcat)
            Log.e(DEFAULT_TAG, type + " : " + message, exp);
        if (_this.mEnableLogFile) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exp.printStackTrace(pw);

            logToCrashlytics("[e]", type, message);
            logToCrashlytics("[e]", "", sw.toString());

            writeToFile("[e] " + buildLogString(type, message) + "\n");
            writeToFile(sw.toString());
        }
    }

    public static void e(String type, String message) {
        if (_this.mEnableLogcat)
            Log.e(DEFAULT_TAG, type + " : " + message);
        if (_this.mEnableLogFile) {
            logToCrashlytics("[e]", type, message);
            writeToFile("[e] " + buildLogString(type, message) + "\n");
        }
    }

    public static void w(String type, String message) {
        if (_this.mEnableLogcat)
            Log.e(DEFAULT_TAG, type + " : " + message);
        if (_this.mEnableLogFile) {
            logToCrashlytics("[w]", type, message);
            writeToFile("[w] " + buildLogString(type, message) + "\n");
        }
    }

    public static void d(String message) {	d(DEFAULT_TAG, message);    }

    public static void i(String message) {	i(DEFAULT_TAG, message);	}

    public static void e(String message, Exception e) { e(DEFAULT_TAG, message, e);	}

    public static void e(String message) {	e(DEFAULT_TAG, message);	}

    public static void w(String message) {	w(DEFAULT_TAG, message);	}

    /**
     * Opens in append mode, so a restart adds to the existing file. Any previous writer is
     * replaced without being closed here, which is why checkRotation closes it first.
     */
    public static void startLoggingToFile(String logFileName) throws IOException {
        FileWriter fileWriter = new FileWriter(logFileName, true);
        _this.mFileWriter = fileWriter;
        _this.mEnableLogFile = true;
    }

    public static void closeLogFile() throws IOException {
        // Does nothing if file output is already off.
        if (_this.mEnableLogFile) {
            if (_this.mFileWriter != null)
                _this.mFileWriter.close();

            _this.mEnableLogFile = false;
        }
    }

    /**
     * Stops file writes without closing the writer; used after a failed open or close.
     */
    public static void disableLogFile() {
        _this.mEnableLogFile = false;
    }

    /**
     * A failed open throws before any field changes, leaving tracing off.
     */
    public static void startMessageTrace(String traceFileName) throws IOException {
        FileWriter fileWriter = new FileWriter(traceFileName, true);
        _this.mEnableMessageTrace = true;
        _this.mTraceWriter = fileWriter;
        _this.mTraceFile = traceFileName;
    }

    /**
     * Closing also deletes the trace file, so its contents last only until tracing stops. Needs a
     * prior startMessageTrace, because a null path makes new File throw NullPointerException.
     */
    public static void disableMessageTrace() {
        _this.mEnableMessageTrace = false;
        if (_this.mTraceWriter != null) {
            try {
                _this.mTraceWriter.close();
            } catch (IOException e) {
                Log.e(RtuLog.class.getSimpleName(), "Can't close trace file", e);
            }
        }
        File messageFile = new File(_this.mTraceFile);
        if (messageFile.exists()) {
            messageFile.delete();
        }
    }

    /**
     * Each message becomes a block framed by arrow lines, pointing right for outgoing and left for
     * incoming, holding the date, type, uri as info, content length and the content. The length
     * counts bytes in the default charset, which is UTF-8 on Android, so "é" counts 2 while
     * content.length() is 1.
     */
    public static void logMessage(String type, String uri, String content, boolean outgoing) {
        if (_this.mEnableMessageTrace) {
            StringBuilder sb = new StringBuilder();

            if (outgoing) {
                sb.append("========================================================>\n");
                sb.append("Outgoing message: {\n");
            } else {
                sb.append("<========================================================\n");
                sb.append("Incoming message: {\n");
            }

            Date currentDate = new Date(System.currentTimeMillis());
            sb.append("\tdate: " + currentDate + "\n");
            sb.append("\ttype: " + type + "\n");
            sb.append("\tinfo: " + uri + "\n");
            sb.append("\tcontent length: " + content.getBytes().length + "\n");
            sb.append("\tcontent: \n{\n\n");
            sb.append(content + "\n");
            sb.append("\n}\n");
            sb.append("}\n");

            if (outgoing) {
                sb.append("========================================================>\n");
            } else {
                sb.append("<========================================================\n");
            }

            try {
                _this.mTraceWriter.write(sb.toString());
                _this.mTraceWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // Write failures go to the normal log, not to the trace.
                e("trace error", e);
            }
        }
    }

    public static boolean traceEnabled() {
        return _this.mEnableMessageTrace;
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory.
     */
    private static void deleteDir(File element) {
        if (element.isDirectory()) {
            for (File subfile : element.listFiles())
                deleteDir(subfile);
        }

        element.delete();
    }

    public static String getLogStoragePath(Context context) {

        // Ends with a slash, so appending "logs/" gives the directory that holds mFileName.
        return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/Diagnostics/";
    }

    private static void prepareLogDir(Context context){
        // mkdirs also creates any missing parent directories.
        File localLogDir = new File(getLogStoragePath(context) + "/logs/");
        if (!localLogDir.exists()) {
            localLogDir.mkdirs();
        }
        // Runs with no size check, so each diagnostics start moves the previous run's logs to the
        // _old files and begins with empty ones.
        rotateFile(_this.mFileName + ".txt", _this.mFileName + "_old.txt");
        rotateFile(_this.mLinphoneFileName , _this.mLinphoneFileName + "_old.txt");
    }

    public static void startDiagnostics(Context context) {
        // The directory must exist before the writer is opened in it.
        prepareLogDir(context);
        try {
            RtuLog.startLoggingToFile(_this.mFileName + ".txt");
        } catch (IOException e) {
            // If the file can't be opened, file output is turned off and the header is skipped.
            RtuLog.disableLogFile();
            RtuLog.e("SoftphoneManager: can't create log file", e);
            return;
        }
        try {
            // The header goes through i, so it reaches the file just opened and Crashlytics.
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String appVersionCode = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
            RtuLog.i("=======================================================================================================");
            RtuLog.i("RtuClient Android " + appVersion + " (" + appVersionCode + ") with customization " + context.getPackageName());
            RtuLog.i("=======================================================================================================");
            RtuLog.i("Device: " + Build.DEVICE + " (" + Build.MANUFACTURER + ", " + Build.MODEL + ")");
        } catch (PackageManager.NameNotFoundException e) {
            RtuLog.e("Can't write a log header", e);
        }
    }

    public static void stopDiagnostic() {
        try {
            RtuLog.closeLogFile();
        } catch (IOException e) {
            // closeLogFile throws before clearing its flag, so the flag is cleared here.
            RtuLog.disableLogFile();
            RtuLog.e("SoftphoneManager: can't close log file", e);
        }
    }

    public static void startTraceLog(Context context){
        try {
            // The trace file has a fixed name, so each start appends to the same file until
            // stopTraceLog deletes it.
            RtuLog.startMessageTrace(RtuLog.getLogStoragePath(context) + "/logs/_trace_log.txt");
        } catch (IOException e1) {
            RtuLog.e("trace file error", e1);
        }
    }

    public static void stopTraceLog(){
        RtuLog.disableMessageTrace();
    }
}
