/*
 * Feedback and queued crash reports take the same path. createFeedback builds a non-crash report
 * on the shared single worker thread, using the text's first line, cut to 80 characters, as the
 * summary. It writes the report to the queue and only then posts it, so a failed post leaves the
 * file for a later sendPendingReports, which retries each .report file in the folder one at a
 * time. post removes the file and its .crashdata sibling only after a 200 reply whose JSON holds a
 * key; any other status or any exception logs a warning, returns null and keeps the file. The
 * streams that loading a report opens for its attachments are closed on every path. With
 * showAlerts, the outcome appears as a toast on the main thread: the sent message with the key, or
 * the failure message when queueing or posting gave no key.
 */
package com.atlassian.jconnect.droid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.atlassian.jconnect.droid.acra.FilePartBody;
import com.atlassian.jconnect.droid.acra.UnifiedReportData;

import org.acra.ReportField;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for JIRA Mobile Connect's feedback service (same process; bound through
 * {@link Binding}). Feedback and queued crash reports are kept as UnifiedReportData files in
 * files/jconnect_reports/ until the feedback server takes them: each goes as one multipart POST
 * to &lt;jconnect_droid_config_server_url&gt;/rest/jconnect/latest/issue/create?project=..&amp;apikey=..
 * with a JSON part "issue" (summary, description, isCrash, app version, crashData) and a part
 * "attachment" per attached file; a 200 reply carries the issue JSON with its "key".
 */
public class RemoteFeedbackService extends Service {

    private static final String TAG = "RemoteFeedbackService";

    private static final String QUEUE_DIR = "jconnect_reports";

    private static final String REPORT_SUFFIX = ".report";

    /** One worker for every instance, so posts never overlap and outlive an unbind. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final IBinder mBinder = new Binding();

    public class Binding extends Binder {
        public RemoteFeedbackService getService() {
            return RemoteFeedbackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void createFeedback(final String feedback, final Iterable<FeedbackAttachment> attachments,
                               final boolean showAlerts) {
        final Context context = getApplicationContext();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                UnifiedReportData report = new UnifiedReportData();
                report.setCrash(false);
                report.setPackageName(context.getPackageName());
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    report.setVersionName(info.versionName);
                    report.setVersionCode(String.valueOf(info.versionCode));
                } catch (Exception e) {
                    Log.w(TAG, "No package info", e);
                }
                String summary = feedback.split("\n", 2)[0];
                report.setSummary(summary.length() > 80 ? summary.substring(0, 80) : summary);
                report.setComment(feedback);
                if (attachments != null) {
                    for (FeedbackAttachment attachment : attachments) {
                        report.addFile(attachment.getFile().getName(), attachment.getFile(), attachment.isTemporary());
                    }
                }
                String key = null;
                try {
                    key = post(context, queue(context, report));
                } catch (IOException e) {
                    Log.e(TAG, "Can't keep the feedback", e);
                }
                if (showAlerts) {
                    final String message = key != null
                            ? context.getString(stringId(context, "jconnect_droid_feedback_sent"), key)
                            : context.getString(stringId(context, "jconnect_droid_feedback_sending_failed"));
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    public void sendPendingReports() {
        final Context context = getApplicationContext();
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                File[] files = queueDir(context).listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().endsWith(REPORT_SUFFIX)) {
                            post(context, file);
                        }
                    }
                }
            }
        });
    }

    /**
     * Saves a report into the queue (attachments copied in, temporary ones deleted) and returns
     * its file.
     */
    public static File queue(Context context, UnifiedReportData report) throws IOException {
        File dir = queueDir(context);
        dir.mkdirs();
        File file = File.createTempFile("report", REPORT_SUFFIX, dir);
        report.save(file);
        for (UnifiedReportData.FileStream stream : report.getFileStreams()) {
            stream.deleteIfTemporary();
        }
        return file;
    }

    private static File queueDir(Context context) {
        return new File(context.getFilesDir(), QUEUE_DIR);
    }

    private static int stringId(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /** Posts one queued report; on success removes it and returns the issue key, else null. */
    private static String post(Context context, File file) {
        UnifiedReportData report = null;
        String key;
        try {
            report = new UnifiedReportData(file);
            JSONObject issue = new JSONObject();
            issue.put("summary", report.getSummary());
            issue.put("description", report.getComment());
            issue.put("isCrash", report.isCrash());
            issue.put("packageName", report.getPackageName());
            issue.put("versionName", report.getVersionName());
            issue.put("versionCode", report.getVersionCode());
            if (report.isCrash()) {
                JSONObject crashData = new JSONObject();
                for (ReportField field : ReportField.values()) {
                    String value = report.getProperty(field);
                    if (value != null) {
                        crashData.put(field.name(), value);
                    }
                }
                issue.put("crashData", crashData);
            }
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("issue", new StringBody(issue.toString(), "application/json", Charset.forName("UTF-8")));
            for (FilePartBody body : report.getFileBodies()) {
                entity.addPart("attachment", body);
            }

            String url = context.getString(stringId(context, "jconnect_droid_config_server_url"))
                    + "/rest/jconnect/latest/issue/create?project="
                    + URLEncoder.encode(context.getString(stringId(context, "jconnect_droid_config_project")), "UTF-8")
                    + "&apikey="
                    + URLEncoder.encode(context.getString(stringId(context, "jconnect_droid_config_api_key")), "UTF-8");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
                OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                out.close();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.w(TAG, "Feedback server answered " + connection.getResponseCode());
                    return null;
                }
                InputStream in = connection.getInputStream();
                key = new JSONObject(IOUtils.toString(in, "UTF-8")).getString("key");
                in.close();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w(TAG, "Report not sent, kept for later", e);
            return null;
        } finally {
            closeStreams(report);
        }
        FileUtils.deleteQuietly(file);
        FileUtils.deleteQuietly(new File(file.getParentFile(), file.getName() + ".crashdata"));
        Log.i(TAG, "Report sent as " + key);
        return key;
    }

    /** A loaded report holds one open stream per attachment. */
    private static void closeStreams(UnifiedReportData report) {
        if (report != null) {
            for (UnifiedReportData.FileStream stream : report.getFileStreams()) {
                IOUtils.closeQuietly(stream.stream);
            }
        }
    }
}
