// Stand-in part: a namespace-aware SAXParserFactory, as Android's is (its ExpatReader processes
// namespaces by default, so handlers get localName). On a plain JVM (Robolectric leaves javax.* to
// the JDK) SAXParserFactory.newInstance() is not namespace-aware and hands handlers an empty
// localName, so the app's handlers (FolderListParser, PhotoListParser, PhotoXmlHandler,
// WifiConfigHandler, ...) would match no tag. Select it with
// -Djavax.xml.parsers.SAXParserFactory=standin.DeviceSaxFactory (or System.setProperty before use).
package standin;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class DeviceSaxFactory extends SAXParserFactory {
	private final SAXParserFactory jdk = SAXParserFactory.newDefaultInstance();

	public DeviceSaxFactory() { setNamespaceAware(true); }

	@Override
	public void setNamespaceAware(boolean aware) {
		super.setNamespaceAware(aware);
		jdk.setNamespaceAware(aware);
	}

	@Override
	public void setValidating(boolean validating) {
		super.setValidating(validating);
		jdk.setValidating(validating);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException { return jdk.newSAXParser(); }

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jdk.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jdk.getFeature(name);
	}
}
