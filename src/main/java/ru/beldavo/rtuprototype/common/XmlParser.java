package ru.beldavo.rtuprototype.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This class must be extended to provide xml data MODEL processing.
 * Model is a structure which contains some useful data, stored to {@link #mResult}.
 * Class implementation must provide model MAPPING. This mapping is accomplished
 * with {@link XmlMapperRegistry}.
 *
 * Following method is available to use inside an inheritance chain. It *is expected* to be overridden
 * in each class, defining model structure (if further inheritance is possible).
 * <ul>
 * <li>{@link #doParse(org.xmlpull.v1.XmlPullParser)}</li>
 * </ul>
 *
 * @param <Result>
 *            a model to fill while parsing xml document
 */
public abstract class XmlParser<Result> {
	/**
	 * Mappers are keyed by tag name, one mapper per tag.
	 */
	protected final XmlMapperRegistry mRegistry;
	protected final Result mResult;

	/**
	 * Base class for xml data mapping to particular field of
	 * result model.
	 *
	 * @param <T>
	 */
	public abstract static class XmlMapper<T> {
		protected final int mEvent;
		protected final String mName;

		/**
		 * Create new mapper to map data to {@code result}.
		 *
		 * @param event
		 *            xml parser event type on which this mapping must be
		 *            applied
		 * @param name
		 *            xml tag on which this mapping must be applied
		 */
		public XmlMapper(int event, String name) {
			mEvent = event;
			mName = name;
		}

		/**
		 * Performs xml data mapping. Handles current xml parser event and maps data to {@code result}.
		 *
		 * @param parser
		 * @param result
		 * @throws XmlPullParserException
		 * @throws IOException
		 */
		public abstract void map(XmlPullParser parser, T result)
				throws XmlPullParserException, IOException;
	}

	/**
	 * Xml parser mapper registry. Provides mapping between xml tags and mappers.
	 */
	public final static class XmlMapperRegistry {
		private HashMap<String, XmlMapper<?>> mRegistry = new HashMap<String, XmlMapper<?>>();

		public void register(String tag, XmlMapper<?> mapper) {
			// A second registration for the same tag replaces the first.
			mRegistry.put(tag, mapper);
		}

		public void unregister(String tag) {
			mRegistry.remove(tag);
		}

		public XmlMapper<?> getMapper(String tag) {
			return mRegistry.get(tag);
		}
	}

	protected abstract void doParse(XmlPullParser parser)
			throws XmlPullParserException, IOException;

	/**
	 * Default constructor.
	 *
	 * @param result
	 *            an object for result
	 */
	public XmlParser(Result result) {
        mRegistry = new XmlMapperRegistry();
		mResult = result;
	}

	public final void parse(String text) throws IOException,
			XmlPullParserException {
		ByteArrayInputStream bin = null;

		try {
			// Encoded and declared as UTF-8, so the parser decodes exactly the bytes produced
			// here.
			bin = new ByteArrayInputStream(text.getBytes("UTF-8"));
			parse(bin, "UTF-8");
		} finally {
			if (bin != null) {
				try {
					bin.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Takes ownership of the stream. It is closed even when parsing fails, and close errors are
	 * swallowed so they cannot hide the parse error.
	 */
	public final void parse(InputStream in, String encoding) throws IOException,
			XmlPullParserException {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			parser.setInput(in, encoding);

			parse(parser);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public final void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
		// The parser must be fresh, at START_DOCUMENT. The prolog is skipped up to the root
		// START_TAG, and a document without one throws.
		parser.require(XmlPullParser.START_DOCUMENT, null, null);
		while (parser.getEventType() != XmlPullParser.START_TAG) {
			if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("Document is empty", parser, null);
			}
			parser.next();
		}

		doParse(parser);

		// Whatever doParse() leaves unread is consumed up to END_DOCUMENT.
		XmlUtils.xmlDrainTo(parser, XmlPullParser.END_DOCUMENT, null);
	}

	public final XmlMapperRegistry getRegistry() { return mRegistry; }

	/**
	 * Parses data from provided xml tag using provided mappers.
	 * Assumes that provided xml parser event is {@link XmlPullParser#START_TAG}.
	 * After data was parsed, this call returns with xml parser event {@link XmlPullParser#END_TAG}.
	 * If element was not processed, then method returns immediately and
	 * xml parser event hasn't been changed.
	 *
	 * @param parser Xml parser
	 * @param xmlMappers Mappers
	 * @return true if element was processed, false if there was no such mapper
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected final boolean doParseCurrentTagWithMapper(XmlPullParser parser,
			XmlMapperRegistry xmlMappers) throws XmlPullParserException, IOException {
		boolean processed = false;

		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new XmlPullParserException(
					"Can't parse error from unknown place", parser, null);
		}

		// Lookup is by tag name only. The mapper's own event and name are not consulted.
		XmlMapper mapper = xmlMappers.getMapper(parser.getName());

        try {
            if (mapper != null) {
                processed = true;
                mapper.map(parser, mResult);
            }
        } catch (Exception e) {
            throw new XmlPullParserException("Exception while mapping xml data", parser, e);
        }

		return processed;
    }
}
