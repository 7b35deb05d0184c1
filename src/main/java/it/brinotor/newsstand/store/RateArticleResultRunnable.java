/*
 * Posted to the main thread by RateArticleRunnable after its POST, it turns the caught exception
 * and the status code into calls on that runnable's mRateListener.
 */
package it.brinotor.newsstand.store;

/**
 * Reports the outcome of a rating request. Both 200 and 304 count as success.
 */
class RateArticleResultRunnable implements Runnable {
	
	final Exception exception;
	final int statusCode;
	final StoreService.RateArticleRunnable runnable;
	
	RateArticleResultRunnable(
		StoreService.RateArticleRunnable runnable, 
		Exception exception, 
		int statusCode) {
	         this.runnable = runnable;
	         this.exception = exception;
	         this.statusCode = statusCode;
		}

	@Override
	public void run() {
		// Processing continues into the status switch, so both onException and a status callback
		// may fire.
		if (exception != null) {
			StoreUtils.handleCallbacks(this.runnable.mRateListener, exception, statusCode);
		}
		// After an exception RateArticleRunnable leaves the status at 0, so the default branch is
		// taken.
		switch (statusCode) {
		case 200:
		case 304:
			if (this.runnable.mRateListener != null) {
				// The text handed to completed is fixed and does not carry the status code.
				this.runnable.mRateListener.completed("request completed.... thank for rating");
			}
			break;
		default:
			StoreUtils.handleCallbacks(this.runnable.mRateListener, exception, statusCode);
			
			break;
		}
	}
        
       
}
