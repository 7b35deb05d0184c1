/*
 * Parses a download description with SAX into a Config. A config element supplies the version,
 * each file element adds a Config.File, and each part element appends a part to the most recently
 * added file. parse is the only entry point, since the constructor is private, and it builds a
 * fresh handler and Config for every stream.
 */
package com.talbenor.utils;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DownloaderXmlHandler  extends DefaultHandler {
	
	public final String TAG = "DOWNLOADERXMLHANDLER";
	Config config = new Config();
	
	private DownloaderXmlHandler(){
		
	}
	
	public static Config parse(InputStream is) throws UnsupportedEncodingException, IOException, SAXException{
		DownloaderXmlHandler mHandler = new DownloaderXmlHandler();
		Xml.parse(is , Xml.findEncodingByName("Utf-8"), mHandler);
		return mHandler.config;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws org.xml.sax.SAXException {
		
		super.startElement(uri, localName, qName, attributes);
		
		String version = null;
		
		// Elements are matched by localName only; any other element is ignored.
		if(localName.equals("config")){
			config.version = getStringFromAttribute(attributes , "version");
		}else if(localName.equals("file")){
			
			// src and md5 may be absent and stay null, while dest and version are required and
			// abort parsing with SAXException when missing.
			String src = attributes.getValue("" , "src");
			String dst = getStringFromAttribute(attributes, "dest");
			String md5 = attributes.getValue("" , "md5"); 
			Config.fileVersion = getStringFromAttribute(attributes, "version");
			// A missing size becomes -1, which Config.File.getSize leaves out of its totals.
			long size = getLong(attributes, "size", -1L);
			config.file.add(new Config.File(src, dst, md5, size));
		}else if(localName.equals("part")){
			
			String src = attributes.getValue("" , "src");
			String md5 = attributes.getValue("" , "md5"); 
			long size = getLong(attributes, "size", -1L);
			
			Log.d(TAG, "DEBUG in on startElement is a PART "+ src+" "+md5+" "+size);
			
			int lenght = config.file.size(); 
			// A part that appears before any file element is dropped.
			if(lenght > 0){
				config.file.get(lenght - 1 ).part.add(new Config.File.Part(src , md5 , size));
			}
		}
		
		Log.d(TAG, "DEBUG in on startElement "+ version);
	}
	
    private static String getStringFromAttribute(Attributes attributes, String localName) throws SAXException{

        String result = attributes.getValue("", localName);

        // Attributes read through this method are required.
        if (result == null)
            throw new SAXException("Expected attribute " + localName + "not found");
        return result;

    }
    
    /**
     * A present but non-numeric value throws NumberFormatException out of the parse.
     */
    private static long getLong(Attributes attributes, String localName , long defaultSize) {

        String result = attributes.getValue("", localName);

        if (result != null){
        	return Long.parseLong(result);
        }
        
        return defaultSize;
    }
	
}
