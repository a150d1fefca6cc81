/*
 * Holds the services a server reports, each a command with an optional number, and lets callers
 * look one up by command or by number. It also moves the whole list between Android components as
 * a Parcelable. Entries are appended through add and found by a linear scan where the first match
 * wins. The fixed-command getters are shortcuts over the command lookup. Each entry is written and
 * read as two strings in the same order, and the list is written as a generic list of those
 * entries.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.R;

public class RtuServicesInfo implements Parcelable {

	public static class ServiceInfo implements Parcelable {

		public final String number;
		public final String command;

		public ServiceInfo(String command, String number) {
			this.command = command;
			this.number = number;
		}

		public String toString() {
			// number is optional, so a service without one prints as just its command, e.g. "{
			// Forward }" rather than "{ Forward, 1234 }".
			if (number == null) {
				return "{ " + command + " }";
			} else {
				return "{ " + command + ", " + number + " }";
			}
		}

		public String displayName(Context context) {
			// Only the voicemail access command has a localized label; every other command is
			// shown as its raw string. command must not be null here.
			if (command.equals("VoiceMailBoxAccess")) {
				return context.getString(R.string.voicemail);
			}
			return command;
		}

		public static final Parcelable.Creator<ServiceInfo> CREATOR =
				new Parcelable.Creator<ServiceInfo>() {

					@Override
					public ServiceInfo createFromParcel(Parcel source) {
						// Read order must match writeToParcel: command first, then number.
						String command = source.readString();
						String number = source.readString();
						return new ServiceInfo(command, number);
					}

					@Override
					public ServiceInfo[] newArray(int size) {
						return new ServiceInfo[size];
					}
				};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(command);
			dest.writeString(number);
		}
	}

	private ArrayList<ServiceInfo> services = new ArrayList<ServiceInfo>();

	public void add(ServiceInfo serviceInfo) {
		RtuLog.d("adding service: " + serviceInfo);
		services.add(serviceInfo);
	}

	/**
	 * 
	 * @param command
	 * @return ServiceInfo or null if not found
	 */
	public ServiceInfo findServiceByCommand(String command) {
		// Scans in insertion order and returns the first matching entry, so a duplicate command
		// added later is never returned; every stored command must be non-null, since equals is
		// called on it.
		for (ServiceInfo serviceInfo : services) {
			if (serviceInfo.command.equals(command)) {
				return serviceInfo;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param number
	 * @return ServiceInfo or null if not found
	 */
	public ServiceInfo findServiceByNumber(String number) {
		for (ServiceInfo serviceInfo : services) {
			// Entries without a number are skipped, so a null argument never matches.
			if (serviceInfo.number != null && serviceInfo.number.equals(number)) {
				return serviceInfo;
			}
		}
		return null;
	}

	/**
	 * 
	 * @return ServiceInfo or null if not found
	 */
	public ServiceInfo getVoicemailBoxAccess() {
		return findServiceByCommand("VoiceMailBoxAccess");
	}
	
	/**
	 * 
	 * @return ServiceInfo or null if not found
	 */
	public ServiceInfo getVoicemailForwarding() {
		return findServiceByCommand("VoiceMailForwarding");
	}
	
	/**
	 * 
	 * @return ServiceInfo or null if not found
	 */
	public ServiceInfo getDoNotDistrurb() {
		return findServiceByCommand("DoNotDisturb");
	}
	
	/**
	 * 
	 * @return ServiceInfo or null if not found
	 */
	public ServiceInfo getCallForvard() {
		return findServiceByCommand("Forward");
	}

	public List<ServiceInfo> getServices() {
		// Returns the live list, so changes made by the caller alter this object.
		return services;
	}

	public static final Parcelable.Creator<RtuServicesInfo> CREATOR =
			new Parcelable.Creator<RtuServicesInfo>() {

				@Override
				public RtuServicesInfo createFromParcel(Parcel source) {
					RtuServicesInfo rsi = new RtuServicesInfo();
					// Replaces the empty default list with the one read from the parcel; the class
					// loader is needed to rebuild the ServiceInfo entries.
					rsi.services = source.readArrayList(getClass().getClassLoader());
					return rsi;
				}

				@Override
				public RtuServicesInfo[] newArray(int size) {
					return new RtuServicesInfo[size];
				}
			};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(services);
	}

}
