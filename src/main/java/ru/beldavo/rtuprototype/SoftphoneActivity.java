package ru.beldavo.rtuprototype;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

/**
 * Base of the activities that work on a running softphone. Without a Linphone connection (a
 * process started anew) it hands over to the launcher and finishes in onCreate. Events reach
 * onNewEvent while the activity is resumed, or from subscribeEvents() to unsubscribeEvents() for a
 * subclass that wants them longer.
 */
public class SoftphoneActivity extends SherlockFragmentActivity implements SoftphoneEventListener {

    private boolean mIsSubscribedExplicitly;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSoftphoneManager().getLinphoneConnection() == null) {
            RtuLog.e("SoftphoneActivity: Linphone connection is null, start the launcher");
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
        } else {
            updateRegistrationIfRequired(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateRegistrationIfRequired(intent);
    }

    /**
     * The registration error notification opens the activity with this extra.
     */
    private void updateRegistrationIfRequired(Intent intent) {
        if (intent.getBooleanExtra(Constants.IS_REGISTRATION_UPDATE_REQUIRED_EXTRA, false)) {
            getSoftphoneManager().updateRegistration(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mIsSubscribedExplicitly) {
            getSoftphoneManager().getEventManager().subscribe(this);
        }
    }

    @Override
    protected void onPause() {
        if (!mIsSubscribedExplicitly) {
            getSoftphoneManager().getEventManager().unsubscribe(this);
        }
        super.onPause();
    }

    public SoftphoneManager getSoftphoneManager() {
        return SoftphoneManager.get(this);
    }

    public void subscribeEvents() {
        mIsSubscribedExplicitly = true;
        getSoftphoneManager().getEventManager().subscribe(this);
    }

    public void unsubscribeEvents() {
        mIsSubscribedExplicitly = false;
        getSoftphoneManager().getEventManager().unsubscribe(this);
    }

    @Override
    public void onNewEvent(int eventType, Intent data) {
    }
}
