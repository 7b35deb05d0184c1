/*
 * Parses a UTF-8 XML stream with SAX and turns each Article element into an ArticleInfo, queued in
 * document order. The title, lat, lng and id attributes are read, and latitude and longitude go
 * through NavManager into millimetre map coordinates before storing. The static parse creates a
 * fresh handler per call and returns that handler's queue.
 */
package it.brinotor.map;

import android.graphics.Point;
import android.location.Location;
import android.util.Xml;

import it.brinotor.nativelib.NavManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ArticlesInfoXmlHandler extends DefaultHandler {
	
	MapInfos extents;
	ArticleInfo info;
	
	/**
	 * Filled by startElement while Xml.parse runs and returned by parse once the whole stream has
	 * been read.
	 */
	Queue<ArticleInfo> mInfo = new LinkedList<ArticleInfo>();
	
	public static Queue<ArticleInfo> parse(InputStream aIS) throws UnsupportedEncodingException, IOException, SAXException {
		ArticlesInfoXmlHandler mHandler = new ArticlesInfoXmlHandler();
		Xml.parse(aIS, Xml.findEncodingByName("Utf-8"), mHandler);
		return mHandler.mInfo;
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("Article")) {
			String name = attributes.getValue("","title");
			String lat = attributes.getValue("","lat");
			String lon = attributes.getValue("","lng");
			String lid = attributes.getValue("","id");
			// A missing or non-numeric lat, lng or id makes parseDouble or parseLong throw, which
			// stops the parse.
			Location l = new Location("");
			l.setLatitude(Double.parseDouble(lat));
			l.setLongitude(Double.parseDouble(lon));
			Point p = NavManager.latLongToMm(l);
			// The converted Point carries latitude in y and longitude in x, so p.y fills latMM and
			// p.x fills lonMM.
			mInfo.add(new ArticleInfo(p.y, p.x, name, Long.parseLong(lid)));
		}
	}
}
