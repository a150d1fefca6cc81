/*
 * Builds contacts from a reply whose command element holds group elements, each listing contact
 * elements. The group list passed to parse must already hold every group the reply mentions, such
 * as one built by RtuGroupInfo.parse. A contact found under several groups is merged by guid into
 * one entry that holds all those groups. The class is Parcelable, and writeToParcel and the
 * private Parcel constructor must keep the same field order.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RtuContactInfo implements Parcelable {
	public String guid;
	public String name;
	public String number;
	public String jid;
	public String email;
	public long changeTime;
	
	public List<RtuGroupInfo> groups = new ArrayList<RtuGroupInfo>();
	
	private boolean isPredefine = false;
	private boolean isFavorite;
	
	public static List<RtuContactInfo> parse(String response, List<RtuGroupInfo> groups) throws RtuParserErrorException {
		RtuCommandParser parser = new RtuCommandParser(response);
		Element el = parser.getElement();

		List<RtuContactInfo> contacts = new ArrayList<RtuContactInfo>();
		
		NodeList childNodes = el.getChildNodes();
		for (int groupIndex = 0; groupIndex < childNodes.getLength(); groupIndex++) {
			Node n = childNodes.item(groupIndex);
			// Only direct children named group are read; whitespace text nodes and other elements
			// fail this name check.
			if (!n.getNodeName().equals("group")) {
				continue;
			}
			Element groupElement = (Element)n;
			String groupGuid = groupElement.getAttribute("guid");
			RtuGroupInfo groupInfo = findGroupInfoByGuid(groups, groupGuid);
			// A group guid that is missing from the supplied list aborts the whole parse rather
			// than skipping that group.
			if (groupInfo == null) {
				throw new RtuParserErrorException(response);
			}

			NodeList contactElements = n.getChildNodes();

			for (int i = 0; i < contactElements.getLength(); i++) {
				// Any element child counts as a contact whatever its tag name; only non-element
				// nodes such as whitespace are skipped.
				if (contactElements.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element child = (Element)contactElements.item(i);

				String guid = child.getAttribute("guid");
				// Example: if contact X appears under group A (type "4") and then under group B,
				// the first pass creates X, and the second finds it, overwrites its attributes and
				// appends B, giving groups [A, B].
				RtuContactInfo contact = findContactByGuid(contacts, guid);
				if (contact == null) {
					contact = new RtuContactInfo();
					contacts.add(contact);
					// The predefined flag is set only when the contact is first created, so it
					// depends on the group where the contact first appears.
					if(!groupInfo.type.equals("4")) {
						contact.setIsPredefine(true);
					}
				}
				
				// Attributes are overwritten on every occurrence, so values from the last group
				// win; a missing attribute reads as an empty string.
				contact.guid = guid;
				contact.name = child.getAttribute("name");
				contact.number = child.getAttribute("number");
				contact.jid = child.getAttribute("jid");
				contact.email = child.getAttribute("email");
				contact.changeTime = parseChangeTime(child.getAttribute("rc_change_time"));
				contact.groups.add(groupInfo);
			}
		}
		return contacts;
	}

	/**
	 * Tries the dotted pattern first and then the dashed one, in the device's default time zone;
	 * an empty or null value, or text neither pattern parses, yields 0. Each call makes a new
	 * formatter, so no formatter is shared between calls.
	 */
	private static long parseChangeTime(String changeTime) {
		if (!TextUtils.isEmpty(changeTime)) {
			Date changeDate = null;
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
				changeDate = sdf.parse(changeTime);
			} catch (ParseException e) {
			}
			if (changeDate == null) { 
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					changeDate = sdf.parse(changeTime);
				} catch (ParseException e) { 
				}
			}
			if (changeDate != null) {
				return changeDate.getTime();
			}
		}
		return 0;
	}
	
	public void setIsPredefine(boolean isPredefine) {
		this.isPredefine = isPredefine;
	}
	
	public boolean isPredefine() {
		return isPredefine;
	}
	
	public static RtuContactInfo findContactByGuid(List<RtuContactInfo> contacts, String guid) {
		for (RtuContactInfo info : contacts) {
			if (info.guid.equals(guid)) {
				return info;
			}
		}
		return null;
	}
	
	private static RtuGroupInfo findGroupInfoByGuid(List<RtuGroupInfo> groups, String guid) {
		for (RtuGroupInfo info : groups) {	
			if (info.guid.equals(guid)) {
				return info;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		String result = "{ ";
		result += guid + ", ";
		result += name + ", ";
		result += number + ", ";
		result += jid + ", ";
		result += email + ", ";
		result += changeTime + ", ";
		result += "{";
		for (RtuGroupInfo info : groups) {
			result += info + ", ";
		}
		result += "} }";
		return result;
	}
	
	/**
	 * Computed from the groups list, true when any group's name equals "Favorite" exactly; the
	 * isFavorite field is not read here.
	 */
	public boolean isFavorite() {
		for (RtuGroupInfo info : groups) {
			if (info.name.equals("Favorite")) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the private Parcel constructor.
		dest.writeString(guid);
		dest.writeString(name);
		dest.writeString(number);
	    dest.writeString(jid);
	    dest.writeString(email);
	    dest.writeLong(changeTime);
	    // Groups are written as a list and read back with this class's class loader, which
	    // rebuilds the RtuGroupInfo entries.
	    dest.writeList(groups);
	    dest.writeByte((byte) (isPredefine ? 1 : 0));
	    dest.writeByte((byte) (isFavorite ? 1 : 0));
		
	}
	
	public static final Parcelable.Creator<RtuContactInfo> CREATOR
	            = new Parcelable.Creator<RtuContactInfo>() {
	        @Override
	        public RtuContactInfo createFromParcel(Parcel in) {
	            return new RtuContactInfo(in);
	        }

	        @Override
	        public RtuContactInfo[] newArray(int size) {
	            return new RtuContactInfo[size];
	        }
	    };

	    private RtuContactInfo(Parcel in) {
	    	guid = in.readString();
	    	name = in.readString();
	    	number = in.readString();
	    	jid = in.readString();
	    	email = in.readString();
	    	changeTime = in.readLong();
	    	in.readList(groups,this.getClass().getClassLoader());
	    	isPredefine = in.readByte() != 0;
	    	isFavorite = in.readByte() != 0;
	    }
	    
	    /**
	     * Used by parse; every string field stays null until it is assigned.
	     */
	    public RtuContactInfo() {
	    	
	    }
		
}
