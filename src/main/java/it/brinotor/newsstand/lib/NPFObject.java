/*
 * Holds the same article fields as NDFObject except sections, with package-private fields and no
 * accessors, so only code in it.brinotor.newsstand.lib can read them after construction.
 */
package it.brinotor.newsstand.lib;

import java.util.Vector;

public class NPFObject {
	String title, pdfPath, link, titleMagazine, author, preview;
	Vector<NDFFormattedText> rows;
	Vector<NDFImage> images;
	long identifier;

	public NPFObject(String ttl, String aut, String prev){
		title = ttl;
		author = aut;
		preview = prev;
	}

	public NPFObject(String ttl, String pdf, String aut, String lnk, String ttlM, String prev, Vector<NDFFormattedText> rws, Vector<NDFImage> imgs, long identifier){
		title = ttl;
		pdfPath = pdf;
		author = aut;
		link = lnk;
		titleMagazine = ttlM;
		preview = prev;
		rows = rws;
		images = imgs;
		this.identifier = identifier;
	}
}
