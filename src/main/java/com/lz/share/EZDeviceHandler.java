/*
 * SAX handler that copies the text of known child elements into a single EZDevice. startElement
 * records the current element name and clears the text buffer. characters appends each chunk and
 * rewrites the matching device field with everything read so far. endElement clears the name, so
 * whitespace between elements is ignored. The device passed in is filled in place, or one is
 * created at document start if it was null, and getDevice returns it afterwards.
 */
package com.lz.share;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EZDeviceHandler extends DefaultHandler {
	private EZDevice device;
	private String tagName = null;
	private StringBuilder text = new StringBuilder();

	public EZDeviceHandler(EZDevice device) {
		this.device = device;
	}

	public EZDevice getDevice() {
		return device;
	}

	// 实现解析的逻辑代码
	@Override
	public void startDocument() throws SAXException {
		if (device == null) {
			device = new EZDevice();
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	// 读取节点的文本内容
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The buffer is only reset in startElement, so text the parser splits over several calls
		// is rejoined here; for ssid chunks "Home" and "Net" the field is set to "Home" and then
		// to "HomeNet".
		if (tagName != null) {
			text.append(ch, start, length);
			String data = text.toString();
			if (tagName.equals("ssid")) {
				device.setSSID(data);
			} else if (tagName.equals("password")) {
				device.setPass(data);
			} else if (tagName.equals("auth")) {
				device.setAuth(data);
			} else if (tagName.equals("chanel")) {
				// Non-numeric text makes Integer.valueOf throw NumberFormatException out of the
				// parse.
				device.setChanel(Integer.valueOf(data).intValue());
			} else if (tagName.equals("mac")) {
				// A buffer holding only a newline leaves the previous MAC in place instead of
				// blanking it.
				if(!data.equals("\n"))
					device.setMac(data);
			} else if (tagName.equals("repeater")) {
				device.setWorkmode(Integer.valueOf(data));
			} else if (tagName.equalsIgnoreCase("wanstat")) {
				device.setConnSSID(data);
			} else if (tagName.equals("repeater_ap1")) {
				device.setAp1(data);
			} else if (tagName.equals("repeater_pwd1")) {
				device.setPwd1(data);
			} else if (tagName.equals("repeater_ty1")) {
				device.setType1(data);
			} else if (tagName.equals("repeater_ap2")) {
				device.setAp2(data);
			} else if (tagName.equals("repeater_pwd2")) {
				device.setPwd2(data);
			} else if (tagName.equals("repeater_ty2")) {
				device.setType2(data);
			} else if (tagName.equals("repeater_ap3")) {
				device.setAp3(data);
			} else if (tagName.equals("repeater_pwd3")) {
				device.setPwd3(data);
			} else if (tagName.equals("repeater_ty3")) {
				device.setType3(data);
			}
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		System.out.println(localName + "---" + qName);
		if (localName.equals("device")) {
			if (device == null) {
				device = new EZDevice();
			}
		}

		tagName = localName; // 将元素节点的名字保存下来
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		tagName = null; // 当解析某个节点完成时需要将tagName设置为null，否则会导致内容显示不完整
	}
}
