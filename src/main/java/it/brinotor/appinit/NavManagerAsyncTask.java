/*
 * On a background thread, records whether navigation-module confirmation is available and turns
 * off NavTile coverage DB flushing. It then forces the app config to build its nav manager,
 * turning any thrown exception or native link error into EXCEPTION. The outcome goes through
 * setResult, which calls back at once in testing mode, or otherwise through onPostExecute or
 * onCancelled.
 */
package it.brinotor.appinit;

import android.app.Activity;

import it.brinotor.BrinotorApplication;
import it.brinotor.SplashActivity;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryService;
import it.brinotor.resources.R;
import it.brinotor.utils.CallbackAsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import galberio.navinterface.NavTile;

public class NavManagerAsyncTask extends CallbackAsyncTask<Activity, Void, CallbackAsyncTask.TaskResult> {
    private static final String TAG = NavManagerAsyncTask.class.getSimpleName();

    private volatile TaskResult mLastErrorResult;
    private TaskResultCallback mCallback;

    public NavManagerAsyncTask(TaskResultCallback callback) {
        this(callback, false);
    }

    public NavManagerAsyncTask(TaskResultCallback callback, boolean isTesting) {
        super(isTesting);
        mCallback = callback;
    }

    @Override
    protected TaskResult doInBackground(final Activity... params) {
        // Execute must be given a non-null Activity; it is used for the utility calls and the
        // error dialog.
        final Activity activity = params[0];
        final CountDownLatch navManagerLatch = new CountDownLatch(1);

        try {
            final boolean navigation_module_confirmed = Utils.isNavigationModuleConfirmationAvailable(activity);
            Utils.setNavigationModuleAvailability(activity, navigation_module_confirmed);

            NavTile.setFlushCoverageDB(false);
            // force the instantiation of the NavManager
            BrinotorApplication.getAppConfig().getNavManager();
            // A stack trace already stored by an earlier step, or by the nav manager creation,
            // makes this show the nullex error dialog.
            if (BrinotorApplication.getStackTrace() != null) {
                SplashActivity.errorDialogBuilder(activity, activity.getString(R.string.nullex));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            mLastErrorResult = TaskResult.EXCEPTION;
        }
        catch (Exception e) {
            // This branch replaces the stored trace only when one is already set, whereas the
            // UnsatisfiedLinkError branch below sets it only when none is.
            if (BrinotorApplication.getStackTrace() != null) {
                BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));
            }
            FlurryService.logException(TAG, e);
            mLastErrorResult = TaskResult.EXCEPTION;
        }
        catch (UnsatisfiedLinkError e) {
            if(BrinotorApplication.getStackTrace()==null) {
                BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));
            }
            mLastErrorResult = TaskResult.EXCEPTION;
        } finally {
            navManagerLatch.countDown();
        }

        try {
            if (!navManagerLatch.await(300L, TimeUnit.SECONDS)) {
                BrinotorApplication.setStackTrace("Waiting for UI thread code completion.");
                return setResult(TaskResult.FAILURE);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            cancel(true);
        }

        // Null when cancelled; otherwise the stored error or SUCCESS, passed through setResult so
        // testing callers are told at once.
        return (isCancelled() ? null : (mLastErrorResult==null ? setResult(TaskResult.SUCCESS) : setResult(mLastErrorResult)));
    }

    @Override
    protected TaskResult setResult(final TaskResult result) {
        // Clearing the callback after use makes the null checks in onPostExecute and onCancelled
        // skip a second delivery.
        if (mIsTesting && mCallback != null) {
            mCallback.onResult(result);
            mCallback = null;
        }
        return result;
    }

    @Override
    protected void onPostExecute(final TaskResult result) {
        if (mCallback != null) {
            mCallback.onResult(result);
            mCallback = null;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Reports CANCELED only if no result has been delivered yet.
        if (mCallback != null) {
            mCallback.onResult(TaskResult.CANCELED);
            mCallback = null;
        }
    }

}
