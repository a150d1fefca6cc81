/*
 * Handles call and message actions opened on a contact: reads the contact data URI from the
 * launching Intent and either hands a phone number to the call manager or opens the phone screen
 * for messaging. When the softphone service is not running, it shows a wait dialog, starts the
 * launcher and subscribes to softphone events; a registration success unsubscribes and reruns the
 * dispatch, while a registration error closes the activity. The overridden finish dismisses any
 * dialog and unsubscribes, so each exit path through it releases the event subscription.
 */
package ru.beldavo.rtuprototype.integration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obvovio.mayakmobile.demo.R;

import java.util.List;

import ru.beldavo.rtuprototype.LauncherActivity;
import ru.beldavo.rtuprototype.PhoneActivity;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;

public class CallActionsHandler extends Activity implements SoftphoneEventListener {
    private SoftphoneManager mSoftphoneManager;
    /**
     * Wait dialog; stays null unless the service was not running when dispatch ran, which is why
     * finish checks it.
     */
    private AlertDialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSoftphoneManager = SoftphoneManager.get(this);

        RtuLog.i("CallActionsHandler: start activity");
        // Without a data URI there is no contact to look up numbers for, so the activity closes at
        // once.
        if (getIntent().getData() == null) {
            RtuLog.i("CallActionsHandler: contact uri in data not found");
            finish();
        } else {
            callOrStartService();
        }
    }

    public void callOrStartService() {
        RtuLog.i("CallActionsHandler: call process with " + getIntent());

        // Dispatch by MIME type: the call type, a null type or the contact name item type leads to
        // a voice call; the message type opens messaging; any other type matches no branch.
        if (mSoftphoneManager.isServiceStarted) {
            if (getIntent().getType() != null && getIntent().getType().equals(getString(R.string.mime_type_call_action))) {
                call(false);
            } else if (getIntent().getType() != null && getIntent().getType().equals(getString(R.string.mime_type_message_action))) {
                message();
            } else if (getIntent().getType() == null || getIntent().getType().equals("vnd.android.cursor.item/name")) {
                call(false);
            }
        } else {
            startRtuClientService();
        }
    }

    private void message() {
        RtuLog.i("CallActionsHandler: perform message action");

        List<String> numbers = AndroidContactOperations.getPhoneNumberByDataUri(getContentResolver(), getIntent().getData());
        // A null or empty list gives a toast and closes the activity.
        if (numbers == null || numbers.size() == 0) {
            Toast.makeText(this, getString(ru.beldavo.rtuprototype.core.R.string.cannot_find_phone_numbers), Toast.LENGTH_SHORT).show();
            RtuLog.i("CallActionsHandler: contact " + getIntent().getData() + " doesn't have phone numbers");
            finish();
        } else {
            // Several numbers: the user picks one, which opens the phone screen, and cancelling
            // finishes; exactly one number opens it directly and finishes.
            if (numbers.size() != 1) {
                RtuLog.i("CallActionsHandler: show SelectNumberDialog");
                AndroidContactOperations.showSelectNumberDialog(
                        this, numbers.toArray(new String[numbers.size()]),
                        new AndroidContactOperations.NumberAction() {
                            @Override
                            public void onNumberSelected(String number) {
                               startMessageActivity(number);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
            } else {
                startMessageActivity(numbers.get(0));
                finish();
            }
        }
    }

    private void startMessageActivity(String number) {
        Intent intent = new Intent(CallActionsHandler.this, PhoneActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP makes an existing PhoneActivity in the task come to the front,
        // with activities above it cleared, instead of stacking a new one.
        intent.putExtra("ru.beldavo.rtuprototype.Phone", number).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    // Shows a wait dialog, starts the launcher and waits for the registration result event
    private void startRtuClientService() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.please_wait));
        dialog.setPositiveButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });

        mDialog = dialog.create();
        mDialog.show();

        RtuLog.i("CallActionsHandler: application not started, start Launcher, suspend call");
        startActivity(new Intent(this, LauncherActivity.class).setAction(Intent.ACTION_CALL));
        // This subscription is released either in onNewEvent after registration succeeds or in
        // finish.
        mSoftphoneManager.getEventManager().subscribe(this);
    }

    private void call(boolean isVideo) {
        RtuLog.i("CallActionsHandler: perform call with video = " + isVideo);
        List<String> sipNumbers = AndroidContactOperations.getRtuClientNumber(getContentResolver(),
                getIntent().getData(), getString(R.string.phone_label));
        // Video calls use the numbers found under the phone_label label, voice calls use the
        // contact's plain phone numbers; callOrStartService always passes false.
        List<String> numbers = isVideo ? sipNumbers : AndroidContactOperations.getPhoneNumberByDataUri(getContentResolver(), getIntent().getData());
        if (numbers == null || numbers.size() == 0) {
            Toast.makeText(this, getString(ru.beldavo.rtuprototype.core.R.string.cannot_find_phone_numbers), Toast.LENGTH_SHORT).show();
            RtuLog.i("CallActionsHandler: contact have not phone numbers");
            finish();
        } else {
            if (numbers.size() != 1) {
                RtuLog.i("CallActionsHandler: show SelectNumberDialog");
                AndroidContactOperations.showSelectNumberDialog(
                        this, numbers.toArray(new String[numbers.size()]),
                        new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
            } else {
                mSoftphoneManager.getCallManager().pendingCall(numbers.get(0), this, true, isVideo);
                finish();
            }
        }
    }

    @Override
    public void onNewEvent(int eventType, Intent data) {
        // 1009: registration error, 1010: registration ok
        if (eventType == Constants.EVENT_REGISTRATION_ERROR) {
            RtuLog.i("CallActionsHandler: registration error, break call");
            Toast.makeText(this, getString(R.string.cannot_send_new_call), Toast.LENGTH_SHORT).show();
            finish();
        } else if (eventType == Constants.EVENT_REGISTRATION_OK) {
            RtuLog.i("CallActionsHandler: registration ok! resume call");
            mDialog.dismiss();
            // Unsubscribing before rerunning the dispatch keeps a later registration event from
            // starting a second dispatch.
            mSoftphoneManager.getEventManager().unsubscribe(this);

            callOrStartService();
        }
    }

    @Override
    public void finish() {
        RtuLog.i("CallActionsHandler: finish()");
        // The dialog exists only when startRtuClientService ran; when the service was already
        // running it is null.
        if (mDialog != null) {
            mDialog.dismiss();
        }

        // Unsubscribes on every finish, also when no subscription was made, so each exit path
        // through finish drops the listener.
        mSoftphoneManager.getEventManager().unsubscribe(this);
        super.finish();
    }
}
