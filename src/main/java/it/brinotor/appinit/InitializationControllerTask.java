/*
 * Runs application start-up in a fixed order. onPreExecute, on the UI thread, sets the device id,
 * calls FlurryService.startServiceIfEnabled, and creates the app folders plus a .nomedia file.
 * doInBackground then starts BasemapsInstallerTask on the UI thread, calls getTokenSync, and
 * blocks on a latch; it next starts UgcNetManager and NavManagerAsyncTask and blocks again; last
 * it starts the NewsStand step. Any step that reports something other than SUCCESS stores that
 * result in mLastErrorResult and cancels the task, and later checkpoints then skip the remaining
 * work. In testing mode setResult reports the outcome as soon as it is known; otherwise
 * onPostExecute or onCancelled reports it.
 */
package it.brinotor.appinit;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.flurry.FlurryService;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.utils.CallbackAsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class InitializationControllerTask extends CallbackAsyncTask<Void, Void, CallbackAsyncTask.TaskResult> {
    private static final String TAG = InitializationControllerTask.class.getSimpleName();

    private static final String NOMEDIA = ".nomedia";

    /**
     * Written by step callbacks on the UI thread and read in onCancelled, so the caller gets the
     * real failure instead of a plain CANCELED.
     */
    private volatile TaskResult mLastErrorResult;

    private Activity mActivity;
    /**
     * Volatile because, in testing, it is read and cleared on the worker and UI threads as well as
     * in the lifecycle callbacks.
     */
    private volatile TaskResultCallback mCallback;

    /**
     * In seconds, since every await here passes TimeUnit.SECONDS: 300 gives a limit of five
     * minutes for each wait.
     */
    static final long DEFAULT_TIMEOUT = 300;

    /**
     * isTesting goes to the superclass as mIsTesting. It moves result delivery from onPostExecute
     * into setResult, which runs on whatever thread produced the result.
     */
    public InitializationControllerTask(final Activity activity, final TaskResultCallback callback, final boolean isTesting) {
        super(isTesting);

        mActivity = activity;
        mCallback = callback;
    }

    public InitializationControllerTask(final Activity activity, final TaskResultCallback callback) {
        this(activity, callback, false);
    }

    /**
     * With no callback, the result is only logged in onPostExecute.
     */
    public InitializationControllerTask(final Activity activity) {
        this(activity, null);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ApplicationCommonCostants.setDeviceId(mActivity.getApplicationContext());
        final Context appCtx = mActivity.getApplicationContext();
        FlurryService.startServiceIfEnabled(appCtx);

        // On failure it records FAILURE and requests cancellation, and doInBackground then skips
        // all of its work; the .nomedia step below still runs.
        if(!ApplicationCommonPaths.checkAndCreateAppDirs()) {
            Log.e(TAG, "Error while creating application folders!");

            mLastErrorResult = TaskResult.FAILURE;
            setResult(mLastErrorResult);
            cancel(true);
        }

        final File noMediaDir = new File(ApplicationCommonPaths.rootPath, NOMEDIA);
        if (!noMediaDir.exists()) {
            try {
                noMediaDir.createNewFile();
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    @Override
    protected TaskResult doInBackground(final Void... params) {
        // Stays null when any checkpoint finds the task cancelled; that outcome is reported
        // through onCancelled instead.
        TaskResult result = null;

        if (!isCancelled()) {
            // Each latch is counted down exactly once, by its step's callback on the UI thread,
            // while this worker thread blocks on it.
            final CountDownLatch basemapsInstallerLatch = new CountDownLatch(1);
            final CountDownLatch navManagerLatch = new CountDownLatch(1);

            // first task, started on the UI thread
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new BasemapsInstallerTask(mActivity, new TaskResultCallback() {
                        @Override
                        public void onResult(TaskResult result) {
                            // Any result other than SUCCESS is stored and cancels the whole task
                            // before the latch is released.
                            switch (result) {
                                case SUCCESS:
                                    break;
                                default:
                                    mLastErrorResult = result;
                                    setResult(mLastErrorResult);
                                    cancel(true);
                                    break;
                            }
                            // Counting down after the switch means isCancelled is already true
                            // when the worker wakes, so a failed step stops the chain.
                            basemapsInstallerLatch.countDown();
                            Log.i(TAG, "BasemapsInstallerTask finished: " + result);
                        }
                    }).execute();
                }
            });
            //force getToken call in background
            GetToken.GETTOKENINSTANCE.getTokenSync();
            try {
                // The wait starts only after getTokenSync returns, so the token fetch overlaps the
                // basemap install and does not count against the 300-second limit. On a timeout it
                // returns FAILURE at once.
                if (!basemapsInstallerLatch.await(DEFAULT_TIMEOUT, TimeUnit.SECONDS)) {
                    BrinotorApplication.setStackTrace("Failure in waiting for BasemapsInstallerTask and getTokenSync() completion.");
                    return setResult(TaskResult.FAILURE);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                cancel(true);
            }

            if (!isCancelled()) {
                // Not awaited. Runnables posted from this background thread run in order on the UI
                // thread, so this one runs before the NavManagerAsyncTask below is created.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UgcNetManager.getInstance();
                    }
                });

                // the second on the UI thread
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mIsTesting is passed on, so in tests the nav task reports through its
                        // own setResult from its worker thread.
                        new NavManagerAsyncTask(new TaskResultCallback() {
                            @Override
                            public void onResult(TaskResult result) {
                                switch (result) {
                                    case SUCCESS:
                                        break;
                                    default:
                                        mLastErrorResult = result;
                                        setResult(mLastErrorResult);
                                        cancel(true);
                                        break;
                                }
                                navManagerLatch.countDown();
                                Log.i(TAG, "NavManagerAsyncTask finished: " + result);
                            }
                        }, mIsTesting).execute(mActivity);
                    }
                });
                try {
                    // Same timeout rule as the basemap wait: FAILURE is returned directly, without
                    // cancelling.
                    if (!navManagerLatch.await(DEFAULT_TIMEOUT, TimeUnit.SECONDS)) {
                        BrinotorApplication.setStackTrace("Caused by:\nWaiting for NavManagerAsyncTask completion.");
                        return setResult(TaskResult.FAILURE);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    cancel(true);
                }
                if (!isCancelled()) {
                    // In testing, NewsStandAsyncTask runs silently, which lets it take the
                    // application context. Its result is not inspected, and after the wait, timed
                    // out or not, flow goes on to the final cancellation check.
                    if (mIsTesting) {
                        // while testing, wait for NewsStand completion
                        final CountDownLatch newsStandLatch = new CountDownLatch(1);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new NewsStandAsyncTask(true, new TaskResultCallback() {
                                    @Override
                                    public void onResult(TaskResult result) {
                                        newsStandLatch.countDown();
                                    }
                                }, mIsTesting).execute(mActivity.getApplicationContext());
                            }
                        });

                        try {
                            newsStandLatch.await(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            cancel(true);
                        }
                    }
                    else {
                        // Outside testing, NewsStandInit runs its own thread and retries, so
                        // start-up finishes without waiting for articles.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // this task does not wait for NewsStand National completion
                                new NewsStandInit(mActivity);
                            }
                        });
                    }
                    // A last check is needed because a step callback or an interrupt may have
                    // cancelled the task during the waits; only an uncancelled run yields SUCCESS.
                    if (!isCancelled()) {
                        result = setResult(TaskResult.SUCCESS);
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected TaskResult setResult(final TaskResult result) {
        if (mIsTesting) {
            if (mCallback != null) {
                mCallback.onResult(result);
                mCallback = null;
            }
            destroy();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final TaskResult result) {
        super.onPostExecute(result);
        if (!mIsTesting) {
            if (mCallback != null) {
                mCallback.onResult(result);
            }
            destroy();
        }
        Log.w(TAG, TAG + " completed with result: " + result);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mCallback != null) {
            if (mLastErrorResult != null) {
                mCallback.onResult(mLastErrorResult);
            }
            else {
                mCallback.onResult(TaskResult.CANCELED);
            }
        }
        destroy();
    }

    /**
     * Dropping both references stops the finished task from holding the Activity or calling back
     * again.
     */
    private void destroy() {
        mCallback = null;
        mActivity = null;
    }
}
