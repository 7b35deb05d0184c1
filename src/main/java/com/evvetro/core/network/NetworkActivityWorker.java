/*
 * Ties network requests to one activity's lifecycle. onCreate gets the worker from the app's
 * NetworkManager. It then adopts the requests and custom data that the previous instance handed
 * over, or else remembers the progress entries saved in the bundle. onStart opens the worker for
 * responses, clears those stale entries and reports requests cancelled in the meantime; onStop
 * closes it again. Progress is started in performRequest and cleared in cleanUpRequest, both
 * through the activity's progress dialog, which may be null.
 */
package com.evvetro.core.network;

import android.os.Bundle;

import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.internal.CoreActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The worker of one {@link CoreActivity}: responses go to the activity, and only while it is
 * started (NetworkTask holds them up to 15 s otherwise). Requests still pending when the activity
 * is recreated for a configuration change move to the new activity's worker, together with the
 * activity's own retained data. Requests with a waiting message show the activity's progress
 * until their response is delivered.
 */
public class NetworkActivityWorker extends NetworkWorker {

	/**
	 * Bundle key under which the dialog indexes of waiting requests are saved and read back in
	 * onCreate.
	 */
	private static final String STATE_PENDING_DIALOGS = "_workerPendingDialogs";

	/**
	 * What a worker hands to the worker of the recreated activity.
	 */
	public static class NetworkActivityRetainedData {
		/**
		 * A copy of the active requests taken under the old worker's lock, so later changes to the
		 * old worker do not reach it.
		 */
		private final List<NetworkRequest> requests;
		private final Object customData;

		NetworkActivityRetainedData(List<NetworkRequest> requests, Object customData) {
			this.requests = requests;
			this.customData = customData;
		}
	}

	private final CoreActivity activity;
	/**
	 * Stays null unless the activity was recreated with retained data.
	 */
	private Object retainedCustomData = null;
	/**
	 * Progress entries restored from saved state whose requests did not survive.
	 */
	private ArrayList<Integer> lostDialogs = null;

	public NetworkActivityWorker(CoreActivity activity) {
		super(activity.getApp(), activity);
		this.activity = activity;
	}

	/**
	 * Called before the activity's super.onCreate. Takes over the requests retained by the
	 * previous instance of the activity, if any; otherwise the progress entries saved with its
	 * state belong to requests that are gone and are cleared at onStart.
	 */
	public static NetworkActivityWorker onCreate(CoreActivity activity, Bundle savedInstanceState) {
		NetworkActivityWorker worker = activity.getApp().getNetworkManager().newWorker(activity);
		Object last = activity.getLastCustomNonConfigurationInstance();
		// Retained data exists only after a configuration change; after the process was killed,
		// the saved bundle is the only trace of earlier requests.
		if (last instanceof NetworkActivityRetainedData) {
			NetworkActivityRetainedData data = (NetworkActivityRetainedData) last;
			worker.retainedCustomData = data.customData;
			for (NetworkRequest req : data.requests) {
				// mActiveRequests is guarded by the worker's monitor, as in onStart,
				// onSaveInstanceState and onRetainNonConfigurationInstance.
				synchronized (worker) {
					worker.mActiveRequests.add(req);
				}
				// From here on, the response of a request still in flight goes to this worker
				// instead of the destroyed activity's one.
				req.updateResponseListener(worker);
			}
		} else if (savedInstanceState != null) {
			worker.lostDialogs = savedInstanceState.getIntegerArrayList(STATE_PENDING_DIALOGS);
		}
		return worker;
	}

	@Override
	public void performRequest(NetworkRequest req) {
		// The request is handed to the superclass first; an activity without a progress dialog
		// shows nothing.
		super.performRequest(req);
		ProgressDialog progress = activity.getProgress();
		if (progress != null) {
			progress.startProgress(req);
		}
	}

	/**
	 * Runs on the UI thread right before the response is delivered.
	 */
	@Override
	protected synchronized void cleanUpRequest(NetworkRequest req) {
		super.cleanUpRequest(req);
		ProgressDialog progress = activity.getProgress();
		if (progress != null) {
			progress.clearProgress(req);
		}
	}

	public void onStart() {
		setReadyForResponses(true);
		ProgressDialog progress = activity.getProgress();
		// lostDialogs holds bare dialog indexes, so they are cleared by id; their requests no
		// longer exist.
		if (progress != null && lostDialogs != null) {
			for (Integer id : lostDialogs) {
				progress.clearProgress(id);
			}
		}
		// Cleared even without a progress dialog, so these ids are handled at the first onStart
		// only.
		lostDialogs = null;
		// Requests that NetworkTask gave up on while the activity was stopped get no response.
		List<NetworkRequest> canceled = new ArrayList<NetworkRequest>();
		// Cancelled requests are collected under the lock and reported after it, so
		// onRequestCanceled never runs while the worker's monitor is held.
		synchronized (this) {
			for (Iterator<NetworkRequest> it = mActiveRequests.iterator(); it.hasNext();) {
				NetworkRequest req = it.next();
				if (req.isCanceled()) {
					it.remove();
					canceled.add(req);
				}
			}
		}
		for (NetworkRequest req : canceled) {
			if (progress != null) {
				progress.clearProgress(req);
			}
			activity.onRequestCanceled(req);
		}
	}

	public void onStop() {
		setReadyForResponses(false);
	}

	public void onSaveInstanceState(Bundle outState) {
		ArrayList<Integer> dialogs = new ArrayList<Integer>();
		synchronized (this) {
			for (NetworkRequest req : mActiveRequests) {
				// Only requests with a waiting message have a progress entry. Example: two active
				// requests, one with waiting message 0, save one index.
				if (req.getWaitingMessage() > 0) {
					dialogs.add(req.getDialogIndex());
				}
			}
		}
		// An empty list is stored too, so a restored activity reads an empty list rather than
		// null.
		outState.putIntegerArrayList(STATE_PENDING_DIALOGS, dialogs);
	}

	public NetworkActivityRetainedData onRetainNonConfigurationInstance() {
		List<NetworkRequest> requests;
		synchronized (this) {
			// Copied so the retained object does not share the worker's own collection.
			requests = new ArrayList<NetworkRequest>(mActiveRequests);
		}
		// The activity's onRetainCustomData answer is what getRetainedCustomData returns in the
		// next instance.
		return new NetworkActivityRetainedData(requests, activity.onRetainCustomData());
	}

	/**
	 * What the previous instance of the activity returned from onRetainCustomData, or null.
	 */
	public Object getRetainedCustomData() {
		return retainedCustomData;
	}
}
