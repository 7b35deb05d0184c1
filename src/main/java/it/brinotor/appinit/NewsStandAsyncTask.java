/*
 * Downloads the preinstalled NewsStand articles unless a shared-preference flag says they are
 * already installed. It needs an active connection and waits up to 300 seconds for
 * NewsStandInitializer's done callback. When not silent, it shows a progress dialog on the given
 * Activity and updates it for each article. Results are delivered at once from setResult in
 * testing mode, and otherwise from onPostExecute or onCancelled.
 */
package it.brinotor.appinit;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryService;
import it.brinotor.newsstand.store.NewsStandInitializer;
import it.brinotor.resources.R;
import it.brinotor.utils.CallbackAsyncTask.TaskResult;
import it.brinotor.utils.CallbackAsyncTask.TaskResultCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NewsStandAsyncTask extends AsyncTask<Context, Void, TaskResult> {
    private static final String TAG = NewsStandAsyncTask.class.getSimpleName();

    /**
     * When true, no dialog is shown, so an application context is enough.
     */
    private final boolean mIsSilent;
    private final boolean mIsTesting;

    /**
     * Created on the UI thread and read from the initializer's callback thread and from the
     * worker's finally block.
     */
    private ProgressDialog mProgressDialog;
    private TaskResultCallback mCallback;

    public NewsStandAsyncTask(boolean isSilent) {
        this(isSilent, null, false);
    }

    public NewsStandAsyncTask(boolean isSilent, TaskResultCallback callback) {
        this(isSilent, callback, false);
    }

    public NewsStandAsyncTask(boolean isSilent, TaskResultCallback callback, boolean isTesting) {
        mIsSilent = isSilent;
        mCallback = callback;
        mIsTesting = isTesting;
    }

    @Override
    protected TaskResult doInBackground(final Context... params) {
        final Context context = params[0];
        TaskResult result;
        // A true preinstalled_article flag skips all work and yields SUCCESS.
        boolean preinstalledArticle = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean("preinstalled_article", false);
        if(!preinstalledArticle) {
            // Without connectivity it returns FAILURE at once, before any dialog is created.
            if(!ConnectionBroadcastReceiver.isConnectionEnabled(context)) {
                // failure, no connectivity!
                BrinotorApplication.setStackTrace("There is no connection active, fail instantly.");
                return setResult(TaskResult.FAILURE);
            }
            if (!mIsSilent) {
                // A non-silent task needs an Activity as its context, because the cast fails for
                // an application context. The dialog is made on the UI thread.
                final Activity activity = (Activity) context;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The arguments to show are the title, no message, indeterminate, and
                        // cancelable by the user. Because it is posted, the dialog may not exist
                        // yet when progress arrives, which the null check below handles.
                        mProgressDialog = ProgressDialog.show(activity, activity.getText(R.string.preinstalledarticletitle), null, true, true);
                    }
                });
            }
            // Only onInitDone counts this down. onError does nothing, so a run that ends in an
            // error waits out the full 300 seconds and yields FAILURE.
            final CountDownLatch waitDone = new CountDownLatch(1);
            try {
                // Any exception thrown while the initializer is constructed is stored as the stack
                // trace and ends the task with EXCEPTION.
                new NewsStandInitializer(context, new NewsStandInitializer.OnInitDoneListener() {
                    @Override
                    public void onInitDone() {
                        waitDone.countDown();
                    }

                    @Override
                    public void onArticleDownloaded(int number, int size) {
                        if (!mIsSilent) {
                            // This runs on whatever thread the initializer calls back on, so the
                            // message is posted to the UI thread after the dialog created above,
                            // which exists only when not silent.
                            final Activity activity = (Activity) context;
                            // For example, article 3 of 10 produces the progress text followed by
                            // " 3 of 10".
                            final String message = activity.getText(R.string.preinstalledarticlemessage) + " " + number + " of " + size;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mProgressDialog != null) {
                                        mProgressDialog.setMessage(message);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
            } catch (Exception e) {
                BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));
                FlurryService.logException(TAG, e);
                return setResult(TaskResult.EXCEPTION);
            }

            try {
                // True means onInitDone arrived within 300 seconds; false means the timeout
                // elapsed first.
                if(waitDone.await(300L, TimeUnit.SECONDS)) {
                    result = setResult(TaskResult.SUCCESS);
                }
                else {
                    BrinotorApplication.setStackTrace("Timeout for completion to avoid deadlocks.");
                    result = setResult(TaskResult.FAILURE);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = setResult(TaskResult.CANCELED);
            } finally {
                // Runs for all three outcomes of the wait; the isShowing check skips a dialog that
                // was never shown or has already been closed.
                if (!mIsSilent && mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }
        else {
            result = setResult(TaskResult.SUCCESS);
        }
        return result;
    }

    /**
     * Synchronized because it reads and clears mCallback, which onPostExecute and onCancelled also
     * touch. In testing it delivers once and clears the callback.
     */
    private synchronized TaskResult setResult(final TaskResult result) {
        if (mIsTesting && mCallback != null) {
            mCallback.onResult(result);
            mCallback = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(final TaskResult result) {
        super.onPostExecute(result);
        // The non-testing delivery point; in testing the callback has already been cleared by
        // setResult.
        if (mCallback != null) {
            mCallback.onResult(result);
            mCallback = null;
        }
        // Releases the dialog reference once the task is over, and onCancelled does the same.
        mProgressDialog = null;
        Log.i(TAG, TAG + " completed with result: " + result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mCallback != null) {
            // Reports CANCELED only if no result has been delivered yet.
            mCallback.onResult(TaskResult.CANCELED);
            mCallback = null;
        }
        mProgressDialog = null;
    }

}
