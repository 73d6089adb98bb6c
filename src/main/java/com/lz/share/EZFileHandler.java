/*
 * SAX handler that turns each photo or file element into an EZFile and appends it to a list.
 * startElement opens a new EZFile for those elements and records the current tag. characters
 * stores the tag's text in the matching field, and endElement adds the finished object to the list
 * and clears the tag. For card type 1 from the AlveTia passed in, name, fileSize and createTime
 * text is re-decoded from its ISO-8859-1 bytes: as UTF-8 when newVersion is set, otherwise as
 * GB2312.
 */
package com.lz.share;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EZFileHandler extends DefaultHandler {
	private EZFile currentPhoto;
	private List<EZFile> photos = null;
	private String tagName = null;
	StringBuffer sb = new StringBuffer();
	boolean newVersion = false;
	AlveTia alveTia;

	public EZFileHandler(List<EZFile> listPhoto, AlveTia alveTia, boolean newVersion) {
		photos = listPhoto;
		this.alveTia = alveTia;
		this.newVersion = newVersion;
	}

	// 返回解析后得到的EZFile对象集合
	public List<EZFile> getPhotos() {
		return photos;
	}

	// 文档开始时初始化列表
	@Override
	public void startDocument() throws SAXException {
		if (photos == null) {
			photos = new ArrayList<EZFile>();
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
		// Only name text is kept across chunks. For any other tag the buffer is emptied first, so
		// each chunk holds just its own text and is appended to the field below. A name is rebuilt
		// from all chunks read so far and then overwrites the field.
		if (!"name".equals(tagName))
			sb.delete(0, sb.length());
		sb.append(ch, start, length);
		if (tagName != null) {
			String str = sb.toString();
			// These tags are only expected inside a photo or file element, since currentPhoto is
			// null everywhere else.
			if (tagName.equals("name")) {
				try {
					if (alveTia.getCardType() == 1) {// 卡类型1需要转码
						if (newVersion) { // 按版本选择编码
							str = new String(sb.toString().getBytes(
									"ISO-8859-1"), "UTF-8");
						} else {
							str = new String(sb.toString().getBytes(
									"ISO-8859-1"), "GB2312");
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
				// If decoding throws, str keeps the raw text; either branch stores the full
				// accumulated name.
				if (currentPhoto.getName() == null) {
					currentPhoto.setName(str);
				} else {
					currentPhoto.setName(str);
				}
			} else if (tagName.equals("fileSize")) {
				try {
					if (alveTia.getCardType() == 1) {// 卡类型1需要转码
						if (newVersion) { // 按版本选择编码
							str = new String(sb.toString().getBytes(
									"ISO-8859-1"), "UTF-8");
						} else {
							str = new String(sb.toString().getBytes(
									"ISO-8859-1"), "GB2312");
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
				// Split digits are rejoined as text: a stored size of 12 followed by chunk "34"
				// becomes Long.parseLong("1234"), and non-digit text throws NumberFormatException.
				if (currentPhoto.getSize() == 0L) {
					currentPhoto.setSize(Long.parseLong(str));
				} else {
					currentPhoto.setSize(Long.parseLong(currentPhoto.getSize() + str));
				}
			} else if (tagName.equals("createTime")) {
				try {
					if (alveTia.getCardType() == 1) {// 卡类型1需要转码
						if (newVersion) { // 按版本选择编码
							str = new String(sb.toString().getBytes(
									"ISO-8859-1"), "UTF-8");
						} else {
							str = new String(sb.toString().getBytes(
									"ISO-8859-1"), "GB2312");
						}
					}
				} catch (UnsupportedEncodingException e) {
				}
				if (currentPhoto.getCreateTime() == null) {
					currentPhoto.setCreateTime(str);
				} else {
					currentPhoto.setCreateTime(currentPhoto.getCreateTime() + str);
				}
			} else if (tagName.equals("thumbURL")) {
				if (currentPhoto.getThumbURL() == null) {
					currentPhoto.setThumbURL(str);
				} else {
					currentPhoto.setThumbURL(currentPhoto.getThumbURL() + str);
				}
			} else if (tagName.equals("imgURL")) {
				if (currentPhoto.getImgURL() == null) {
					currentPhoto.setImgURL(str);
				} else {
					currentPhoto.setImgURL(currentPhoto.getImgURL() + str);
				}
			}
		}
	}

	// 遇到XML开始标签时调用
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		sb.delete(0, sb.length());
		if (localName.equals("photo") || localName.equals("file")) {

			currentPhoto = new EZFile();
			// A photo or file element without a numeric type attribute makes parseInt throw, which
			// stops the parse.
			currentPhoto.setType(Integer.parseInt(atts.getValue("type")));
		}
		tagName = localName; // 将元素节点的名字保存下来
		super.startElement(namespaceURI, localName, qName, atts);
	}

	// 遇到XML结束标签时调用
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("photo") || localName.equals("file")) {
			photos.add(currentPhoto);
			currentPhoto = null;
		}

		tagName = null; // 当解析某个节点完成时需要将tagName设置为null，否则会导致内容显示不完整
		super.endElement(uri, localName, name);
	}

}
