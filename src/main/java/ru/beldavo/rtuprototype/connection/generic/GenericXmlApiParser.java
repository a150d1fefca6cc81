/*
 * Parses a reply whose root is a data element by walking its children and sending each start tag
 * to the mapper registered for it.
 */
package ru.beldavo.rtuprototype.connection.generic;

import android.content.Intent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.XmlUtils;
import ru.beldavo.rtuprototype.core.api.XmlApiParser;

public class GenericXmlApiParser extends XmlApiParser {

    public GenericXmlApiParser(Intent result) {
        super(result);
    }

    @Override
    protected void doParse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Throws XmlPullParserException unless the current event is a start tag named data. The
        // null namespace accepts any namespace.
        parser.require(XmlPullParser.START_TAG, null, GenericTask.TAG_DATA);
        parser.next();

        while (!XmlUtils.isEndOfTagOrDocument(parser)) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // A child tag with no mapper is drained whole, so its nested content is skipped
                // without being mapped.
                if (!doParseCurrentTagWithMapper(parser, mRegistry)) {
                    XmlUtils.xmlDrainTag(parser);
                }
            } else {
                parser.next();
            }
        }
    }
}
