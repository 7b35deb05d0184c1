/*
 * Describes one UGC tile download: tile coordinates, urls, and a weakly held result listener.
 */
package it.brinotor.quickInfo.ugc;

import java.lang.ref.WeakReference;

public class UgcDownloadRequest extends UgcRequest {
	public int tilex;
	public int tiley;
	public String url;
	public String article_url;
	
	public WeakReference<OnRefreshUgcListener> listener;
}
