/*
 * Builds a PhotoInfo for each photo or file element and adds it to the caller's list at the end
 * tag; child name, fileSize, createTime, thumbURL and imgURL text fill it. Text split into chunks
 * is joined: the name through the kept buffer, the other fields by appending each chunk to the
 * stored value.
 */
package com.lz.share;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhotoListParser extends DefaultHandler {
	/**
	 * Chooses UTF-8 over GB2312 when name, size and time text is re-decoded.
	 */
	boolean utf8 = false;
	private List<PhotoInfo> list = null;
	private PhotoInfo current;
	private String currentTag = null;
	DeviceClient shareManager;
	StringBuffer buffer = new StringBuffer();

	public PhotoListParser(List<PhotoInfo> data, DeviceClient client, boolean isUTF8) {
		this.list = data;
		this.shareManager = client;
		this.utf8 = isUTF8;
	}

	@Override
	public void characters(char[] data, int start, int length) {
		String value;
		// For name the buffer holds the element's whole text so far; otherwise only the current chunk.
		if (!"name".equals(currentTag))
			buffer.delete(0, buffer.length());
		buffer.append(data, start, length);
		if (currentTag != null) {
			value = buffer.toString();
			if (currentTag.equals("name")) {
				// In connection mode 1 the characters are turned back into bytes, one per char,
				// through ISO-8859-1 and decoded in the chosen charset; an unsupported charset
				// leaves the text as read.
				try {
					// 转换字符集
					if (shareManager.getConnectionMode() == 1)
						if (utf8) {
							value = new String(buffer.toString().getBytes("ISO-8859-1"), "UTF-8");
						} else {
							value = new String(buffer.toString().getBytes("ISO-8859-1"), "GB2312");
						}
				} catch (UnsupportedEncodingException ex) {
				}
				// value is the whole name decoded so far, so it replaces the earlier name, and
				// setName normalizes it again.
				if (current.getName() == null) {
					current.setName(value);
				} else {
					current.setName(value);
				}
			} else if (currentTag.equals("fileSize")) {
				try {
					// 转换字符集
					if (shareManager.getConnectionMode() == 1)
						if (utf8) {
							value = new String(buffer.toString().getBytes("ISO-8859-1"), "UTF-8");
						} else {
							value = new String(buffer.toString().getBytes("ISO-8859-1"), "GB2312");
						}
				} catch (UnsupportedEncodingException ex) {
				}
				// A size of 0 counts as unset; a later chunk's digits are appended in decimal, so
				// chunks "12" and "345" give 12 and then 12345; non-digit text throws.
				if (current.getSize() == 0) {
					current.setSize(Long.parseLong(value));
				} else {
					current.setSize(Long.parseLong(current.getSize() + value));
				}
			} else if (currentTag.equals("createTime")) {
				try {
					// 转换字符集
					if (shareManager.getConnectionMode() == 1)
						if (utf8) {
							value = new String(buffer.toString().getBytes("ISO-8859-1"), "UTF-8");
						} else {
							value = new String(buffer.toString().getBytes("ISO-8859-1"), "GB2312");
						}
				} catch (UnsupportedEncodingException ex) {
				}
				// createTime starts as "" and is never null, so each chunk is appended; thumbURL
				// and imgURL below work the same way.
				if (current.getCreateTime() == null) {
					current.setCreateTime(value);
				} else {
					current.setCreateTime(current.getCreateTime() + value);
				}
			} else if (currentTag.equals("thumbURL")) {
				if (current.getThumbUrl() == null) {
					current.setThumbUrl(value);
				} else {
					current.setThumbUrl(current.getThumbUrl() + value);
				}
			} else if (currentTag.equals("imgURL")) {
				if (current.getImgUrl() == null) {
					current.setImgUrl(value);
				} else {
					current.setImgUrl(current.getImgUrl() + value);
				}
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("photo") || localName.equals("file")) {
			list.add(current);
			current = null;
		}
		// Cleared so whitespace between elements is not added to a field.
		currentTag = null;
		super.endElement(uri, localName, qName);
	}

	@Override
	public void startDocument() {
		if (list == null) {
			list = new ArrayList<PhotoInfo>();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Each element starts with an empty buffer.
		buffer.delete(0, buffer.length());
		if (localName.equals("photo") || localName.equals("file")) {
			current = new PhotoInfo();
			// The type attribute must be present and numeric, or parseInt throws and the parse
			// stops.
			current.setType(Integer.parseInt(attributes.getValue("type")));
		}
		currentTag = localName;
		super.startElement(uri, localName, qName, attributes);
	}
}
