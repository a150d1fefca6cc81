/*
 * Binds CustomCallLog entries to list rows and routes taps on each row to a call, a chat, a call
 * detail screen or contact import. Each entry is either a call group or a chat message, and each
 * kind has its own layout. The adapter keeps its own copy of the entries, and setItems replaces
 * it. It shares the checked-items list owned by CallLogFragment and reads the fragment's edit mode
 * on every bind. The listeners are created once in the constructor and shared by all rows. Each
 * one reaches its entry through the clicked view's parent, whose tag is the ViewHolder that
 * getView rewrites on every bind.
 */
package ru.beldavo.rtuprototype.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.CallDetailActivity;
import ru.beldavo.rtuprototype.CallLogFragment;
import ru.beldavo.rtuprototype.ChatMessageActivity;
import ru.beldavo.rtuprototype.call.widget.RoundedImageView;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.misc.CustomCallLog;

public class CallLogAdapter extends ArrayAdapter<CustomCallLog> {

    /**
     * View type ids returned by getItemViewType. They must stay within 0 to getViewTypeCount()-1
     * so ListView only recycles a row into an entry of the same kind.
     */
    private static final int CALL_VIEW = 0;
    private static final int MESSAGE_VIEW = 1;
    /**
     * The adapter's own list, filled only by setItems. getCount, getView and getItemViewType read
     * it, while ArrayAdapter's internal storage is left empty by the constructor.
     */
    private List<CustomCallLog> mItems;
    private Context mContext;
    private SoftphoneManager mSoftphoneManager;
    /**
     * Bound to the looper of the thread that constructs the adapter; the delayed new-entry marking
     * in getView runs there.
     */
    private Handler mHandler;
    private CallLogFragment mFragment;
    private View.OnClickListener onPhoneClickListener;
    private CompoundButton.OnCheckedChangeListener onItemCheckedListener;
    private View.OnClickListener onCallLogClickListener;
    private View.OnLongClickListener onCallLogLongClickListener;
    private View.OnClickListener onPhotoClickListener;

    /**
     * Cached views of one row, stored as the row root's tag. Fields of one layout stay null in the
     * other: the ivViewCallType views exist only for call rows, tvMessagePreview only for message
     * rows.
     */
    private static class ViewHolder {
        public LinearLayout logItemView;
        LinearLayout contactInfo;
        public ImageButton ibCall;
        public ImageView ivViewCallType1;
        public ImageView ivViewCallType2;
        public ImageView ivViewCallType3;
        public TextView tvDate;
        public TextView tvTotalCalls;
        public TextView info1;
        public TextView tvMessagePreview;
        public RoundedImageView ivIcon;
        /**
         * The entry last bound to this row. Listeners read it at click time, so they follow
         * recycling.
         */
        public CustomCallLog item;
        CheckBox selectCheckBox;
    }

    public CallLogAdapter(Context context, CallLogFragment fragment, int textViewResourceId) {
        super(context, textViewResourceId);
        mItems = new ArrayList<>();
        mHandler = new Handler();
        mContext = context;
        mFragment = fragment;
        mSoftphoneManager = SoftphoneManager.get(mContext);

        // Dials the row's number. A call uses the clear user name of its address (nothing happens
        // if the address is null). A message uses its clear number. If neither exists, an alert is
        // shown instead.
        onPhoneClickListener = new View.OnClickListener() {
            public void onClick(View header) {
                // The tag is read from the clicked view's parent, so the layouts must keep these
                // views as direct children of the row root that carries the ViewHolder.
                View callLogItemView = (View) header.getParent();
                ViewHolder viewHolder = (ViewHolder) callLogItemView.getTag();
                CustomCallLog item = viewHolder.item;
                if (item.isCall()) {
                    LinphoneAddress address = item.getLinphoneAddress();
                    if (address != null) {
                        mSoftphoneManager.getCallManager().pendingCall(address.getClearUserName(), mContext, true, false);
                    }
                } else if (item.getMessageClearNumber() != null) {
                    mSoftphoneManager.getCallManager().pendingCall(item.getMessageClearNumber(), mContext, true, false);
                } else {
                    RtuLog.e("CallLogFragment error: cannot find contact number to place call");
                    Utils.showAlert(mContext, R.string.cannot_send_new_call);
                }
            }
        };

        // Keeps the fragment's checked list in step with a row's checkbox. A check calls
        // applyState(3); removing the last check while in edit mode calls applyState(2).
        onItemCheckedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                View view = (View) buttonView.getParent();
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                CustomCallLog item = viewHolder.item;

                ArrayList<CustomCallLog> checkedItemsList = mFragment.getCheckedItemsList();
                if (isChecked) {
                    // Guarded because getView also calls setChecked(true) for rows already in the
                    // list, which fires this listener again; without the guard an entry could be
                    // added twice.
                    if (!checkedItemsList.contains(item)) {
                        checkedItemsList.add(item);
                    }

                    mFragment.applyState(3);
                    // The select-all box is ticked only when the checked count equals the row
                    // count, e.g. 5 checked of 5 rows.
                    if (checkedItemsList.size() == getCount()) {
                        mFragment.setSelectAllCheckBoxChecked(true);
                    }
                } else {
                    checkedItemsList.remove(item);
                    viewHolder.selectCheckBox.setChecked(false);

                    if (checkedItemsList.isEmpty() && mFragment.isInEditMode()) {
                        mFragment.applyState(2);
                    }
                    if (mFragment.isSelectAllCheckBoxChecked()) {
                        mFragment.setSelectAllCheckBoxChecked(false);
                    }
                    // Rebinds the rows so every visible checkbox again reflects the updated
                    // checked list.
                    notifyDataSetChanged();
                }
            }
        };

        // In edit mode, a tap on the contact area toggles the row's checkbox, which then runs
        // onItemCheckedListener. Otherwise the tap opens ChatMessageActivity for the entry's
        // number.
        onCallLogClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                View logItemView = (View) view.getParent();
                if (mFragment.isInEditMode()) {
                    ViewHolder viewHolder = (ViewHolder) logItemView.getTag();
                    if (viewHolder != null) {
                        if (viewHolder.selectCheckBox != null) {
                            viewHolder.selectCheckBox.setChecked(!viewHolder.selectCheckBox.isChecked());
                        }
                    }
                } else {
                    ViewHolder viewHolder = (ViewHolder) logItemView.getTag();
                    CustomCallLog item = viewHolder.item;
                    Intent chatIntent = new Intent(mContext, ChatMessageActivity.class);
                    if (item.isCall()) {
                        // Only digits are kept, e.g. "+7 (900) 123-45" becomes "790012345".
                        chatIntent.putExtra("ru.beldavo.rtuprototype.Phone", item.getLinphoneAddress().getClearUserName().replaceAll("[^0-9]", ""));
                    } else {
                        chatIntent.putExtra("ru.beldavo.rtuprototype.Phone", item.getMessageClearNumber().replaceAll("[^0-9]", ""));
                    }
                    // The info string, with null turned into an empty string, is sent as the
                    // display name.
                    String message = item.getInfoString();
                    if (message == null) message = "";
                    Uri uri = item.getImage();
                    if (uri != null)
                        chatIntent.putExtra("ru.beldavo.rtuprototype.Thumbnail", uri.toString());
                    chatIntent.putExtra("ru.beldavo.rtuprototype.DisplayName", message);
                    chatIntent.putExtra("ru.beldavo.rtuprototype.ContactURI", item.getLookup());
                    mContext.startActivity(chatIntent);
                }
            }
        };

        // A long press on the contact area hands the entry to the fragment's importContact.
        onCallLogLongClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                View callLogItemView = (View) view.getParent();
                ViewHolder viewHolder = (ViewHolder) callLogItemView.getTag();
                CustomCallLog item = viewHolder.item;
                mFragment.importContact(item);
                // Consumed, so the ordinary click (the chat) does not also fire when the finger
                // lifts.
                return (true);
            }
        };

        // The photo of a call row opens the history of that entry of CallManager's call list.
        onPhotoClickListener = new View.OnClickListener() {
            public void onClick(View photo) {
                ViewHolder viewHolder = (ViewHolder) ((View) photo.getParent()).getTag();
                // The position is looked up with equals in CallManager's call list, not in the
                // adapter's list. An entry not found there gives -1 and opens nothing.
                int position = mSoftphoneManager.getCallManager().getCalls().indexOf(viewHolder.item);
                if (position >= 0) {
                    mContext.startActivity(new Intent(mContext, CallDetailActivity.class).putExtra("CALL_LOG", position));
                }
            }
        };
    }

    public List<CustomCallLog> getItemsList() {
        return mItems;
    }

    /**
     * Copies the references into the adapter's own list, so later changes to the passed list show
     * only after another setItems call.
     */
    public void setItems(List<CustomCallLog> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final CustomCallLog item = mItems.get(position);
        ViewHolder vh;
        // A recycled view always comes from the same view type, so its holder's layout-specific
        // fields match the kind of the current item.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vh = new ViewHolder();
            if (item.isCall()) {
                // Inflated without a parent, so the layout_ attributes of the layout's root are
                // not applied.
                view = vi.inflate(R.layout.call_log_item, null);
                vh.logItemView = (LinearLayout) view.findViewById(R.id.callLogItemView);
                vh.ivViewCallType1 = (ImageView) view.findViewById(R.id.ivViewCallType1);
                vh.ivViewCallType2 = (ImageView) view.findViewById(R.id.ivViewCallType2);
                vh.ivViewCallType3 = (ImageView) view.findViewById(R.id.ivViewCallType3);
                // Only call rows get the photo listener; tapping the icon of a message row does
                // nothing.
                view.findViewById(android.R.id.icon).setOnClickListener(onPhotoClickListener);
            } else {
                view = vi.inflate(R.layout.chat_log_item, null);
                vh.logItemView = (LinearLayout) view.findViewById(R.id.chatLogItemView);
                vh.tvMessagePreview = (TextView) view.findViewById(R.id.tvMessagePreview);
            }
            vh.ibCall = (ImageButton) view.findViewById(R.id.ibCall);
            vh.info1 = (TextView) view.findViewById(R.id.tvContact);
            vh.tvDate = (TextView) view.findViewById(R.id.tvDate);
            vh.tvTotalCalls = (TextView) view.findViewById(R.id.tvTotalCalls);
            vh.ivIcon = (RoundedImageView) view.findViewById(android.R.id.icon);
            vh.contactInfo = (LinearLayout) view.findViewById(R.id.contactInfo);
            vh.selectCheckBox = (CheckBox) view.findViewById(R.id.selectLogCheckBox);
            // Listeners are attached once per inflated view; recycled rows keep them and rely on
            // vh.item being rebound below.
            vh.selectCheckBox.setOnCheckedChangeListener(onItemCheckedListener);
            vh.contactInfo.setOnClickListener(onCallLogClickListener);
            vh.contactInfo.setOnLongClickListener(onCallLogLongClickListener);
            vh.ibCall.setOnClickListener(onPhoneClickListener);
            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }
        // Rebinding the item is what makes the shared listeners act on the current entry of a
        // recycled row.
        vh.item = item;
        vh.tvDate.setVisibility(View.GONE);
        vh.tvTotalCalls.setVisibility(View.GONE);
        String infoString = item.getInfoString();
        int missedCount = item.getMissedCount();

        // Both branches set the colours because a recycled row may still carry the other state's
        // colour. For example, a missedCount of 2 shows "(2)" and the contact name in the unread
        // colour.
        if (missedCount > 0) {
            vh.tvTotalCalls.setVisibility(View.VISIBLE);
            vh.tvTotalCalls.setText("(" + String.valueOf(missedCount) + ")");
            vh.tvTotalCalls.setTextColor(mContext.getResources().getColor(R.color.unread_message_color));
            vh.info1.setTextColor(mContext.getResources().getColor(R.color.unread_message_color));
        } else {
            vh.tvTotalCalls.setVisibility(View.GONE);
            vh.tvTotalCalls.setTextColor(mContext.getResources().getColor(R.color.outgoing_message_color));
            vh.info1.setTextColor(mContext.getResources().getColor(R.color.outgoing_message_color));
        }
        if (item.isCall()) {
            if (infoString == null) {
                infoString = item.getRemoteClearUserName();
            }
            // The first type icon is always set. The second and third appear only when missedCount
            // exceeds 1 and 2, so a missedCount of 2 shows icons for calls 0 and 1 and hides the
            // third.
            setCallTypeIcon(vh.ivViewCallType1, item.getCall(0));
            if (missedCount > 1) {
                vh.ivViewCallType2.setVisibility(View.VISIBLE);
                setCallTypeIcon(vh.ivViewCallType2, item.getCall(1));
            } else {
                vh.ivViewCallType2.setVisibility(View.GONE);
            }
            if (missedCount > 2) {
                vh.ivViewCallType3.setVisibility(View.VISIBLE);
                setCallTypeIcon(vh.ivViewCallType3, item.getCall(2));
            } else {
                vh.ivViewCallType3.setVisibility(View.GONE);
            }
        } else {
            // Outgoing messages get the message_copy_me string and a space before the preview
            // text.
            if (item.getDirection() == CallDirection.Incoming) {
                vh.tvMessagePreview.setText(item.getDescription());
            } else {
                vh.tvMessagePreview.setText(mContext.getString(R.string.message_copy_me) + " " + item.getDescription());
            }
            // Without an info string, a message row falls back to the message number, as a call
            // row falls back to the remote user name.
            if (infoString == null) {
                infoString = item.getMessageClearNumber();
            }
        }
        view.setFocusable(true);
        vh.info1.setText(infoString);
        Uri uri = item.getImage();
        // Without an image URI the placeholder drawable is set, so a recycled row does not keep a
        // previous contact's photo.
        if (uri != null) {
            vh.ivIcon.setImageURI(item.getImage());
        } else {
            vh.ivIcon.setImageResource(ru.beldavo.rtuprototype.core.R.drawable.ic_contact_picture_holo_light);
        }
        long timestamp = item.getTimestamp();
        // A zero timestamp hides the date. Otherwise the date is shown relative to now at minute
        // granularity, e.g. "3 minutes ago" for a call three minutes old.
        if (timestamp != 0) {
            String relativeTime = (String) DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            vh.tvDate.setVisibility(View.VISIBLE);
            vh.tvDate.setText(relativeTime);
        } else {
            vh.tvDate.setVisibility(View.GONE);
        }
        if (item.isNewEntry()) {
            if (item.isCall()) {
                vh.logItemView.setBackgroundColor(0xffdfdfdf);
                // Marking is scheduled only while the fragment reports itself visible to the user.
                if (mFragment.getUserVisibleHint()) {
                    // Mark the entries as viewed once the list has been shown for a moment
                    mHandler.postDelayed(new Runnable() {
                        public void run() {
                            // Each still-new call in the group is cleared in memory and in its
                            // database row, keyed by call id. Rebinding the row before the delay
                            // schedules another runnable, but the isNewEntry check then skips
                            // calls that are already cleared.
                            for (LinphoneCallLog callLog : item.getCalls()) {
                                if (callLog.isNewEntry()) {
                                    callLog.setIsNewEntry(false);
                                    // A database failure is logged and the loop goes on with the
                                    // next call.
                                    try {
                                        mSoftphoneManager.getCallManager().updateDBIntegerValue(callLog, "is_new_entry", "call_id", callLog.getCallId(), 0, mFragment);
                                    } catch (Exception e) {
                                        RtuLog.e("Recovered exception while marking call log entry as viewed: ", e);
                                    }
                                }
                            }
                        }
                    }, 1000);
                }
            }
        } else {
            // Entries that are not new are reset to white, undoing the grey of a recycled new row.
            vh.logItemView.setBackgroundColor(Color.WHITE);
        }

        // In edit mode the checkbox replaces the call button and mirrors the fragment's checked
        // list. setChecked here fires onItemCheckedListener whenever the box changes state.
        if (mFragment.isInEditMode()) {
            vh.selectCheckBox.setVisibility(View.VISIBLE);
            if ((mFragment.getCheckedItemsList() != null) && mFragment.getCheckedItemsList().contains(item)) {
                vh.selectCheckBox.setChecked(true);
            } else {
                vh.selectCheckBox.setChecked(false);
            }
            vh.ibCall.setVisibility(View.GONE);
        } else {
            vh.selectCheckBox.setVisibility(View.GONE);
            vh.ibCall.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Picks the icon from direction and status. Incoming calls that are Missed or Aborted show the
     * missed icon, Declined shows the declined icon, and any other incoming call shows the
     * incoming icon. Outgoing calls show the error icon only when Aborted with a reason other than
     * None, and the outgoing icon otherwise. A null view or log leaves the current icon unchanged.
     */
    private void setCallTypeIcon(ImageView view, LinphoneCallLog log) {
        if (log != null && view != null) {
            if (log.getDirection() == CallDirection.Incoming) {
                if (log.getStatus() == LinphoneCallLog.CallStatus.Aborted || log.getStatus() == LinphoneCallLog.CallStatus.Missed) {
                    view.setImageResource(ru.beldavo.rtuprototype.core.R.drawable.ic_calllog_missed);
                } else if (log.getStatus() == LinphoneCallLog.CallStatus.Declined) {
                    view.setImageResource(ru.beldavo.rtuprototype.core.R.drawable.ic_calllog_declined);
                } else {
                    view.setImageResource(ru.beldavo.rtuprototype.core.R.drawable.ic_calllog_incoming);
                }
            } else {
                if (log.getStatus() == LinphoneCallLog.CallStatus.Aborted && log.getReason() != LinphoneCallLog.CallReason.None) {
                    view.setImageResource(ru.beldavo.rtuprototype.core.R.drawable.ic_calllog_error);
                } else {
                    view.setImageResource(ru.beldavo.rtuprototype.core.R.drawable.ic_calllog_outgoing);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        final CustomCallLog item = mItems.get(position);
        if (item.isCall()) {
            return CALL_VIEW;
        }
        return MESSAGE_VIEW;
    }

    /**
     * Must match the two layouts inflated in getView and the ids 0 and 1 returned by
     * getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Counts the adapter's own list instead of ArrayAdapter's empty storage.
     */
    @Override
    public int getCount() {
        return mItems.size();
    }

}
