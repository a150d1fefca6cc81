/*
 * Holds a user profile as a parcelable and derives SIP registration parameters from it; the
 * profile is made of the login credentials, the auth node, the account data and the selected
 * terminal. The constructor copies from RtuProfile, then initDefaults fills empty values and
 * resolves the selected terminal id against the account's terminal map, falling back to a blank
 * terminal. Auth name and password come from the account when it has no terminals and from the
 * resolved terminal otherwise. Transport, server and port come from the account's current SIP
 * listener.
 */
package ru.beldavo.rtuprototype.core.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;

import org.linphone.core.PayloadType;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuSystemInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;

public class RtuProfileData implements Parcelable {
    private String mUserName = null;
    private String mPassword = null;
    private AuthNodeData mAuthNode = null;
    private RtuAccountData mAccountInfo = null;
    private String mSelectedTerminalId = null;
    /**
     * Resolved once in initDefaults and then cached; getTerminalText looks the terminal up again
     * instead.
     */
    private RtuTerminalData mTerminal = null;

    public RtuProfileData() {
        this(null);
    }

    public RtuProfileData(RtuProfile rtuProfile) {
        if (rtuProfile != null) {
            mUserName = rtuProfile.userName;
            mPassword = rtuProfile.password;
            mAuthNode = new AuthNodeData(rtuProfile.authNode);
            mAccountInfo = new RtuAccountData(rtuProfile.getAccountInfo());
            mSelectedTerminalId = rtuProfile.getSelectedTerminal();
            // Left null so that initDefaults resolves it after mAccountInfo and the selected id
            // have their defaults.
            mTerminal = null;
        }
        initDefaults();
    }

    private void initDefaults() {
        if (mUserName == null) {
            mUserName = "";
        }
        if (mPassword == null) {
            mPassword = "";
        }
        if (mAuthNode == null) {
            mAuthNode = new AuthNodeData();
        }
        if (mAccountInfo == null) {
            mAccountInfo = new RtuAccountData();
        }
        if (mSelectedTerminalId == null) {
            mSelectedTerminalId = "";
        }
        // This check comes last, so the lookup sees a non-null account and id;
        // findSelectedTerminal never returns null, so mTerminal is set from here on.
        if (mTerminal == null) {
            mTerminal = findSelectedTerminal();
        }
    }

    /**
     * Emptiness depends on the user name alone, whatever the other fields hold.
     */
    public boolean isEmpty() {
        return mUserName.isEmpty();
    }

    @NonNull
    public RtuTerminalData findSelectedTerminal() {
        // Exact key lookup. Example: an id of "" against terminals keyed "a" and "b" finds nothing
        // and returns a new blank terminal.
        RtuTerminalData terminal = mAccountInfo.getTerminals().get(mSelectedTerminalId);
        if (terminal == null) {
            terminal = new RtuTerminalData();
        }
        return terminal;
    }

    @NonNull
    public String getUserName() {
        return mUserName;
    }

    @NonNull
    public String getPassword() {
        return mPassword;
    }

    @NonNull
    public AuthNodeData getAuthNode() {
        return mAuthNode;
    }

    @NonNull
    public RtuAccountData getAccountInfo() {
        return mAccountInfo;
    }

    @NonNull
    public String getSelectedTerminal() {
        return mSelectedTerminalId;
    }

    @NonNull
    public String getSipId() {
        return mAccountInfo.getId();
    }

    @NonNull
    public String getAuthName() {
        // Without terminals this returns the account's name. Otherwise it returns the terminal's
        // user, which is the blank terminal's user when the selected id matched nothing.
        return !mAccountInfo.hasTerminals() ? mAccountInfo.getName() : mTerminal != null ? mTerminal.getUser() : "";
    }

    @NonNull
    public String getAuthPassword() {
        // Same choice as getAuthName, but for the password.
        return !mAccountInfo.hasTerminals() ? mAccountInfo.getPassword() : mTerminal != null ? mTerminal.getPassword() : "";
    }

    @NonNull
    public String getSipTransport() {
        // "" when the listener index is out of range, for example when the system data has no
        // listeners.
        RtuSystemInfo.SipListener listener = mAccountInfo.getCurrentSipListener();
        return listener != null ? listener.transport : "";
    }

    @NonNull
    public String getSipServer() {
        RtuSystemInfo.SipListener listener = mAccountInfo.getCurrentSipListener();
        return listener != null ? listener.server : "";
    }

    @NonNull
    public String getSipServerPort(Context context) {
        String port = null;
        // When this resource flag is set, the configured port is used and the listener's port is
        // ignored.
        if (context.getResources().getBoolean(R.bool.use_hardcoded_port)) {
            port = context.getResources().getString(R.string.hardcoded_port);
        } else {
            RtuSystemInfo.SipListener listener = mAccountInfo.getCurrentSipListener();
            // Falls back to "5060" when there is no current listener or its port string is empty.
            if (listener != null && !listener.port.isEmpty()) {
                port = listener.port;
            } else {
                port = "5060";
            }
        }
        return port;
    }

    @NonNull
    public String getVoicemailNumber() {
        String voicemailNumber = mAccountInfo != null ? mAccountInfo.getVoicemailNumber() : null;
        return voicemailNumber != null ? voicemailNumber : "";
    }

    public boolean hasTerminals() {
        return mAccountInfo != null ? mAccountInfo.hasTerminals() : false;
    }

    public String getTerminalText() {
        if (!hasTerminals()) {
            return "";
        }
        // Looks the terminal up again rather than using mTerminal. Versions that support advanced
        // terminals show the description, and other versions show the id.
        RtuTerminalData terminal = findSelectedTerminal();
        if (terminal != null) {
            if (mAccountInfo.getSystemInfo().getRtuVersion().isSupportAdvancedTerminals()) {
                return terminal.getDescription();
            } else {
                return terminal.getId();
            }
        }
        return "";
    }

    public boolean hasVideoSupportInTerminal() {
        // When the selected id matched nothing, this reads the flag of the blank fallback
        // terminal.
        return mTerminal != null ? mTerminal.isVideoEnabled() : false;
    }

    /**
     * Logs each Linphone codec's MIME name, then returns true on the first terminal video codec
     * whose name equals a Linphone MIME exactly. Example: terminal [H264] against Linphone [VP8,
     * H264] gives true.
     */
    public boolean matchVideoCodecs(List<PayloadType> linphoneVideoCodecs) {
        for (PayloadType code : linphoneVideoCodecs) {
            RtuLog.d("dbg", "linphoneVideoCode: " + code.getMime());
        }

        if (hasVideoSupportInTerminal()) {
            for (RtuTerminalInfo.Codec videoCodec : mTerminal.getVideoCodecs()) {
                for (PayloadType linphoneCodec : linphoneVideoCodecs) {
                    if (videoCodec.name.equals(linphoneCodec.getMime())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Deprecated
    public boolean nextListener() {
        // Moving the account's listener changes what getSipTransport, getSipServer and
        // getSipServerPort return.
        return mAccountInfo.nextListener();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUserName);
        dest.writeString(mPassword);
        dest.writeParcelable(mAuthNode, 0);
        dest.writeParcelable(mAccountInfo, 0);
        dest.writeString(mSelectedTerminalId);
        // The resolved terminal is parceled as is, and after reading it is resolved again only if
        // it comes back null.
        dest.writeParcelable(mTerminal, 0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("RtuProfileData {\n");
        sb.append("mUserName: ").append(mUserName).append("\n");
        // Only shows whether a password is set, and account data is left out of the string.
        sb.append("mPassword: ").append(mPassword.isEmpty() ? "<empty>" : "<specified>").append("\n");
        sb.append("mAuthNode: ").append(mAuthNode).append("\n");
        sb.append("}\n");
        return sb.toString();
    }

    public static final Parcelable.Creator<RtuProfileData> CREATOR = new Parcelable.Creator<RtuProfileData>() {
        public RtuProfileData createFromParcel(Parcel in) {
            // Begins from defaults, including an already resolved blank terminal, and then
            // overwrites every field in write order.
            RtuProfileData data = new RtuProfileData();
            data.mUserName = in.readString();
            data.mPassword = in.readString();
            data.mAuthNode = in.readParcelable(getClass().getClassLoader());
            data.mAccountInfo = in.readParcelable(getClass().getClassLoader());
            data.mSelectedTerminalId = in.readString();
            data.mTerminal = in.readParcelable(getClass().getClassLoader());
            data.initDefaults();
            return data;
        }

        public RtuProfileData[] newArray(int size) {
            return new RtuProfileData[size];
        }
    };
}
