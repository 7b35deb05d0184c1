/*
 * Plain holder for a document's title, image and author strings.
 */
package it.brinotor.newsstand.lib;

public class NDFDocument {
	public String title, image, author;

	public NDFDocument(String ttl, String img, String aut) {
		title = ttl;
		image = img;
		author = aut;
	}
}
