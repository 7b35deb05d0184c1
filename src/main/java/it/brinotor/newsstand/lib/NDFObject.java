/*
 * Holds one article's data: titles, author, preview text, PDF path, link, identifier, and vectors
 * of formatted rows, images and text sections. Values come in through the constructors and
 * setters; the author can only be set by a constructor, and sections only through setSections.
 */
package it.brinotor.newsstand.lib;

import java.util.Vector;

public class NDFObject {
	private String title, pdfPath, link, titleMagazine, author, preview;
	private Vector<NDFFormattedText> rows;
	private Vector<NDFImage> images;
	private Vector<NDFTextSection> sections;
	/**
	 * Package-private, so classes in this package can read or write it without the accessors.
	 */
	long identifier;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPdfPath() {
		return pdfPath;
	}

	public void setPdfPath(String pdfPath) {
		this.pdfPath = pdfPath;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getTitleMagazine() {
		return titleMagazine;
	}

	public void setTitleMagazine(String titleMagazine) {
		this.titleMagazine = titleMagazine;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public Vector<NDFFormattedText> getRows() {
		return rows;
	}

	/**
	 * Stores the caller's Vector itself, so later changes to it show through getRows.
	 */
	public void setRows(Vector<NDFFormattedText> vector) {
		this.rows = vector;
	}

	public Vector<NDFImage> getImages() {
		return images;
	}

	public void setImages(Vector<NDFImage> images) {
		this.images = images;
	}
	
	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}

	/**
	 * Leaves pdfPath, link, titleMagazine and all vectors null and the identifier 0.
	 */
	public NDFObject(String ttl, String aut, String prev){
		title = ttl;
		author = aut;
		preview = prev;
	}

	public String getAuthor() {
		return author;
	}

	public NDFObject(String ttl, String pdf, String aut, String lnk, String ttlM, String prev, Vector<NDFFormattedText> rws, Vector<NDFImage> imgs, long identifier){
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
	
	public void setSections(Vector<NDFTextSection> sects){
		sections = sects;
	}
	
	public Vector<NDFTextSection> getSections(){
		return sections;
	}
}
