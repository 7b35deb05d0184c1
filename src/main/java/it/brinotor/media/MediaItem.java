/*
 * Holds one media URL, set when the item is built and returned by showURL.
 */
package it.brinotor.media;

public class MediaItem {
	
	private String mediaURL = null;
	
	public MediaItem(String URL) {
		mediaURL = URL;
	}
	
	public String showURL() {
		return mediaURL;
	}

}
