/*
 * Declares the callbacks through which the download, verify and unzip stages report events to a
 * client: version checks, stage starts and successes, errors, progress and speed. All but three
 * take optional reason strings; onCalculateSpace and notifyProgress take an int, and notifySpeed
 * takes a long. DownloaderListener implements the interface by forwarding each event as a Handler
 * message.
 */
package com.talbenor.utils;

/**
 * The interface provided to the Downloader class to expose 
 * the internal status to the client.
 *
 */
public interface OnDownloaderListener {

	void notifyUpdateNeeded(String...  reason);
	
	void notifyUpdateNotNeeded(String...  reason);
	
	void onWriteConfigFileError(String...  reason);

	void onIntersectDownloadedFile(String...  reason);

	void onExtractEntryError(String...  reason);
	
	void onOpenOutputError(String...  reason);
	
	void onUnzip(String...  reason);
	
	void onUnzipCheckSpace(String... reason);
	
	void onUnzipStart(String... reason);
	
	void onVerifyStart(String... reason);
	
	void onDownloadStart(String...  reason);
	
	void onUnzipSucced(String...  reason);
	
	void onVerifySucceed(String...  reason);
	
	void onDownloadSucceed(String...  reason);
	
	void onDownloadFailedError(String...  reason);

	/**
	 * Takes a progress value instead of reasons; DownloaderListener ignores it.
	 */
	void onCalculateSpace(int progress);
	
	/**
	 * DownloaderListener narrows this long to an int when forwarding it.
	 */
	void notifySpeed(long speed);
	
	void onUnzipInterrupted(String...  reason);  
	
	void onCreateDigestError(String...  reason);
	
	void onCompareVersionError(String...  reason);
	
	void onDownloadError(String...  reason);
	
	void onGetConfigError(String...  reason);
	
	void onConfigConnectionError(String...  reason);
	
	void onUnzipError(String...  reason);
	
	void onGetError(String...  reason);
	
	void onDownloadStreamError(String...  reason);
	
	void onDownloadPartError(String...  reason);	
	
	void onCheckSpaceError(String...  reason);
	
	void onAllocateSpaceError(String...  reason);
	
	void onDownloadPartSucceed(String...  reason);
	
	void onVerifyError(String...  reason);
	
	void onVerifyFileError(String...  reason);
	
	void onNoWiFiAvailable(String...  reason);
	
	/**
	 * Notifies the progress of the current operation.
	 * @param progress
	 */	
	void notifyProgress(int progress);

}
