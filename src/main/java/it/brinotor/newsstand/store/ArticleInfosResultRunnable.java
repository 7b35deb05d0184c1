/*
 * Holds the outcome of one article-info request and, when run, turns it into a listener callback.
 * It calls completed with the body for status 200, and StoreUtils.handleCallbacks with the
 * exception or the status otherwise.
 */
package it.brinotor.newsstand.store;

/**
 * Delivers article info results. An exception skips the status switch, so the listener gets
 * exactly one callback.
 */
class ArticleInfosResultRunnable implements Runnable {
	
	final Exception exception;
	final int statusCode;
	final String result;
	final StoreService.GetArticleInfosRunnable runnable;
	
	ArticleInfosResultRunnable(
			StoreService.GetArticleInfosRunnable runnable, 
			Exception exception,
			int statusCode,
			String result) {
	         this.runnable = runnable;
	         this.exception = exception;
	         this.statusCode = statusCode;
	         this.result = result;
		}

	@Override
	public void run() {
		if (exception != null) {
			StoreUtils.handleCallbacks(this.runnable.mListener, exception, statusCode);
		} else {
			switch (statusCode) {
			// Only 200 succeeds here. A 304 is passed to handleCallbacks and reported as an HTTP
			// error.
			case 200:
				// A request made without a listener has its result dropped.
				if (this.runnable.mListener != null) {
					this.runnable.mListener.completed(result);
				}
				break;
		
			default:
				// exception is always null on this path, so handleCallbacks gets only the status.
				StoreUtils.handleCallbacks(this.runnable.mListener, exception, statusCode);
				
				break;
			}
		}
	}

}
