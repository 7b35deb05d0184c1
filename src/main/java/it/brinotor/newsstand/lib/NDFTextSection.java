/*
 * Holds a section's HTML and main flag; size and font are assigned afterwards.
 */
package it.brinotor.newsstand.lib;

public class NDFTextSection {
	public int textSize;
	public String htmlText,textFont;
	public boolean isMain;
	
	public NDFTextSection(String html, boolean main){
		htmlText = html;
		isMain = main;
	}
}
