/*
 * Parcelable holder for a map of terminal info keyed by id, plus a count of available terminals.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class RTUTerminals implements Parcelable {
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {

        // A presence byte comes first so a null map survives the round trip. createFromParcel
        // reads the byte, then reads the map only if the byte was nonzero, then reads the count,
        // in this same order.
        dest.writeByte((byte) (terminals != null ? 1 : 0));
        if (terminals != null)
            dest.writeMap(this.terminals);
        dest.writeInt(availableCount);
    }

    public static final Parcelable.Creator<RTUTerminals> CREATOR = new Parcelable.Creator<RTUTerminals>() {

        @Override
        public RTUTerminals createFromParcel(Parcel source) {
            RTUTerminals res = new RTUTerminals();
            if (source.readByte() != 0) {
                res.terminals = new HashMap<String, RtuTerminalInfo>();
                source.readMap(res.terminals, getClass().getClassLoader());
            }
            res.availableCount = source.readInt();

            return res;
        }

        @Override
        public RTUTerminals[] newArray(int size) {
            return new RTUTerminals[size];
        }

    };
    /**
     * Left null when no terminal data was given.
     */
    public Map<String, RtuTerminalInfo> terminals = null;
    public int availableCount = 0;
}
