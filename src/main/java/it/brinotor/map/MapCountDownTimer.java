/*
 * Drives a zoom animation in ten steps from a CountDownTimer, passing the current step to the
 * runnable on each tick and forcing step 10 and end on finish; ended is false while a run is
 * active.
 */
package it.brinotor.map;

import android.os.CountDownTimer;

class MapCountDownTimer extends CountDownTimer {
	public boolean ended = true;
	private NMainView.ZoomRunnable zoomRunnable;

	public MapCountDownTimer(long millisInFuture, long countDownInterval, NMainView.ZoomRunnable zr) {
		super(millisInFuture, countDownInterval);
		zoomRunnable = zr;
	}

	public void startMapCountDownTimer() {
		super.start();
		ended = false;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		int steps = 10;
		// The step is measured against a fixed 500 ms: with 250 ms left, count is 10 * 250 / 500 +
		// 1 = 6.
		int count = (int) (steps * (500L - (int) millisUntilFinished) / 500.0f) + 1;

		zoomRunnable.setCount(count);
		zoomRunnable.run();
	}

	@Override
	public void onFinish() {
		zoomRunnable.setCount(10);
		zoomRunnable.run();
		zoomRunnable.end();
		ended = true;
	}

	public void cancelEnding() {
		super.cancel();
		zoomRunnable.end();
	}
}
