/*
 * Base for AsyncTask subclasses that report a TaskResult outcome through TaskResultCallback. It
 * keeps a testing flag fixed at construction, and subclasses must implement setResult.
 */
package it.brinotor.utils;

import android.os.AsyncTask;

public abstract class CallbackAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	public static enum TaskResult {
		SUCCESS,
		FAILURE,
		CANCELED,
		EXCEPTION,
	}

	public static interface TaskResultCallback {
		void onResult(TaskResult taskResult);
	}

	protected final boolean mIsTesting;

	public CallbackAsyncTask(boolean isTesting) {
		mIsTesting = isTesting;
	}

	protected abstract TaskResult setResult(TaskResult taskResult);
}
