/*
 * Holds one terminal's settings, copied from an RtuTerminalInfo, so they can be passed across
 * process boundaries through a Parcel. The constructor copies the scalar fields and wraps the
 * codec lists and parameter map in unmodifiable copies. initDefaults then turns every remaining
 * null into an empty string or empty collection, so the @NonNull getters hold. writeToParcel and
 * CREATOR use the same fixed field order, and CREATOR calls initDefaults again after reading. No
 * setters exist, so an instance changes only while CREATOR fills it.
 */
package ru.beldavo.rtuprototype.core.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;
import ru.beldavo.rtuprototype.rtuconnection.UssdMenuInfo;

public class RtuTerminalData implements Parcelable {

    public static final String RTU_CLIENT = "RTUClient";
    public static final String LATENT_RTU_CLIENT = "LatentRTUClient";

    /**
     * Keys into the terminal parameter map; getUssdMenuInfo reads KEY_USSD_MENU.
     */
    public static final String KEY_USSD_MENU = "ussd_menu";
    public static final String KEY_EXTERNAL_API_CDR_URL = "external_api_cdr_url";
    public static final String KEY_EXTERNAL_API_BALANCE_URL = "external_api_balance_url";

    private String mId;
    private String mUser;
    private String mPassword;
    private String mType;
    private String mTtl;
    private String mDescription;
    private String mKind;
    private String mClientType;
    private String mDeviceId;
    private String mDeviceToken;
    private boolean mEnableReceivingCalls;
    private boolean mIsCreated;

    /**
     * After construction both lists are unmodifiable and never null; isAudioEnabled and
     * isVideoEnabled depend only on whether they are empty.
     */
    private List<RtuTerminalInfo.Codec> mAudioCodecs;
    private List<RtuTerminalInfo.Codec> mVideoCodecs;
    /**
     * Values are untyped objects, so each reader must check or cast the type it expects.
     */
    private Map<String, Object> mTerminalParameters;

    /**
     * Builds an empty instance: every string is "", so isEmpty is true. CREATOR also starts from
     * this and then overwrites the fields.
     */
    public RtuTerminalData() {
        this(null);
    }

    public RtuTerminalData(@Nullable RtuTerminalInfo terminalInfo) {
        // These two flags are never taken from terminalInfo; CREATOR is the only code that sets
        // them to anything else.
        mEnableReceivingCalls = true;
        mIsCreated = false;
        if(terminalInfo != null) {
            mId               = terminalInfo.id;
            mUser             = terminalInfo.user;
            mPassword         = terminalInfo.password;
            mType             = terminalInfo.type;
            mTtl              = terminalInfo.TTL;
            mDescription      = terminalInfo.desc;
            mKind             = terminalInfo.kind;
            mClientType       = terminalInfo.clientType;
            mDeviceId         = terminalInfo.deviceId;
            mDeviceToken      = terminalInfo.deviceToken;

            final List<RtuTerminalInfo.Codec> audioCodecs = terminalInfo.getAudioCodecs();
            if(audioCodecs != null) {
                // The copy detaches this list from terminalInfo's list, so later changes there do
                // not show here, and the wrapper makes it read-only for callers.
                mAudioCodecs = Collections.unmodifiableList(new ArrayList<>(audioCodecs));
            }
            final List<RtuTerminalInfo.Codec> videoCodecs = terminalInfo.getVideoCodecs();
            if(videoCodecs != null) {
                mVideoCodecs = Collections.unmodifiableList(new ArrayList<>(videoCodecs));
            }
            final Map<String, Object> terminalParams = terminalInfo.getParameters();
            if(terminalParams != null) {
                mTerminalParameters = Collections.unmodifiableMap(new HashMap<>(terminalParams));
            }
        }

        // Runs after copying so that null fields inside terminalInfo also become "" or empty
        // collections.
        initDefaults();
    }

    /**
     * Fills only null fields and never replaces a present value, so it is safe to run after both
     * the constructor and the parcel read.
     */
    private void initDefaults() {
        if(mId == null) {
            mId = "";
        }
        if(mUser == null) {
            mUser = "";
        }
        if(mPassword == null) {
            mPassword = "";
        }
        if(mType == null) {
            mType = "";
        }
        if(mTtl == null) {
            mTtl = "";
        }
        if(mDescription == null) {
            mDescription = "";
        }
        if(mKind == null) {
            mKind = "";
        }
        if(mClientType == null) {
            mClientType = "";
        }
        if(mDeviceId == null) {
            mDeviceId = "";
        }
        if(mDeviceToken == null) {
            mDeviceToken = "";
        }
        if(mAudioCodecs == null) {
            mAudioCodecs = Collections.unmodifiableList(new ArrayList<RtuTerminalInfo.Codec>(0));
        }
        if(mVideoCodecs == null) {
            mVideoCodecs = Collections.unmodifiableList(new ArrayList<RtuTerminalInfo.Codec>(0));
        }
        if(mTerminalParameters == null) {
            mTerminalParameters = Collections.unmodifiableMap(new HashMap<String, Object>());
        }
    }


    /**
     * Only the id decides this: a terminal with a user but a null or empty id counts as empty.
     */
    public boolean isEmpty() {
        return mId.isEmpty();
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
    public String getType() {
        return mType;
    }

    @NonNull
    public String getTtl() {
        return mTtl;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    public String getKind() {
        return mKind;
    }

    @NonNull
    public String getClientType() {
        return mClientType;
    }

    @NonNull
    public String getDeviceId() {
        return mDeviceId;
    }

    @NonNull
    public String getDeviceToken() {
        return mDeviceToken;
    }

    public boolean getEnableReceivingCalls() {
        return mEnableReceivingCalls;
    }

    public boolean isCreated() {
        return mIsCreated;
    }

    @NonNull
    public List<RtuTerminalInfo.Codec> getAudioCodecs() {
        return mAudioCodecs;
    }

    @NonNull
    public List<RtuTerminalInfo.Codec> getVideoCodecs() {
        return mVideoCodecs;
    }

    @NonNull
    public Map<String, Object> getTerminalParameters() {
        return mTerminalParameters;
    }

    /**
     * Returns null both when the key is absent and when the key maps to null.
     */
    @Nullable
    public Object getParameter(String tag) {
        if(!mTerminalParameters.containsKey(tag)) {
            return null;
        }
        return mTerminalParameters.get(tag);
    }

    @Nullable
    public String getStringParameter(String tag) {
        // Returns null for a value of any other type: an Integer 5 gives null, not "5".
        String result = null;
        if(mTerminalParameters.containsKey(tag)) {
            Object value = mTerminalParameters.get(tag);
            if(value instanceof String) {
                result = (String) value;
            }
        }
        return result;
    }


    /**
     * A stored value of the wrong type raises ClassCastException, which is logged, and null is
     * returned. A missing key returns null with no log.
     */
    @Nullable
    public UssdMenuInfo getUssdMenuInfo() {
        UssdMenuInfo result = null;
        try {
            result = (UssdMenuInfo) getParameter(KEY_USSD_MENU);
        } catch (Exception e) {
            RtuLog.e("Invalid ussd menu info", e);
        }

        return result;
    }

    public boolean isVideoEnabled() {
        return !mVideoCodecs.isEmpty();
    }

    public boolean isAudioEnabled() {
        return !mAudioCodecs.isEmpty();
    }

    @Override
    public String toString() {
        return "{ id = " + mId + ", username = " + mUser + ", password = " + mPassword + ", type = " + mType
                + ", TTL = " + mTtl + ", desc = " + mDescription + ", kind = " + mKind + ", clientType = " + mClientType
                + ", deviceId = " + mDeviceId + ", deviceToken: " + mDeviceToken + ", enableReceivingCalls: " + mEnableReceivingCalls + " }";
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in CREATOR exactly. A new field has to be added at
     * the same position in both, or every later field is read wrongly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mId);
        dest.writeString(mUser);
        dest.writeString(mPassword);
        dest.writeString(mType);
        dest.writeString(mTtl);
        dest.writeString(mDescription);
        dest.writeString(mKind);
        dest.writeString(mClientType);
        dest.writeString(mDeviceId);
        dest.writeString(mDeviceToken);
        dest.writeByte(mEnableReceivingCalls ? (byte) 1 : (byte) 0);
        dest.writeByte(mIsCreated ? (byte) 1 : (byte) 0);

        // Each codec and each parameter value must be a type that Parcel can write as a value.
        // Otherwise writing throws a RuntimeException.
        dest.writeList(mAudioCodecs);
        dest.writeList(mVideoCodecs);
        dest.writeMap(mTerminalParameters);
    }

    public static final Creator<RtuTerminalData> CREATOR = new Creator<RtuTerminalData>() {
        @Override
        public RtuTerminalData createFromParcel(Parcel source) {
            RtuTerminalData terminalData = new RtuTerminalData();

            terminalData.mId                     = source.readString();
            terminalData.mUser                   = source.readString();
            terminalData.mPassword               = source.readString();
            terminalData.mType                   = source.readString();
            terminalData.mTtl                    = source.readString();
            terminalData.mDescription            = source.readString();
            terminalData.mKind                   = source.readString();
            terminalData.mClientType             = source.readString();
            terminalData.mDeviceId               = source.readString();
            terminalData.mDeviceToken            = source.readString();
            // Any nonzero byte reads as true, which matches the 1/0 written above.
            terminalData.mEnableReceivingCalls   = source.readByte() != 0;
            terminalData.mIsCreated              = source.readByte() != 0;

            List<RtuTerminalInfo.Codec> audioCodecs = new ArrayList<>();
            // The Creator's class loader is used to rebuild the list and map elements, so their
            // classes must be visible to it.
            source.readList(audioCodecs, getClass().getClassLoader());
            terminalData.mAudioCodecs = Collections.unmodifiableList(audioCodecs);
            List<RtuTerminalInfo.Codec> videoCodecs = new ArrayList<>();
            source.readList(videoCodecs, getClass().getClassLoader());
            terminalData.mVideoCodecs = Collections.unmodifiableList(videoCodecs);
            Map<String, Object> terminalParams = new HashMap<>();
            source.readMap(terminalParams, getClass().getClassLoader());
            terminalData.mTerminalParameters = Collections.unmodifiableMap(terminalParams);

            // Runs again so that any null read back, such as a null string, becomes "" or an empty
            // collection.
            terminalData.initDefaults();
            return terminalData;
        }

        @Override
        public RtuTerminalData[] newArray(int size) {
            return new RtuTerminalData[size];
        }
    };
}
