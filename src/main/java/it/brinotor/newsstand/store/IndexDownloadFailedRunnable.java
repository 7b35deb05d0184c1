/*
 * Passes the exception to StoreUtils.handleCallbacks with status 0, as no response exists. Unlike
 * IndexDownloadResultRunnable, it never calls completed.
 */
package it.brinotor.newsstand.store;

/**
 * Reports an index page request that failed before any HTTP status came back. Only onException
 * reaches the listener, once.
 */
class IndexDownloadFailedRunnable implements Runnable {

	final Exception exception;
	final StoreService.IndexDownloadRunnable runnable;

	IndexDownloadFailedRunnable(
			StoreService.IndexDownloadRunnable runnable,
			Exception exception) {
		this.runnable = runnable;
		this.exception = exception;
	}

	@Override
	public void run() {
		StoreUtils.handleCallbacks(this.runnable.mListener, exception, 0);
	}

}
