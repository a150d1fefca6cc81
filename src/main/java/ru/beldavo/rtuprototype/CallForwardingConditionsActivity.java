/*
 * Shows and edits the account's forwarding rules through the CallForwardingManager, which holds
 * one rule list per condition and talks to the server. onCreate fills those lists from the
 * database, then starts either a sync or a fetch. Every edit, toggle or delete changes a manager
 * list in place and calls sync(), which redraws at once and sends the lists. The manager reports
 * back through onCallForwardingsUpdated, which redraws from the same lists. The progress bar
 * handed to the manager doubles as the busy flag: opening the add or edit dialog, deleting and
 * toggling are refused while it is visible.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.core.CallForwardingManager;
import ru.beldavo.rtuprototype.core.OnCallForwardingUpdatedListener;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo.CallForwardingCondition;

/**
 * The call forwarding rules of the account, grouped by condition (always, unanswered, unreachable,
 * busy). Rules can be added, edited, switched on and off and deleted (the server's default rules
 * only edited and switched). Every change is stored locally and synced to the server at once; a
 * sync that failed is retried the next time the screen opens, before the server copy is fetched.
 */
public class CallForwardingConditionsActivity extends SherlockFragmentActivity implements OnCallForwardingUpdatedListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Menu item id for the add action; it only has to differ from android.R.id.home, which the
     * same handler also checks.
     */
    private static final int MENU_ADD = 1;
    /**
     * Seconds an unanswered call rings before a new rule forwards it.
     */
    private static final int DEFAULT_UNANSWERED_TIMER = 20;

    /**
     * Shared manager taken from SoftphoneManager; its per-condition lists are the data that
     * RulesAdapter and the dialogs both read and change.
     */
    private CallForwardingManager mManager;
    /**
     * Passed to every manager task; its visibility is what isBusy() reads.
     */
    private ProgressBar mProgressBar;
    /**
     * Rebuilt from the manager's lists by refresh(), which must be called after any change to
     * those lists.
     */
    private RulesAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_forwarding_conditions_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.call_forwarding);
        mManager = SoftphoneManager.get(this).getCallForwardingManager();
        mProgressBar = (ProgressBar) findViewById(R.id.pbCallForwardings);
        ListView listView = (ListView) findViewById(R.id.lvCallForwardings);
        mAdapter = new RulesAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // The stored rules show while the server answers.
        mManager.recreateGeneralListFromDB();
        mManager.recreateListsByCondition(null);
        mAdapter.refresh();
        // Fetching replaces the stored rules, so edits not on the server yet are sent first.
        if (mManager.hasSyncErrorsInDb()) {
            mManager.syncCallForwardings(mProgressBar, this);
        } else {
            mManager.updateCallForwardingsList(mProgressBar, this);
        }
    }

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled so neither reports into this activity after it is gone; a
        // callback that still arrives is dropped by the isFinishing() check.
        mManager.cancelGetCallForwardingsTask();
        mManager.cancelSyncCallForwardingsSettingTask();
        super.onDestroy();
    }

    /**
     * There is no separate busy flag, so whoever shows and hides this bar decides when edits are
     * allowed.
     */
    private boolean isBusy() {
        return mProgressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Redraws first so the local change is visible before the server answers, then sends the
     * lists; the outcome comes back through onCallForwardingsUpdated.
     */
    private void sync() {
        mAdapter.refresh();
        mManager.syncCallForwardings(mProgressBar, this);
    }

    @Override
    public void onCallForwardingsUpdated(final boolean success) {
        // The manager's tasks call this from their background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A late result after finish() is ignored rather than touching a closing screen.
                if (isFinishing()) {
                    return;
                }
                // On failure only a toast is added; the list is redrawn either way from whatever
                // the manager now holds.
                if (!success) {
                    Toast.makeText(CallForwardingConditionsActivity.this, R.string.call_forwarding_sync_error, Toast.LENGTH_LONG).show();
                }
                mAdapter.refresh();
            }
        });
    }

    /**
     * Required by the manager's listener interface; this screen has no DND state to show.
     */
    @Override
    public void onDNDStatusUpdated(boolean success) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ADD, 0, R.string.call_forwarding_add)
                .setIcon(android.R.drawable.ic_menu_add)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == MENU_ADD) {
            // While a task runs, the add is silently ignored, but the item still counts as
            // handled.
            if (!isBusy()) {
                chooseConditionAndAdd();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void chooseConditionAndAdd() {
        // The dialog items are built in enum order, so the picked index maps straight back to
        // conditions[which].
        final CallForwardingCondition[] conditions = CallForwardingCondition.values();
        String[] names = new String[conditions.length];
        for (int i = 0; i < conditions.length; i++) {
            names[i] = conditions[i].getConditionAsLocalizedString(this);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.call_forwarding_add)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new template goes in with a null original, which makes the OK handler
                        // append it to its condition list.
                        showEditDialog(RtuCallForwardingInfo.getNewTemplateCallForwardingInfo(conditions[which], 0,
                                DEFAULT_UNANSWERED_TIMER, RtuCallForwardingInfo.CallForwardingType.CALL_FORWARDING), null);
                    }
                })
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows hold a CallForwardingCondition and fail the instanceof check, so taps on
        // them do nothing.
        Object item = mAdapter.getItem(position);
        if (item instanceof RtuCallForwardingInfo && !isBusy()) {
            RtuCallForwardingInfo original = (RtuCallForwardingInfo) item;
            // The dialog changes only the new object built from original; original is kept so the
            // OK handler can find the rule's slot in its condition list.
            showEditDialog(new RtuCallForwardingInfo(original), original);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mAdapter.getItem(position);
        // Returning false for a header row or while busy lets the list handle the press as usual.
        if (!(item instanceof RtuCallForwardingInfo) || isBusy()) {
            return false;
        }
        final RtuCallForwardingInfo info = (RtuCallForwardingInfo) item;
        // The server keeps its default rules; they can only be edited or switched off.
        if (!info.isDefault()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.call_forwarding_delete_question)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The rule is removed by equals() from its condition list, and the
                            // remaining list goes through setNewPriorityForList before sync()
                            // sends it.
                            ArrayList<RtuCallForwardingInfo> list = mManager.getListByCondition(info.getCondition());
                            list.remove(info);
                            mManager.setNewPriorityForList(list, false);
                            sync();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
        // True even for a default rule, so a long press on one is consumed and no tap follows.
        return true;
    }

    /**
     * Edits a copy of the rule; on OK the copy replaces original in its condition list, or is added
     * to it when original is null.
     */
    private void showEditDialog(final RtuCallForwardingInfo edited, final RtuCallForwardingInfo original) {
        View view = LayoutInflater.from(this).inflate(R.layout.call_forwarding_edit_dialog, null);
        final EditText edToNumber = (EditText) view.findViewById(R.id.edToNumber);
        final EditText edFromNumber = (EditText) view.findViewById(R.id.edFromNumber);
        final EditText edTimer = (EditText) view.findViewById(R.id.edTimer);
        final CheckBox cbVoicemail = (CheckBox) view.findViewById(R.id.cbVoicemail);
        final CheckBox cbDaysEnabled = (CheckBox) view.findViewById(R.id.cbDaysEnabled);
        final TextView tvDays = (TextView) view.findViewById(R.id.tvDays);
        final CheckBox cbTimeEnabled = (CheckBox) view.findViewById(R.id.cbTimeEnabled);
        final TextView tvTimeFrom = (TextView) view.findViewById(R.id.tvTimeFrom);
        final TextView tvTimeTo = (TextView) view.findViewById(R.id.tvTimeTo);

        // The voicemail choice comes from the rule's type; a voicemail rule has no destination
        // number, so the number field starts disabled.
        final boolean isVoicemail = edited.getType() == RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING;
        edToNumber.setText(edited.getToNumber());
        edToNumber.setEnabled(!isVoicemail);
        // ".*" (any caller) shows as an empty field with the hint.
        edFromNumber.setText(".*".equals(edited.getFromNumber()) ? "" : edited.getFromNumber());
        // The ring timer only matters for the unanswered condition, so the field is hidden for the
        // others but is still filled.
        boolean isUnanswered = edited.getCondition() == CallForwardingCondition.UNANSWERED;
        edTimer.setVisibility(isUnanswered ? View.VISIBLE : View.GONE);
        edTimer.setText(String.valueOf(edited.getUnansweredTimer()));
        // The voicemail switch shows when the rule already goes to voicemail or the account offers
        // voicemail forwarding, so an existing voicemail rule can still be switched back.
        cbVoicemail.setVisibility(isVoicemail || SoftphoneManager.get(this).getProfileData().getAccountInfo()
                .isVoiceMailForwardingAvailable() ? View.VISIBLE : View.GONE);
        cbVoicemail.setChecked(isVoicemail);
        cbVoicemail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edToNumber.setEnabled(!isChecked);
            }
        });
        cbDaysEnabled.setChecked(edited.isDaysEnabled());
        tvDays.setText(edited.getCallForwardingDaysAsString(this));
        // Toggling the day filter writes into edited at once so the day text can be redrawn for
        // the new state; OK copies the checkbox state again anyway.
        cbDaysEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edited.setIsDaysEnabled(isChecked);
                tvDays.setText(edited.getCallForwardingDaysAsString(CallForwardingConditionsActivity.this));
            }
        });
        tvDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker returns the chosen days as a decimal string of the bit mask, e.g. "3"
                // becomes the int 3; it is stored both as the mask and as the week-day list built
                // from it.
                DatePickerFragment picker = new DatePickerFragment(new OnCallForwardingScheduleChangedListener() {
                    @Override
                    public void onScheduleChanged(String mask) {
                        int bitMask = Integer.parseInt(mask);
                        edited.setCallForwardingkDaysBitMask(bitMask);
                        edited.setCallForwardingWeekDays(RtuCallForwardingInfo.createCallForwardingWeekDays(bitMask));
                        // Picking days switches the day filter on (and refreshes the text).
                        edited.setIsDaysEnabled(true);
                        cbDaysEnabled.setChecked(true);
                        tvDays.setText(edited.getCallForwardingDaysAsString(CallForwardingConditionsActivity.this));
                    }
                });
                Bundle args = new Bundle();
                // The picker starts from the rule's current mask.
                args.putInt(DatePickerFragment.DATE_PICKER_FRAGMENT_DATE_EXTRA, edited.getCallForwardingkDaysBitMask());
                picker.setArguments(args);
                picker.show(getSupportFragmentManager(), "date_picker");
            }
        });
        cbTimeEnabled.setChecked(edited.isTimeEnabled());
        tvTimeFrom.setText(edited.getFromTime());
        tvTimeTo.setText(edited.getToTime());
        // Both time fields share one listener class; the boolean picks whether it edits the start
        // or the end.
        tvTimeFrom.setOnClickListener(new TimeClickListener(edited, cbTimeEnabled, true));
        tvTimeTo.setOnClickListener(new TimeClickListener(edited, cbTimeEnabled, false));

        // OK gets a null listener in the builder; the real handler is attached below, after
        // show(), because getButton returns null until the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(edited.getCondition().getConditionAsLocalizedString(this))
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // Set here rather than in the builder, so a failed check keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A number is required unless the rule goes to voicemail; an empty one leaves the
                // dialog open with a toast.
                String toNumber = edToNumber.getText().toString().trim();
                if (!cbVoicemail.isChecked() && TextUtils.isEmpty(toNumber)) {
                    Toast.makeText(CallForwardingConditionsActivity.this, R.string.empty_phone_number_error_string, Toast.LENGTH_SHORT).show();
                    return;
                }
                edited.setType(cbVoicemail.isChecked() ? RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING
                        : RtuCallForwardingInfo.CallForwardingType.CALL_FORWARDING);
                // A voicemail rule stores an empty destination.
                edited.setToNumber(cbVoicemail.isChecked() ? "" : toNumber);
                String fromNumber = edFromNumber.getText().toString().trim();
                // An empty caller filter is stored as ".*", the value the dialog shows back as an
                // empty field.
                edited.setFromNumber(fromNumber.isEmpty() ? ".*" : fromNumber);
                if (edited.getCondition() == CallForwardingCondition.UNANSWERED) {
                    try {
                        edited.setUnansweredTimer(Integer.parseInt(edTimer.getText().toString().trim()));
                    } catch (NumberFormatException e) {
                        // the previous timer stays
                    }
                }
                // The day and time switches are copied from the checkboxes last, after the pickers
                // may have ticked them.
                edited.setIsDaysEnabled(cbDaysEnabled.isChecked());
                edited.setIsTimeEnabled(cbTimeEnabled.isChecked());
                // Flags the rule as not synced before sync() sends the lists.
                edited.setIsSync(false);
                ArrayList<RtuCallForwardingInfo> list = mManager.getListByCondition(edited.getCondition());
                // indexOf uses equals(). When original is null or is no longer in the list, the
                // rule is appended and the whole list goes through setNewPriorityForList. A found
                // rule is replaced in place and keeps its position.
                int index = original == null ? -1 : list.indexOf(original);
                if (index >= 0) {
                    list.set(index, edited);
                } else {
                    list.add(edited);
                    mManager.setNewPriorityForList(list, false);
                }
                dialog.dismiss();
                sync();
            }
        });
    }

    /**
     * Opens a time picker for the start or the end of the rule's time range; a picked time
     * switches the time range on.
     */
    private class TimeClickListener implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
        /**
         * The rule being edited in the dialog; picked times are written into it at once.
         */
        private final RtuCallForwardingInfo mInfo;
        private final CheckBox mCbTimeEnabled;
        private final boolean mIsFrom;
        /**
         * The clicked text field, kept so onTimeSet can show the picked time in it.
         */
        private TextView mView;

        TimeClickListener(RtuCallForwardingInfo info, CheckBox cbTimeEnabled, boolean isFrom) {
            mInfo = info;
            mCbTimeEnabled = cbTimeEnabled;
            mIsFrom = isFrom;
        }

        @Override
        public void onClick(View v) {
            mView = (TextView) v;
            // Times are "H:mm" strings, e.g. "9:05" splits into 9 and 5; anything without exactly
            // one colon opens the picker at 0:00.
            String[] time = (mIsFrom ? mInfo.getFromTime() : mInfo.getToTime()).split(":");
            int hour = time.length == 2 ? Integer.parseInt(time[0]) : 0;
            int minute = time.length == 2 ? Integer.parseInt(time[1]) : 0;
            new TimePickerDialog(CallForwardingConditionsActivity.this, this, hour, minute, true).show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Only the minute is padded, e.g. 9 and 5 give "9:05", which onClick parses back the
            // same way.
            String time = hourOfDay + ":" + (minute < 10 ? "0" : "") + minute;
            if (mIsFrom) {
                mInfo.setFromTime(time);
            } else {
                mInfo.setToTime(time);
            }
            mView.setText(time);
            // Picking either end ticks the time range on, since the checkbox state is what OK
            // stores.
            mCbTimeEnabled.setChecked(true);
        }
    }

    /**
     * A header row per condition followed by that condition's rules, highest priority first.
     */
    private class RulesAdapter extends BaseAdapter {
        /**
         * Mixed rows: CallForwardingCondition headers and RtuCallForwardingInfo rules, e.g. a
         * condition with two rules adds three rows.
         */
        private final List<Object> mRows = new ArrayList<Object>();

        /**
         * Rebuilt entirely on every call. The rows hold the same objects getListByCondition
         * returned, so toggling a row changes the rule inside the manager's list.
         */
        void refresh() {
            mRows.clear();
            for (CallForwardingCondition condition : CallForwardingCondition.values()) {
                mRows.add(condition);
                mRows.addAll(mManager.getListByCondition(condition));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a header and 1 is a rule, so the list only recycles a view into a row of
            // its own type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position) instanceof CallForwardingCondition ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only rule rows are enabled; headers are not clickable.
            return getItemViewType(position) == 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = mRows.get(position);
            if (row instanceof CallForwardingCondition) {
                if (convertView == null) {
                    // The cast below relies on the preference_category layout being a single
                    // TextView.
                    convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.preference_category, parent, false);
                }
                ((TextView) convertView).setText(((CallForwardingCondition) row).getConditionAsLocalizedString(parent.getContext()));
                return convertView;
            }
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_forwarding_condition_item, parent, false);
            }
            final RtuCallForwardingInfo info = (RtuCallForwardingInfo) row;
            TextView tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
            TextView tvInfo = (TextView) convertView.findViewById(R.id.tvInfo);
            CheckBox cbEnabled = (CheckBox) convertView.findViewById(R.id.cbEnabled);
            tvNumber.setText(info.getType() == RtuCallForwardingInfo.CallForwardingType.VOICE_MAIL_CALL_FORWARDING
                    ? getString(R.string.voicemail) : info.getToNumber());
            tvInfo.setText(info.getFromNumberHumanRedable(parent.getContext()) + "; "
                    + info.getCallForwardingTimeAndDaysAsString(parent.getContext()));
            // The old listener is removed before setChecked, so binding a recycled row does not
            // fire the previous rule's listener and start a sync.
            cbEnabled.setOnCheckedChangeListener(null);
            cbEnabled.setChecked(info.isEnabled());
            cbEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isBusy()) {
                        // Undone without coming back here.
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(!isChecked);
                        buttonView.setOnCheckedChangeListener(this);
                        return;
                    }
                    // Changes the rule inside the manager's list, then sends the lists.
                    info.setIsEnabled(isChecked);
                    info.setIsSync(false);
                    sync();
                }
            });
            return convertView;
        }
    }
}
