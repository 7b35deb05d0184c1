/*
 * Runs one NetworkRequest on a worker thread and hands the outcome to the UI thread through a
 * Handler. run() first lets the network manager modify or cancel the request. It then either
 * executes the request over a shared Apache HttpClient or runs the request's local task. Next it
 * waits for the request's response listener to be ready and posts the delivery. mUpdatedFlag and
 * mAttemptNumber, guarded by this task's monitor, let the worker thread see whether the posted
 * Runnable delivered; if it did not within ACTIVITY_RESPONSE_TIMEOUT, the task posts once more.
 * The HttpClient is a lazily built static shared by every task until resetHttpClient clears it.
 */
package com.evvetro.core.network;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.utilities.Dbg;

import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * An implementation of <code>Runnable</code> that performs an HTTP request. The
 * response is returned through a handler callback.
 * 
 */
public class NetworkTask implements Runnable {

	/**
	 * Connect and socket-read timeouts, in milliseconds (20 seconds each).
	 */
	private static final int CONNECTION_TIMEOUT = 20 * 1000;
	private static final int SO_TIMEOUT = 20 * 1000;
	/**
	 * Milliseconds to wait for a ready listener before cancelling the request; also the upper
	 * bound for ACTIVITY_RESPONSE_TIMEOUT.
	 */
	public static final long CONFIG_CHANGE_TIMEOUT = 15 * 1000;
	/**
	 * Milliseconds to wait after posting before posting again; raised by late posts, e.g. a post
	 * that ran 2300 ms late sets it to 3300, capped at 15000.
	 */
	public static long ACTIVITY_RESPONSE_TIMEOUT = 1000;

	/**
	 * Listener interface used by consumers of NetworkTask.
	 */
	public interface NetworkListener {
		/**
		 * Called on the UI thread when an HTTP request receives a response from
		 * server. Should check the <code>Activity</code> for validity (i.e.
		 * still running, resumed, not finishing) before doing any work.
		 * 
		 * @param req
		 *            The original request object, contains all params needed to
		 *            repeat the previous request.
		 * @param httpResp
		 *            Response from server, contains all headers and response
		 *            text.
		 */
		public void onServerResponse(NetworkRequest req, NetworkResponse httpResp);

		/**
		 * Called in the event of an invalid login token upon making a request.
		 * 
		 * @param req
		 *            The original request object, contains all params needed to
		 *            repeat the previous request.
		 * @param httpResp
		 *            Response from server, contains all headers and response
		 *            text.
		 */
		public void onInvalidSession(NetworkRequest req, NetworkResponse httpResp);
	}

	private CoreApplication app;
	private Handler mHandler;
	private NetworkRequest mRequest;
	/**
	 * Set by the posted Runnable once it has claimed delivery; read and written under this task's
	 * monitor.
	 */
	private boolean mUpdatedFlag;
	/**
	 * Counts posts; a posted Runnable delivers only if its captured number is still the latest.
	 */
	private int mAttemptNumber;

	/**
	 * Built by getHttpClient on first use and reused by every task until resetHttpClient sets it
	 * back to null.
	 */
	private static HttpClient sharedHttpClient = null;

	public NetworkTask(CoreApplication app, NetworkRequest req, Handler handler) {
		this.app = app;
		mRequest = req;
		mHandler = handler;
		mUpdatedFlag = false;
		mAttemptNumber = 0;
	}

	@Override
	public void run() {
		NetworkResponse tempResponse = null;

		// A false return means cancelled: the task builds a response with no HttpResponse, which
		// still goes through delivery below.
		boolean canceled = !app.getNetworkManager().doCustomOffThreadRequestModification(mRequest);

		if (canceled) {
			tempResponse = new NetworkResponse(mRequest, null);
		} else if (mRequest.getMethod() != NetworkRequest.Method.LOCAL_TASK) {
			HttpResponse httpresp = null;
			try {
				mRequest.log(app);

				// Open HTTP connection
				httpresp = openHttpConnection(app, mRequest);

				// A non-null HttpResponse whose text is null is marked as a local failure; a null
				// HttpResponse, which openHttpConnection returns on error, is left unmarked.
				tempResponse = new NetworkResponse(mRequest, httpresp);
				if (tempResponse.getResponseText() != null) {
					tempResponse.log(app);
				} else if (httpresp != null) {
					tempResponse.setFailedLocal(true);
				}
			} catch (Exception e) {
				Dbg.logE(this, "Failed to open http connection", e);
				tempResponse = new NetworkResponse(mRequest, null);
			} finally {
				if (httpresp != null) {
					// The entity is consumed so the pooled connection can be released back to the
					// connection manager.
					consumeEntityQuietly(httpresp);
				}
			}
		} else {
			// LOCAL_TASK work runs here on the worker thread; its doAfter runs later on the UI
			// thread.
			mRequest.getTask().run();
		}

		// At most two posts are made; start is not reset, so the 15-second listener wait covers
		// both passes.
		long start = System.nanoTime();
		for (int i = 0; i < 2; ++i) {
			NetworkWorker tempResponseListener = mRequest.getResponseListener();
			// The listener is re-read every 10 ms because it can be null, not ready, or replaced
			// on the request; after CONFIG_CHANGE_TIMEOUT the request is cancelled.
			while (tempResponseListener == null || !tempResponseListener.isReadyForResponses()) {
				if ((System.nanoTime() - start) >= CONFIG_CHANGE_TIMEOUT * 1000 * 1000) {
					mRequest.cancel();
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) { /* Wait for app to be available */
					}
					tempResponseListener = mRequest.getResponseListener();
					continue;
				}
				// Reached only after cancel(); the task ends without delivering.
				return; // Cancelled.
			}

			final NetworkResponse response = tempResponse;
			final NetworkWorker responseListener = tempResponseListener;

			if (!mRequest.isCanceled()) {
				mRequest.setActive(false);
				// Verify listener by attempt number
				int attemptCapture;
				// A new attempt number and a cleared flag mark this post as the current one.
				synchronized (this) {
					mUpdatedFlag = false;
					attemptCapture = ++mAttemptNumber;
				}
				final int attempt = attemptCapture;

				final long startTime2 = System.nanoTime();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Holding the listener's monitor blocks its synchronized
						// setReadyForResponses, so readiness cannot change during delivery.
						synchronized (responseListener) {
							if (responseListener.isReadyForResponses()) {
								synchronized (NetworkTask.this) {
									// A stale post, e.g. the first one running 1800 ms after
									// posting, raises the timeout to 2800 ms and returns, leaving
									// delivery to the newer post.
									if (attempt != mAttemptNumber) {
										// log the amount of time we needed to wait so we can adjust
										// the ACTIVITY_RESPONSE_TIMEOUT to give devices of a
										// similar speed a chance to respond to activity changes,
										// while still not hanging forever
										long endTime2 = System.nanoTime();
										long mSecDiff = (endTime2 - startTime2) / (1000 * 1000);
										ACTIVITY_RESPONSE_TIMEOUT = Math
												.min(mSecDiff + 1000, CONFIG_CHANGE_TIMEOUT);
										return;
									}
									// Signals the waiting worker thread that delivery happened.
									mUpdatedFlag = true;
								}

								if (!mRequest.isCanceled()) {
									// Removes the request from the worker's active list before any
									// callback runs.
									responseListener.cleanUpRequest(mRequest);

									// Unauthorized responses for types whose enum constant carries
									// NeedsAuth go to onInvalidSession instead of
									// onServerResponse.
									if (response != null && response.isUnauthorized() && RequestType.RequestHelper
											.needsAuth(mRequest.getRequestType())) {
										responseListener.getNetworkListener().onInvalidSession(mRequest, response);
									} else {
										if (mRequest.getMethod() == NetworkRequest.Method.LOCAL_TASK
												&& responseListener.getNetworkListener() instanceof CoreActivity) {
											// doAfter runs only when the listener is a
											// CoreActivity, and before onServerResponse.
											mRequest.getTask().doAfter((CoreActivity) responseListener.getNetworkListener());
										}

										responseListener.getNetworkListener().onServerResponse(mRequest, response);
									}
								}
							}
						}
					}
				});

				// wait for ACTIVITY_RESPONSE_TIMEOUT for the activity to respond, then retry
				while (true) {
					long timeout;
					synchronized (this) {
						// Re-read on every pass because a stale post can raise it while this loop
						// waits.
						timeout = ACTIVITY_RESPONSE_TIMEOUT;
					}
					if ((System.nanoTime() - startTime2) >= (timeout * 1000 * 1000)) {
						// Timeout expired: the outer loop waits for the listener again and posts a
						// second time; after the second pass the task ends.
						break;
					}

					synchronized (this) {
						if (mUpdatedFlag)
							return;
					}

					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						// nothing to do here
					}
				}
			} else { /* Request cancelled break */
				// Cancelled requests are never posted.
				return;
			}
		}
	}

	/**
	 * Returns null on any failure, including a null request from generateHttpReq, which is thrown
	 * and caught here; errors are logged, not rethrown.
	 */
	public static HttpResponse openHttpConnection(CoreApplication app, NetworkRequest req) {
		HttpClient httpclient = getHttpClient(app);

		HttpResponse response = null;

		try {
			HttpRequestBase httpReq = req.generateHttpReq(app);
			if (httpReq == null) {
				throw new IllegalArgumentException("invalid HTTP method");
			}
			response = httpclient.execute(httpReq);
		} catch (Exception e) {
			Dbg.logE("NetworkTask", "Error executing http request", e);
		}

		return response;
	}

	public static HttpClient getHttpClient(final Application context) {
		if (sharedHttpClient == null) {
			try {
				// DefaultHttpClient calls the overridden createClientConnectionManager when it
				// first needs its connection manager.
				sharedHttpClient = new DefaultHttpClient() {
					@Override
					protected ClientConnectionManager createClientConnectionManager() {
						SchemeRegistry registry = new SchemeRegistry();
						registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
						registry.register(new Scheme("https", getHttpsSocketFactory(), 443));
						HttpParams params = getParams();
						HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);

						HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

						// The app-specific agent is placed ahead of the client's default agent.
						HttpProtocolParams.setUserAgent(params,
								getUserAgent(context, HttpProtocolParams.getUserAgent(params)));

						// A thread-safe manager lets the single shared client serve all worker
						// threads.
						return new ThreadSafeClientConnManager(params, registry);
					}

					protected SocketFactory getHttpsSocketFactory() {
						SocketFactory factory;

						try {
							// Reflection loads the Android session-caching SSL factory; any
							// failure falls back to a plain SSLSocketFactory without session
							// caching.
							Class<?> sslSessionCacheClass = Class.forName("android.net.SSLSessionCache");
							Object sslSessionCache = sslSessionCacheClass.getConstructor(Context.class)
									.newInstance(context);

							Method getHttpSocketFactory = Class.forName("android.net.SSLCertificateSocketFactory")
									.getMethod("getHttpSocketFactory", int.class, sslSessionCacheClass);

							// Static method, so the receiver is null; SO_TIMEOUT is passed as the
							// handshake timeout.
							factory = (SocketFactory) getHttpSocketFactory.invoke(null, SO_TIMEOUT, sslSessionCache);
						} catch (Exception e) {
							Dbg.logE("HttpClientProvider",
									"Unable to use android.net.SSLCertificateSocketFactory to get a SSL session " +
											"caching socket factory, falling back to a non-caching socket factory", e);
							factory = SSLSocketFactory.getSocketFactory();
						}
						return factory;
					}
				};
			} catch (Exception e) {
				Dbg.logE("NetworkTask", "Error creating primary HttpClient", e);

				try {
					DefaultHttpClient client = new DefaultHttpClient();
					ClientConnectionManager mgr = client.getConnectionManager();
					HttpParams params = client.getParams();
					// Fallback client with a thread-safe manager and the default scheme registry,
					// but without the custom timeouts or user agent.
					sharedHttpClient =
							new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),
									params);
				} catch (Exception e2) {
					Dbg.logE("NetworkTask", "Error creating secondary HttpClient", e2);
					// Last resort: a plain DefaultHttpClient.
					sharedHttpClient = new DefaultHttpClient();
				}
			}
		}
		return sharedHttpClient;
	}

	public static void resetHttpClient() {
		// The next getHttpClient call builds a new client; the old one is not shut down here.
		sharedHttpClient = null;
	}

	/**
	 * Produces "<package>/<versionName> (Linux; U; Android <release>; <locale>; <product>)
	 * <default agent>"; a missing package info becomes a RuntimeException.
	 */
	private static String getUserAgent(final Application context, final String defaultHttpClientUserAgent) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}

		String firmwareVersion = Build.VERSION.RELEASE;

		StringBuilder ret = new StringBuilder();
		ret.append(context.getPackageName());
		ret.append("/");
		ret.append(versionName);
		ret.append(" (");

		ret.append("Linux; U; Android ");
		ret.append(firmwareVersion);
		ret.append("; ");
		ret.append(Locale.getDefault());
		ret.append("; ");
		ret.append(Build.PRODUCT);

		ret.append(")");

		if (defaultHttpClientUserAgent != null) {
			ret.append(" ");
			ret.append(defaultHttpClientUserAgent);
		}

		return ret.toString();
	}

	public static void consumeEntityQuietly(HttpResponse response) {
		try {
			// All errors, including a failing getEntity, are swallowed without logging.
			if (response != null) {
				if (response.getEntity() != null) {
					consumeQuietly(response.getEntity());
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Ensures that the given entity has been consumed.
	 * 
	 * @param entity
	 *            An HTTP {@link HttpEntity entity}.
	 */
	public static void consumeQuietly(HttpEntity entity) {
		try {
			// A null entity throws NullPointerException here, which is also swallowed.
			entity.consumeContent();
		} catch (Exception e) {}
	}
}
