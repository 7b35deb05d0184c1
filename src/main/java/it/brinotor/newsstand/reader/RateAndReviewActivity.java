/*
 * Builds its form in code: a five-star rating bar, a single-line title field and a multi-line
 * review field in a scroll view, with Back and Done in the title bar. The StoreService is bound in
 * onResume and unbound in onPause, so Done does nothing while the screen is not resumed or before
 * the connection arrives. A send runs as a chain of callbacks. A successful rating starts the
 * review request when there is review text, and the last success shows thanks, sets RESULT_OK and
 * finishes. Any failure ends the chain with one error dialog and leaves the form open to try
 * again.
 */
package it.brinotor.newsstand.reader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Toast;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.newsstand.store.StoreUtils;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

/**
 * Rates and reviews the article whose id comes in the "ID" extra. Done sends the rating, if one was
 * given, then the review, if one was written, through the StoreService, and closes the screen once
 * both went through.
 */
public class RateAndReviewActivity extends TranslucentActivity {

	private static final String TAG = "RateAndReviewActivity";

	private long mArticleId;
	private RatingBar mRatingBar;
	private EditText mTitleText;
	private EditText mReviewText;
	private ProgressDialog mProgress;
	private StoreService mStoreService;
	/**
	 * One connection object for the whole life of the activity, so onPause unbinds the same
	 * instance onResume bound.
	 */
	private final StoreServiceConnection mConnection = new StoreServiceConnection();
	/** Set by the first failure of a send, so a second error callback shows nothing more. */
	private boolean mFailed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArticleId = getIntent().getLongExtra("ID", -1);
		// A missing extra gives -1, so the screen closes before building any view; an id of 0 is
		// accepted.
		if (mArticleId < 0) {
			Log.e(TAG, "No article to rate");
			finish();
			return;
		}

		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		content.setBackgroundColor(Color.WHITE);

		mRatingBar = new RatingBar(this);
		mRatingBar.setNumStars(5);
		// Whole-star steps keep the rating at 0 to 5 after the rounding in send().
		mRatingBar.setStepSize(1);
		LinearLayout.LayoutParams ratingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ratingParams.gravity = Gravity.CENTER_HORIZONTAL;
		content.addView(mRatingBar, ratingParams);

		mTitleText = new EditText(this);
		mTitleText.setHint(R.string.review_title);
		mTitleText.setSingleLine(true);
		content.addView(mTitleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mReviewText = new EditText(this);
		mReviewText.setHint(R.string.your_comment);
		mReviewText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		mReviewText.setMinLines(4);
		mReviewText.setGravity(Gravity.TOP);
		content.addView(mReviewText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(Color.WHITE);
		scroll.addView(content);
		setContentView(scroll);

		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		// Without a title bar handler there is no Done button, so the form cannot be sent.
		if (handler != null) {
			handler.setBackButton(R.string.back, new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			handler.setTitle(R.string.button_rate);
			handler.setRightButton(R.string.done, new View.OnClickListener() {
				public void onClick(View v) {
					send();
				}
			});
			handler.closeHandler();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Bound through the application context with BIND_AUTO_CREATE, which creates the service
		// if needed; mStoreService is set only later, when onServiceConnected arrives.
		if (!getApplicationContext().bindService(new Intent(this, StoreService.class), mConnection, Context.BIND_AUTO_CREATE))
			Log.e(TAG, "Error binding StoreService");
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound, e.g.
			// after bindService failed in onResume; that case is only logged.
			getApplicationContext().unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Error unbinding StoreService");
		}
		// Cleared because the binding is gone, so a Done tap or a pending sendReview while paused
		// finds null.
		mStoreService = null;
	}

	private void send() {
		// A tap before the service connects is ignored with no message.
		if (mStoreService == null)
			return;
		// Example: 3 stars and an empty review send only the rating; 0 stars with review text skip
		// the rating and post the review; stars and text send both, rating first.
		int rate = Math.round(mRatingBar.getRating());
		// Needs a star or trimmed review text; a title alone does not count as something to send.
		if (rate == 0 && reviewText().length() == 0) {
			new AlertDialog.Builder(this).setMessage(R.string.error_data_alert).setPositiveButton(R.string.ok, null).show();
			return;
		}
		// Reset for each send, so a new failure can show its dialog again.
		mFailed = false;
		// Indeterminate and not cancelable, so it stays up until sent() or failed() dismisses it.
		mProgress = ProgressDialog.show(this, null, getString(R.string.loading), true, false);
		if (rate > 0)
			mStoreService.rateArticle((int) mArticleId, rate, new RateListener());
		else
			sendReview();
	}

	private void sendReview() {
		// onPause may have dropped the service while the rating request was running; that is
		// reported as a failure instead of sending.
		if (mStoreService == null) {
			failed();
			return;
		}
		// The article id is narrowed to int for the service call, and the title is trimmed like
		// the review text.
		mStoreService.postReview((int) mArticleId, mTitleText.getText().toString().trim(), reviewText(), new ReviewListener());
	}

	private String reviewText() {
		return mReviewText.getText().toString().trim();
	}

	private void sent() {
		dismissProgress();
		Toast.makeText(this, R.string.review_thanks, Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	private void failed() {
		// Every error path of both listeners ends here, and mFailed limits the dialog to one per
		// send.
		if (mFailed)
			return;
		mFailed = true;
		dismissProgress();
		// The progress dialog is already dismissed, so when the screen is closing only the alert
		// is skipped.
		if (isFinishing())
			return;
		new AlertDialog.Builder(this)
			.setTitle(R.string.error)
			.setMessage(R.string.alert_server_not_respond)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
	}

	private void dismissProgress() {
		// The field is cleared too, so a second call does nothing.
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
		mProgress = null;
	}

	/**
	 * Handles the rating request; on success it reads the review field at that moment to decide
	 * whether a review request follows.
	 */
	private class RateListener implements StoreUtils.NonPaginableRequestListener {
		public void completed(String result) {
			Log.i(TAG, result);
			if (reviewText().length() > 0)
				sendReview();
			else
				sent();
		}

		public void onException(Exception e) {
			Log.e(TAG, "Rate failed: " + e);
			failed();
		}

		public void onHttpError(int httpCode, String message) {
			Log.e(TAG, "Rate failed: " + httpCode + " " + message);
			failed();
		}
	}

	/**
	 * Handles the review request, which is always the last step of a send.
	 */
	private class ReviewListener implements StoreUtils.NonPaginableRequestListener {
		public void completed(String result) {
			Log.i(TAG, result);
			sent();
		}

		public void onException(Exception e) {
			Log.e(TAG, "Review failed: " + e);
			failed();
		}

		public void onHttpError(int httpCode, String message) {
			Log.e(TAG, "Review failed: " + httpCode + " " + message);
			failed();
		}
	}

	private class StoreServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast expects the binder to be StoreService's own StoreServiceBinder.
			mStoreService = ((StoreService.StoreServiceBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			mStoreService = null;
		}
	}
}
