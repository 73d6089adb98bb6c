/*
 * Parses a photo listing with SAX into PhotoInfo objects that are appended to the list the caller
 * supplies. startElement opens an entry for each photo or file element and records the current
 * tag. characters fills that entry's name, fileSize, createTime or imgURL, and endElement adds the
 * finished entry and clears the tag. Text for one field may arrive over several characters calls,
 * so each field is extended rather than replaced.
 */
package com.lz.share;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PhotoXmlHandler extends DefaultHandler{
	private List<PhotoInfo> entries = null;
	private PhotoInfo currentEntry;
	private String currentTag = null;
	StringBuffer stringBuffer = new StringBuffer();
	boolean advandce = false;
	DeviceClient client;
	
	public PhotoXmlHandler(List<PhotoInfo> entries, DeviceClient client,
			boolean advandce)
	{
		this.entries = entries;
		this.client = client;
		this.advandce = advandce;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// The buffer holds only the current chunk, since it is cleared on every call.
		stringBuffer.delete(0, stringBuffer.length());
        stringBuffer.append(ch, start, length);
        String contentString = stringBuffer.toString();
        // Field tags rely on currentEntry having been set by an enclosing photo or file element.
        if (currentTag != null)
        {
        	if (currentTag.equals("name"))
        	{
            	try {
    				// Reinterprets the characters as ISO-8859-1 bytes and decodes them as GB2312.
    				contentString = new String(stringBuffer.toString().getBytes("ISO-8859-1"),"GB2312");
    			} catch (UnsupportedEncodingException e) {
    				// keep the undecoded text
    			}
        		if (currentEntry.getName() == null)
        		{
        			currentEntry.setName(contentString);
        		}
        		else
        		{
        			currentEntry.setName(currentEntry.getName() + contentString);
        		}
        	}
			else if (currentTag.equals("fileSize"))
        	{
        		if (currentEntry.getSize() == 0)
        		{
        			currentEntry.setSize(Long.parseLong(contentString));
        		}
        		else
        		{
        			// Digits are joined as text before parsing, so a stored 12 followed by the
        			// chunk 34 gives 1234; a stored 0 counts as unset.
        			currentEntry.setSize(Long.parseLong(currentEntry.getSize() + contentString));
        		}
        	}
        	else if (currentTag.equals("createTime"))
        	{
        		if (currentEntry.getCreateTime() == null)
        		{
        			currentEntry.setCreateTime(contentString);
        		}
        		else
        		{
        			currentEntry.setCreateTime(currentEntry.getCreateTime() + contentString);
        		}
        	}
			else if (currentTag.equals("imgURL"))
			{
				if (currentEntry.getImgUrl() == null)
				{
					currentEntry.setImgUrl(contentString);
				}
				else
				{
					currentEntry.setImgUrl(currentEntry.getImgUrl() + contentString);
				}
			}
        		
        }
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (localName.equals("photo") || localName.equals("file"))
		{
			entries.add(currentEntry);
			currentEntry = null;
		}
		// Clearing the tag on every end keeps whitespace between elements out of the last field.
		currentTag = null;
		super.endElement(uri, localName, name);
	}

	@Override
	public void startDocument() {
		// A new list is created only when none was supplied.
		if (entries == null) {
			entries = new ArrayList<PhotoInfo>();
	    }
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		stringBuffer.delete(0, stringBuffer.length());
		if (localName.equals("photo") || localName.equals("file"))
		{
			currentEntry = new PhotoInfo();
			// A missing or non-numeric type attribute makes parseInt throw NumberFormatException.
			currentEntry.setType(Integer.parseInt(attributes.getValue("type")));
		}
		this.currentTag = localName;
		super.startElement(uri, localName, name, attributes);
	}

}
