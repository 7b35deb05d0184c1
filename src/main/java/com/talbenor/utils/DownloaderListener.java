/*
 * Turns each downloader callback into an Android Message posted to the Handler passed at
 * construction, so the receiver handles download, verify and unzip events on that Handler's
 * thread. Most callbacks first log their reason strings and then send a Message whose what is a
 * code from DownloaderCommonCostants. Start and success events also put a string resource id in
 * arg1, while progress and speed put their value there. Although the class itself extends Handler,
 * every Message targets mHandler, not this object.
 */
package com.talbenor.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.brinotor.resources.R;

/**
 * The class provide the listener to the downloader process 
 *
 */
class DownloaderListener extends Handler implements OnDownloaderListener {

	private final String TAG = "DOWNLOADERLISTENER";
	/**
	 * Target of every Message; a null handler makes each sending callback throw
	 * NullPointerException.
	 */
	private Handler mHandler = null;
	
	
	/**
	 * The implicit Handler() super constructor binds this object to the calling thread's Looper,
	 * so that thread must have one.
	 */
	public DownloaderListener(Handler h) {
		mHandler = h;
	}

	public void onCompareVersionError(String... reason) {
		printReasons("onCompareVersionError", reason);
		// Message.obtain(handler, what) takes a pooled Message and sets its target, so sendMessage
		// delivers it to mHandler's handleMessage.
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.COMPARE_VERSION_ERROR));
		
	}

	public void onDownloadPartError(String... reason) {
		printReasons("onDownloadPartError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.DOWNLOAD_PART_ERROR));	
		
	}

	/**
	 * Sends the same DOWNLOAD_FAILED_ERROR code as onDownloadFailedError, so the receiver cannot
	 * tell the two apart.
	 */
	public void onGetError(String... reason) {
		printReasons("onGetError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.DOWNLOAD_FAILED_ERROR));		
	}

	public void onGetConfigError(String... reason)   {
		printReasons("onGetConfigError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.GET_CONFIG_ERROR));		
		
	}
	
	/**
	 * Neither logs nor sends a Message.
	 */
	public void onConfigConnectionError(String... reason)   {
	}

	public void onDownloadStreamError(String... reason) {
		printReasons("onDownloadStreamError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.DOWNLOAD_STREAM_ERROR));		
		
	}

	public void onDownloadError(String... reason) {
		printReasons("onDownloadError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.DOWNLOAD_ERROR));		
		
	}

	public void onWriteConfigFileError(String... reason) {
		printReasons("onWriteConfigFileError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.WRITE_CONFIGFILE_ERROR));
		
	}

	public void onIntersectDownloadedFile(String... reason) {
		printReasons("onIntersectDownloadedFile", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.INTERSECT_DOWNLOAD_ERROR));	
		
	}

	public void onVerifyError(String... reason) {
		printReasons("onVerifyError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.VERIFY_ERROR));	
		
	}
	
	/**
	 * Logs under the name onVerifyError but sends VERIFY_FILE_ERROR, which is distinct from the
	 * VERIFY_ERROR that onVerifyError sends.
	 */
	public void onVerifyFileError(String... reason) {
		printReasons("onVerifyError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.VERIFY_FILE_ERROR));	
		
	}

	public void onCheckSpaceError(String... reason) {
		printReasons("onCheckSpaceError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.CHECK_SPACE_ERROR));	
		
	}

	public void onAllocateSpaceError(String... reason)   {
		printReasons("onAllocateSpaceError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.ALLOCATE_SPACE_ERROR));	
		
	}

	public void onCreateDigestError(String... reason)   {
		printReasons("onCreateDigestRrror", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.CREATE_DIGEST_ERROR));	
		
	}
	
	public void onExtractEntryError(String... reason) {
		printReasons("onExtractEntryError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.UNZIP_ENTRY_ERROR));	
	}
	
	public void onUnzipError(String... reason) {
		printReasons("onErrorUnzip", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.UNZIP_ERROR));
	}

	public void onDownloadPartSucceed(String... reason) {
		printReasons("onDownloadPart", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.OK_DOWNLOAD_PART));		
	}

	/**
	 * Does nothing, so space-calculation progress never reaches the handler.
	 */
	public void onCalculateSpace(int progress) {
	}

	/**
	 * Logs at error level even for start and success events; null entries in reason are skipped,
	 * and a call with no reasons logs only the first line.
	 */
	private void printReasons(String name , String... reason) {
		Log.e(TAG , "ErrorListener "+name);
		for (String r : reason)
			if (r!=null)
					Log.e(TAG ,"\tErrorListener "+name+" "+r);
	}
	
	/**
	 * Progress goes in arg1 with arg2 zero; no log line is written.
	 */
	public void notifyProgress(int progress) {
		
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.REPORT_PROGRESS , progress , 0));		
		
	}

	/**
	 * Only logs; no Message is sent.
	 */
	public void onUnzip(String... reason) {
		printReasons("onUnzip", reason);
	}

	/**
	 * arg1 carries the R.string.unzip_succeed resource id for the receiver to resolve.
	 */
	public void onUnzipSucced(String... reason) {
		printReasons("onUnzip", reason);		
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.UNZIP_SUCCEED , R.string.unzip_succeed , 0));		
	}

	public void onOpenOutputError(String... reason) {
		printReasons("onOpenOutputError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.OPEN_OUTPUT_ERROR));
		
	}

	public void onDownloadFailedError(String... reason) {
		printReasons("onDownloadFailedError", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.DOWNLOAD_FAILED_ERROR));
		
	}

	/**
	 * Logs under the name notifyUpdateNeeded, as onVerifyStart and onUnzipStart do, while sending
	 * START_DOWNLOAD.
	 */
	public void onDownloadStart(String... reason) {
		printReasons("notifyUpdateNeeded", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.START_DOWNLOAD,R.string.start_download,0));

	}

	public void onVerifyStart(String... reason) {
		printReasons("notifyUpdateNeeded", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.START_VERIFY,R.string.start_verify,0));
		
	}

	public void onUnzipStart(String... reason) {
		printReasons("notifyUpdateNeeded", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.START_UNZIP,R.string.start_unzip,0));
	}
	
	public void onUnzipCheckSpace(String... reason){
		printReasons("v", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.START_UNZIP_CS,R.string.start_unzip_cs,0));
	}
	
	/**
	 * UPDATE_AVAILABLE and UPDATE_NOT_AVAILABLE carry no arguments, unlike the start and succeed
	 * events.
	 */
	public void notifyUpdateNeeded(String... reason) {
		printReasons("notifyUpdateNeeded", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.UPDATE_AVAILABLE));		
	}

	public void notifyUpdateNotNeeded(String... reason) {
		printReasons("notifyUpdateNotNeeded", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.UPDATE_NOT_AVAILABLE));		

		
	}

	public void onNoWiFiAvailable(String... reason)   {
		printReasons("onNoWiFiAvailable", reason);	
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.WIFI_NOT_AVAILABLE));	
	}
	
	/**
	 * The cast keeps only the low 32 bits, so a speed above Integer.MAX_VALUE arrives changed.
	 */
	public void notifySpeed(long speed){
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.NOTIFY_SPEED , (int)speed , 0));
	}

	@Override
	public void onVerifySucceed(String... reason) {
		printReasons("onVerifySucceed", reason);	
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.VERIFY_SUCCEED,R.string.verify_succeed,0));
		
	}
	@Override
	public void onDownloadSucceed(String... reason) {
		printReasons("onDownloadSucceed", reason);			
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.DOWNLOAD_SUCCEED,R.string.download_succeed,0));
	}
	
	@Override
	public void onUnzipInterrupted(String... reason) {
		printReasons("onUnzipInterrupted", reason);
		mHandler.sendMessage(Message.obtain(mHandler, DownloaderCommonCostants.UNZIP_INTERRUPTED));
		
	}
	
	
}
