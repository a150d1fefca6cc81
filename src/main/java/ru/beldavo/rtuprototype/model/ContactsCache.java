/*
 * Keeps a process-wide memo of display names keyed by phone number, filled lazily from
 * LocalContactOperations.findDisplayNameByNumber. A miss is stored as an empty-string marker, so a
 * number with no contact is not queried again. The clear methods drop entries so that the next
 * lookup queries afresh.
 */
package ru.beldavo.rtuprototype.model;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;

public class ContactsCache {

    private static final String MISSING_DISPLAY_NAME = "";
    private static final HashMap<String, String> DISPLAY_NAMES = new HashMap<String, String>();

    public static final String getDisplayNameByNumber(Context ctx, String number) {
        String displayName = DISPLAY_NAMES.get(number);
        if (displayName == null) {
            displayName = LocalContactOperations.findDisplayNameByNumber(ctx, number);
            DISPLAY_NAMES.put(number, displayName != null ? displayName : MISSING_DISPLAY_NAME);
        } else if (MISSING_DISPLAY_NAME.equals(displayName)) {
            displayName = null;
        }
        return displayName;
    }

    public static void clearDisplayNameCache() {
        DISPLAY_NAMES.clear();
    }

    public static void clearDisplayNameCacheByNumber(String number) {
        DISPLAY_NAMES.remove(number);
    }

    public static void clearDisplayNameCacheByNumbers(Collection<String> numbers) {
        for (String number : numbers) {
            clearDisplayNameCacheByNumber(number);
        }
    }

}
