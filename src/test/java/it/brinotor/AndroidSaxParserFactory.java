/*
 * SAXParserFactory.newInstance reads the named system property and builds this class through its
 * public no-argument constructor. Each parser then comes from a namespace-aware JVM default
 * factory held inside, with features passed straight through to it.
 */
package it.brinotor;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Host side: Android's default SAX parser (ExpatReader) processes namespaces, so handlers get the
 * local names; the JVM's default one does not unless asked. Named by the system property
 * javax.xml.parsers.SAXParserFactory, this hands out the JVM's parsers as Android's behave.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

	/**
	 * newDefaultInstance ignores the system property, which names this class, so building the
	 * delegate cannot come back here.
	 */
	private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

	public AndroidSaxParserFactory() {
		jvm.setNamespaceAware(true);
	}

	/** Makes SAXParserFactory.newInstance() give Android's behaviour in this JVM. */
	public static void install() {
		// Only factories looked up after this call are affected.
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		return jvm.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		jvm.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return jvm.getFeature(name);
	}
}
