/*
 * Holds the three picture values fixed at construction; the caption is kept in didascalia and
 * returned by getDidascalia, and index has no getter.
 */
package it.brinotor.newsstand.lib;

/**
 * One picture of an article: its path inside the article's toExp folder, its index and caption.
 */
public class NDFImage {
	private String path;
	private int index;
	private String didascalia;

	public NDFImage(String path, int index, String caption) {
		this.path = path;
		this.index = index;
		this.didascalia = caption;
	}

	public String getImage() {
		return path;
	}

	public String getDidascalia() {
		return didascalia;
	}
}
