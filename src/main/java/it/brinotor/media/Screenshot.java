/*
 * A screenshot media item that only hands its URL to MediaItem.
 */
package it.brinotor.media;

public class Screenshot extends MediaItem {
	
	public Screenshot(String URL) {
		super(URL);
	}

}
