package com.lz.share;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the device's version and maxtime answers: copies the text of version, model,
 * serialNumber, name, mac and timestamp into the given DeviceInfo. Other tags are ignored, and a
 * timestamp that is not a number leaves the stored one.
 */
public class VersionHandler extends DefaultHandler {
	private DeviceInfo device;
	private String currentTag = null;
	private StringBuffer text = new StringBuffer();

	public VersionHandler(DeviceInfo device) {
		this.device = device;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		currentTag = localName.length() > 0 ? localName : qName;
		text.delete(0, text.length());
	}

	@Override
	public void characters(char[] data, int start, int length) {
		// A value may come in several chunks; they are joined until the element closes.
		if (currentTag != null) {
			text.append(data, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (currentTag == null) {
			return;
		}
		String value = text.toString().trim();
		if (currentTag.equals("version")) {
			device.setVersion(value);
		} else if (currentTag.equals("model")) {
			device.setModel(value);
		} else if (currentTag.equals("serialNumber")) {
			device.setSerialNumber(value);
		} else if (currentTag.equals("name")) {
			device.setName(value);
		} else if (currentTag.equals("mac")) {
			device.setMacAddress(value);
		} else if (currentTag.equals("timestamp")) {
			try {
				device.setTimestamp(Long.parseLong(value));
			} catch (NumberFormatException e) {
			}
		}
		currentTag = null;
	}
}
