/*
 * Copies the device's Wi-Fi settings into one WifiConfig, matching each element by exact name
 * (wanstat ignoring case): ssid, password, auth, chanel, mac, repeater, wanstat and three sets of
 * repeater AP name, password and type. Each text chunk is appended to the element's text, and the
 * field is set again to the whole text so far. Elements with no match are skipped.
 */
package com.lz.share;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WifiConfigHandler extends DefaultHandler {
	/**
	 * Filled in place; replaced by a new WifiConfig at startDocument only when null.
	 */
	private WifiConfig config = null;
	private String currentTag = null;
	private StringBuilder text = new StringBuilder();

	public WifiConfigHandler(WifiConfig config) {
		this.config = config;
	}

	@Override
	public void characters(char[] data, int start, int length) {
		// Text chunks are accumulated, so a value split across chunks is stored whole.
		if (currentTag != null) {
			text.append(data, start, length);
			String value = text.toString();
			if (currentTag.equals("ssid")) {
				config.setSsid(value);
			} else if (currentTag.equals("password")) {
				config.setAuthType(value);
			} else if (currentTag.equals("auth")) {
				config.setPassword(value);
			} else if (currentTag.equals("chanel")) {
				// Parsed with Integer.valueOf, which throws NumberFormatException on non-numeric
				// text; repeater below is parsed the same way.
				config.setChannel(Integer.valueOf(value));
			} else if (currentTag.equals("mac")) {
				// Text that so far is exactly one newline is not stored, leaving the previous MAC.
				if (!value.equals("\n"))
					config.setMac(value);
			} else if (currentTag.equals("repeater")) {
				config.setRepeaterMode(Integer.valueOf(value));
			} else if (currentTag.equalsIgnoreCase("wanstat")) {
				config.setWanStatus(value);
			} else if (currentTag.equals("repeater_ap1")) {
				config.setRepeaterAp1(value);
			} else if (currentTag.equals("repeater_pwd1")) {
				config.setRepeaterPwd1(value);
			} else if (currentTag.equals("repeater_ty1")) {
				config.setRepeaterType1(value);
			} else if (currentTag.equals("repeater_ap2")) {
				config.setRepeaterAp2(value);
			} else if (currentTag.equals("repeater_pwd2")) {
				config.setRepeaterPwd2(value);
			} else if (currentTag.equals("repeater_ty2")) {
				config.setRepeaterType2(value);
			} else if (currentTag.equals("repeater_ap3")) {
				config.setRepeaterAp3(value);
			} else if (currentTag.equals("repeater_pwd3")) {
				config.setRepeaterPwd3(value);
			} else if (currentTag.equals("repeater_ty3")) {
				config.setRepeaterType3(value);
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Cleared so text between elements is not stored.
		currentTag = null;
	}

	@Override
	public void startDocument() {
		if (null == config)
			config = new WifiConfig();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		System.out.println(localName + "---" + qName);
		if (localName.equals("device")) {
			if (null == config)
				config = new WifiConfig();
		}
		currentTag = localName;
		// Reset per element so earlier text is not carried over.
		text.setLength(0);
	}
}
