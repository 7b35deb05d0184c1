/*
 * Posted to the main thread by PostReviewRunnable once its POST ends, it maps the outcome to
 * exactly one call on that runnable's mPostListener.
 */
package it.brinotor.newsstand.store;

/**
 * Reports a review post. Nothing happens without a post listener, and an exception takes
 * precedence over the status code.
 */
class PostReviewResultRunnable implements Runnable {
	
	final Exception exception;
	final int statusCode;
	/**
	 * Supplies the listener, which is read when run() executes on the main thread, not when this
	 * result is built.
	 */
	final StoreService.PostReviewRunnable runnable;
	
	PostReviewResultRunnable(
		StoreService.PostReviewRunnable runnable, 
		Exception exception, 
		int statusCode) {
         this.runnable = runnable;
         this.exception = exception;
         this.statusCode = statusCode;
	}
	
	@Override
	public void run() {
		if (this.runnable.mPostListener != null) {
			if (exception != null) {
				this.runnable.mPostListener.onException(exception);
			} else {
				switch (statusCode) {
				case 200:
				case 304:
					// The message carries the code, so a 304 gives "completed with: 304".
					this.runnable.mPostListener.completed("completed with: " + statusCode);
					break;
				// 404 is the only status with its own message. Any code other than 200 and 304 is
				// reported as unhandled.
				case 404:
					this.runnable.mPostListener.onHttpError(statusCode, "not found");
					break;
				default:
					this.runnable.mPostListener.onHttpError(statusCode, "Unhandled http error");
					break;
				}
			}
		}
	}
        
       
}
