/*
 * Assembles the text of one request by appending to a single StringBuilder in call order. Nothing
 * checks that order, so the caller must authorize before the command and call end before build, or
 * the XML comes out malformed. Each public command method opens a command element, adds its
 * parameters through value, which escapes the text and drops nulls, and then closes the element.
 * Repeated parameters become sibling elements with the same tag. A builder is not reset by build,
 * so later calls keep appending to the same text.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import java.util.List;
import java.util.Locale;

import ru.beldavo.rtuprototype.model.RtuVersionInfo;

/**
 * Builds the XML body of one RTU API request:
 * <pre>
 * &lt;Root&gt;
 *   &lt;auth&gt;&lt;login/&gt;&lt;password/&gt;&lt;domain/&gt;[&lt;new_password/&gt;]&lt;/auth&gt;
 *   &lt;command name="GetUser"&gt;...parameters...&lt;/command&gt;
 * &lt;/Root&gt;
 * </pre>
 * Usage: makeRequest().authorize(...).someCommand(...).end().build(). Null values are left out.
 */
public class RtuRequestBuilder {

    /**
     * The XML declaration and the opening Root are written when the builder is constructed, so
     * every request starts with them.
     */
    private final StringBuilder mXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>");

    public static RtuRequestBuilder makeRequest() {
        return new RtuRequestBuilder();
    }

    public RtuRequestBuilder authorize(String login, String password, String domain) {
        // value drops the null new password, so a plain login writes no new_password element.
        return authorizeWithNewPassword(login, password, null, domain);
    }

    public RtuRequestBuilder authorizeWithNewPassword(String login, String password, String newPassword, String domain) {
        mXml.append("<auth>");
        // The tags are written in the fixed order login, password, domain, new_password, which
        // differs from the order of the method's arguments.
        value("login", login).value("password", password).value("domain", domain).value("new_password", newPassword);
        mXml.append("</auth>");
        return this;
    }

    public RtuRequestBuilder end() {
        // end does not close a command that is still open; each command method closes its own.
        mXml.append("</Root>");
        return this;
    }

    public String build() {
        // build can be called at any time; called before end, it returns text without the closing
        // Root.
        return mXml.toString();
    }

    // commands

    public RtuRequestBuilder getUser() {
        // A command without parameters comes out as <command name="GetUser"></command>.
        return command("GetUser").close();
    }

    public RtuRequestBuilder getSystemInfo() {
        return command("GetSystemInfo").close();
    }

    public RtuRequestBuilder getContactList() {
        return command("GetContactList").close();
    }

    public RtuRequestBuilder getContactListForGroups(List<RtuGroupInfo> groups) {
        // Two groups with guids a and b give <group_guid>a</group_guid><group_guid>b</group_guid>.
        // An empty list gives a command with no group_guid at all, and a group whose guid is null
        // adds nothing.
        command("GetContactListForGroups");
        for (RtuGroupInfo group : groups) {
            value("group_guid", group.guid);
        }
        return close();
    }

    public RtuRequestBuilder getContactList2(long timestamp) {
        // A timestamp of 0 is written as <timestamp>0</timestamp>.
        return command("GetContactList2").value("timestamp", String.valueOf(timestamp)).close();
    }

    public RtuRequestBuilder createGroupContact(String name) {
        return command("CreateGroupContact").value("name", name).close();
    }

    public RtuRequestBuilder deleteGroupContact(String groupGuid) {
        return command("DeleteGroupContact").value("group_guid", groupGuid).close();
    }

    public RtuRequestBuilder editGroupContact(String groupGuid, String name) {
        return command("EditGroupContact").value("group_guid", groupGuid).value("name", name).close();
    }

    public RtuRequestBuilder getVCard(String contactGuid) {
        return command("GetVCard").value("contact_guid", contactGuid).close();
    }

    public RtuRequestBuilder createContact(String contactGuid, String groupGuid, String name, String number,
                                           String email, String jid, String vcard) {
        // contact_guid and group_guid come before the contact fields, which contact appends in the
        // order name, number, email, jid, vcard.
        command("CreateContact").value("contact_guid", contactGuid).value("group_guid", groupGuid);
        return contact(name, number, email, jid, vcard).close();
    }

    public RtuRequestBuilder addContactToGroup(String contactGuid, String groupGuid) {
        return command("AddContactToGroup").value("contact_guid", contactGuid).value("group_guid", groupGuid).close();
    }

    public RtuRequestBuilder deleteContact(String groupGuid, String contactGuid) {
        // The tags are written as contact_guid then group_guid, the opposite of the order of the
        // method's arguments.
        return command("DeleteContact").value("contact_guid", contactGuid).value("group_guid", groupGuid).close();
    }

    public RtuRequestBuilder editContact(String contactGuid, String name, String number, String email, String jid,
                                         String vcard) {
        command("EditContact").value("contact_guid", contactGuid);
        return contact(name, number, email, jid, vcard).close();
    }

    public RtuRequestBuilder getUserTerminal() {
        return command("GetUserTerminal").close();
    }

    public RtuRequestBuilder createUserTerminal(String title, boolean active, String deviceToken) {
        // String.valueOf writes active as true or false.
        return command("CreateUserTerminal").terminal(title, active, deviceToken).close();
    }

    public RtuRequestBuilder editUserTerminal(String terminalId, String title, boolean active, String deviceToken) {
        return command("EditUserTerminal").value("terminal_id", terminalId).terminal(title, active, deviceToken).close();
    }

    public RtuRequestBuilder deleteUserTerminal(String terminalId) {
        return command("DeleteUserTerminal").value("terminal_id", terminalId).close();
    }

    public RtuRequestBuilder getCallForwardingSettings() {
        return command("GetCallForwardingSettings").close();
    }

    /**
     * The voicemail forwarding service name depends on the server version.
     */
    public RtuRequestBuilder createCallForwardingSettings(List<RtuCallForwardingInfo> list, RtuVersionInfo version) {
        command("CreateCallForwardingSettings");
        for (RtuCallForwardingInfo info : list) {
            // The service name is worked out again for each rule, from the same version every
            // time; forwarding maps it according to the rule type.
            forwarding(info, RtuCallForwardingInfo.getVmsString(version));
        }
        return close();
    }

    /**
     * Edits keep the service the server already has for each guid.
     */
    public RtuRequestBuilder editCallForwardingSettings(List<RtuCallForwardingInfo> list) {
        command("EditCallForwardingSettings");
        for (RtuCallForwardingInfo info : list) {
            // A null service name makes forwarding leave out the service element for every rule.
            forwarding(info, null);
        }
        return close();
    }

    public RtuRequestBuilder deleteCallForwardingSettings(List<RtuCallForwardingInfo> list) {
        command("DeleteCallForwardingSettings");
        for (RtuCallForwardingInfo info : list) {
            // Only the guid of each rule is sent; an empty list gives a command with no guid
            // element.
            value("guid", info.getGuid());
        }
        return close();
    }

    public RtuRequestBuilder editDoNotDisterbSettings(String guid, boolean enabled) {
        // enabled is written as the text true or false.
        return command("EditDoNotDisturb").value("guid", guid).value("enabled", String.valueOf(enabled)).close();
    }

    public RtuRequestBuilder getMissedCalls() {
        return command("GetMissedCalls").close();
    }

    public RtuRequestBuilder deleteMissedCalls(List<String> guids) {
        command("DeleteMissedCalls");
        for (String guid : guids) {
            value("guid", guid);
        }
        return close();
    }

    public RtuRequestBuilder getVoicemailMessages() {
        return command("GetVoicemailMessages").close();
    }

    public RtuRequestBuilder getIMLoginForNumber(String number) {
        return command("GetIMLoginForNumber").value("number", number).close();
    }

    // helpers

    private RtuRequestBuilder command(String name) {
        // The command name goes into the attribute without escaping; every caller in this class
        // passes a fixed literal.
        mXml.append("<command name=\"").append(name).append("\">");
        return this;
    }

    private RtuRequestBuilder close() {
        mXml.append("</command>");
        return this;
    }

    private RtuRequestBuilder contact(String name, String number, String email, String jid, String vcard) {
        return value("name", name).value("number", number).value("email", email).value("jid", jid).value("vcard", vcard);
    }

    private RtuRequestBuilder terminal(String title, boolean active, String deviceToken) {
        return value("title", title).value("active", String.valueOf(active)).value("device_token", deviceToken);
    }

    /**
     * One AdditionalForwarding element, in the same shape the server answers with. A null service
     * is left out.
     */
    private void forwarding(RtuCallForwardingInfo info, String vmsService) {
        String service = null;
        // The service is chosen from the rule type only when a service name is given: DND becomes
        // DoNotDisturb, the voicemail type takes vmsService, and any other type becomes Forward. A
        // rule with a null type gets no service element even on create.
        if (vmsService != null && info.getType() != null) {
            switch (info.getType()) {
                case DND: service = "DoNotDisturb"; break;
                case VOICE_MAIL_CALL_FORWARDING: service = vmsService; break;
                default: service = "Forward"; break;
            }
        }
        mXml.append("<AdditionalForwarding>");
        // is_default is written as 1 or 0 but enabled as true or false. The state element is left
        // out when the condition is null. timeout is always written, so an unanswered timer of 20
        // gives <timeout>20</timeout>.
        value("guid", info.getGuid()).value("service", service)
                .value("priority", String.valueOf(info.getPriority()))
                .value("is_default", info.isDefault() ? "1" : "0")
                .value("enabled", String.valueOf(info.isEnabled()))
                .value("state", info.getCondition() == null ? null : info.getCondition().getConditionAsString())
                .value("forward", info.getToNumber())
                .value("timeout", String.valueOf(info.getUnansweredTimer()))
                .value("source", info.getFromNumber());
        // The schedule element is written even when both time and days are switched off.
        mXml.append("<schedule>");
        value("time_enabled", String.valueOf(info.isTimeEnabled()))
                .value("time_from", info.getFromTime()).value("time_to", info.getToTime())
                .value("days_enabled", String.valueOf(info.isDaysEnabled()));
        // One element is written for each week day constant, named by the constant in lower case,
        // with the value true or false. Locale.ROOT keeps the tag names the same under locales
        // whose lower-case rules differ.
        for (RtuCallForwardingInfo.CallForwardingWeekDays day : RtuCallForwardingInfo.CallForwardingWeekDays.values()) {
            value(day.name().toLowerCase(Locale.ROOT), String.valueOf(info.hasCallForwardingWeekDay(day)));
        }
        mXml.append("</schedule></AdditionalForwarding>");
    }

    private RtuRequestBuilder value(String tag, String value) {
        // A null value drops the whole element, while an empty string still writes <tag></tag>.
        if (value != null) {
            // Tag names are not escaped; they come only from literals in this class or from week
            // day constant names.
            mXml.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
        }
        return this;
    }

    private static String escape(String value) {
        // The ampersand is replaced first so that the entities added afterwards are not escaped
        // twice; for example, a<b&c becomes a&lt;b&amp;c.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
