/*
 * Holds the outcome of one index page download and, when run, turns it into listener callbacks.
 * Statuses 200 and 304 call completed with the page and path; any other status goes through
 * handleCallbacks.
 */
package it.brinotor.newsstand.store;

/**
 * Reports an index page download. On success it passes the page number held by the runnable
 * together with the file path.
 */
class IndexDownloadResultRunnable implements Runnable {

	final Exception exception;
	final int statusCode;
	final String filePath;
	final StoreService.IndexDownloadRunnable runnable;
	
	IndexDownloadResultRunnable(
			StoreService.IndexDownloadRunnable runnable, 
			Exception exception, 
			int statusCode,
			String filePath) {
		         this.runnable = runnable;
		         this.exception = exception;
		         this.statusCode = statusCode;
		         this.filePath = filePath;
			}

	
	@Override
	public void run() {
		// The status switch still runs after an exception callback, so the listener can get both
		// onException and a status callback.
		if (exception != null) {
			StoreUtils.handleCallbacks(this.runnable.mListener, exception, statusCode);
		}
		switch (statusCode) {
			case 200:
			case 304:
				// mPage is read from the runnable when the result is delivered, not copied at
				// construction like the other values.
				if (this.runnable.mListener != null) {
					this.runnable.mListener.completed(this.runnable.mPage, filePath);
				}
				break;
			default:
				// Any other status, 0 or another 2xx included, goes through handleCallbacks.
				StoreUtils.handleCallbacks(this.runnable.mListener, exception, statusCode);
				
				break;
		}
	}

}
