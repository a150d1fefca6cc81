/*
 * Describes an instant-message push payload, parsed from a push Bundle and passed between
 * components as a Parcelable. fromBundle reads the "aps" value as a JSON string and takes the
 * alert's loc-args array. From that array and the imLogin and eventId extras it builds the sender,
 * the text (second loc-args entry), an event id and a remote id. Any parse failure gives null
 * rather than an exception.
 */
package ru.beldavo.rtuprototype.core.gcm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class CloudImMessage implements Parcelable {

    public static final String LOC_ARGS_ARRAY = "loc-args";
    public static final String APS = "aps";
    public static final String ALERT_FIELD = "alert";
    private final String from;
    private final String message;
    private final long eventId;
    private static final String IM_LOGIN = "imLogin";
    private static final String EVENT_ID = "eventId";
    private final String remoteId;

    
    public static final Parcelable.Creator<CloudImMessage> CREATOR = new Parcelable.Creator<CloudImMessage>() {
        public CloudImMessage createFromParcel(Parcel in) {
            return new CloudImMessage(in);
        }

        public CloudImMessage[] newArray(int size) {
            return new CloudImMessage[size];
        }
    };
    
    private CloudImMessage(long eventId, String from, String remoteId, String message) {
        this.from = from;
        this.message = message;
        this.eventId = eventId;
        this.remoteId = remoteId;
    }
    
    /**
     * Fields are read in the same order writeToParcel writes them: from, message, eventId,
     * remoteId.
     */
    private CloudImMessage(Parcel in) {
        from = in.readString();
        message = in.readString();
        eventId = in.readLong();
        remoteId = in.readString();
    }

    public String getFrom() {
        return from;
    }

    public String getMessage() {
        return message;
    }
    
    /**
     * Returns null when "aps" is absent or any JSON step throws. For example, loc-args
     * ["u1","hello"] with no imLogin gives from and remoteId "u1" and message "hello".
     */
    public static CloudImMessage fromBundle(Bundle bundle) {
        CloudImMessage retValue = null;
        try {
            JSONArray json = null;
            String aps = bundle.getString(APS);
            if (aps != null) {
                json = new JSONObject(aps).getJSONObject(ALERT_FIELD).getJSONArray(LOC_ARGS_ARRAY);
            }

            if (json != null) {
                String imLogin = bundle.getString(IM_LOGIN);
                String from;
                if (imLogin != null) {
                    from = Utils.parseImNumber(imLogin);
                } else {
                    // no login given: take the sender from the first loc-args entry
                    from = json.getString(0);
                }
                // eventId stays 0 when the extra is missing or not a number; Long.valueOf(null)
                // throws and is caught here.
                long eventId = 0;
                try {
                    eventId = Long.valueOf(bundle.getString(EVENT_ID));
                } catch (Exception ex) {
                    RtuLog.e("incorrect eventId! ", ex);
                }
                RtuLog.d("CloudImMessage: eventId: " + eventId);
                RtuLog.d("CloudImMessage: from: " + from);
                RtuLog.d("CloudImMessage: imLogin: " + imLogin);
                // getString(1) throws if loc-args has fewer than two entries; the outer catch then
                // makes the result null.
                RtuLog.d("CloudImMessage: json.getString(1): " + json.getString(1));
                // remoteId keeps the raw imLogin, or the sender without one, while from holds the
                // parsed number.
                retValue = new CloudImMessage(eventId, from, imLogin != null ? imLogin : from, json.getString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(message);
        dest.writeLong(eventId);
        dest.writeString(remoteId);
    }

    /**
     * Returned boxed from the primitive field.
     */
    public Long getEventId() {
        return eventId;
    }

    public String getRemoteId() {
        return remoteId;
    }
}
