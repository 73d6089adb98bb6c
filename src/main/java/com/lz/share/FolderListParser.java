/*
 * Turns folder elements into FolderInfo objects added to the caller's list: a folder start tag
 * creates the object, its name, fileCount and path children fill it, and the end tag appends it.
 * currentTag is cleared at every end tag, so text between elements is ignored.
 */
package com.lz.share;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FolderListParser extends DefaultHandler {
	private List<FolderInfo> folders = null;
	private FolderInfo current;
	private String currentTag = null;
	private StringBuilder text = new StringBuilder();

	public FolderListParser(List<FolderInfo> folders) {
		this.folders = folders;
	}

	@Override
	public void characters(char[] data, int start, int length) {
		String value;
		if (currentTag != null) {
			value = new String(data, start, length);
			text.append(value);

			// Chunks of a split value are joined before name or path is set.
			if (currentTag.equals("name")) {
				current.setName(text.toString());
			} else if (currentTag.equals("fileCount")) {
				current.setFileCount(Integer.parseInt(value));
			} else if (currentTag.equals("path")) {
				current.setPath(text.toString());
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("folder")) {
			folders.add(current);
			current = null;
		}
		currentTag = null;
	}

	@Override
	public void startDocument() {
		// A list is created only when none was passed in.
		if (folders == null) {
			folders = new ArrayList<FolderInfo>();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		System.out.println(localName + "---" + qName);
		if (localName.equals("folder")) {
			current = new FolderInfo();
			// 读取文件夹类型，解析失败时忽略
			try {
				// A missing or non-numeric type attribute leaves type null.
				current.setType(Integer.valueOf(Integer.parseInt(attributes.getValue("type"))));
			} catch (Exception e) {
			}
		}
		// Reset per element so text from the previous element is not carried over.
		text.setLength(0);
		currentTag = localName;
	}
}
