package it.brinotor.newsstand.lib;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class NewsStandLib {

	public NDFObject ndfObject;
	

	
	public NewsStandLib() {
		
		
		
		
	}
	
	public NDFObject openNDf(String ndfPath, String artID){
		
		NDFUtils.createThumbs(artID);
		
		/* Get a SAXParser from the SAXPArserFactory. */
	    SAXParserFactory spf = SAXParserFactory.newInstance();
	    // External general and parameter entities are turned off before the parser is built; a
	    // parser that rejects these features is still used with its defaults.
	    try {
	    	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (Exception e) {
	    	// parser does not support these features
	    }
	    SAXParser sp = null;
		try {
			sp = spf.newSAXParser();
			/* Get the XMLReader of the SAXParser we created. */ 
		    sp.getXMLReader();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			Log.e("OPen Xml", " ---------" + e);
		} catch (SAXException e) {
			e.printStackTrace();
			Log.e("OPen Xml", " ---------" + e);
		}
	   
	    /* Create a new ContentHandler */
	    NewsStandLib_SaXml myHandler = new NewsStandLib_SaXml(this, artID);
	    
	    /* Parse the xml-data from the extracted folder. */
	    try {
	    	// The XML path is the XMLFOLDER template with the article ID substituted for its
	    	// folder placeholder; when that file is missing nothing is parsed and the previous
	    	// ndfObject is returned.
	    	File toParseFile = new File(NDFUtils.XMLFOLDER.replace("$%FOLDER%$", artID));
	    	if(toParseFile.exists()){
	    		Log.v("OPen Xml", "Apro  -  " +NDFUtils.XMLFOLDER.replace("$%FOLDER%$/", artID));
    			// The handler writes its result into this object's ndfObject from endDocument, so
    			// the return value depends on the parse reaching the end.
    			sp.parse(toParseFile, myHandler);
	    	}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    /* The handler has stored the parsed data in ndfObject. */
	    
		return ndfObject;
		
	}
	
	public Vector<NDFTextSection> htmlTransform(NDFObject obj, int molt, String fontNB){
		Vector<NDFTextSection> toReturn = new Vector<NDFTextSection>();;
		
		String tmpHtml = new String();
		tmpHtml = tmpHtml + "<html>" ;
		tmpHtml = tmpHtml + "<body style='font-family:Arial'>";
		// Sections are split wherever isMain changes between consecutive rows; with no rows the
		// list comes back empty.
		if(obj.getRows().size()>0){
			boolean oldIsMain = (obj.getRows().elementAt(0)).isMain;
			NDFFormattedText old = obj.getRows().elementAt(0);
			for (Iterator<NDFFormattedText> iterator = obj.getRows().iterator(); iterator.hasNext();) {
				int size;
				String font;
				
				
				NDFFormattedText ft = iterator.next();
				
			
				
				
				
				// Type 0 gets size 2 * molt and every other type gets molt + 2, so with molt 3 a
				// type 0 row is 6 and the rest are 5. The font is always fontNB.
				switch(ft.type){
				case 0:{
					size = 2 * molt;
					font = fontNB;
				}
				break;
				case 1:{
					size = molt + 2 ;
					font = fontNB;
				}
				break;
				case 3:{
					size = molt + 2 ;
					font = fontNB;
				}
				break;
				case 4:{
					size = molt + 2 ;
					font = fontNB;
				}
				break;
				default:{
					size = molt + 2 ;
					font = fontNB;
				}
				
				}
				
				
				// Closes the current section under the previous isMain value, then opens a new
				// document that also carries the HTML-encoded article title.
				if(oldIsMain!=ft.isMain){
				
					tmpHtml = tmpHtml + "</body>";
					tmpHtml = tmpHtml + "</html>";
					NDFTextSection sect = new NDFTextSection(tmpHtml, oldIsMain);
					toReturn.add(sect);
					tmpHtml = new String();
					tmpHtml = tmpHtml + "<html>";
					
					tmpHtml = "" + tmpHtml;
					tmpHtml = tmpHtml + "<head>";
					tmpHtml = tmpHtml + "<title>";
					tmpHtml = tmpHtml + htmlText(obj.getTitle());
					tmpHtml = tmpHtml + "</title>";
					tmpHtml = tmpHtml + "</head>";
					tmpHtml = tmpHtml + "<body style='font-family:Arial'>";
					oldIsMain = ft.isMain;
					tmpHtml = tmpHtml + addText(old, ft, size, font);
				}
				else{
				
					tmpHtml = tmpHtml + addText(old, ft, size, font);
				}
				
				
				
					// The final section is closed after the last row. Only this final section
					// records textSize and textFont.
					if(ft.equals(obj.getRows().lastElement())){
						tmpHtml = tmpHtml + "</body>";
						tmpHtml = tmpHtml + "</html>";
						NDFTextSection sect = new NDFTextSection(tmpHtml, oldIsMain);
						sect.textSize = size;
						sect.textFont = font;
						toReturn.add(sect);
						
					}
						
					
				
				
				
				
				
				// The next row's markup depends on the previous row's type, so old must advance
				// after every row.
				old = ft;
				
			}
			
		}
		
		
		
		return toReturn;
		
		
	}
	
	/**
	 * Builds the HTML fragment for one row. Consecutive type 1 rows share one open font and
	 * paragraph, which are closed only when a later row is not type 1, 4 or 5.
	 */
	public String addText(NDFFormattedText old, NDFFormattedText ft, int size, String font){
		
		String tmp = new String(); 
		
		
		if(ft.type!=1 && ft.type!=5 && ft.type!=4 && old.type == 1 && ft.type!=old.type){
			tmp = tmp + "</p>";
			tmp = tmp + "</font>";
		}
		
		if(ft.type == 1 &&(old.type == 1 && ft.type == old.type )){
			
			tmp = tmp + htmlText(ft.row);
			old.type = 1;
		}
		
		if(ft.type == 1 && ft.type != old.type){
			tmp = tmp + "<font size='%d'>".replace("%d", "" +size);
			tmp = tmp + "<p align = 'left'>";
			tmp = tmp + htmlText(ft.row);
		}
		
		
		if(ft.type == 5){
			String url = ft.row.trim().replace("\n", "");
			String href = (url.startsWith("http://") || url.startsWith("https://")) ? url : "http://" + url;
			tmp = tmp + "<a href='" + htmlText(href) + "'>";
			
			tmp = tmp + htmlText(url);
			
			tmp = tmp + "</a>";
		}
		
		if(ft.type == 4){
			tmp = tmp + "<U>";
			tmp = tmp + htmlText(ft.row);
			tmp = tmp + "</U>";
		}
		
		if(ft.type == 6){
			tmp = tmp + "<p align = 'left'>";
			tmp = tmp + "</p>";
		}
		

		if(ft.type == 0 || ft.type == 3){
			tmp = tmp + "<font size='%d'>".replace("%d", "" +size);
			tmp = tmp + "<p align = 'left'>";
			tmp = tmp + "<b>" + htmlText(ft.row) + "</b>";
			tmp = tmp + "</p>";
			tmp = tmp + "</font>";
		}
		
		
		return tmp;
		
		
	}
	
	/**
	 * Passes null through unchanged instead of encoding it.
	 */
	private static String htmlText(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
}
