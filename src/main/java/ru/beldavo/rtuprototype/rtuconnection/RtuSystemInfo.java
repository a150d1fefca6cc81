/*
 * Carries settings gathered from the server: its version, its SIP listeners, and the host and port
 * of two further servers. It moves them between Android components as a Parcelable. Listeners are
 * appended through addNewSipListener. getFavoriteGroupName depends on the version, so setVersion
 * or unparceling must have set it before that call. writeToParcel and CREATOR must keep the same
 * field order: listeners, version, then the two server and port pairs.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.model.RtuVersionInfo;

public class RtuSystemInfo implements Parcelable {
	public RtuVersionInfo rtuVersion;
	private final List<SipListener> mSipListeners = new ArrayList<SipListener>();

	public String awakeServer;
	public int awakePort;
	public String imServer;
	public int imPort;

	/** Use addNewSipListener(String, String, String) instead. */
	@Deprecated
	public void addNewSipListener(String server, String port) {
		// Goes through the deprecated two-argument SipListener, which fixes the transport to
		// "udp".
		mSipListeners.add(new SipListener(server, port));
	}
	
	public void addNewSipListener(String transport, String server, String port) {
		mSipListeners.add(new SipListener(transport, server, port));
	}

	public String getFavoriteGroupName() {
		// Returns null when the version reports no favorite-contacts support, otherwise the fixed
		// group name; rtuVersion must not be null.
		if (!rtuVersion.isSupportFavoriteContacts()) {
			return null;
		}
		return "Favorite";
	}
	
	public void setVersion(String sVersion) {
		this.rtuVersion = new RtuVersionInfo(sVersion);
	}

	public List<SipListener> getSipListeners() {
		// The live list is returned, so callers that add or remove entries change this object.
		return mSipListeners;
	}

	public static final Parcelable.Creator<RtuSystemInfo> CREATOR =
			new Parcelable.Creator<RtuSystemInfo>() {
				@Override
				public RtuSystemInfo createFromParcel(Parcel source) {
					RtuSystemInfo sysinfo = new RtuSystemInfo();
					// mSipListeners is final, so the unparceled entries are copied into the
					// existing list instead of replacing it.
					sysinfo.mSipListeners.addAll(source.readArrayList(getClass().getClassLoader()));
					sysinfo.rtuVersion = (RtuVersionInfo)source.readParcelable(
							getClass().getClassLoader());
					sysinfo.awakeServer = source.readString();
					sysinfo.awakePort = source.readInt();
					sysinfo.imServer = source.readString();
					sysinfo.imPort = source.readInt();
					return sysinfo;
				}

				@Override
				public RtuSystemInfo[] newArray(int size) {
					return new RtuSystemInfo[size];
				}
			};

	public static class SipListener implements Parcelable {
		public final String transport;
		public final String server;
		public final String port;
		
		/** Use SipListener(String, String, String) instead. */
		@Deprecated
		public SipListener(String server, String port) {
			// Equivalent to the three-argument constructor with transport "udp".
			this("udp", server, port);
		}
		
		public SipListener(String transport, String server, String port) {
			this.transport = transport;
			this.server = server;
			this.port = port;
		}

		public static final Parcelable.Creator<SipListener> CREATOR =
				new Parcelable.Creator<SipListener>() {

					@Override
					public SipListener createFromParcel(Parcel source) {
						// Reads transport, server and port in the order writeToParcel writes them.
						String tr = source.readString();
						String server = source.readString();
						String port = source.readString();
						return new SipListener(tr, server, port);
					}

					@Override
					public SipListener[] newArray(int size) {
						return new SipListener[size];
					}
				};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(transport);
			dest.writeString(server);
			dest.writeString(port);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(mSipListeners);
		dest.writeParcelable(rtuVersion, 0);
		dest.writeString(awakeServer);
		dest.writeInt(awakePort);
		dest.writeString(imServer);
		dest.writeInt(imPort);
	}
}
