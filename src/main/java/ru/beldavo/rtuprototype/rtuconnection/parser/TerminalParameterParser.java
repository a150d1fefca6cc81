/*
 * Parses a document rooted at data, handing each child element that has a registered mapper to
 * that mapper and skipping the rest. The constructor registers ClientSettingsMapper, so
 * client_settings blocks fill the RtuTerminalInfo passed in.
 */
package ru.beldavo.rtuprototype.rtuconnection.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.XmlParser;
import ru.beldavo.rtuprototype.common.XmlUtils;
import ru.beldavo.rtuprototype.rtuconnection.RtuTerminalInfo;

public class TerminalParameterParser extends XmlParser<RtuTerminalInfo> {

    public static final String TAG_DATA = "data";

    public TerminalParameterParser(RtuTerminalInfo object) {
        super(object);
        getRegistry().register(ClientSettingsMapper.TAG_CLIENT_SETTINGS, new ClientSettingsMapper());
    }

    @Override
    protected void doParse(XmlPullParser pullParser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the parser sits on a data start tag, so callers
        // must position it there first.
        pullParser.require(XmlPullParser.START_TAG, null, TAG_DATA);
        pullParser.next();

        while (!XmlUtils.isEndOfTagOrDocument(pullParser)) {
            if (pullParser.getEventType() == XmlPullParser.START_TAG) {
                if (!doParseCurrentTagWithMapper(pullParser, mRegistry)) {
                    XmlUtils.xmlDrainTag(pullParser);
                }
            } else {
                // Text, whitespace and other non-start events are stepped over here so the loop
                // always advances.
                pullParser.next();
            }
        }
    }
}
