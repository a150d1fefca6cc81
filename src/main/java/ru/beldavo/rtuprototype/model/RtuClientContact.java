package ru.beldavo.rtuprototype.model;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;

/**
 * A contact of the app account as the sync and the contact editor use it. The Android raw contact
 * keeps guid, mark and changeTime in SYNC1..SYNC3; the server keeps name, number, email and jid
 * plus a vCard that carries everything else (name parts, company, extra numbers, photo).
 */
public class RtuClientContact {

    /**
     * Guid written on the mirrors of other accounts' numbers. A server guid never takes this
     * value, so the sync can tell the mirrors from the contacts it owns.
     */
    public static final String CUSTOM_GUID_FOR_NON_RTU_CONTACT = "non-rtu-contact";

    public String rawId;
    /**
     * Never null; "" while the contact is not on the server yet.
     */
    public String guid = "";
    public String firstName;
    public String lastName;
    public String number;
    public String email;
    public String jid;
    public String company;
    public List<String> additionalNumbers = new ArrayList<String>();
    public List<RtuClientGroup> groups = new ArrayList<RtuClientGroup>();
    public Bitmap photo;
    public Bitmap thumbnailPhoto;
    /**
     * One of Constants.SYNC_MARK_*; 0 means not set yet and is stored as SYNC_MARK_ADDED.
     */
    public int mark;
    public long changeTime;
    public long contactId;
    public long localContactId;
    public boolean isFavorite;
    public boolean isDeleted;

    public RtuClientContact() {
    }

    public RtuClientContact(RtuContactInfo serverContact) {
        update(serverContact);
    }

    public RtuClientContact(String firstName, String lastName, String number, Bitmap photo,
                            String email, String jid, String company, List<String> additionalNumbers) {
        update(firstName, lastName, number, photo, email, jid, company, additionalNumbers);
    }

    /**
     * Takes the fields the server list carries. The name is split at its first space; the vCard
     * loaded afterwards gives the exact parts.
     */
    public void update(RtuContactInfo serverContact) {
        guid = serverContact.guid == null ? "" : serverContact.guid;
        setNameParts(serverContact.name);
        number = serverContact.number;
        email = serverContact.email;
        jid = serverContact.jid;
        changeTime = serverContact.changeTime;
        isFavorite = serverContact.isFavorite();
        mark = Constants.SYNC_MARK_NONE;
    }

    public void update(String firstName, String lastName, String number, Bitmap photo,
                       String email, String jid, String company, List<String> additionalNumbers) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.number = number;
        this.photo = photo;
        this.email = email;
        this.jid = jid;
        this.company = company;
        this.additionalNumbers = new ArrayList<String>(additionalNumbers);
    }

    public boolean isIntegrationContact() {
        return CUSTOM_GUID_FOR_NON_RTU_CONTACT.equals(guid);
    }

    /**
     * "First Last", either part may be missing; the number stands in for a contact without a
     * name.
     */
    public String getServerDisplayName() {
        String name = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        if (name.isEmpty() && number != null) {
            name = number;
        }
        return name;
    }

    private void setNameParts(String name) {
        name = name == null ? "" : name.trim();
        int space = name.indexOf(' ');
        if (space < 0) {
            firstName = name;
            lastName = "";
        } else {
            firstName = name.substring(0, space);
            lastName = name.substring(space + 1).trim();
        }
    }

    /**
     * Fills the contact from a vCard made by createVCard. Null or empty text changes nothing; text
     * that is not a vCard throws IllegalArgumentException. Company, extra numbers and photo are
     * taken from the card alone, the other fields only where the card has them.
     */
    public void loadDataFromVCard(String vcard) {
        if (TextUtils.isEmpty(vcard)) {
            return;
        }
        List<String> lines = unfold(vcard);
        if (lines.isEmpty() || !lines.get(0).equalsIgnoreCase("BEGIN:VCARD")) {
            throw new IllegalArgumentException("not a vCard: " + vcard);
        }
        company = null;
        photo = null;
        additionalNumbers = new ArrayList<String>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String params = line.substring(0, colon).toUpperCase();
            String name = propertyName(line);
            String value = line.substring(colon + 1);
            if (name.equals("N")) {
                List<String> parts = split(value);
                lastName = parts.get(0);
                firstName = parts.size() > 1 ? parts.get(1) : "";
            } else if (name.equals("ORG")) {
                company = split(value).get(0);
            } else if (name.equals("TEL")) {
                if (params.contains("OTHER")) {
                    additionalNumbers.add(unescape(value));
                } else {
                    number = unescape(value);
                }
            } else if (name.equals("EMAIL")) {
                email = unescape(value);
            } else if (name.equals("X-JABBER")) {
                jid = unescape(value);
            } else if (name.equals("PHOTO")) {
                byte[] bytes = Base64.decode(value, Base64.DEFAULT);
                photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }
    }

    /**
     * Writes the contact as a vCard 3.0. Lines of serverVcard with properties this class does not
     * write are kept, so what other clients stored survives an edit.
     */
    public String createVCard(String serverVcard, boolean includePhoto) {
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCARD\r\n");
        sb.append("VERSION:3.0\r\n");
        sb.append("N:").append(escape(lastName)).append(';').append(escape(firstName)).append(";;;\r\n");
        sb.append("FN:").append(escape(getServerDisplayName())).append("\r\n");
        if (!TextUtils.isEmpty(company)) {
            sb.append("ORG:").append(escape(company)).append("\r\n");
        }
        if (!TextUtils.isEmpty(number)) {
            sb.append("TEL;TYPE=CELL:").append(escape(number)).append("\r\n");
        }
        for (String additionalNumber : additionalNumbers) {
            if (!TextUtils.isEmpty(additionalNumber)) {
                sb.append("TEL;TYPE=OTHER:").append(escape(additionalNumber)).append("\r\n");
            }
        }
        if (!TextUtils.isEmpty(email)) {
            sb.append("EMAIL:").append(escape(email)).append("\r\n");
        }
        if (!TextUtils.isEmpty(jid)) {
            sb.append("X-JABBER:").append(escape(jid)).append("\r\n");
        }
        if (includePhoto && photo != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            photo.compress(CompressFormat.JPEG, 90, stream);
            sb.append("PHOTO;ENCODING=b;TYPE=JPEG:")
                    .append(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)).append("\r\n");
        }
        if (!TextUtils.isEmpty(serverVcard)) {
            for (String line : unfold(serverVcard)) {
                String name = propertyName(line);
                if (!name.isEmpty() && !WRITTEN_PROPERTIES.contains("," + name + ",")) {
                    sb.append(line).append("\r\n");
                }
            }
        }
        sb.append("END:VCARD\r\n");
        return sb.toString();
    }

    private static final String WRITTEN_PROPERTIES = ",BEGIN,END,VERSION,N,FN,ORG,TEL,EMAIL,X-JABBER,PHOTO,";

    private static String propertyName(String line) {
        int end = line.length();
        int colon = line.indexOf(':');
        int semicolon = line.indexOf(';');
        if (colon >= 0) end = colon;
        if (semicolon >= 0 && semicolon < end) end = semicolon;
        String name = line.substring(0, end).trim().toUpperCase();
        // a group prefix such as "item1.TEL" names the same property
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(dot + 1);
    }

    /**
     * Joins folded lines (a line starting with a space or tab continues the one before) and drops
     * empty ones.
     */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        for (String line : text.split("\r\n|\n|\r")) {
            if ((line.startsWith(" ") || line.startsWith("\t")) && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
            } else if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Splits a structured value at the semicolons that are not escaped, unescaping each part.
     */
    private static List<String> split(String value) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ';') {
                parts.add(unescape(value.substring(start, i)));
                start = i + 1;
            }
        }
        parts.add(unescape(value.substring(start)));
        return parts;
    }
}
