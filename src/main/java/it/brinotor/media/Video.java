/*
 * A video media item that only hands its URL to MediaItem.
 */
package it.brinotor.media;

public class Video extends MediaItem {

	public Video(String URL) {
		super(URL);
	}


}
