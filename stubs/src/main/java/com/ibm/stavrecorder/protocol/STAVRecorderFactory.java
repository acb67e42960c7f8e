// Stand-in for the meeting recorder's message parser (not served by Maven Central). It reads
// <URIMessage><ConferenceUri>..</ConferenceUri><STAVRecorderUri>..</STAVRecorderUri></URIMessage>;
// any other root element gives a message of type 0.
package com.ibm.stavrecorder.protocol;

import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class STAVRecorderFactory
{
	public static STAVRecorderProtocolMessage parseMessage(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		if (!root.getTagName().equals("URIMessage"))
		{
			return new STAVRecorderProtocolMessage(0);
		}
		return new URIMessage(text(root, "ConferenceUri"), text(root, "STAVRecorderUri"));
	}

	private static String text(Element root, String name)
	{
		NodeList nodes = root.getElementsByTagName(name);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
	}
}
