package com.lz.share;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FolderListParserTest {
	@Test
	public void foldersOfTheDeviceListAreRead() throws Exception {
		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(new FolderListParser(folders));
		reader.parse(new InputSource(new StringReader("<list><folder type=\"1\"><name>100MEDIA</name><fileCount>3</fileCount>"
				+ "<path>A:\\DCIM\\100MEDIA</path></folder><folder type=\"2\"><name>MISC</name><fileCount>0</fileCount><path>A:\\MISC</path></folder></list>")));
		assertEquals(2, folders.size());
		assertEquals("100MEDIA", folders.get(0).getName());
		assertEquals(3, folders.get(0).getFileCount());
		assertEquals("A:\\MISC", folders.get(1).getPath());
	}
}
