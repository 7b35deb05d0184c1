/*
 * Runs on the main thread after GetMagazines posts it through the service's handler, and turns the
 * caught exception, status code and stored file path into calls on the listener. The listener is
 * read from the GetMagazines instance when run() executes.
 */
package it.brinotor.newsstand.store;

/**
 * Reports a magazines download outcome to the listener.
 */
class MagazinesResultRunnable implements Runnable {
	
	final Exception exception;
	final int statusCode;
	final String filePath;
	final StoreService.GetMagazines getMagazines;
	
	MagazinesResultRunnable(
		StoreService.GetMagazines getMagazines, 
		Exception exception, 
		int statusCode,
		String filePath) {
	         this.getMagazines = getMagazines;
	         this.exception = exception;
	         this.statusCode = statusCode;
	         this.filePath = filePath;
		}

	@Override
	public void run() {
		if (exception != null) {
			StoreUtils.handleCallbacks(this.getMagazines.mListener, exception, statusCode);
		}
		// GetMagazines leaves the status at 0 when it caught an exception, so that case falls to
		// the default branch.
		switch (statusCode) {
		case 200:
			// completed is sent only for 200 with a non-null path, so a 200 without a file gives
			// no callback. Here 304 is treated as an error.
			if (this.getMagazines.mListener != null && filePath != null) {
				this.getMagazines.mListener.completed(filePath);
			}
			break;
		default:
			StoreUtils.handleCallbacks(this.getMagazines.mListener, exception, statusCode);
			
			break;
		}
	}
}
