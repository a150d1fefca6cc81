package ru.beldavo.rtuprototype.core.gcm;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push that is not an instant message: it wakes the softphone to renew its registration, as a
 * call is waiting. Its data is kept as it came.
 */
public class CloudMessage implements Parcelable {

    private final Bundle mData;

    private CloudMessage(Bundle data) {
        mData = data;
    }

    /**
     * Null for an instant-message push (it carries "aps" or "imLogin"), which CloudImMessage reads.
     */
    public static CloudMessage fromBundle(Bundle bundle) {
        if (bundle == null || bundle.containsKey(CloudImMessage.APS) || bundle.containsKey("imLogin")) {
            return null;
        }
        return new CloudMessage(new Bundle(bundle));
    }

    @Override
    public String toString() {
        return "CloudMessage" + mData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mData);
    }

    public static final Parcelable.Creator<CloudMessage> CREATOR = new Parcelable.Creator<CloudMessage>() {
        public CloudMessage createFromParcel(Parcel in) {
            return new CloudMessage(in.readBundle(CloudMessage.class.getClassLoader()));
        }

        public CloudMessage[] newArray(int size) {
            return new CloudMessage[size];
        }
    };
}
