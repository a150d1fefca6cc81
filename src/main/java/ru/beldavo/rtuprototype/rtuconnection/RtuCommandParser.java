/*
 * Parses an XML reply into a DOM and keeps its command element, found under a Root element,
 * together with the raw message text, so later lookups and errors can quote the whole reply. The
 * constructor turns every parse or XPath failure, and a missing command element, into
 * RtuParserErrorException, so a built parser always holds a non-null element. Tag lookups search
 * that element and come in two forms: one throws when the tag is absent, the other returns null.
 * throwIfRefused builds on the null-returning form.
 */
package ru.beldavo.rtuprototype.rtuconnection;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.beldavo.rtuprototype.common.Utils;

public class RtuCommandParser {
	private final Element mCommandElement;
	private final String mMessage;
	
	public String getMessage() {
		return mMessage;
	}

	public RtuCommandParser(String message) throws RtuParserErrorException {
		try {
			Document document = Utils.createDocumentFromString(message);

	        XPathFactory xPathfactory = XPathFactory.newInstance();
	        XPath xpath = xPathfactory.newXPath();
	        
			// Matches command children of a Root element at any depth; with XPathConstants.NODE
			// the evaluation yields the first match in document order, or null when nothing
			// matches.
			String xPathRoot = "//Root/command";
	        Element commandElement = (Element) xpath.evaluate(xPathRoot, document,	XPathConstants.NODE);
	        
	        if (commandElement == null) {
	        	throw new RtuParserErrorException(message);
	        }
	        // The fields are assigned only after the null check, so a failed parse never leaves a
	        // half-built parser.
	        mMessage = message;
	        mCommandElement = commandElement;
		} catch (ParserConfigurationException e) {
			throw new RtuParserErrorException(message);
		} catch (SAXException e) {
			throw new RtuParserErrorException(message);
		} catch (IOException e) {
			throw new RtuParserErrorException(message);
		} catch (XPathExpressionException e) {
			throw new RtuParserErrorException(message);
		}
	}
	
	/**
	 * Swallows the not-found exception and returns null instead; a tag that is present but empty
	 * gives an empty string, not null.
	 */
	public String getValueForTag(String tag) {
		String result = null;
		try {
			result = getValueForTagOrThrow(tag);
		} catch (RtuParserErrorException e) { }
		return result;
	}
	
	public String getValueForTagOrThrow(String tag) throws RtuParserErrorException {
		// getElementsByTagName searches all descendants, not just direct children, so a same-named
		// tag nested deeper can be the one found; item(0) is the first in document order and its
		// text is returned untrimmed.
		NodeList nodeList = mCommandElement.getElementsByTagName(tag);
		if (nodeList.getLength() == 0) {
			throw new RtuParserErrorException(mMessage, "tag '" + tag + "' not found");
		}
		return nodeList.item(0).getTextContent();
	}
	
	public Element getElement() {
		return mCommandElement;
	}
	
	/**
	 * A result tag other than "true" (after trimming) is a refusal, thrown with the reason tag
	 * (null when there is none); a reply without a result tag passes.
	 */
	public void throwIfRefused() throws RtuCommandErrorException {
		String result = getValueForTag("result");
		if (result != null && !result.trim().equals("true")) {
			throw new RtuCommandErrorException(getValueForTag("reason"), mMessage);
		}
	}
	
	/**
	 * Like getValueForTagOrThrow, but looks under the given element (such as one entry of a list)
	 * and returns the text trimmed.
	 */
	public String getValueForTagOrThrow(Element element, String tag) throws RtuParserErrorException {
		NodeList nodeList = element.getElementsByTagName(tag);
		if (nodeList.getLength() == 0) {
			throw new RtuParserErrorException(mMessage, "tag '" + tag + "' not found");
		}
		return nodeList.item(0).getTextContent().trim();
	}
}
