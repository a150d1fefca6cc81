/*
 * Reads the children of a client_settings element into an RtuTerminalInfo as named parameters. The
 * map method walks the nested elements and stores the two billing URLs as trimmed strings. It
 * stores the ussd_menu element as a UssdMenuInfo filled by that class's own Mapper. Only the three
 * tag names in TAGS are acted on.
 */
package ru.beldavo.rtuprototype.rtuconnection.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.XmlParser;
import ru.beldavo.rtuprototype.common.XmlUtils;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;
import ru.beldavo.rtuprototype.rtuconnection.UssdMenuInfo;

public class ClientSettingsMapper extends XmlParser.XmlMapper<RtuTerminalInfo> {

    public static final String TAG_CLIENT_SETTINGS = "client_settings";
    public static final String TAG_EXTERNAL_BILLING_GET_BALANCE_URL = "external_billing_get_balance_url";
    public static final String TAG_EXTERNAL_BILLING_GET_CALL_RATE_URL = "external_billing_get_call_rate_url";
    public static final String TAG_USSD_MENU = "ussd_menu";

    /**
     * Only these names are passed to xmlDrainToNested as the nested tags to stop at, so only they
     * reach the branches in map.
     */
    private static final String[] TAGS = { TAG_EXTERNAL_BILLING_GET_BALANCE_URL,
            TAG_EXTERNAL_BILLING_GET_CALL_RATE_URL, TAG_USSD_MENU };

    public ClientSettingsMapper() {
        super(2, TAG_CLIENT_SETTINGS);
    }

    @Override
    public void map(XmlPullParser pullParser, RtuTerminalInfo object) throws XmlPullParserException, IOException {
        boolean isOk = true;
        // The loop ends once xmlDrainToNested returns false; the continue then re-tests isOk and
        // exits without reading getName.
        while (isOk) {
            isOk = XmlUtils.xmlDrainToNested(pullParser, TAGS);
            if (!isOk) {
                continue;
            }
            if (TAG_EXTERNAL_BILLING_GET_BALANCE_URL.equals(pullParser.getName())) {
                String url = XmlUtils.xmlReadSimpleTextData(pullParser, TAG_EXTERNAL_BILLING_GET_BALANCE_URL);

                // Null, empty or whitespace-only text stores nothing, so no balance parameter is
                // put for that element.
                if (url != null && !url.trim().isEmpty()) {
                    object.putParameter("external_api_balance_url", url.trim());
                }

            } else if (TAG_EXTERNAL_BILLING_GET_CALL_RATE_URL.equals(pullParser.getName())) {
                String url = XmlUtils.xmlReadSimpleTextData(pullParser, TAG_EXTERNAL_BILLING_GET_CALL_RATE_URL);
                if (url != null && !url.trim().isEmpty()) {
                    // The call-rate URL is stored under the key external_api_cdr_url, which
                    // differs from the tag name.
                    object.putParameter("external_api_cdr_url", url.trim());
                }

            } else if (TAG_USSD_MENU.equals(pullParser.getName())) {
                // Any exception from the menu mapper is logged and swallowed, so the loop moves on
                // to the next settings tag instead of failing the whole parse; no ussd_menu
                // parameter is stored then.
                try {
                    UssdMenuInfo ussdMenuInfo = new UssdMenuInfo();
                    new UssdMenuInfo.Mapper(TAG_USSD_MENU).map(pullParser, ussdMenuInfo);
                    object.putParameter("ussd_menu", ussdMenuInfo);
                } catch (Exception e) {
                    RtuLog.e("Can't parse ussd menu", e);
                }
            }

        }
    }
}
