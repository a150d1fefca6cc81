package ru.beldavo.rtuprototype.rtuconnection;

import java.util.ArrayList;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One message in the user's voice mailbox. The GetVoicemailMessages answer lists them as
 * message{guid, from, timestamp (ms), duration (s), unread (true/false)} inside command; the
 * client reads guid, timestamp and unread.
 */
public class RtuVoicemailMessageInfo {

    /**
     * Newest message first.
     */
    public static final Comparator<RtuVoicemailMessageInfo> COMPARATOR = new Comparator<RtuVoicemailMessageInfo>() {
        @Override
        public int compare(RtuVoicemailMessageInfo lhs, RtuVoicemailMessageInfo rhs) {
            return Long.compare(rhs.mTimestamp, lhs.mTimestamp);
        }
    };

    private String mGuid;
    private long mTimestamp;
    private boolean mIsUnread;

    /**
     * A result other than "true" is a refusal; a missing field or a bad number fails the parse.
     */
    public static ArrayList<RtuVoicemailMessageInfo> parse(String response)
            throws RtuParserErrorException, RtuCommandErrorException {
        RtuCommandParser parser = new RtuCommandParser(response);
        parser.throwIfRefused();

        ArrayList<RtuVoicemailMessageInfo> messages = new ArrayList<RtuVoicemailMessageInfo>();
        NodeList list = parser.getElement().getElementsByTagName("message");
        for (int i = 0; i < list.getLength(); i++) {
            Element element = (Element) list.item(i);
            RtuVoicemailMessageInfo message = new RtuVoicemailMessageInfo();
            message.mGuid = parser.getValueForTagOrThrow(element, "guid");
            message.mIsUnread = Boolean.parseBoolean(parser.getValueForTagOrThrow(element, "unread"));
            try {
                message.mTimestamp = Long.parseLong(parser.getValueForTagOrThrow(element, "timestamp"));
            } catch (NumberFormatException e) {
                throw new RtuParserErrorException(response, "bad voicemail time: " + e.getMessage());
            }
            messages.add(message);
        }
        return messages;
    }

    public boolean equalsByGuid(RtuVoicemailMessageInfo other) {
        return other != null && mGuid != null && mGuid.equals(other.mGuid);
    }

    public boolean isUnread() {
        return mIsUnread;
    }
}
