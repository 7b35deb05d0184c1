package it.brinotor.quickInfo.ugc;

import it.brinotor.account.UploadUgcDataCallback;

// Classe per l'upload di un singolo dato UGC
public class UploadUgcRequest extends UgcRequest{
	
	/**
	 * Map position of the single UGC item to upload.
	 */
	int x,y;
	String name;
	String ugc_url;
	
	public String url;
	/**
	 * Callback told when this upload finishes.
	 */
	public UploadUgcDataCallback ugcCallbackListener;
	public String filaPath;

	public UploadUgcRequest() {
	}
	
	
}
