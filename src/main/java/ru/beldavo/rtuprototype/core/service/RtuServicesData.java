/*
 * Keeps an unmodifiable snapshot of the services offered to an account and finds entries by
 * command name or by number. mIsEmpty records whether source info was given at all, apart from
 * whether the list has entries. The named getters each search by one of the command constants
 * declared at the end. Parceling writes the flag and then the list, and CREATOR reads them in that
 * order.
 */
package ru.beldavo.rtuprototype.core.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.beldavo.rtuprototype.rtuconnection.RtuServicesInfo;

public class RtuServicesData implements Parcelable {
    /**
     * True only while no RtuServicesInfo was supplied; a supplied info with zero services still
     * sets it to false.
     */
    private boolean mIsEmpty = true;
    private List<RtuServicesInfo.ServiceInfo> mServices;

    public RtuServicesData() {
        this(null);
    }

    public RtuServicesData(RtuServicesInfo rtuServicesInfo) {
        if (rtuServicesInfo != null) {
            mIsEmpty = false;
            // Copies into a new list, so later changes to the source's list do not show here.
            mServices = Collections.unmodifiableList(new ArrayList<>(rtuServicesInfo.getServices()));
        }
        initDefaults();
    }

    private void initDefaults() {
        if (mServices == null) {
            // Gives an empty list for null input, so lookups then return null instead of failing.
            mServices = Collections.unmodifiableList(new ArrayList<RtuServicesInfo.ServiceInfo>(0));
        }
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    @Nullable
    public RtuServicesInfo.ServiceInfo findServiceByCommand(String command) {
        // A linear scan in list order; the first entry whose command equals the argument exactly
        // (case-sensitive) wins, and null means no match.
        for (RtuServicesInfo.ServiceInfo service : mServices) {
            if (service.command.equals(command)) {
                return service;
            }
        }
        return null;
    }

    @Nullable
    public RtuServicesInfo.ServiceInfo findServiceByNumber(String number) {
        for (RtuServicesInfo.ServiceInfo service : mServices) {
            // Entries without a number are skipped, and a null argument matches nothing because
            // String.equals(null) is false.
            if (service.number != null && service.number.equals(number)) {
                return service;
            }
        }
        return null;
    }

    @Nullable
    public RtuServicesInfo.ServiceInfo getVoicemailBoxAccess() {
        return findServiceByCommand(VOICEMAILBOXACCESS);
    }

    @Nullable
    public RtuServicesInfo.ServiceInfo getVoicemailForwarding() {
        return findServiceByCommand(VOICEMAILFORWARDING);
    }

    @Nullable
    public RtuServicesInfo.ServiceInfo getDoNotDistrurb() {
        return findServiceByCommand(DO_NOT_DISTURB);
    }

    @Nullable
    public RtuServicesInfo.ServiceInfo getCallForvard() {
        return findServiceByCommand(CALL_FORWARD);
    }

    @Nullable
    public RtuServicesInfo.ServiceInfo getInstantMessaging() {
        return findServiceByCommand(INSTANTMESSAGING);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stored as one byte, 1 for empty and 0 otherwise; CREATOR treats any non-zero byte as
        // true.
        dest.writeByte((byte) (mIsEmpty ? 1 : 0));
        dest.writeList(this.mServices);
    }

    public static final Parcelable.Creator<RtuServicesData> CREATOR = new Parcelable.Creator<RtuServicesData>() {
        public RtuServicesData createFromParcel(Parcel in) {
            RtuServicesData data = new RtuServicesData();
            data.mIsEmpty = in.readByte() != 0;
            List<RtuServicesInfo.ServiceInfo> list = new ArrayList<>();
            // The list is wrapped before it is filled; the unmodifiable wrapper is a view, so it
            // shows the items readList adds next.
            data.mServices = Collections.unmodifiableList(list);
            in.readList(list, getClass().getClassLoader());
            // Changes nothing here, since mServices was just set.
            data.initDefaults();
            return data;
        }

        public RtuServicesData[] newArray(int size) {
            return new RtuServicesData[size];
        }
    };

    /**
     * Command names compared with each entry's command field by findServiceByCommand. Five of them
     * back the named getters above.
     */
    public final static String VOICEMAILBOXACCESS = "VoiceMailBoxAccess";
    public final static String CALL_FORWARD = "Forward";
    public final static String DO_NOT_DISTURB = "DoNotDisturb";
    public final static String SAVEPROMPT = "SavePrompt";
    public final static String IVR = "IVR";
    public final static  String FOLLOWME = "FollowMe";
    public final static  String WEBTOFAX = "WebToFax";
    public final static String SPEEDDIAL = "SpeedDial";
    public final static  String REDIAL = "Redial";
    public final static String CONFERENCE = "Conference";
    public final static String HOLD = "Hold";
    public final static String TRANSFER = "Transfer";
    public final static String MPTYCONFERENCE = "MptyConference";
    public final static String CALLWAITING = "CallWaiting";
    public final static String CLIP = "CLIP";
    public final static String CLIR = "CLIR";
    public final static String QUERYFWD = "QueryFwd";
    public final static String QUERYSPEEDDIAL = "QuerySpeedDial";
    public final static String QUERYALARM = "QueryAlarm";
    public final static String QUERYSERVICELIST = "QueryServiceList";
    public final static  String MULTITERMINAL = "MultiTerminal";
    public final static String VOICEMAILFORWARDING = "VoiceMailForwarding";
    public final static String WEBCALLBACKORDER = "WebCallbackOrder";
    public final static String SUBSCRIBERPICKUP = "SubscriberPickUp";
    public final static String SUBSCRIBERAUTODIALCALLBACK = "SubscriberAutoDialCallBack";
    public final static String INSTANTMESSAGING = "InstantMessaging";
    public final static String CHATROOM_API = "ChatRoom API";
    public final static String VOTEPHONE = "VotePhone";
}
