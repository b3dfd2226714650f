package com.ixneren.reader.ui.view;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects each navPoint's content src and label text, keyed by playOrder.
 */
public class NavMapParser extends DefaultHandler {

	public String navId;
	public String contentSrc;
	public int playOrder;
	public String currentText;
	public Hashtable<Integer, String> contentsByOrder; // content src by playOrder
	public Hashtable<Integer, String> textsByOrder; // text by playOrder

	public NavMapParser() {
		this.contentsByOrder = new Hashtable<>();
		this.textsByOrder = new Hashtable<>();
	}

	/**
	 * Returns the text between the first <tag> or <tag ...> and the next </tag>, or null if either
	 * is not found. For tag "text" in "<textual>x</textual><text>Intro</text>" it returns "Intro".
	 */
	public static String extractElementText(String text, String tag) {

		int p1 = 0;
		int from = 0;
		String startTag1 = "<" + tag;
		String startTag2 = "</" + tag + ">";

		String subStr = null;

		// skip tags that only start with the wanted name, e.g. <textual> for "text"
		while ((p1 = text.indexOf(startTag1, from)) != -1) {
			char c = text.charAt(p1 + tag.length() + 1);
			if ((c == '>') || (Character.isWhitespace(c))) {
				break;
			}
			from = p1 + 1;
		}

		if (p1 != -1) {
			int p2 = text.indexOf(">", p1);
			if (p2 != -1) {
				int p3 = text.indexOf(startTag2, p2);
				if (p3 != -1) {
					subStr = text.substring(p2 + 1, p3);
				}
			}
		}

		return subStr;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		handleTag(localName, qName, attributes);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		handleTag(localName, qName, null);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		// Character chunks are appended; the text is trimmed when stored.
		if (this.currentText == null) {
			this.currentText = "";
		}
		this.currentText += new String(ch, start, length);
	}

	/**
	 * End events arrive with null attributes. A content tag stores its src under the current
	 * playOrder as it is seen, and a closing navPoint stores the last seen src again. A closing
	 * text is stored only after a non-zero playOrder has been read.
	 */
	public void handleTag(String localName, String qName, Attributes attributes) {
		if (attributes == null) {
			if (qName.equals("navPoint")) {
				this.contentsByOrder.put(this.playOrder, this.contentSrc);
			}

			if ((qName.equals("text")) && (this.playOrder != 0)) {
				this.textsByOrder.put(this.playOrder, this.currentText.trim());
				this.currentText = "";
			}

		} else if (qName.equals("text")) {
			this.currentText = "";
		} else if (qName.equals("navPoint")) {
			int i = attributes.getIndex("playOrder");
			if (i >= 0) {
				String playOrder = attributes.getValue("playOrder");
				this.playOrder = Integer.parseInt(playOrder);
			}
		} else if (qName.equals("content")) {
			int i = attributes.getIndex("src");
			if (i >= 0) {
				this.contentSrc = attributes.getValue("src");
				this.contentsByOrder.put(this.playOrder, this.contentSrc);
			}
		}
	}
}
