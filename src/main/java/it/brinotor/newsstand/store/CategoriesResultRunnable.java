/*
 * Holds the outcome of a category download and, when run, turns it into listener callbacks.
 * Statuses 200 and 304 call completed with the file path; any other status goes through
 * StoreUtils.handleCallbacks.
 */
package it.brinotor.newsstand.store;

/**
 * Delivers a category download outcome to the runnable's listener. All values are fixed at
 * construction.
 */
class CategoriesResultRunnable implements Runnable {
	
	final Exception exception;
	final int statusCode;
	final String filePath;
	final StoreService.CategoriesRunnable runnable;
	
	CategoriesResultRunnable(
		StoreService.CategoriesRunnable runnable, 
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
		// After an exception callback the status switch still runs, so the listener can get both
		// onException and a status callback.
		if (exception != null) {
			StoreUtils.handleCallbacks(this.runnable.mListener, exception, statusCode);
		}
		switch (statusCode) {
			case 200:
			// 304 counts as success: the already cached file at filePath is reported as current.
			case 304:
				// completed gets the path of the file, not its contents; with no listener the
				// result is dropped.
				if (this.runnable.mListener != null) {
					this.runnable.mListener.completed(filePath);
				}
				break;
			default:
				// Any other status, 0 or another 2xx included, goes through handleCallbacks.
				StoreUtils.handleCallbacks(this.runnable.mListener, exception, statusCode);
				
				break;
		}
	}
        
       
}
