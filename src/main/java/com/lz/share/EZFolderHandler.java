/*
 * SAX handler that builds one EZFolder per folder element and appends it to the list given to the
 * constructor, or to a new list created at document start if that was null. startElement opens the
 * folder and resets the text buffer, characters fills name, fileCount and path, and endElement
 * adds the folder and clears the current tag.
 */
package com.lz.share;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EZFolderHandler extends DefaultHandler {

	private EZFolder currentFolder;// 当前folder
	private List<EZFolder> folders = null;// folder列表

	private String tagName = null;

	private StringBuilder text = new StringBuilder();// 当前元素已读取的文本

	public EZFolderHandler(List<EZFolder> listFolder) {
		folders = listFolder;
	}

	// 返回解析后得到的EZFolder对象集合
	public List<EZFolder> getFolders() {
		return folders;
	}

	// 文档开始时初始化列表
	@Override
	public void startDocument() throws SAXException {
		if (folders == null) {
			folders = new ArrayList<EZFolder>();
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	/*
	 * 获取xml标记之间的元素
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (tagName != null) {
			String data = new String(ch, start, length);
			// name and path gather all their chunks in text and overwrite the field each time.
			// fileCount parses only the current chunk, so a count split as "1" and "2" is set to 1
			// and then to 2.
			if (tagName.equals("name")) {
				text.append(data);
				currentFolder.setName(text.toString());
			} else if (tagName.equals("fileCount")) {
				currentFolder.setCount(Integer.parseInt(data));
			} else if (tagName.equals("path")) {
				text.append(data);
				currentFolder.setPath(text.toString());
			}
		}
	}

	// 遇到XML开始标签时调用
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		System.out.println(localName + "---" + qName);
		if (localName.equals("folder")) {

			currentFolder = new EZFolder();
			// A missing or non-numeric type attribute is ignored, and the folder keeps whatever
			// type EZFolder starts with.
			try {
				currentFolder.setType(Integer.parseInt(atts.getValue("type")));
			} catch (Exception e) {
			}
		}

		tagName = localName; // 将元素节点的名字保存下来
		text.setLength(0);
	}

	// 遇到XML结束标签时调用
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("folder")) {
			folders.add(currentFolder);
			currentFolder = null;
		}

		tagName = null; // 当解析某个节点完成时需要将tagName设置为null，否则会导致内容显示不完整
	}

}
