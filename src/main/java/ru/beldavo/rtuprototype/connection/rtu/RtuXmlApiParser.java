/*
 * Parses an RTU reply whose root element is Root. Each child start tag goes to the inherited
 * mapper registry, and children it does not handle are drained.
 */
package ru.beldavo.rtuprototype.connection.rtu;

import android.content.Intent;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.beldavo.rtuprototype.common.XmlUtils;
import ru.beldavo.rtuprototype.core.api.XmlApiParser;

public class RtuXmlApiParser extends XmlApiParser{
	
	public RtuXmlApiParser(Intent result) {
		super(result);
	}
	
	@Override
	protected void doParse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// Throws XmlPullParserException unless the parser is positioned on a Root start tag.
		parser.require(XmlPullParser.START_TAG, null, RtuTask.TAG_ROOT);
		parser.next();
		
		while(!XmlUtils.isEndOfTagOrDocument(parser)) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                if(!doParseCurrentTagWithMapper(parser, mRegistry)) {
                    // if current tag wasn't parsed, skip it
                    XmlUtils.xmlDrainTag(parser);
                }
            }
            else {
                // Text and end events are stepped over one at a time.
                parser.next();
            }
	    }
	}
	
}
