package ru.beldavo.rtuprototype.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * RTU server version "major.minor[.build]" from the system info, and the API features it
 * implies. Parts that are missing or not numbers count as 0.
 * <ul>
 *     <li>1.8 brought advanced terminals (see AdvancedTerminalsActivity.start), but its servers
 *     do not list their services, so service checks pass on exactly 1.8;</li>
 *     <li>1.9 brought push (GCM) terminals, the new contact API with the "Favorite" group and
 *     the "VoiceMailForwarding" service name (older servers call it "VMS");</li>
 *     <li>1.9.2 brought instant messaging.</li>
 * </ul>
 */
public class RtuVersionInfo implements Parcelable {

    public int major;
    public int minor;
    public int build;

    public RtuVersionInfo(String version) {
        String[] parts = (version == null ? "" : version.trim()).split("\\.");
        major = parsePart(parts, 0);
        minor = parsePart(parts, 1);
        build = parsePart(parts, 2);
    }

    private static int parsePart(String[] parts, int index) {
        try {
            return index < parts.length ? Integer.parseInt(parts[index].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private boolean isAtLeast(int major, int minor, int build) {
        if (this.major != major) {
            return this.major > major;
        }
        if (this.minor != minor) {
            return this.minor > minor;
        }
        return this.build >= build;
    }

    public boolean is18() {
        return major == 1 && minor == 8;
    }

    public boolean is192() {
        return isAtLeast(1, 9, 2);
    }

    public boolean isSupportAdvancedTerminals() {
        return isAtLeast(1, 8, 0);
    }

    public boolean isSupportGcm() {
        return isAtLeast(1, 9, 0);
    }

    public boolean isSupportNewContactApi() {
        return isAtLeast(1, 9, 0);
    }

    public boolean isSupportFavoriteContacts() {
        return isAtLeast(1, 9, 0);
    }

    public boolean useOldVmsString() {
        return !isAtLeast(1, 9, 0);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + build;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Parcelable.Creator<RtuVersionInfo> CREATOR = new Parcelable.Creator<RtuVersionInfo>() {
        @Override
        public RtuVersionInfo createFromParcel(Parcel source) {
            return new RtuVersionInfo(source.readString());
        }

        @Override
        public RtuVersionInfo[] newArray(int size) {
            return new RtuVersionInfo[size];
        }
    };
}
