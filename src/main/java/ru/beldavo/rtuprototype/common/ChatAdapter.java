/*
 * Shows chat messages from a database cursor and call logs in one time-ordered list for a
 * ListView. updateCallPosition merges the two sources and stores the list positions taken by calls
 * in callPosition, and the index of each entry there is its index in calls. Every other method
 * turns a list position into a call index or a cursor row from that list. The cursor is shared
 * state that many methods move, so each one repositions it before reading. A message's view type
 * comes from its neighbours (direction, day boundary, adjacent call) and picks both the layout and
 * the margins, background and status shown.
 */
package ru.beldavo.rtuprototype.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovio.mayakmobile.demo.R;
import com.obvovio.rtu.im.db.IMProviderHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.GenericSoftphoneApplication;

public class ChatAdapter extends ArrayAdapter<Object> {

    /**
     * One view type per ViewType constant; the ordinals double as the adapter's view type ids, so
     * they must stay below this count.
     */
    private static final int LAYOUT_COUNT = ViewType.values().length;

    /**
     * Message rows in ascending event_time order; its position is moved by almost every method, so
     * read it only right after moving it.
     */
    private Cursor cursor;
    private Context context;

    private LayoutInflater inflater;
    private final SimpleDateFormat sdf;
    /**
     * Call logs in ascending timestamp order, as the merge in updateCallPosition expects.
     */
    private ArrayList<LinphoneCallLog> calls = new ArrayList<LinphoneCallLog>();
    /**
     * Ascending list positions occupied by calls; entry i is where calls.get(i) appears.
     */
    private ArrayList<Integer> callPosition = new ArrayList<Integer>();
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat dateFormatWithoutYear;

    /**
     * One millisecond after the newest message or call, whichever is later; recomputed on every
     * merge.
     */
    private long lastTime = 0;

    /**
     * The int argument goes to ArrayAdapter's resource constructor; rows are built by getView
     * here, not from that resource.
     */
    public ChatAdapter(Context context, Cursor c, int flags) {
        super(context, flags);
        this.context = context;
        this.cursor = c;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Time of day for message and call rows; the other two formatters label day separators.
        sdf = new SimpleDateFormat("HH:mm", getLocale());
        dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.date_format), getLocale());
        dateFormatWithoutYear = new SimpleDateFormat("dd MMMM", getLocale());
    }

    /**
     * Returns false only when both old and new cursors have rows and the new last event_time is
     * not later than the old one; a null or empty cursor on either side counts as new content. The
     * column index is looked up on the new cursor and used for both, so both must share a column
     * layout.
     */
    public boolean setCursor(Cursor cursor) {
        boolean hasNewMessage = true;

        if (this.cursor != null && cursor != null && this.cursor.getCount() > 0 && cursor.getCount() > 0) {
            this.cursor.moveToLast();
            cursor.moveToLast();
            int columnIndex = cursor.getColumnIndex("event_time");
            if (cursor.getLong(columnIndex) <= this.cursor.getLong(columnIndex)) {
                hasNewMessage = false;
            }
        }
        // The merge must be redone because call positions depend on the message rows.
        this.cursor = cursor;
        updateCallPosition();
        return hasNewMessage;
    }

    /**
     * Timestamp of the newest call, or 0 when there are no calls.
     */
    public long getLastCall() {
        return calls.isEmpty() ? 0L : calls.get(calls.size()-1).getTimestamp();
    }

    public void setCalls(List<LinphoneCallLog> logs) {
        calls.clear();
        calls.addAll(logs);
        updateCallPosition();
    }

    // Merges calls into the message list by timestamp and records the list positions taken by calls
    private void updateCallPosition() {
        // position is the merged list index being filled and i the next call to place.
        int position = 0, i = 0;
        long lastMessageTimestamp = 0, lastCallTimestamp = 0;
        callPosition.clear();
        if (cursor != null && cursor.getCount() > 0) {
            // Two-way merge: at each step either the next call or the current message takes the
            // position. A message whose event_time equals a call's timestamp is placed before it.
            // Example: messages at 10 and 30, call at 20: 10 is not after 20, so the cursor
            // advances (position 1); 30 is after 20, so the call gets position 1, giving
            // callPosition [1].
            if (calls.size() > 0) {
                cursor.moveToFirst();
                do {
                    if (cursor.getLong(cursor.getColumnIndex("event_time")) > calls.get(i).getTimestamp()) {
                        callPosition.add(position);
                        i++;
                    } else {
                        cursor.moveToNext();
                    }
                    position++;
                } while (!cursor.isAfterLast() && i < calls.size());
            }
            // moveToLast runs even when no calls were merged, so lastMessageTimestamp is always
            // read from the newest row.
            cursor.moveToLast();
            lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("event_time"));
        }

        if (calls.size() > 0) {
            lastCallTimestamp = calls.get(calls.size()-1).getTimestamp();
        }

        // Calls newer than every message go after the last message. Example: one message at 10 and
        // calls at 20 and 40 give callPosition [1, 2].
        while(i < calls.size()) {
            callPosition.add(position++);
            i++;
        }

        // Example: newest message 500, newest call 700 gives lastTime 701.
        lastTime = lastMessageTimestamp > lastCallTimestamp ? lastMessageTimestamp + 1 : lastCallTimestamp + 1;
        this.notifyDataSetChanged();
    }

    /**
     * Event time of the oldest message, or the current time when there are none.
     */
    public long getTime() {
        long res;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            res = cursor.getLong(cursor.getColumnIndex("event_time"));
        } else {
            res = System.currentTimeMillis();
        }
        return res;
    }

    /**
     * Returns the index into calls, or -1 when no call sits at that position.
     */
    private int getCallPosition(int position) {
        return callPosition.indexOf(position);
    }

    /**
     * Subtracts the calls placed before position; callPosition must be ascending for the early
     * return to be correct. Example: callPosition [1, 3] and position 2: the entry 3 is the first
     * greater one, at index 1, so row 2 - 1 = 1.
     */
    private int getCursorPosition(int position) {
        int res;
        for (int i=0; i<callPosition.size(); i++) {
            if (callPosition.get(i) > position) {
                res = position - i;
                return res;
            }
        }
        res = position - callPosition.size();
        return res;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // isLastDate asks whether the next item starts a new day; isFirstDate treats position
        // getCount() as a new day, so the final item is always last of its day.
        boolean isFirstDate = isFirstDate(position);
        boolean isLastDate = isFirstDate(position+1);

        // A recycled view is only reused for the same view type, which getItemViewType and
        // getViewTypeCount guarantee, so no re-inflation is needed.
        if (convertView == null) {
            if (getItemViewType(position) == ViewType.CALL.ordinal()) {
                convertView = newView(parent);
            } else {
                cursor.moveToPosition(getCursorPosition(position));
                convertView = newView(cursor,
                        parent,
                        isFirstDate,
                        isLastDate,
                        callPosition.contains(position-1),
                        callPosition.contains(position+1));
            }
        }

        if (getItemViewType(position) == ViewType.CALL.ordinal()) {
            convertView = bindView(convertView, context, getCallPosition(position), isFirstDate);
        } else {
            // The cursor is moved again because isFirstDate and getItemViewType have moved it
            // since.
            cursor.moveToPosition(getCursorPosition(position));
            bindView(convertView, context, cursor,
                    isFirstDate,
                    isLastDate,
                    callPosition.contains(position-1),
                    callPosition.contains(position+1));
        }

        return convertView;
    }

    /**
     * Call rows only; tvStatus, tvSms and messageContainer stay null in this holder.
     */
    public View newView(ViewGroup viewGroup) {
        ViewHolder viewHolder = new ViewHolder();

        View v = inflater.inflate(R.layout.chat_message_call, viewGroup, false);
        viewHolder.tvMessage = (TextView) v.findViewById(R.id.tvMessage);
        viewHolder.ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
        viewHolder.tvTime = (TextView) v.findViewById(R.id.tvTime);
        viewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
        viewHolder.ivRefresh = (ImageView) v.findViewById(R.id.icon_refresh);
        v.setTag(viewHolder);

        return v;
    }

    /**
     * position here is an index into calls, not a list position.
     */
    public View bindView(View view, Context context, int position, boolean isFirstDate) {
        View v = view;
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        LinphoneCallLog log = calls.get(position);
        boolean isIncoming = log.getDirection().equals(CallDirection.Incoming);
        String callMessage;
        // A missed call is labelled as missed whatever its direction; otherwise direction picks
        // the label.
        if (Utils.isMissed(log)) {
            callMessage = context.getString(R.string.message_missing_call);
        } else if (isIncoming) {
            callMessage = context.getString(R.string.message_incoming_call);
        } else {
            callMessage = context.getString(R.string.message_outgoing_call);
        }

        // Duration split into minutes and seconds, for example 125 gives "02:05".
        String durationMessage = context.getString(R.string.message_duration_call) +
                                 String.format("%02d:%02d", log.getCallDuration()/60, log.getCallDuration()%60);

        SpannableString spannableCallMessage = new SpannableString(callMessage + durationMessage);
        // Only the call label is bold; the duration text after it keeps the normal style.
        spannableCallMessage.setSpan(new StyleSpan(Typeface.BOLD), 0, callMessage.length(), 0);
        viewHolder.tvMessage.setText(spannableCallMessage);
        viewHolder.ivStatus.setImageResource(Utils.isMissed(log) ? R.drawable.ic_missed : isIncoming ? R.drawable.ic_incoming : R.drawable.ic_outbound);
        viewHolder.tvTime.setText(sdf.format(log.getTimestamp()));

        if (isFirstDate) {
            viewHolder.tvDate.setVisibility(View.VISIBLE);
            viewHolder.tvDate.setText(convertSimpleDayFormat(log.getTimestamp(), context));
        } else {
            viewHolder.tvDate.setVisibility(View.GONE);
        }


        return v;
    }

    /**
     * Only the outgoing layouts fill tvStatus, ivStatus and tvSms; incoming and deleted holders
     * leave them null, which is why bindView touches them only in the outgoing cases.
     */
    public View newView(Cursor cursor, ViewGroup viewGroup, boolean isFirstDate, boolean isLastDate, boolean isPreviousCall, boolean isNextCall) {
        ViewHolder viewHolder = new ViewHolder();
        ViewType type = ViewType.values()[getItemViewType(cursor, isFirstDate, isLastDate, isPreviousCall, isNextCall)];

        View v;
        switch (type) {
            case OUTGOING_STACKED:
            case OUTGOING:
                v = inflater.inflate(R.layout.chat_message_outgoing, viewGroup, false);
                viewHolder.tvStatus = (TextView) v.findViewById(R.id.tvStatus);
                viewHolder.ivStatus = (ImageView) v.findViewById(R.id.ivStatus);
                viewHolder.tvSms = (TextView) v.findViewById(R.id.tvSms);
                break;
            case INCOMING_STACKED:
            case INCOMING_STACKED_WITHOUT_TIME:
            case INCOMING_WITHOUT_TIME:
            case INCOMING:
                v = inflater.inflate(R.layout.chat_message_incoming, viewGroup, false);
                break;
            case DELETED:
                v = inflater.inflate(R.layout.chat_message_deleted, viewGroup, false);
                break;
            default:
                v = inflater.inflate(R.layout.chat_message_outgoing, viewGroup, false);
        }

        viewHolder.tvMessage = (TextView) v.findViewById(R.id.tvMessage);

        viewHolder.tvTime = (TextView) v.findViewById(R.id.tvTime);
        viewHolder.messageContainer = (LinearLayout) v.findViewById(R.id.messageContainer);
        viewHolder.tvDate = (TextView) v.findViewById(R.id.tvDate);
        viewHolder.ivRefresh = (ImageView)v.findViewById(R.id.icon_refresh);
        v.setTag(viewHolder);

        return v;
    }

    /**
     * Calls plus message rows; positions 0 to count - 1 cover both.
     */
    public int getCount() {
        return callPosition.size() + (cursor != null ? cursor.getCount() : 0);
    }

    public int getItemViewType(int position) {
        int viewType;
        if (callPosition.contains(position)) {
            viewType = ViewType.CALL.ordinal();
        } else {
            boolean isFirstDate = isFirstDate(position);
            boolean isLastDate = isFirstDate(position+1);
            cursor.moveToPosition(getCursorPosition(position));
            // The previous and next call flags tell the message whether a call row sits directly
            // beside it.
            viewType = getItemViewType(cursor, isFirstDate, isLastDate, callPosition.contains(position-1), callPosition.contains(position+1));
        }
        return viewType;
    }

    /**
     * For a message the shared cursor itself is returned, positioned on that row; read it before
     * any other adapter call moves it.
     */
    public Object getItem(int position) {
        Object res;
        if (callPosition.contains(position)) {
            res = calls.get(getCallPosition(position));

        } else {
            cursor.moveToPosition(getCursorPosition(position));
            res = cursor;
        }
        return res;
    }

    /**
     * Ids are positions, so they shift whenever the merge places items differently.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * The cursor must be on the row to classify; it is restored to that row after looking at its
     * neighbours. The neighbours are adjacent cursor rows, so a call between them is covered only
     * by the call flags.
     */
    private int getItemViewType(Cursor cursor, boolean isFirstDate, boolean isLastDate, boolean isPreviousCall, boolean isNextCall) {
        // At the first row this default makes an incoming message not stacked, and an outgoing one
        // treats the side as incoming.
        boolean stackedPrevious = isIncoming(cursor) ? false : true;
        boolean isDeleted = isDeleted(cursor);

        if (!cursor.isFirst()) {
            cursor.moveToPrevious();
            stackedPrevious = isIncoming(cursor);
            cursor.moveToNext();
        }

        // At the last row the same default ends a run: an incoming message keeps its time, an
        // outgoing one becomes OUTGOING.
        boolean stackedNext = isIncoming(cursor) ? false : true;

        if (!cursor.isLast()) {
            cursor.moveToNext();
            stackedNext = isIncoming(cursor);
            cursor.moveToPrevious();
        }


        ViewType type;
        // Incoming runs on one day with no call between: the first hides its time, middle ones are
        // stacked without time, and the last is stacked and shows the time. Example: three
        // incoming in a row at position 0 give INCOMING_WITHOUT_TIME,
        // INCOMING_STACKED_WITHOUT_TIME, INCOMING_STACKED.
        if (isIncoming(cursor)) {
            boolean hidden = stackedNext && !isLastDate && !isNextCall;
            if (!isFirstDate && stackedPrevious && !isPreviousCall) {
                type = hidden ? ViewType.INCOMING_STACKED_WITHOUT_TIME : ViewType.INCOMING_STACKED;
            } else {
                type = hidden ? ViewType.INCOMING_WITHOUT_TIME : ViewType.INCOMING;
            }
        } else {
           // Outgoing run: every message but the last of the run, of the day or before a call is
           // stacked; only the final one shows time and status.
           type = (!isNextCall && !stackedNext && !isLastDate) ? ViewType.OUTGOING_STACKED : ViewType.OUTGOING;
        }
        // The deleted flag overrides any direction-based type.
        if (isDeleted) type = ViewType.DELETED;
        return type.ordinal();
    }

    private static boolean isIncoming(Cursor cursor) {
        // The flag columns are ints where any nonzero value means true.
        int type = cursor.getInt(cursor.getColumnIndex("incoming"));
        return type != 0;
    }

    private static boolean isDeleted(Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndex("deleted"));
        return type != 0;
    }

    public int getViewTypeCount() {
        return LAYOUT_COUNT;
    }

    /**
     * Deleted rows only record the flag in the holder; none of their subviews are bound.
     */
    public void bindView(View view, Context context, Cursor cursor, boolean isFirstDate, boolean isLastDate,
                            boolean isPreviousCall, boolean isNextCall) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        if (isDeleted(cursor)) {
            viewHolder.isDeleted = true;
        } else {
            viewHolder.isDeleted = false;
            // Recycled views may still show the refresh icon from an unsent message, so it is
            // hidden first; setStatus shows it again if needed.
            if (viewHolder.ivRefresh != null) {
                viewHolder.ivRefresh.setVisibility(View.GONE);
            }
            viewHolder.id = cursor.getInt(cursor.getColumnIndex("_id"));
            viewHolder.tvMessage.setText(cursor.getString(cursor.getColumnIndex("message_text")));
            ViewType type = ViewType.values()[getItemViewType(cursor, isFirstDate, isLastDate, isPreviousCall, isNextCall)];
            Date time = new Date(cursor.getLong(cursor.getColumnIndex("event_time")));


            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 10dp converted to pixels; the negative margins below pull consecutive bubbles of a
            // run together.
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
            params.gravity = isIncoming(cursor) ? Gravity.LEFT : Gravity.RIGHT;


            // Unsent message: tapping it schedules a resend
            if (cursor.getInt(cursor.getColumnIndex("transaction_id")) == -1) {
                final long id = cursor.getLong(cursor.getColumnIndex("_id"));
                final String message = cursor.getString(cursor.getColumnIndex("message_text"));
                final String remoteId = cursor.getString(cursor.getColumnIndex("remote_id"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Needs the adapter to have been created with an Activity context.
                        Activity activity = (Activity) context;
                        ((GenericSoftphoneApplication) activity.getApplication()).getCorePoller().scheduleSendMessage(id, remoteId, message);
                        ContentValues cv = new ContentValues();
                        // Setting transaction_id to 0 makes the row stop counting as unsent, and
                        // the listener is dropped so a second tap cannot schedule the send again.
                        cv.put("transaction_id", 0);
                        IMProviderHelper.updateMessage(v.getContext(), String.valueOf(id), cv, null, null);
                        view.setOnClickListener(null);
                    }
                });
            } else {
                // Recycled views may carry a resend listener from an earlier row, so it is cleared
                // here.
                view.setOnClickListener(null);
                view.setClickable(false);
            }

            String number = cursor.getString(cursor.getColumnIndex("remote_id"));

            switch (type) {
                case INCOMING:
                    viewHolder.tvTime.setText(sdf.format(time));

                    params.setMargins( 0, 0, 0, offset );
                    viewHolder.messageContainer.setLayoutParams(params);
                    setBackground(context, viewHolder.messageContainer, R.drawable.im_incoming_selector);
                break;

                case INCOMING_WITHOUT_TIME:
                    viewHolder.tvTime.setVisibility(View.GONE);

                    params.setMargins( 0, 0, 0, -offset );
                    viewHolder.messageContainer.setLayoutParams(params);
                    setBackground(context, viewHolder.messageContainer, R.drawable.im_incoming_selector);
                    break;

                case INCOMING_STACKED_WITHOUT_TIME:

                    viewHolder.tvTime.setVisibility(View.GONE);

                    params.setMargins( 0, -offset, 0, -offset );
                    viewHolder.messageContainer.setLayoutParams(params);
                    setBackground(context, viewHolder.messageContainer, R.drawable.im_incoming_stacked_selector);
                    break;

                case INCOMING_STACKED:
                    viewHolder.tvTime.setText(sdf.format(time));
                    params.setMargins( 0, -offset, 0, 0 );
                    viewHolder.messageContainer.setLayoutParams(params);
                    setBackground(context, viewHolder.messageContainer, R.drawable.im_incoming_stacked_selector);
                break;

                case OUTGOING :
                    viewHolder.tvTime.setText(sdf.format(time));

                    params.setMargins( 0, -offset, 0, 0 );
                    viewHolder.messageContainer.setLayoutParams(params);

                    setBackground(context, viewHolder.messageContainer, R.drawable.im_outgoing_selector);

                    // Status views start invisible and setStatus reveals the ones that apply.
                    viewHolder.tvStatus.setVisibility(View.INVISIBLE);
                    viewHolder.ivStatus.setVisibility(View.INVISIBLE);
                    viewHolder.tvSms.setVisibility(isGSM(number) ? View.VISIBLE : View.GONE);
                    setStatus(viewHolder, cursor, context);
                    break;

                case OUTGOING_STACKED :
                    viewHolder.tvStatus.setVisibility(View.GONE);
                    viewHolder.ivStatus.setVisibility(View.GONE);
                    viewHolder.tvTime.setVisibility(View.GONE);

                    params.setMargins( 0, -offset, 0, -offset );
                    viewHolder.messageContainer.setLayoutParams(params);

                    setBackground(context, viewHolder.messageContainer, R.drawable.im_outgoing_stacked_selector);
                    viewHolder.tvSms.setVisibility(isGSM(number) ? View.VISIBLE : View.GONE);

                    // Stacked outgoing messages hide status, except an unsent one still shows its
                    // failure marker.
                    if (cursor.getInt(cursor.getColumnIndex("transaction_id")) == -1) {
                        setStatus(viewHolder, cursor, context);
                    }
                    break;

            }

            if (isFirstDate) {
                viewHolder.tvDate.setVisibility(View.VISIBLE);
                viewHolder.tvDate.setText(convertSimpleDayFormat(cursor.getLong(cursor.getColumnIndex("event_time")), context));
            } else {
                viewHolder.tvDate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View.setBackground exists only from API 16, so older devices use setBackgroundDrawable.
     */
    private void setBackground(Context context, View view, int res) {
        if (Utils.hasJellyBean()) {
            view.setBackground(Utils.getDrawable(context, res));
        } else {
            view.setBackgroundDrawable(Utils.getDrawable(context, res));
        }
    }

    /**
     * Truncates to midnight in the calendar's time zone so two times compare by day only.
     */
    private static void resetTime(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Reads the flag recorded at bind time; call rows keep the holder default of false.
     */
    public boolean isDeleted(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        return holder.isDeleted;
    }

    /**
     * Example: a time earlier today gives the "today" string, one from yesterday gives
     * "yesterday", one earlier this year gives day and month, and an older one uses the resource
     * date format with the year.
     */
    public String convertSimpleDayFormat(long val, Context context) {
        Calendar today = Calendar.getInstance();
        resetTime(today);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        resetTime(yesterday);
        Calendar dayBeforeYesterday = Calendar.getInstance();
        dayBeforeYesterday.add(Calendar.DAY_OF_YEAR, -2);
        Calendar firstDayOfTheYear = Calendar.getInstance();
        firstDayOfTheYear.set(Calendar.DAY_OF_YEAR, 1);
        resetTime(firstDayOfTheYear);

        return val > today.getTimeInMillis() ?
                context.getResources().getString(R.string.today) :
                val > yesterday.getTimeInMillis() ?
                        context.getResources().getString(R.string.yesterday) :
                        val > firstDayOfTheYear.getTimeInMillis() ?
                            dateFormatWithoutYear.format(val).toString() :
                            dateFormat.format(val).toString();
    }

    // True when the item at position starts a new day compared to the previous item
    private boolean isFirstDate(int position) {
        boolean res;
        // Position 0 always opens a day, and getCount() is reached only as position+1 of the final
        // item.
        if (position == 0 || position == getCount()) {
            return true;
        }

        Calendar time = Calendar.getInstance();
        if (callPosition.contains(position)) {
            time.setTime(new Date(calls.get(getCallPosition(position)).getTimestamp()));
        } else {
            cursor.moveToPosition(getCursorPosition(position));
            time.setTime(new Date(cursor.getLong(cursor.getColumnIndex("event_time"))));
        }

        Calendar timePrev = Calendar.getInstance();
        if (callPosition.contains(position-1)) {
            timePrev.setTime(new Date(calls.get(getCallPosition(position-1)).getTimestamp()));
        } else {
            cursor.moveToPosition(getCursorPosition(position-1));
            timePrev.setTime(new Date(cursor.getLong(cursor.getColumnIndex("event_time"))));
        }

        resetTime(time);
        resetTime(timePrev);
        res = !time.equals(timePrev);

        return res;
    }

    /**
     * Checks run in order: unsent first, then sent with is_new and event_id nonzero, then read
     * when is_new is 0; any other row only hides the time.
     */
    private void setStatus(ViewHolder viewHolder, Cursor cursor, Context context) {
        if (cursor.getInt(cursor.getColumnIndex("transaction_id")) == -1) {
            viewHolder.tvStatus.setVisibility(View.VISIBLE);
            viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.message_not_sent_color));
            viewHolder.tvStatus.setText(R.string.message_not_sent);
            viewHolder.ivStatus.setVisibility(View.VISIBLE);
            viewHolder.ivStatus.setImageResource(R.drawable.ic_not_sent);
            viewHolder.tvTime.setVisibility(View.GONE);
            viewHolder.ivRefresh.setVisibility(View.VISIBLE);
        } else if (cursor.getInt(cursor.getColumnIndex("is_new")) != 0 && cursor.getInt(cursor.getColumnIndex("event_id")) != 0) {
            viewHolder.tvStatus.setVisibility(View.VISIBLE);
            viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.outgoing_message_details_color));
            viewHolder.tvStatus.setText(R.string.message_sent);
            viewHolder.ivStatus.setVisibility(View.GONE);
            viewHolder.tvTime.setVisibility(View.VISIBLE);
            if (viewHolder.ivRefresh != null) {
                viewHolder.ivRefresh.setVisibility(View.GONE);
            }
        } else if (cursor.getInt(cursor.getColumnIndex("is_new")) == 0) {
            viewHolder.tvStatus.setVisibility(View.VISIBLE);
            viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.outgoing_message_details_color));
            viewHolder.tvStatus.setText(R.string.message_read);
            viewHolder.ivStatus.setVisibility(View.VISIBLE);
            viewHolder.ivStatus.setImageResource(R.drawable.ic_read);
            viewHolder.tvTime.setVisibility(View.VISIBLE);
            if (viewHolder.ivRefresh != null) {
                viewHolder.ivRefresh.setVisibility(View.GONE);
            }
        } else {
            viewHolder.tvTime.setVisibility(View.GONE);
        }
    }

    /**
     * The result controls the tvSms label; needs an Activity context like the resend listener.
     */
    private boolean isGSM(String login) {
        Activity activity = (Activity) context;
        return ((GenericSoftphoneApplication)activity.getApplication()).getCorePoller().isGSMLogin(login);
    }

    /**
     * Keeps the default locale only for Russian, English or Spanish, and falls back to US for any
     * other language.
     */
    private static Locale getLocale() {
        String lang = Locale.getDefault().getLanguage();
        boolean isKnownLang = lang.equals("ru") || lang.equals("en") || lang.equals("es");
        return isKnownLang ? Locale.getDefault() : Locale.US;
    }

    /**
     * Caches subviews per row; any view missing from the inflated layout stays null.
     */
    private static class ViewHolder {
        TextView tvStatus;
        TextView tvMessage;
        ImageView ivStatus;
        TextView tvTime;
        LinearLayout messageContainer;
        TextView tvDate;
        ImageView ivRefresh;
        TextView tvSms;
        int id;
        boolean isDeleted = false;
    }

    /**
     * Order matters because the ordinals are the view type ids reported to the list.
     */
    public enum ViewType {
        OUTGOING,  INCOMING, OUTGOING_STACKED, INCOMING_STACKED, INCOMING_WITHOUT_TIME, INCOMING_STACKED_WITHOUT_TIME, DELETED, CALL
    }

    /**
     * Returns a time after every shown item even if the clock is behind the newest stored
     * timestamp.
     */
    public long getLastTime() {
        return System.currentTimeMillis() > lastTime ? System.currentTimeMillis() : lastTime;
    }
}
