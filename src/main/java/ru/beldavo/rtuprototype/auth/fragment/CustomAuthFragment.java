/*
 * Base class for login fragments: it holds a SoftphoneManager, reports errors as toasts or alerts,
 * and finishes a login by handing the credentials to the hosting activity. Subclasses call
 * testNodeAndDone, which shows a progress dialog and asks the RTU manager to log in against the
 * given node. On an accepted result code it calls done, which marks the manager logged in, passes
 * the result and mEditMode to the activity, and unsubscribes mEventListener if one is set. The
 * home button routes to the subclass's actionSave.
 */
package ru.beldavo.rtuprototype.auth.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.widget.Toast;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.client.ServiceClient;
import ru.beldavo.rtuprototype.model.AuthNode;
import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;

abstract public class CustomAuthFragment extends Fragment {
    /**
     * Given in the constructor or looked up from the activity on attach; methods that use the
     * field directly, such as runOnUiThread, need it set first.
     */
    private SoftphoneManager mManager;
    /**
     * Set by subclasses; done removes it from the manager's event manager once login completes.
     */
    protected SoftphoneEventListener mEventListener = null;
    /**
     * Set by subclasses and forwarded to the activity by done.
     */
    protected boolean mEditMode;
    /**
     * Kept so error can still show a toast after the fragment loses its activity.
     */
    protected Context mApplicationContext = null;

    public interface AuthFragmentCallbackListener {

        void done(String user, String password, String domain, AuthNode node, RtuAccountInfo accountInfo, boolean editMode);
    }

    public CustomAuthFragment(SoftphoneManager manager) {
        mManager = manager;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Called for its side effect: it fills mManager from the activity when the constructor
        // received null.
        getSoftphoneManager();
        mApplicationContext = activity.getApplicationContext();
    }

    public SoftphoneManager getSoftphoneManager() {
        if (mManager == null) {
            mManager = SoftphoneManager.get(getActivity());
        }
        return mManager;
    }

    public void setSoftphoneManager(SoftphoneManager managerNew) {
        mManager = managerNew;
    }


    public void error(String message) {
        Context ctx = getActivity();
        // Falls back to the application context saved at attach time; nothing is shown if no
        // context is available or message is null.
        if (ctx == null)
            ctx = mApplicationContext;
        if (ctx != null && message != null)
            Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
    }

    public final void showAlert(String errMsg) {
        Activity activity = getActivity();
        // An alert needs an activity, so it is skipped while the fragment is detached.
        if (activity != null)
            Utils.showAlert(activity, errMsg);
    }

    public final void runOnUiThread(Runnable action) {
        // Posts to the manager's handler rather than to the activity, so the action runs on that
        // handler's looper.
        mManager.getHandler().post(action);
    }

    protected final void done(final String userName, final String password, final String domain, final AuthNode node, final RtuAccountInfo accountInfo) {
        // The logged-in flag is set even when the fragment is detached and the activity callback
        // is skipped.
        mManager.setLoggedIn(true);
        // Throws ClassCastException if the hosting activity does not implement
        // AuthFragmentCallbackListener.
        AuthFragmentCallbackListener activity = (AuthFragmentCallbackListener) getActivity();
        if (activity != null)
            activity.done(userName, password, domain, node, accountInfo, mEditMode);
        if (mManager != null && mEventListener != null) {
            mManager.getEventManager().unsubscribe(mEventListener);
        }
    }

    protected final void testNodeAndDone(final String userName, final String password, final String domain, final AuthNode node) {
        // Same login flow with no cancel or dismiss listener.
        testNodeAndDone(userName, password, domain, node, null, null);
    }

    protected final void testNodeAndDone(final String userName, final String password, final String domain, final AuthNode node, DialogInterface.OnCancelListener cancelListener, DialogInterface.OnDismissListener dismissListener) {
        final Context context = getActivity();

        // Indeterminate and cancelable; the code below does not cancel the login call, so its
        // response is still handled after the dialog is cancelled.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", getString(R.string.please_wait), false, true, cancelListener);
        progressDialog.setOnDismissListener(dismissListener);
        SoftphoneManager.get(getActivity()).getRtuManager().login(userName, password, domain, node, new ServiceClient.ResponseListener() {
            @Override
            public void onResponseReceived(Object response) {
                progressDialog.dismiss();
                // The auto-sync flag is set for every response, failures included.
                SoftphoneManager.get(context).getAccountManager().setNeedToRequestAutoSync(true);

                // A null or non-Integer response, or an integer code not matched below, falls
                // through to the generic alert.
                if (response != null && response instanceof Integer) {
                    int errorCode = (Integer) response;
                    // codes 0, 502 and -3 are all treated as a successful login
                    if (errorCode == Constants.SUCCESS_ERROR_CODE || errorCode == Constants.RTU_ERROR_CODE_PASSWORD_EXPIRED || errorCode == Constants.NEED_TO_SELECT_TERMINAL_ERROR_CODE) {
                        done(userName, password, domain, node, null);
                        return;
                    } else if (errorCode == Constants.RTU_ERROR_CODE_INVALID_PASSWORD) {
                        showAlert(getString(R.string.authentication_error));
                        return;
                    } else if (errorCode == Constants.NETWORK_ERROR_CODE) {
                        showAlert(getString(R.string.no_response_from_server));
                        return;
                    } else if (errorCode == Constants.CLIENT_UNAVAILABLE_ERROR_CODE) {
                        showAlert(String.format(getString(R.string.terminals_error), getString(R.string.app_name)));
                        return;
                    }

                }

                showAlert(getString(R.string.invalid_response_from_the_server));
            }
        });
    }

    /**
     * Reads the subclass's input and starts the login; the home button also calls it.
     */
    public abstract void actionSave();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True only for home, which is consumed here; other items return false so other handlers
        // can process them.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                actionSave();

                break;

            default:
                result = false;
        }
        return result;
    }
}
