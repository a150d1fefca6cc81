/*
 * Keeps a snapshot of server system info: the SIP listener list, the RTU version, and the awake
 * and IM servers with their ports. A null source gives an empty listener list, version "0.0",
 * empty server strings, ports of 0 and isEmpty true. The account data reads the version for its
 * feature checks and reads the listener list to pick the current SIP listener. Parceling writes
 * the fields in one fixed order, and CREATOR reads them in that order and re-applies defaults.
 */
package ru.beldavo.rtuprototype.core.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;

public class RtuSystemData implements Parcelable {
    /**
     * Set to false by any non-null source, even one with no listeners.
     */
    private boolean mIsEmpty = true;
    private List<RtuSystemInfo.SipListener> mSipListeners;
    private RtuVersionInfo mRtuVersion;
    private String mAwakeServer;
    /**
     * The ports are not defaulted and stay 0 when no source info is given.
     */
    private int mAwakePort;
    private String mImServer;
    private int mImPort;

    public RtuSystemData() {
        this(null);
    }

    public RtuSystemData(RtuSystemInfo rtuSystemInfo) {
        if (rtuSystemInfo != null) {
            mIsEmpty = false;
            List<RtuSystemInfo.SipListener> list = rtuSystemInfo.getSipListeners();
            if (list != null) {
                // Copied into a new list and wrapped, so neither this object nor its callers can
                // change the listeners another holder sees.
                mSipListeners = Collections.unmodifiableList(new ArrayList<>(list));
            }
            mRtuVersion = rtuSystemInfo.rtuVersion;
            mAwakeServer = rtuSystemInfo.awakeServer;
            mAwakePort = rtuSystemInfo.awakePort;
            mImServer = rtuSystemInfo.imServer;
            mImPort = rtuSystemInfo.imPort;
        }
        initDefaults();
    }

    private void initDefaults() {
        if (mSipListeners == null) {
            mSipListeners = Collections.unmodifiableList(new ArrayList<RtuSystemInfo.SipListener>(0));
        }
        if (mRtuVersion == null) {
            // The "0.0" placeholder keeps getRtuVersion non-null for the version checks in
            // RtuAccountData.
            mRtuVersion = new RtuVersionInfo("0.0");
        }
        if (mAwakeServer == null) {
            mAwakeServer = "";
        }
        if (mImServer == null) {
            mImServer = "";
        }
    }

    public boolean isEmpty() {
        return mIsEmpty;
    }

    @NonNull
    public List<RtuSystemInfo.SipListener> getSipListeners() {
        return mSipListeners;
    }

    @NonNull
    public RtuVersionInfo getRtuVersion() {
        return mRtuVersion;
    }

    @NonNull
    public String getAwakeServer() {
        return mAwakeServer;
    }

    public int getAwakePort() {
        return mAwakePort;
    }

    @NonNull
    public String getImServer() {
        return mImServer;
    }

    public int getImPort() {
        return mImPort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in createFromParcel one for one.
        dest.writeByte((byte) (mIsEmpty ? 1 : 0));
        dest.writeList(mSipListeners);
        dest.writeParcelable(mRtuVersion, 0);
        dest.writeString(mAwakeServer);
        dest.writeInt(mAwakePort);
        dest.writeString(mImServer);
        dest.writeInt(mImPort);
    }

    public static final Parcelable.Creator<RtuSystemData> CREATOR = new Parcelable.Creator<RtuSystemData>() {
        public RtuSystemData createFromParcel(Parcel in) {
            RtuSystemData data = new RtuSystemData();
            List<RtuSystemInfo.SipListener> list = new ArrayList<>();
            data.mIsEmpty = in.readByte() != 0;
            // The list is filled first and wrapped afterwards, unlike RtuServicesData; both work
            // because the wrapper is a view.
            in.readList(list, getClass().getClassLoader());
            data.mSipListeners = Collections.unmodifiableList(list);
            data.mRtuVersion = in.readParcelable(getClass().getClassLoader());
            data.mAwakeServer = in.readString();
            data.mAwakePort = in.readInt();
            data.mImServer = in.readString();
            data.mImPort = in.readInt();
            // Restores "0.0" and empty strings if the version or servers came back null.
            data.initDefaults();
            return data;
        }

        public RtuSystemData[] newArray(int size) {
            return new RtuSystemData[size];
        }
    };
}
