package ru.beldavo.rtuprototype.core.misc;

/**
 * Reads the H.264 level from an fmtp line ("profile-level-id=42C014": its last byte, 0x14, is
 * level 2.0) and gives the highest video quality level of RtuClientCall, 0 to 3, whose bandwidth
 * (128, 256, 512 and 928 kbit/s) that level carries: levels 1.2, 1.3 and 2.0 allow 384, 768 and
 * 2000 kbit/s.
 */
public class FmtpProfileLevel {

    private static final String PROFILE_LEVEL_ID = "profile-level-id=";

    /**
     * An fmtp without a readable profile-level-id limits nothing and gives 3.
     */
    public static int qualityLevelForFmtp(String fmtp) {
        if (fmtp == null) {
            return 3;
        }
        int start = fmtp.indexOf(PROFILE_LEVEL_ID);
        if (start < 0 || fmtp.length() < start + PROFILE_LEVEL_ID.length() + 6) {
            return 3;
        }
        start += PROFILE_LEVEL_ID.length();
        int level;
        try {
            level = Integer.parseInt(fmtp.substring(start + 4, start + 6), 16);
        } catch (NumberFormatException e) {
            return 3;
        }
        if (level >= 20) {
            return 3;
        } else if (level >= 13) {
            return 2;
        } else if (level >= 12) {
            return 1;
        }
        return 0;
    }
}
