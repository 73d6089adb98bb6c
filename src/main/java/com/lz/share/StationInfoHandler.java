/*
 * SAX handler that reads a list of stored hotspots into StationInfo objects. An ap start tag opens
 * a new record, the ap text becomes its SSID, pass and psk text fill the password and psk, and the
 * record joins the list when its pass element ends.
 */
package com.lz.share;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StationInfoHandler extends DefaultHandler {
	StationInfo stainfo;
	private List<StationInfo> staList = null;
	private String tagName = null;
	StringBuffer sb = new StringBuffer();

	public StationInfoHandler(List<StationInfo> staList) {
		this.staList = staList;
	}

	// 返回解析后得到的StationInfo对象集合
	public List<StationInfo> getStaionList() {
		return staList;
	}

	@Override
	public void startDocument() throws SAXException {

		if (staList == null) {
			staList = new ArrayList<StationInfo>();
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		sb.delete(0, sb.length());
		sb.append(ch, start, length);
		if (tagName != null) {
			// Chunks of one ap are joined. An empty chunk drops the record, so later pass and psk
			// text for it is skipped.
			if (tagName.equals("ap")) {
				if (sb.toString() != null && !TextUtils.isEmpty(sb.toString())) {
					if (stainfo.getSSID() == null) {
						stainfo.setSSID(sb.toString());
					} else {
						stainfo.setSSID(stainfo.getSSID() + sb.toString());
					}
				} else {
					stainfo = null;
				}
			} else if (tagName.equals("pass")) {
				if (stainfo == null) {
					return;
				}
				if (stainfo.getPassword() == null) {
					stainfo.setPassword(sb.toString());
				} else {
					stainfo.setPassword(stainfo.getPassword() + sb.toString());
				}
			} else if (tagName.equals("psk")) {
				if (stainfo == null) {
					return;
				}
				// A psk of 0 counts as unset; otherwise digits are joined as text, so 1 then 2
				// gives 12, and non-numeric text throws NumberFormatException.
				if (stainfo.getPsk() == 0) {
					stainfo.setPsk(Integer.valueOf(sb.toString()).intValue());

				} else {
					String psk = stainfo.getPsk() + sb.toString();
					stainfo.setPsk(Integer.valueOf(psk).intValue());
				}
			}
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		sb.delete(0, sb.length());
		if (localName.equals("ap")) {
			stainfo = new StationInfo();
		}
		tagName = localName;
		super.startElement(namespaceURI, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// 密码节点结束时保存有SSID的热点
		if (localName.equals("pass") && stainfo != null && stainfo.getSSID() != null) {
			staList.add(stainfo);
			stainfo = null;
		}
		tagName = null;
		super.endElement(uri, localName, name);
	}
	
}
