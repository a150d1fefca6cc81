package com.atlassian.jconnect.droid;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.atlassian.jconnect.droid.acra.UnifiedReportData;
import com.atlassian.jconnect.droid.service.RemoteFeedbackService;

import org.acra.ACRA;
import org.acra.CrashReportData;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.IOException;

/**
 * Stand-in for JIRA Mobile Connect's entry point (the library is not available here). init
 * installs ACRA with a report sender that queues each crash report for RemoteFeedbackService,
 * which posts it to the feedback server with the next sendPendingReports.
 */
public class Api {

    public static void init(Application application) {
        ErrorReporter.getInstance().setReportSender(new QueueingSender(application));
        ACRA.init(application);
    }

    public static Intent createFeedbackIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    private static class QueueingSender implements ReportSender {
        private final Context mContext;

        QueueingSender(Context context) {
            mContext = context;
        }

        @Override
        public void send(CrashReportData data) throws ReportSenderException {
            UnifiedReportData report = new UnifiedReportData(data);
            String trace = data.getProperty(ReportField.STACK_TRACE);
            report.setSummary("Crash: " + (trace == null ? "" : trace.split("\n", 2)[0]));
            try {
                RemoteFeedbackService.queue(mContext, report);
            } catch (IOException e) {
                throw new ReportSenderException("Can't queue the crash report", e);
            }
        }
    }
}
