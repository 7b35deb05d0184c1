package com.evvetro.core.network;

import android.os.Handler;

import com.evvetro.core.internal.CoreApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NetworkWorker {

	/**
	 * At most 4 requests run at once; the rest wait in the pool's queue.
	 */
	private static final int MAX_THREADS = 4;

	/**
	 * new Handler() binds to the looper of the thread that first loads this class. NetworkTask
	 * posts every response to it.
	 */
	protected static Handler handler = new Handler();

	private static ExecutorService sExecutorService = null;
	protected List<NetworkRequest> mActiveRequests = null;
	protected boolean readyForResponses = false;
	private NetworkTask.NetworkListener networkListener = null;

	private RequestInterface proxy;

	private CoreApplication app;

	protected NetworkWorker(CoreApplication app) {
		this.app = app;
		mActiveRequests = new ArrayList<NetworkRequest>();
		proxy = RequestProxy.newInstance(app, app.getNetworkManager().getRequestInterfaceClass());
		// A new worker accepts responses right away. While this is false, NetworkTask keeps
		// waiting (up to 15 s) instead of delivering.
		readyForResponses = true;
	}

	public static ExecutorService getExecutorService() {
		if (sExecutorService == null) {
			// Create a purpose created service, with well named threads
			ThreadFactory threadFactory = new ThreadFactory() {
				private static final String THREAD_FACTORY_TAG = "Network Thread #";
				private final AtomicInteger mCount = new AtomicInteger(1);

				public Thread newThread(Runnable r) {
					final Thread t = new Thread(r, THREAD_FACTORY_TAG + mCount.getAndIncrement());
					// Each thread takes the default uncaught-exception handler that is current
					// when the thread is created.
					t.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
					return t;
				}
			};
			// create the thread pool
			sExecutorService = Executors.newFixedThreadPool(MAX_THREADS, threadFactory);
		}

		return sExecutorService;
	}

	public NetworkWorker(CoreApplication app, NetworkTask.NetworkListener listener) {
		this(app);
		this.networkListener = listener;
	}

	public synchronized boolean isReadyForResponses() {
		return readyForResponses;
	}

	public synchronized void setReadyForResponses(boolean ready) {
		this.readyForResponses = ready;
	}

	/**
	 * Cleans up any references to the specified request. Atomically removes the request from this
	 * worker's list of active requests. This is invoked by the network task right before the
	 * response is delivered to the listener.
	 * 
	 * @param req
	 *            the request to be cleaned up
	 */
	protected synchronized void cleanUpRequest(NetworkRequest req) {
		mActiveRequests.remove(req);
	}

	/**
	 * Schedules a network task to carry out a request. This worker's listener will receive
	 * the result of the request.
	 * 
	 * @param req
	 *            An NetworkRequest object that represents the request being made. Should not be
	 *            null.
	 */
	public void performRequest(NetworkRequest req) {
		// The listener and active status are set before the task is queued, so
		// hasPendingRequestOfType already sees the request.
		req.updateResponseListener(this);
		req.setActive(true);
		synchronized (this) {
			mActiveRequests.add(req);
		}
		// Schedule the request on the network thread pool
		Runnable task = new NetworkTask(app, req, handler);
		NetworkWorker.getExecutorService().execute(task);
	}

	/**
	 * Finds out if there is a pending request of the specified type. Used, in particular, in
	 * preventing the duplication of requests.
	 * 
	 * @param reqType
	 *            Request type to search for
	 * @return <code>true</code> if there's currently an active request of the specified type,
	 *         <code>false</code> otherwise.
	 */
	public synchronized boolean hasPendingRequestOfType(RequestType reqType) {
		for (int i = 0; i < mActiveRequests.size(); ++i) {
			// Request types are compared by identity.
			if (mActiveRequests.get(i).getRequestType() == reqType) {
				return true;
			}
		}

		return false;
	}

	public NetworkTask.NetworkListener getNetworkListener() {
		return networkListener;
	}

	public RequestInterface server() {
		return proxy;
	}

}
