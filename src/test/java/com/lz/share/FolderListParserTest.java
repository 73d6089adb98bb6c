/*
 * Checks FolderListParser as a SAX content handler that appends a FolderInfo to the given list for
 * each folder element, reading its name, file count and path.
 */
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

/**
 * A plain Application keeps the app's own application class from being created for these
 * parser-only tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FolderListParserTest {
	/**
	 * Uses a namespace-aware SAX reader; the handler fills the list passed in, and that list is
	 * returned in document order.
	 */
	private static List<FolderInfo> parse(String xml) throws Exception {
		List<FolderInfo> folders = new ArrayList<FolderInfo>();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(new FolderListParser(folders));
		reader.parse(new InputSource(new StringReader(xml)));
		return folders;
	}

	@Test
	public void foldersOfTheDeviceListAreRead() throws Exception {
		// The second folder has a file count of 0 and keeps the backslashes in its path.
		List<FolderInfo> folders = parse("<list><folder type=\"1\"><name>100MEDIA</name><fileCount>3</fileCount>"
				+ "<path>A:\\DCIM\\100MEDIA</path></folder><folder type=\"2\"><name>MISC</name><fileCount>0</fileCount><path>A:\\MISC</path></folder></list>");
		assertEquals(2, folders.size());
		assertEquals("100MEDIA", folders.get(0).getName());
		assertEquals(3, folders.get(0).getFileCount());
		assertEquals("A:\\MISC", folders.get(1).getPath());
	}

	@Test
	public void aFolderNamedWithAnAmpersandIsReadWhole() throws Exception {
		// A SAX parser may deliver text split around the entity, and both name and path must still
		// come out whole.
		List<FolderInfo> folders = parse("<list><folder type=\"2\"><name>Tom&amp;Jerry</name><fileCount>1</fileCount>"
				+ "<path>A:\\Tom&amp;Jerry</path></folder></list>");
		assertEquals("Tom&Jerry", folders.get(0).getName());
		assertEquals("A:\\Tom&Jerry", folders.get(0).getPath());
	}
}
