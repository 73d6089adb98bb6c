package com.lz.share;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the answer of a bare /pdclient.cgi request: count is the number in its count
 * element, the storage volumes the device has (0 when the element is missing or not a number).
 */
public class ProbeHandler extends DefaultHandler {
	public int count = 0;
	private boolean inCount = false;
	private StringBuffer text = new StringBuffer();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		inCount = "count".equals(localName.length() > 0 ? localName : qName);
		text.delete(0, text.length());
	}

	@Override
	public void characters(char[] data, int start, int length) {
		if (inCount) {
			text.append(data, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (inCount) {
			try {
				count = Integer.parseInt(text.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		inCount = false;
	}
}
