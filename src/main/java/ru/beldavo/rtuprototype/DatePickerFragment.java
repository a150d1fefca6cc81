/*
 * Shows a dialog with one checkbox per weekday and lets the user edit a call-forwarding weekday
 * mask. The starting mask is read from the fragment arguments and decoded into a set of weekdays,
 * which sets the initial checkbox states. Each later toggle adds or subtracts that day's value in
 * mBitMask. The Set button passes the result to the listener. The checkboxes get their states
 * before their listeners are attached, and updateEnabledState runs after every change so that a
 * lone checked day cannot be cleared.
 */
package ru.beldavo.rtuprototype;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obvovio.mayakmobile.demo.R;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.rtuconnection.RtuCallForwardingInfo;

public class DatePickerFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener{

    /**
     * Argument key for the starting mask as an int. It is read with getInt, so a bundle without
     * this key gives 0.
     */
    public final static String DATE_PICKER_FRAGMENT_DATE_EXTRA = "DATE_PICKER_FRAGMENT_DATE_EXTRA";

    /**
     * Set only by the one-argument constructor. It stays null when the fragment is built with the
     * no-argument constructor.
     */
    private OnCallForwardingScheduleChangedListener mListener;
    private SoftphoneManager mSoftphoneManager;

    private CheckBox mDatePickerCheckBoxMon;
    private CheckBox mDatePickerCheckBoxTue;
    private CheckBox mDatePickerCheckBoxWed;
    private CheckBox mDatePickerCheckBoxThu;
    private CheckBox mDatePickerCheckBoxFri;
    private CheckBox mDatePickerCheckBoxSat;
    private CheckBox mDatePickerCheckBoxSun;

    /**
     * The seven checkboxes in Monday-to-Sunday order, rebuilt in each onCreateDialog and scanned
     * by updateEnabledState.
     */
    private LinkedList<CheckBox> mAllCheckboxs;

    /**
     * Running sum of getCallForwardingDate() for the checked days. For example, with starting mask
     * M, checking Wednesday gives M plus Wednesday's value, and clearing it again gives back M.
     */
    private int mBitMask = 0;

    /**
     * Decoded from the starting mask only to set the initial checkbox states. Toggles change
     * mBitMask but never this set.
     */
    private Set<RtuCallForwardingInfo.CallForwardingWeekDays> mCallForwardingWeekDays;

    /**
     * Leaves mListener null, so Set then only dismisses the dialog.
     */
    public DatePickerFragment(){
    }

    public DatePickerFragment(OnCallForwardingScheduleChangedListener listener){
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
                getActivity().LAYOUT_INFLATER_SERVICE);
        View datePickerView = inflater.inflate(R.layout.date_picker_dialog_layout, null);

        mSoftphoneManager = SoftphoneManager.get(getActivity());

        // Needs an arguments bundle; the mask is read on each dialog creation.
        mBitMask = getArguments().getInt(DATE_PICKER_FRAGMENT_DATE_EXTRA);

        mCallForwardingWeekDays = RtuCallForwardingInfo.createCallForwardingWeekDays(mBitMask);

        mDatePickerCheckBoxMon = (CheckBox) datePickerView.findViewById(R.id.datePickerCheckBoxMon);
        mDatePickerCheckBoxTue = (CheckBox) datePickerView.findViewById(R.id.datePickerCheckBoxTue);
        mDatePickerCheckBoxWed = (CheckBox) datePickerView.findViewById(R.id.datePickerCheckBoxWed);
        mDatePickerCheckBoxThu = (CheckBox) datePickerView.findViewById(R.id.datePickerCheckBoxThu);
        mDatePickerCheckBoxFri = (CheckBox) datePickerView.findViewById(R.id.datePickerCheckBoxFri);
        mDatePickerCheckBoxSat = (CheckBox) datePickerView.findViewById(R.id.datePickerCheckBoxSat);
        mDatePickerCheckBoxSun = (CheckBox) datePickerView.findViewById(R.id.datePickerCheckBoxSun);

        // Only these seven boxes are checked by updateEnabledState.
        mAllCheckboxs = new LinkedList<CheckBox>();
        mAllCheckboxs.add(mDatePickerCheckBoxMon);
        mAllCheckboxs.add(mDatePickerCheckBoxTue);
        mAllCheckboxs.add(mDatePickerCheckBoxWed);
        mAllCheckboxs.add(mDatePickerCheckBoxThu);
        mAllCheckboxs.add(mDatePickerCheckBoxFri);
        mAllCheckboxs.add(mDatePickerCheckBoxSat);
        mAllCheckboxs.add(mDatePickerCheckBoxSun);

        // Must run before the listeners below are attached. If a listener were already set, each
        // setChecked(true) here would call onCheckedChanged and add that day's value to a mask
        // that already contains it.
        setCheckedVisibility();

        // From here on, every user toggle updates mBitMask through onCheckedChanged.
        mDatePickerCheckBoxMon.setOnCheckedChangeListener(DatePickerFragment.this);
        mDatePickerCheckBoxTue.setOnCheckedChangeListener(DatePickerFragment.this);
        mDatePickerCheckBoxWed.setOnCheckedChangeListener(DatePickerFragment.this);
        mDatePickerCheckBoxThu.setOnCheckedChangeListener(DatePickerFragment.this);
        mDatePickerCheckBoxFri.setOnCheckedChangeListener(DatePickerFragment.this);
        mDatePickerCheckBoxSat.setOnCheckedChangeListener(DatePickerFragment.this);
        mDatePickerCheckBoxSun.setOnCheckedChangeListener(DatePickerFragment.this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(ru.beldavo.rtuprototype.core.R.string.call_forwarding_date_picker_title)
                .setView(datePickerView)
                .setPositiveButton(ru.beldavo.rtuprototype.core.R.string.call_forwarding_date_picker_button_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // The listener receives the mask as a decimal string of the summed day
                        // values. Cancel and dismissal report nothing, nor does a fragment that
                        // was recreated without its listener.
                        if(mListener != null)
                            mListener.onScheduleChanged(String.valueOf(mBitMask));
                        dismiss();

                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    /**
     * Sets each box from membership in the decoded set, then applies the lock on a single checked
     * day.
     */
    private void setCheckedVisibility() {

        mDatePickerCheckBoxMon.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.MONDAY));
        mDatePickerCheckBoxTue.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.TUESDAY));
        mDatePickerCheckBoxWed.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.WEDNESDAY));
        mDatePickerCheckBoxThu.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.THURSDAY));
        mDatePickerCheckBoxFri.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.FRIDAY));
        mDatePickerCheckBoxSat.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SATURDAY));
        mDatePickerCheckBoxSun.setChecked(mCallForwardingWeekDays.contains(RtuCallForwardingInfo.CallForwardingWeekDays.SUNDAY));

        updateEnabledState();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Stays 0 for a view that matches none of the seven ids, so the mask is left unchanged.
        int difference = 0;
        if(buttonView.getId() == R.id.datePickerCheckBoxMon)
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.MONDAY.getCallForwardingDate();
        else if(buttonView.getId() == R.id.datePickerCheckBoxTue)
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.TUESDAY.getCallForwardingDate();
        else if(buttonView.getId() == R.id.datePickerCheckBoxWed)
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.WEDNESDAY.getCallForwardingDate();
        else if(buttonView.getId() == R.id.datePickerCheckBoxThu)
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.THURSDAY.getCallForwardingDate();
        else if(buttonView.getId() == R.id.datePickerCheckBoxFri)
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.FRIDAY.getCallForwardingDate();
        else if(buttonView.getId() == R.id.datePickerCheckBoxSat)
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.SATURDAY.getCallForwardingDate();
        else if(buttonView.getId() == R.id.datePickerCheckBoxSun)
            difference = RtuCallForwardingInfo.CallForwardingWeekDays.SUNDAY.getCallForwardingDate();

        // The add and subtract stay balanced because CompoundButton calls this listener only when
        // the state actually flips. With mask M and Friday value F, checking gives M+F and
        // clearing gives M again.
        if(isChecked){
            mBitMask += difference;
        } else {
            mBitMask -= difference;
        }

        // Re-evaluated after every toggle so that the lock can move to a new lone box or be
        // released.
        updateEnabledState();

    }

    // The last checked day cannot be unchecked, so at least one day stays selected
    private void updateEnabledState() {

        // Collects the boxes that are currently checked, in Monday-to-Sunday order.
        LinkedList<CheckBox> checked = new LinkedList<CheckBox>();

        for(CheckBox checkBox : mAllCheckboxs){
            if(checkBox.isChecked()){
                checked.add(checkBox);
            }
        }

        // With exactly one checked box, that box is disabled. With two or more, every checked box
        // is re-enabled, which releases a box locked earlier. Unchecked boxes are never disabled,
        // and with zero checked nothing is changed.
        if(checked.size() == 1){
            checked.getFirst().setEnabled(false);
        } else{
            for(CheckBox checkBox : checked){
                checkBox.setEnabled(true);
            }
        }

    }

}
