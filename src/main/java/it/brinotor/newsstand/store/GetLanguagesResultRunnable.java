/*
 * Carries the outcome of a language fetch and passes it to the listener of the GetLanguagesThread
 * that made it.
 */
package it.brinotor.newsstand.store;

import java.net.HttpURLConnection;
import java.util.Vector;

class GetLanguagesResultRunnable implements Runnable {
	final GetLanguagesThread thread;
	final Exception ex;
	final int responseCode;
	final Vector languages;
	final String res;

	GetLanguagesResultRunnable(GetLanguagesThread thread, Exception ex,
			int responseCode, Vector languages, String res) {
		super();
		this.thread = thread;
		this.ex = ex;
		this.responseCode = responseCode;
		this.languages = languages;
		this.res = res;
	}

	@Override
	public void run() {
		// An exception wins over any response code. Otherwise only HTTP 200 counts as success, and
		// any other code goes to onHttpError with the response text.
		if (ex != null) {
			thread.mListener.onException(ex);
		} else
			switch (responseCode) {
			case HttpURLConnection.HTTP_OK:
				
				thread.mListener.onCompleted(languages);
				break;
			default:
				thread.mListener.onHttpError(responseCode, res);
				break;
		}

	}

}
