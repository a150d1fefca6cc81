/*
 * Describes a contact group read from a reply's command element, and can travel in a Parcel or be
 * serialized. parse treats any result tag as a failure and otherwise collects each direct child
 * named group. The list it returns is what RtuContactInfo.parse uses to resolve the group guid of
 * each contact.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.beldavo.rtuprototype.common.RtuLog;

public class RtuGroupInfo implements Serializable, Parcelable {
	public String guid;
	public String name;
	public long changeTime;
	public String type;
	
	public static ArrayList<RtuGroupInfo> parse(String response) throws RtuParserErrorException, RtuConnectionException, RtuCommandErrorException {
		ArrayList<RtuGroupInfo> groups = new ArrayList<RtuGroupInfo>();
		RtuCommandParser parser = new RtuCommandParser(response);
		String result = parser.getValueForTag("result");
		// Any result tag at all, even one reading "true", raises RtuCommandErrorException here; if
		// the reason tag is also absent, a RtuParserErrorException is thrown instead.
		if (result != null) {
			String reason = parser.getValueForTagOrThrow("reason");
			throw new RtuCommandErrorException(reason, parser.getMessage());
		}

		final String tag = "group";
		Element el = parser.getElement();
		NodeList childNodes = el.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (!n.getNodeName().equals(tag)) {
				continue;
			}
			RtuGroupInfo info = new RtuGroupInfo();
			Element child = (Element)n;
			info.guid = child.getAttribute("guid");
			info.name = child.getAttribute("name");
			try {
				// change_time is read as an integer; a missing attribute gives an empty string,
				// which fails to parse, is logged, and leaves 0.
				info.changeTime = Long.parseLong(child.getAttribute("change_time"));
			} catch (Exception e) {
				RtuLog.e("Invalid changeTime: "+child.getAttribute("change_time"));
				info.changeTime = 0;
			}
			info.type = child.getAttribute("type");
			groups.add(info);
		}
		return groups;
	}
	
	@Override
	public String toString() {
		String result = "{ ";
		result += guid + ", ";
		result += name + ", ";
		result += type + ", ";
		result += changeTime + " }";
		return result;
	}
	
	/**
	 * Returns the guid of the first group whose name matches exactly, or null if none does;
	 * calling equals on groupTitle lets group names be null.
	 */
	public static String findGroupGuidByName(List<RtuGroupInfo> groups,
			String groupTitle) {
		for (RtuGroupInfo group : groups) {
			if (groupTitle.equals(group.name)) {
				return group.guid;
			}
		}
		return null;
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
		dest.writeLong(changeTime);
	    dest.writeString(type);
	}
	
	public static final Parcelable.Creator<RtuGroupInfo> CREATOR
            = new Parcelable.Creator<RtuGroupInfo>() {
		        @Override
		        public RtuGroupInfo createFromParcel(Parcel in) {
		            return new RtuGroupInfo(in);
		        }

		        @Override
		        public RtuGroupInfo[] newArray(int size) {
		            return new RtuGroupInfo[size];
		        }
    };

    private RtuGroupInfo(Parcel in) {
    	guid = in.readString();
    	name = in.readString();
    	changeTime = in.readLong();
    	type = in.readString();
    }
 
    public RtuGroupInfo() {
    	
    }
}
