/*
 * Takes an immutable snapshot of an AuthNode so it can be passed around as a Parcelable. The
 * constructor copies each list into a fresh unmodifiable list and copies each scalar field.
 * initDefaults then replaces every missing list or string with an empty one, so the @NonNull
 * getters never return null. writeToParcel and CREATOR must handle the fields in exactly the same
 * order, because the parcel carries no field names. CREATOR rebuilds an instance by overwriting
 * the fields of a default one and running initDefaults again.
 */
package ru.beldavo.rtuprototype.core.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.beldavo.rtuprototype.model.AuthNode;

public class AuthNodeData implements Parcelable {

    private List<String> mPrefixList;

    private List<AuthNode.ServerInfo> mServerList;

    private String mDomain;

    private String mName;

    private String mText;

    /**
     * These three initial values apply only when no node is given: a default instance is hidden,
     * is not a user node and has no manually entered domain.
     */
    private boolean mIsManualInputDomain = false;

    private boolean mIsHidden = true;

    private boolean mIsUserNode = false;

    private String mWorkingServer;

    public AuthNodeData(@Nullable AuthNode node) {
        if (node != null) {
            if (node.getPrefixList() != null) {
                // Copying before wrapping means later changes to the node's own list do not show
                // through here, and callers of the getter cannot modify the snapshot.
                mPrefixList = Collections.unmodifiableList(new ArrayList<>(node.getPrefixList()));
            }
            if (node.getServerList() != null) {
                mServerList = Collections.unmodifiableList(new ArrayList<>(node.getServerList()));
            }
            mDomain = node.getDomain();
            mName = node.getName();
            mText = node.getText();
            mIsManualInputDomain = node.isManualInputDomain();
            mIsHidden = node.isHidden();
            mIsUserNode = node.isUserNode();
            mWorkingServer = node.getWorkingServer();
        }
        // Runs for both a null node and a partly filled one; for example, a node whose getName()
        // returns null yields getName() equal to "".
        initDefaults();
    }

    public AuthNodeData() {
        this(null);
    }

    private void initDefaults() {
        if (mPrefixList == null) {
            mPrefixList = Collections.unmodifiableList(new ArrayList<String>(0));
        }
        if (mServerList == null) {
            mServerList = Collections.unmodifiableList(new ArrayList<AuthNode.ServerInfo>(0));
        }
        if (mDomain == null) {
            mDomain = "";
        }
        if (mName == null) {
            mName = "";
        }
        if (mText == null) {
            mText = "";
        }
        if (mWorkingServer == null) {
            mWorkingServer = "";
        }
    }

    @NonNull
    public List<String> getPrefixList() {
        return mPrefixList;
    }

    @NonNull
    public List<AuthNode.ServerInfo> getServerList() {
        return mServerList;
    }

    @NonNull
    public String getDomain() {
        return mDomain;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getText() {
        return mText;
    }

    public boolean isManualInputDomain() {
        return mIsManualInputDomain;
    }

    public boolean isHidden() {
        return mIsHidden;
    }

    public boolean isUserNode() {
        return mIsUserNode;
    }

    @NonNull
    public String getWorkingServer() {
        return mWorkingServer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of writes here is the wire format; a field added or moved here must be added
        // or moved at the same point in createFromParcel.
        dest.writeStringList(this.mPrefixList);
        // Parcel.writeList writes each element through writeValue, so every ServerInfo must be of
        // a type writeValue supports, such as a Parcelable or Serializable.
        dest.writeList(this.mServerList);
        dest.writeString(this.mDomain);
        dest.writeString(this.mName);
        dest.writeString(this.mText);
        // Each boolean travels as one byte, 1 for true and 0 for false; the reader treats any
        // non-zero byte as true.
        dest.writeByte(this.mIsManualInputDomain ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsHidden ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mIsUserNode ? (byte) 1 : (byte) 0);
        dest.writeString(this.mWorkingServer);
    }

    public static final Creator<AuthNodeData> CREATOR = new Creator<AuthNodeData>() {
        @Override
        public AuthNodeData createFromParcel(Parcel source) {
            List<String> prefixes = new ArrayList<String>();
            List<AuthNode.ServerInfo> infos = new ArrayList<AuthNode.ServerInfo>();
            // Starts from a default instance; its initial list and string values are all
            // overwritten below.
            AuthNodeData parcelledNode = new AuthNodeData();
            source.readStringList(prefixes);
            parcelledNode.mPrefixList = Collections.unmodifiableList(prefixes);
            // The class loader lets the parcel resolve the ServerInfo class while it unmarshals
            // the list.
            source.readList(infos, getClass().getClassLoader());
            parcelledNode.mServerList = Collections.unmodifiableList(infos);
            parcelledNode.mDomain = source.readString();
            parcelledNode.mName = source.readString();
            parcelledNode.mText = source.readString();
            parcelledNode.mIsManualInputDomain = source.readByte() != 0;
            parcelledNode.mIsHidden = source.readByte() != 0;
            parcelledNode.mIsUserNode = source.readByte() != 0;
            parcelledNode.mWorkingServer = source.readString();
            // Needed again because readString returns null for a null string in the parcel, which
            // would otherwise reach the non-null getters.
            parcelledNode.initDefaults();
            return parcelledNode;
        }

        @Override
        public AuthNodeData[] newArray(int size) {
            return new AuthNodeData[size];
        }
    };
}
