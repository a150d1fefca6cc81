/*
 * Turns account info from the connection layer into a parcelable snapshot whose getters never
 * return null. The constructor copies fields from RtuAccountInfo and wraps system info, terminals
 * and services in their own data types. initDefaults then replaces each null string, map or nested
 * object with an empty value. After construction, nextListener is the only method that changes
 * state: it moves the SIP listener index that getCurrentSipListener reads. Feature checks combine
 * the RTU version from the system data with the presence of matching service entries, and
 * writeToParcel and CREATOR must keep the same field order.
 */
package ru.beldavo.rtuprototype.core.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

import ru.beldavo.rtuprototype.rtuconnection.RtuAccountInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuServicesInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;

public class RtuAccountData implements Parcelable {
    private String mId = null;
    private String mUser = null;
    private String mPassword = null;
    private String mUserCallerId = null;
    private String mName = null;
    private String mDomain = null;
    private int mAvailableTerminals;
    private RtuSystemData mSystemInfo = null;
    /**
     * Index into the system data's SIP listener list; it starts at 0, moves only through
     * nextListener and is carried through parceling.
     */
    private int mCurrentListener = 0;
    private String mSource = null;
    /**
     * Keys are copied unchanged from the source info's terminal map; the map is made unmodifiable
     * so callers of getTerminals cannot alter it.
     */
    private Map<String, RtuTerminalData> mTerminals = null;
    private String mPServedUser = null;
    private RtuServicesData mServices = null;

    private Document mDocument = null;

    public RtuAccountData(RtuAccountInfo rtuAccountInfo) {
        if (rtuAccountInfo != null) {
            mId = rtuAccountInfo.id;
            mUser = rtuAccountInfo.user;
            mPassword = rtuAccountInfo.password;
            mUserCallerId = rtuAccountInfo.user_caller_id;
            mName = rtuAccountInfo.name;
            mDomain = rtuAccountInfo.domain;
            mAvailableTerminals = rtuAccountInfo.availableTerminals;
            // Built even when systemInfo is null, because RtuSystemData treats null as empty data
            // with version "0.0".
            mSystemInfo = new RtuSystemData(rtuAccountInfo.systemInfo);
            mSource = rtuAccountInfo.source;
            if (rtuAccountInfo.getTerminals() != null) {
                // A HashMap has no defined iteration order, so firstTerminal is not tied to the
                // order the server listed terminals in.
                HashMap<String, RtuTerminalData> list = new HashMap<>();
                for (Map.Entry<String, RtuTerminalInfo> item : rtuAccountInfo.getTerminals().entrySet()) {
                    list.put(item.getKey(), new RtuTerminalData(item.getValue()));
                }
                mTerminals = Collections.unmodifiableMap(list);
            }
            mPServedUser = rtuAccountInfo.getPServedUser();
            // A null services info still yields an RtuServicesData with an empty list, so
            // mServices is set on this path.
            mServices = new RtuServicesData(rtuAccountInfo.getServicesInfo());
        }
        // Runs for null and non-null input alike, filling whatever the source left null; the two
        // int fields are not touched.
        initDefaults();
    }

    public RtuAccountData() {
        // Gives all strings as "", an empty terminal map, empty system and services data, and
        // listener index 0.
        this(null);
    }

    /**
     * Also called by CREATOR after parcel reads, which may return null for strings and nested
     * parcelables.
     */
    private void initDefaults() {
        if (mId == null) {
            mId = "";
        }
        if (mUser == null) {
            mUser = "";
        }
        if (mPassword == null) {
            mPassword = "";
        }
        if (mUserCallerId == null) {
            mUserCallerId = "";
        }
        if (mName == null) {
            mName = "";
        }
        if (mDomain == null) {
            mDomain = "";
        }
        if (mSystemInfo == null) {
            mSystemInfo = new RtuSystemData();
        }
        if (mSource == null) {
            mSource = "";
        }
        if (mTerminals == null) {
            mTerminals = Collections.unmodifiableMap(new HashMap<String, RtuTerminalData>());
        }
        if (mPServedUser == null) {
            mPServedUser = "";
        }
        if (mServices == null) {
            mServices = new RtuServicesData();
        }
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getUser() {
        return mUser;
    }

    @NonNull
    public String getPassword() {
        return mPassword;
    }

    @NonNull
    public String getUserCallerId() {
        return mUserCallerId;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getDomain() {
        return mDomain;
    }

    public int getAvailableTerminals() {
        return mAvailableTerminals;
    }

    @NonNull
    public RtuSystemData getSystemInfo() {
        return mSystemInfo;
    }

    @NonNull
    public String getSource() {
        return mSource;
    }

    @Nullable
    public RtuSystemInfo.SipListener getCurrentSipListener() {
        // Bounds check on the index, so an empty listener list gives null for any index. Example:
        // with 2 listeners, index 1 returns the second and index 2 returns null.
        return mCurrentListener >= 0 && mCurrentListener < mSystemInfo.getSipListeners().size()
                ? mSystemInfo.getSipListeners().get(mCurrentListener) : null;
    }

    public boolean hasTerminals() {
        return mTerminals.size() > 0;
    }

    @NonNull
    public Map<String, RtuTerminalData> getTerminals() {
        return mTerminals;
    }

    @NonNull
    public RtuTerminalData firstTerminal() {
        // Returns whichever value the map yields first; with several terminals that choice follows
        // HashMap order. With none, a new blank terminal is returned.
        for (RtuTerminalData terminal : mTerminals.values()) {
            return terminal;
        }
        return new RtuTerminalData();
    }

    @Deprecated
    public boolean nextListener() {
        // Cycles through the listeners and returns false on wrap-around. With 3 listeners: 0→1
        // true, 1→2 true, 2→0 false. With none, 0+1 >= 0 resets to 0 and returns false.
        if (mCurrentListener + 1 >= mSystemInfo.getSipListeners().size()) {
            mCurrentListener = 0;
            return false;
        } else {
            mCurrentListener++;
            return true;
        }
    }

    @NonNull
    public String getPServedUser() {
        return mPServedUser;
    }

    @Nullable
    public RtuServicesInfo.ServiceInfo findService(String number) {
        return mServices.findServiceByNumber(number);
    }

    @NonNull
    public String getVoicemailNumber() {
        RtuServicesInfo.ServiceInfo vmAccess = mServices.getVoicemailBoxAccess();
        // "" when the services hold no voicemail box access entry.
        return vmAccess != null ? vmAccess.number : "";
    }

    public boolean isDnDAvailable() {
        // An is18 version enables DND by itself; for other versions the service list must contain
        // a DoNotDisturb entry. The next two checks follow the same pattern.
        return mSystemInfo.getRtuVersion().is18() || mServices.getDoNotDistrurb() != null;
    }

    public boolean isCallForwardAvailable() {
        return mSystemInfo.getRtuVersion().is18() || mServices.getCallForvard() != null;
    }

    public boolean isVoiceMailForwardingAvailable() {
        return mSystemInfo.getRtuVersion().is18() || mServices.getVoicemailForwarding() != null;
    }

    public boolean isVoicemailBoxAccessAvailable() {
        return mServices.getVoicemailBoxAccess() != null;
    }

    public boolean isGcmAvailable() {
        return mSystemInfo.getRtuVersion().isSupportGcm();
    }

    public boolean isInstantMessagingAvailable() {
        // Unlike the checks above, this needs both the is192 version and an InstantMessaging
        // service entry.
        return mSystemInfo.getRtuVersion().is192() && mServices.getInstantMessaging() != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR field by field, or every later
        // value is read into the wrong field.
        dest.writeString(mId);
        dest.writeString(mUser);
        dest.writeString(mPassword);
        dest.writeString(mUserCallerId);
        dest.writeString(mName);
        dest.writeString(mDomain);
        dest.writeInt(mAvailableTerminals);
        dest.writeParcelable(mSystemInfo, 0);
        dest.writeString(mSource);
        dest.writeInt(mCurrentListener);
        dest.writeMap(mTerminals);
        dest.writeString(mPServedUser);
        dest.writeParcelable(mServices, 0);
    }

    public static final Parcelable.Creator<RtuAccountData> CREATOR = new Parcelable.Creator<RtuAccountData>() {
        public RtuAccountData createFromParcel(Parcel in) {
            // Starts from a fully defaulted object and then overwrites each field from the parcel.
            RtuAccountData data = new RtuAccountData();
            data.mId = in.readString();
            data.mUser = in.readString();
            data.mPassword = in.readString();
            data.mUserCallerId = in.readString();
            data.mName = in.readString();
            data.mDomain = in.readString();
            data.mAvailableTerminals = in.readInt();
            data.mSystemInfo = in.readParcelable(getClass().getClassLoader());
            data.mSource = in.readString();
            data.mCurrentListener = in.readInt();
            // Fills a fresh HashMap from the parcel and then wraps it, so the result matches the
            // unmodifiable map the constructor builds.
            HashMap<String, RtuTerminalData> list = new HashMap<>();
            in.readMap(list, getClass().getClassLoader());
            data.mTerminals = Collections.unmodifiableMap(list);
            data.mPServedUser = in.readString();
            data.mServices = in.readParcelable(getClass().getClassLoader());
            // Re-applies defaults for any string or parcelable that came back null.
            data.initDefaults();
            return data;
        }

        public RtuAccountData[] newArray(int size) {
            return new RtuAccountData[size];
        }
    };
}
