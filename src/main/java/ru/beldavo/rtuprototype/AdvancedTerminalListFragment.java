/*
 * Shows the account's terminals as a list and lets the user switch to another terminal or rename
 * the one this device is using. Terminal data comes either from an RTUTerminals parcel in the
 * launching intent or, when that is absent or after an operation, from the softphone manager's
 * profile data. Both paths fill mTerminals and mCurrentTerminal, check availability, then build
 * mTerminalsIds, the array that the adapter and the click handler both index into. A tap opens a
 * rename menu or a confirm-use dialog; using goes through the RTU manager asynchronously and
 * finishes the activity, while renaming runs as a background task and then, through dismissDialog
 * on the UI thread, reloads the list and may raise the registration update event.
 */
package ru.beldavo.rtuprototype;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.client.ServiceClient;
import ru.beldavo.rtuprototype.core.service.RtuTerminalData;
import ru.beldavo.rtuprototype.rtuconnection.RTUTerminals;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;

public class AdvancedTerminalListFragment extends SherlockFragment implements AdapterView.OnItemClickListener
{
    /**
     * Shows one row per entry of mTerminalsIds; when not opened from settings it also carries a
     * header, which shifts click positions by one.
     */
    private ListView     mTerminalList;

    /**
     * Id of the terminal selected in the profile; rows whose id matches it (on this device) are
     * marked as used and moved to the top.
     */
    private String       mCurrentTerminal;

    /**
     * Rename dialog on screen, kept so onSaveInstanceState can read its text and cursor; cleared
     * in dismissDialog.
     */
    private RenameTerminalDialog renameDialog = null;

    /**
     * Terminal ids in display order, rebuilt by updateViews; the adapter and onItemClick both
     * index this array, so it must match what the list shows.
     */
    private String[]     mTerminalsIds;

    /**
     * Written to the saved state and reset to false in dismissDialog.
     */
    private boolean      bAdding = false;

    /**
     * Header row text; it is filled and added to the list only when not opened from settings.
     */
    private TextView     mTvSelectTerm     = null;

    /**
     * Read from the intent in onActivityCreated; it controls the header and the position offset in
     * onItemClick.
     */
    private boolean      mIsFromSettings;

    private SoftphoneManager mSoftphoneManager;

    /**
     * Terminals keyed by id; onItemClick and the adapter look entries up with
     * RtuTerminalData.getId(), so each key is expected to equal that id.
     */
    private Map<String,RtuTerminalData> mTerminals;

    /**
     * Called by the hosting activity's back handler; since the body is empty and the activity does
     * not call super, pressing back leaves this screen open.
     */
    public void onBackPressed()
    {
    }

    /**************************/
    /** Fragment's callbacks **/
    /**************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained here because onActivityCreated and the menu handlers read profile data through
        // it.
        mSoftphoneManager = SoftphoneManager.get(getActivity());

        // Without this, onCreateOptionsMenu would not be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        boolean bFromSettings =
                getActivity().getIntent().getBooleanExtra("EXTRA_IS_FROM_SETTINGS", false);
        // The cancel menu appears only when not opened from settings; from settings the up arrow
        // is shown instead and handled as android.R.id.home.
        if (!bFromSettings) {
            menuInflater.inflate(R.menu.advanced_terminal, menu);
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
        }
        else {
            getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res = false;

        // Cancel logs the account out before closing, whereas home only closes the activity.
        if (item.getItemId() == R.id.menu_cancel)
        {
            mSoftphoneManager.logout();
            getActivity().finish();
        }
        else if (item.getItemId() == android.R.id.home)
        {
            getActivity().finish();
        }
        else
        {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        RtuLog.d("create terminal fragment view");
        View v =
                inflater.inflate(com.obvovio.mayakmobile.demo.R.layout.advanced_terminal_list_fragment, container, false);

        mTerminalList = (ListView) v.findViewById(com.obvovio.mayakmobile.demo.R.id.lvTerminals);
        mTerminalList.setOnItemClickListener(this);

        mTvSelectTerm = (TextView) v.findViewById(com.obvovio.mayakmobile.demo.R.id.tvSelectTerm);
        // The header is inflated detached with a null parent, as addHeaderView expects; this
        // second assignment replaces the view found in the layout.
        mTvSelectTerm =
                (TextView) inflater.inflate(com.obvovio.mayakmobile.demo.R.layout.terminals_listview_header, null, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance)
    {
        super.onActivityCreated(savedInstance);

        mIsFromSettings = false;
        mIsFromSettings = getActivity().getIntent().getBooleanExtra("EXTRA_IS_FROM_SETTINGS", false);

        // Parcel supplied by AdvancedTerminalsActivity.start; without it the list is loaded from
        // profile data by update().
        RTUTerminals terminals = getActivity().getIntent().getParcelableExtra("EXTRA_TERMINALS");

        if (terminals == null )
        {
            update();
        }
        else
        {
            // Each RtuTerminalInfo is wrapped; a null terminal map leaves mTerminals empty, which
            // checkTerminalAvailability rejects when availableCount is 0.
            mTerminals = new HashMap<>();
            if (terminals.terminals != null)
            {
                for (Map.Entry<String, RtuTerminalInfo> entry : terminals.terminals.entrySet())
                {
                    mTerminals.put(entry.getKey(), new RtuTerminalData(entry.getValue()));
                }
            }
            // The current terminal always comes from the profile, even when the list itself came
            // from the intent.
            mCurrentTerminal=mSoftphoneManager.getProfileData().getSelectedTerminal();

            RtuLog.d("availableTerminals: " + terminals.availableCount);
            // Views are built only when the check passes; otherwise the alert ends the session.
            if (checkTerminalAvailability(terminals.availableCount, mTerminals))
            {
                updateViews();
            }
        }
    }

    /**
     * Reloads terminals, selection and available count from profile data; called on start without
     * a parcel, after a failed use, and from dismissDialog after every operation.
     */
    public void update()
    {
        mTerminals= mSoftphoneManager.getProfileData().getAccountInfo().getTerminals();

        mCurrentTerminal = mSoftphoneManager.getProfileData().getSelectedTerminal();

        int availableTerminals = mSoftphoneManager.getProfileData().getAccountInfo().getAvailableTerminals();

        RtuLog.d("availableTerminals: " + availableTerminals);
        if (checkTerminalAvailability(availableTerminals, mTerminals))
        {
            updateViews();
        }
    }

    private void updateViews()
    {
        if (mTvSelectTerm != null && !mIsFromSettings)
        {
            // The plural form is chosen by the terminal count, which is also formatted into the
            // text, so 1 and 3 terminals get different wording.
            String terminalsText =
                    this.getResources().getQuantityString(R.plurals.n_terminals, mTerminals.size(),
                            mTerminals.size());

            String format = getString(R.string.select_terminal);
            // The select_terminal format receives the app name first and the terminal count text
            // second.
            mTvSelectTerm.setText(String.format(format, getString(com.terlici.dragndroplist.R.string.app_name),
                    terminalsText));
        }

        RtuLog.d("currentTerminal: " + mCurrentTerminal);

        RtuLog.d("mTerminals size: " + mTerminals.size());
        for (Map.Entry<String, RtuTerminalData> entry : mTerminals.entrySet())
        {
            RtuTerminalData info = entry.getValue();
            RtuLog.d("terminal: " + info);
        }

        // Ids are copied in the map's iteration order, which HashMap does not define; only the
        // current terminal's place is fixed afterwards.
        mTerminalsIds = new String[mTerminals.size()];

        int i = 0;

        for (Map.Entry<String, RtuTerminalData> entry : mTerminals.entrySet())
        {

            RtuTerminalData term = entry.getValue();
            mTerminalsIds[i] = term.getId();

            i++;
        }

        for (i = 0; i < mTerminalsIds.length; i++)
        {
            RtuLog.d("item = " + mTerminalsIds[i]);
        }

        // This is a swap, not a shift: [A, B, C] with C current becomes [C, B, A].
        moveCurrentTerminalToTop();

        // The header count check stops repeated update() calls from adding a second header, and
        // the header is added before setAdapter, which older ListView versions require.
        if (!mIsFromSettings && mTerminalList.getHeaderViewsCount() == 0)
        {
            mTerminalList.addHeaderView(mTvSelectTerm, null, false);
        }

        // A new adapter each time; its getView reads mTerminalsIds and mTerminals from the
        // fragment, so those fields must stay in step with it.
        mTerminalList.setAdapter(new TerminalSelectorAdapter(getActivity(),
                com.obvovio.mayakmobile.demo.R.layout.advanced_terminal_selector_row, mTerminalsIds));
    }

    /**
     * Fails when the server reports a negative count, or zero available with an empty list (&&
     * binds before ||); zero available with 2 terminals passes. On failure an alert is shown, and
     * after it the account is logged out and the activity finished.
     */
    private boolean checkTerminalAvailability(int availableTerminals, Map<String,RtuTerminalData> terminals)
    {
        if (availableTerminals < 0 || availableTerminals == 0 && terminals.size() == 0)
        {
            Utils.showAlertAndRunActionAfter(getActivity(),
                    String.format(getString(com.obvovio.mayakmobile.demo.R.string.terminals_error),
                    getString(com.terlici.dragndroplist.R.string.app_name)), new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            mSoftphoneManager.logout(null);
                            getActivity().finish();
                        }
                    });

            return false;
        }

        return true;
    }

    /**
     * Scans every id and keeps the last match; when mCurrentTerminal is null or not in the list
     * the order stays unchanged.
     */
    private void moveCurrentTerminalToTop()
    {
        int currentTerminalIndex = -1;

        for (int i = 0; i < mTerminalsIds.length; i++)
        {
            if (mTerminalsIds[i].equals(mCurrentTerminal))
            {
                currentTerminalIndex = i;
            }
        }

        if (currentTerminalIndex != -1)
        {
            String temp = mTerminalsIds[currentTerminalIndex];
            mTerminalsIds[currentTerminalIndex] = mTerminalsIds[0];
            mTerminalsIds[0] = temp;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3)
    {
        if (!mIsFromSettings)
        {
            // With the header at position 0, list position 1 maps to mTerminalsIds[0].
            position--;
        }

        String deviceId = mSoftphoneManager.getUniqueDeviceId();
        RtuTerminalData terminal = mTerminals.get(mTerminalsIds[position]);
        
        AlertDialog actionDialog;

        // Rename is offered only for the selected terminal when it is bound to this device's id;
        // the selected terminal bound to another device gets the use dialog.
        if ((mCurrentTerminal != null) && mTerminalsIds[position].equals(mCurrentTerminal)
                &&  deviceId.equals(terminal.getDeviceId()))
        {
            actionDialog = actionRenameTerminalDialog(getActivity(), terminal);
        }
        else
        {
            actionDialog = actionUseTerminalDialog(getActivity(), terminal);
        }

        actionDialog.show();
    }

    private AlertDialog actionRenameTerminalDialog(final Context context, final RtuTerminalData terminal)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final CharSequence[] actions = new CharSequence[]
                { getString(R.string.rename), getString(android.R.string.cancel) };

        builder.setItems(actions, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int which)
            {

                // Index 0 is Rename and 1 is Cancel, matching the order of actions.
                if (which == 0)
                {
                    showRenameTerminalDialog(context, terminal);

                    dialogInterface.dismiss();
                }
                else if (which == 1) //Cancel
                {
                    dialogInterface.dismiss();
                }
            }
        });

        return builder.create();
    }

    private AlertDialog actionUseTerminalDialog(final Context context, final RtuTerminalData terminal)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The terminal's description is inserted into the confirmation text.
        String message = String.format(getString(R.string.use_this_terminal_title), terminal.getDescription());

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // useTerminal also hands this dialog to dismissDialog, which dismisses it again
                // later on the UI thread.
                useTerminal(context, dialogInterface, terminal);

                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });

        return builder.create();
    }

    private void showRenameTerminalDialog(final Context context, final RtuTerminalData terminal)
    {
        // The current description is prefilled; on OK an invalid name only shows an alert, and
        // this listener closes the dialog only through renameTerminal and dismissDialog.
        RenameTerminalDialog renameTerminalDialog = new RenameTerminalDialog(context
                , terminal.getDescription(), 1
                , new RenameTerminalDialog.RenameTerminalDialogListener()
        {

            @Override
            public void onOk(DialogInterface dialog, int mode, String newString)
            {
                if (checkTerminalName(newString))
                {
                    renameTerminal(context, dialog, terminal, newString);
                }
            }

            @Override
            public void onCancel(DialogInterface dialog, int mode)
            {
                dialog.dismiss();
            }
        }, 0);

        // Kept so its text and cursor can be saved with the instance state.
        renameDialog = renameTerminalDialog;
        renameTerminalDialog.show();
    }

    private void useTerminal(final Context context, final DialogInterface dialog, final RtuTerminalData terminal)
    {
        // Not cancelable, so input is blocked until the response arrives.
        final ProgressDialog progressDialog = ProgressDialog.show(
                context, "", getString(com.obvovio.mayakmobile.demo.R.string.please_wait), false, false);

        progressDialog.setCancelable(false);

        // An empty RtuTerminalData response means failure: a toast is shown and the list reloaded.
        // In both cases dismissDialog gets true, so save raises the registration update, and the
        // activity is finished.
        mSoftphoneManager.getRtuManager().useTerminal(terminal.getId(),new ServiceClient.ResponseListener()
        {
            @Override
            public void onResponseReceived(Object response)
            {
                RtuTerminalData terminalData = (RtuTerminalData) response;
                if (terminalData.isEmpty()) {
                    Utils.showToast(context, R.string.terminal_operation_error);
                    update();
                }

                progressDialog.dismiss();

                dismissDialog(dialog, true);
    
                getActivity().finish();
            }
        });
    }

    /**
     * The server edit runs as a background task with a please-wait message; dismissDialog gets
     * false on an exception, so no registration event, and true on success.
     */
    private void renameTerminal(final Context context, final DialogInterface dialog, final RtuTerminalData terminal, final String newString) {
        Utils.runBackgroundTask(context
                                    , ""
                                    , getString(com.obvovio.mayakmobile.demo.R.string.please_wait),
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {

                                            try
                                            {
                                                 mSoftphoneManager.getProfile().editUserTerminal(terminal.getId(), newString
                                                            , mSoftphoneManager.getUniqueDeviceId());
                                            }
                                            catch (Exception e)
                                            {
                                                RtuLog.e("Error: " + e);
                                                // The toast is posted to the UI thread because this
                                                // catch runs inside the background task.
                                                getActivity().runOnUiThread(new Runnable()
                                                                                {
                                                                                    @Override
                                                                                    public void run()
                                                                                    {
                                                                                        Utils.showToast(
                                                                                            context
                                                                                                , R.string.terminal_operation_error);
                                                                                    }
                                                                                });
                                                
                                                dismissDialog(dialog, false);
                                                
                                                return;
                                            }
                                            // Reached only on success, since catch returns.
                                            // dismissDialog raises the registration update.
                                            dismissDialog(dialog, true);
                                        }
                                    });

    }

    /**
     * Rejects null or empty names, then any exact, case-sensitive match with a description in
     * profile data (not mTerminals), so submitting the terminal's unchanged name is rejected too.
     */
    private boolean checkTerminalName(String name)
    {
        if (TextUtils.isEmpty(name))
        {
            Utils.showAlert(getActivity(), getString(R.string.terminal_name_cant_be_empty));
            return false;
        }

        Iterator<RtuTerminalData> iterator = mSoftphoneManager.getProfileData().getAccountInfo()
            .getTerminals().values().iterator();
        while (iterator.hasNext())
        {
            RtuTerminalData t = iterator.next();
            if (!TextUtils.isEmpty(t.getDescription()))
            {
                if (t.getDescription().equals(name))
                {
                    Utils.showAlert(getActivity(), getString(R.string.terminal_name_already_used));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Posted to the UI thread because renameTerminal calls it from a background task. It reloads
     * the list, closes the dialog, clears rename state and, when result is true, raises the
     * registration update event.
     */
    private void dismissDialog(final DialogInterface dialog, final boolean result) {
        getActivity().runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                update();
                dialog.dismiss();
                renameDialog = null;
                bAdding = false;
                if (result)
                {
                    save();
                }
            }
        });

    }

    /**
     * Stores bAdding and, only while the rename dialog is showing, its text and cursor; otherwise
     * an empty description and cursor 0 are stored.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState)
    {
        super.onSaveInstanceState(saveState);

        saveState.putBoolean("using", bAdding);

        String desc = "";
        int cursor = 0;

        if (renameDialog != null && renameDialog.isShowing())
        {
            desc = renameDialog.getDesc();
            cursor = renameDialog.getCursor();
        }
        saveState.putString("description", desc);
        saveState.putInt("cursor", cursor);
    }

    /************************************/
    /** TerminalSelectorAdapter class **/
    /************************************/

    public class TerminalSelectorAdapter extends ArrayAdapter<String>
    {
        /**
         * Context used to inflate rows.
         */
        private final Context mContext;

        public TerminalSelectorAdapter(Context context, int textViewResourceId, String[] terminalIds)
        {
            super(context, textViewResourceId, terminalIds);

            mContext = context;
        }

        @SuppressLint("InflateParams")
        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view    = convertView;

            // convertView is reused when given; new rows are inflated with a null parent.
            if (view == null)
            {
                LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(com.obvovio.mayakmobile.demo.R.layout.advanced_terminal_selector_row, null);
            }

            // The adapter's position excludes the header, so it indexes mTerminalsIds directly.
            String id = mTerminalsIds[position];
            if (id == null)
            {
                RtuLog.e("Terminal Id cannot be null");
            }
            else
            {
                setupTerminal(view, mTerminals.get(id));
            }

            return view;
        }

        private void setupTerminal(View view, RtuTerminalData terminal)
        {
            ImageView ivSelectedTerminal = (ImageView) view.findViewById(com.obvovio.mayakmobile.demo.R.id.ivSelectedTerminal);
            TextView tvTerminalName = (TextView) view.findViewById(com.obvovio.mayakmobile.demo.R.id.tvTerminalName);

            String deviceId = mSoftphoneManager.getUniqueDeviceId();
            // Same test as in onItemClick, so the used icon marks exactly the row that opens the
            // rename menu.
            if (terminal.getId().equals(mCurrentTerminal)
                    && deviceId.equals(terminal.getDeviceId()))
            {
                ivSelectedTerminal.setImageResource(R.drawable.ic_terminal_used);
            }
            else
            {
                ivSelectedTerminal.setImageResource(R.drawable.ic_terminal_might_be_used);
            }

            tvTerminalName.setText(terminal.getDescription());
            // Size steps by description length: up to 10 characters large, 11 to 20 medium, over
            // 20 small; a 15-character name gets large, then medium. Bold is applied last because
            // each setTextAppearance call replaces the style.
            tvTerminalName.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);

            if (terminal.getDescription().length() > 10)
            {
                tvTerminalName.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            }

            if (terminal.getDescription().length() > 20)
            {
                tvTerminalName.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
            }

            tvTerminalName.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * Runs from dismissDialog right after update(), so mCurrentTerminal reflects the reloaded
     * profile; sipOnly is set only when it is non-empty.
     */
    private void save()
    {
        RtuLog.i("AdvancedTerminalListFragment: terminal selected (?), updating registration after second");
        RtuLog.i("RECEIVE_EVENT", "AdvancedTerminalListFragment -> EVENT_UPDATE_REGISTRATION");
        Intent data = new Intent();
    
        if (!mCurrentTerminal.isEmpty()) {
            data.putExtra("sipOnly", true);
        }
    
        // 1002: update registration event
        mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_REGISTRATION, data);
    }
}
