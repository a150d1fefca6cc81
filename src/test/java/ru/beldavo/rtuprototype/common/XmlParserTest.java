package ru.beldavo.rtuprototype.common;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {
    /** Maps every registered tag met under the root, the way the billing tasks read their replies. */
    static class DataParser extends XmlParser<Map<String, String>> {
        DataParser() {
            super(new HashMap<String, String>());
            XmlMapper<Map<String, String>> text = new XmlMapper<Map<String, String>>(XmlPullParser.START_TAG, null) {
                @Override
                public void map(XmlPullParser parser, Map<String, String> result) throws XmlPullParserException, IOException {
                    result.put(parser.getName(), parser.nextText());
                }
            };
            mRegistry.register("call_cost", text);
            mRegistry.register("area", text);
        }

        @Override
        protected void doParse(XmlPullParser parser) throws XmlPullParserException, IOException {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && !doParseCurrentTagWithMapper(parser, mRegistry)) {
                    XmlUtils.xmlDrainTag(parser);
                }
            }
        }
    }

    @Test
    public void mapsRegisteredTagsAndSkipsOthers() throws Exception {
        DataParser p = new DataParser();
        p.parse("<data>\n <skip><x>1</x></skip>\n <call_cost>1.50</call_cost>\n <area>Moscow</area>\n</data>");
        assertEquals("1.50", p.mResult.get("call_cost"));
        assertEquals("Moscow", p.mResult.get("area"));
        assertEquals(2, p.mResult.size());
    }
}
