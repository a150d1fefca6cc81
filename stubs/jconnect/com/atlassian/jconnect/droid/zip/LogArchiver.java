package com.atlassian.jconnect.droid.zip;

import android.os.Environment;
import android.util.Log;

import com.atlassian.jconnect.droid.service.FeedbackAttachment;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for JIRA Mobile Connect's log archiver: zips the app's diagnostic logs
 * (&lt;external storage&gt;/Android/data/&lt;package&gt;/Diagnostics/logs/, where RtuLog writes them)
 * for a feedback.
 */
public class LogArchiver {

    private static final String TAG = "LogArchiver";

    /** Returns the path of the zip made, or null when there are no logs. */
    public static String zipLogs(String packageName) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + packageName + "/Diagnostics/logs");
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        File zip = new File(dir.getParentFile(), "logs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                if (file.isFile()) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    FileUtils.copyFile(file, out);
                    out.closeEntry();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Can't zip the logs", e);
            return null;
        }
        return zip.getAbsolutePath();
    }

    /** The zip made by zipLogs as a temporary attachment; none for null. */
    public static List<FeedbackAttachment> createAttachments(String zipPath) {
        List<FeedbackAttachment> attachments = new ArrayList<FeedbackAttachment>();
        if (zipPath != null && new File(zipPath).isFile()) {
            attachments.add(new FeedbackAttachment(new File(zipPath), true));
        }
        return attachments;
    }
}
