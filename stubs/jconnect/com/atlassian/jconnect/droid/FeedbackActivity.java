/*
 * Builds a feedback form in code, looking its title, hint and button label up by resource name at
 * run time. Send trims the text and does nothing when it is empty. Otherwise it binds to
 * RemoteFeedbackService, hands it the text with any zipped diagnostic logs, then unbinds and
 * closes the screen, but only once the service has connected.
 */
package com.atlassian.jconnect.droid;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.atlassian.jconnect.droid.service.RemoteFeedbackService;
import com.atlassian.jconnect.droid.zip.LogArchiver;

/**
 * Stand-in for JIRA Mobile Connect's feedback screen: a text field and a Send button, built in
 * code. Send hands the text, with the zipped diagnostic logs if any, to RemoteFeedbackService.
 */
public class FeedbackActivity extends Activity {

    private EditText mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(string("jconnect_droid_create_feedback"));
        mText = new EditText(this);
        mText.setHint(string("jconnect_droid_feedback_placeholder"));
        mText.setMinLines(5);
        mText.setGravity(Gravity.TOP);
        Button send = new Button(this);
        send.setText(string("jconnect_droid_send"));
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mText, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(send, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        setContentView(layout);
    }

    private String string(String name) {
        return getString(getResources().getIdentifier(name, "string", getPackageName()));
    }

    private void send() {
        final String feedback = mText.getText().toString().trim();
        if (feedback.isEmpty()) {
            return;
        }
        bindService(new Intent(this, RemoteFeedbackService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((RemoteFeedbackService.Binding) service).getService().createFeedback(feedback,
                        LogArchiver.createAttachments(LogArchiver.zipLogs(getPackageName())), true);
                unbindService(this);
                finish();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, BIND_AUTO_CREATE);
    }
}
