package ru.beldavo.rtuprototype.common;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers that move an XmlPullParser forward. Each states where it leaves the parser.
 */
public class XmlUtils {
    /**
     * Method evaluates if parser is in the end of current tag or in the end of
     * document.
     *
     * @param parser
     *            xml parser
     * @return true if parser is in the end of current tag or in the end of
     *         document, false otherwise
     * @throws XmlPullParserException
     *             in case if thread via which this method was called is
     *             interrupted
     */
    public static final boolean isEndOfTagOrDocument(XmlPullParser parser)
            throws XmlPullParserException {
        // Thread.interrupted() clears the interrupt flag, so once this throws, the thread no
        // longer reads as interrupted.
        return isEndOfTagOrDocument(parser, false);
    }

    /**
     * Method evaluates if parser is in the end of current tag or in the end of
     * document.
     *
     * @param parser
     *            xml parser
     * @param ignoreThreadInterruption
     *            allows or forbids checking if current thread is interrupted
     * @return true if parser is in the end of current tag or in the end of
     *         document, false otherwise
     * @throws XmlPullParserException
     *             in case if thread via which this method was called is
     *             interrupted
     */
    public static final boolean isEndOfTagOrDocument(XmlPullParser parser,
                                                     boolean ignoreThreadInterruption) throws XmlPullParserException {
        // interruption check
        if (!ignoreThreadInterruption && Thread.interrupted()) {
            throw new XmlPullParserException("Parsing is interrupted", parser,
                    new InterruptedException("Thread is interrupted"));
        }

        int event = parser.getEventType();

        return event == XmlPullParser.END_TAG
                || event == XmlPullParser.END_DOCUMENT;
    }

    /**
     * Method evaluates if parser is in the end of document or not.
     *
     * @param parser
     *            xml parser
     * @return true if parser is in the end of document, false otherwise
     * @throws XmlPullParserException
     *             in case if thread via which this method was called is
     *             interrupted
     */
    public static final boolean isEndOfDocument(XmlPullParser parser)
            throws XmlPullParserException {
        return isEndOfDocument(parser, false);
    }

    /**
     * Method evaluates if parser is in the end of document or not.
     *
     * @param parser
     *            xml parser
     * @param ignoreThreadInterruption
     *            allows or forbids checking if current thread is interrupted
     * @return true if parser is in the end of document, false otherwise
     * @throws XmlPullParserException
     *             in case if thread via which this method was called is
     *             interrupted
     */
    public static final boolean isEndOfDocument(XmlPullParser parser,
                                                boolean ignoreThreadInterruption) throws XmlPullParserException {
        // interruption check
        if (!ignoreThreadInterruption && Thread.interrupted()) {
            throw new XmlPullParserException("Parsing is interrupted", parser,
                    new InterruptedException("Thread is interrupted"));
        }

        int event = parser.getEventType();

        return event == XmlPullParser.END_DOCUMENT;
    }

    /**
     * Reads simple text data from xml parser. All input is read to the end of
     * document or current tag is closed.
     *
     * @param parser
     *            xml parser
     * @param tag
     *            an xml tag to process
     * @return Data under the tag closed by termination condition, or null
     *         if no data can be read.
     * @throws XmlPullParserException
     *             in case if error occured while parsing xml data
     * @throws IOException
     *             if error occured while reading data from input stream
     */
    public static final String xmlReadSimpleTextData(XmlPullParser parser,
                                                     String tag) throws XmlPullParserException, IOException {

        String strResult = null;
        // Read before the loop, so each pass tests the event reached on the previous pass. The
        // first pass sees START_TAG.
        int event = parser.getEventType();

        parser.require(XmlPullParser.START_TAG, null, tag);
        // Fits only elements whose content is text. The loop stops at the first END_TAG, so a
        // child element ends it early and the require below throws. With several text events the
        // last one wins, and an empty element gives null.
        while (!isEndOfTagOrDocument(parser)) {
            if (event == XmlPullParser.TEXT) {
                strResult = parser.getText();
            }

            event = parser.next();
        }

        parser.require(XmlPullParser.END_TAG, null, tag);
        // Leaves the parser on the event after the closing tag.
        parser.next();

        return strResult;
    }

    /**
     * Drains xml data from current tag and all its child tags till event is
     * encountered or till given end tag is encountered.
     *
     * @param parser
     *            xml parser
     *
     * @param event
     * @param endTag
     *
     * @throws XmlPullParserException
     *             in case if error occurred while parsing xml data
     * @throws IOException
     *             if error occurred while reading data from input stream
     */
    public static final void xmlDrainTo(XmlPullParser parser, int event,
                                        String endTag) throws XmlPullParserException, IOException {

        int curEvent = 0;

        // Returns with the parser still on the matching event. For START_TAG or END_TAG the name
        // must also equal endTag, so endTag must not be null then. Other START_TAG elements are
        // skipped with their whole subtree. Passing END_DOCUMENT, as XmlParser does, drains to the
        // end without reaching the name check.
        while (!isEndOfDocument(parser)) {
            curEvent = parser.getEventType();

            // check termination conditions
            if (curEvent == event) {
                if ((curEvent != XmlPullParser.START_TAG && curEvent != XmlPullParser.END_TAG)
                        || endTag.equals(parser.getName())) {
                    return;
                }
            }
            // if parser meets opening tag, then drain it
            else if (curEvent == XmlPullParser.START_TAG) {
                xmlDrainTag(parser);
            }
            // move to the next event
            parser.next();
        }
    }

    /**
     * Drains xml data from current tag and all its child tags into nowhere.
     *
     * @param parser
     *            xml parser
     *
     * @throws XmlPullParserException
     *             in case if error occurred while parsing xml data
     * @throws IOException
     *             if error occurred while reading data from input stream
     */
    public static final void xmlDrainTag(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Precondition: the parser is on a START_TAG. Nested elements are drained recursively, so
        // stack depth follows nesting depth. The parser ends on the event after the matching
        // END_TAG.
        while (true) {
            // move to next event
            if (parser.next() == XmlPullParser.START_TAG) {
                // if event is opening tag, then drain it
                xmlDrainTag(parser);
            }

            // check termination conditions
            if (isEndOfTagOrDocument(parser))
                break;
        }

        // end-of-tag is reached, so move further to discover, what is there
        parser.next();
    }

    /**
     * Method try outs to find nested tag inside of current tag.
     *
     * @param parser Xml parser
     * @param tag nested tag
     * @return true if tag was found, false otherwise
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static boolean xmlDrainToNested(final XmlPullParser parser,
                                           String tag) throws XmlPullParserException, IOException {
        // A null tag means any nested tag matches.
        String[] tags = null;

        if (tag != null) {
            tags = new String[]{tag};
        }

        return xmlDrainToNested(parser, tags);
    }

    /**
     * Method tries out to find any nested tag inside of current tag in the
     * list.
     *
     * @param parser Xml parser
     * @param tags
     *            tags to include into search. Passing null means that <b>any</b>
     *            tag is fit.
     * @return true if some of listed tags were found, false otherwise
     */
    public static boolean xmlDrainToNested(XmlPullParser parser, String[] tags)
            throws XmlPullParserException, IOException {

        boolean result = false;

        // if xml parser now is on top of tag, then step inside it
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            parser.next();
        }

        // run through tags
        while (!isEndOfTagOrDocument(parser)) {
            // if event isn't opening tag, then skip it
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                parser.next();
                continue;
            }

            // if tag is listed, then return immediately
            if (tags == null || tagIsListed(tags, parser.getName())) {
                result = true;
                break;
            }

            // drain current tag
            xmlDrainTag(parser);
        }

        // On true the parser sits on the found START_TAG. On false it is on the enclosing END_TAG
        // or at END_DOCUMENT, with skipped siblings drained.
        return result;
    }

    /**
     * Method tries out to find nested tag inside of current tag.
     *
     * @param parser Xml parser
     * @param tags nested tags
     * @return true if some of tags was found, false otherwise
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static boolean xmlDrainToNext(XmlPullParser parser, String[] tags)
            throws XmlPullParserException, IOException {

        // Unlike xmlDrainToNested(), this does not step inside first, so when called on a
        // START_TAG that tag itself is tested.
        boolean result = false;

        // run through tags
        while (!isEndOfTagOrDocument(parser)) {
            // if event isn't opening tag, then skip it
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                parser.next();
                continue;
            }

            // if tag is listed, then return immediately
            if (tags == null || tagIsListed(tags, parser.getName())) {
                result = true;
                break;
            }

            // drain current tag
            xmlDrainTag(parser);
        }

        return result;
    }

    /**
     * Method evaluates if given tag is listed in array or not. Passing null for
     * tags means nothing is listed; a null tag counts as listed.
     *
     * @param tags
     *            array of tags where to lookup for current tag
     * @param tag
     *            tag to evaluate
     * @return true if tag is listed, false otherwise
     */
    private static boolean tagIsListed(String[] tags, String tag) {
        boolean result = false;

        // Both callers test tags == null before calling, so tags is never null when it comes from
        // them.
        if (tags != null) {
            if (tag == null) {
                result = true;
            } else {
                for (String tmp : tags) {
                    if (tag.equals(tmp)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

}
