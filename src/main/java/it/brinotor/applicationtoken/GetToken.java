/*
 * Fetches an access token with an HTTP POST to the device register endpoint and keeps it in one
 * static field that every caller shares. A request runs either on a new thread (getTokenRequest,
 * refreshToken with a listener) or on the caller's own thread (getTokenSync, and the blocking
 * refreshToken, which waits on a semaphore until the background request reports). TokenRunnable
 * writes the token and then tells the optional GetTokenInterface listener about success or
 * failure. invalidateToken clears the token only once per fetched token, because a successful
 * fetch resets alreadyInvalidate.
 */
package it.brinotor.applicationtoken;

import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.target.TargetCostants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public enum GetToken {
	GETTOKENINSTANCE;
	private static final String TAG = "GETTOKEN";

	/**
	 * Shared by all threads; null means no usable token, and getters turn it into "".
	 */
	private static volatile String mToken;
	/**
	 * Set by the first invalidation and cleared only by a successful fetch, so repeated
	 * invalidations of the same token do nothing.
	 */
	private volatile boolean alreadyInvalidate = false;

	/**
	 * Returns at once; the result arrives later through the listener, on the new thread.
	 */
	void getTokenRequest(GetTokenInterface listener) {
		new Thread(new TokenRunnable(listener)).start();
	}

	/**
	 * Runs the request on the calling thread with no listener and blocks until it ends. It returns
	 * "" when the fetch failed and the token was cleared.
	 */
	public String getTokenSync() {
		TokenRunnable tk = new TokenRunnable(null);
		tk.run();
		return (mToken == null ? "" : mToken);
	}
	
	public boolean isValid(){
		return mToken != null;
	}
	
	/**
	 * Synchronized with refreshToken(listener), so a clear cannot interleave with its null check.
	 * After the first call, later calls only log until a new token arrives.
	 */
	public synchronized void invalidateToken() {
		Log.i("GETTOKEN", " thread:  " + Thread.currentThread() + " HAS tried to invalidate the token");
		if  (!alreadyInvalidate) {
			mToken = null;
			alreadyInvalidate = true;
		}
	}
	
	public synchronized void refreshToken(GetTokenInterface listener) {
		// The listener is called right here only when a token is already held. Otherwise it is
		// called once, when the started request finishes.
		if (mToken == null)
			getTokenRequest(listener);
		else if (listener != null)
			listener.onGetTokenSucceed();
	}
	
	public boolean refreshToken() {
		// Starts with zero permits, so acquire blocks until either listener callback releases one.
		final Semaphore sem = new Semaphore(0);
		
		GetTokenInterface listener = new GetTokenInterface() {	
			@Override
			public void onGetTokenSucceed() {
				sem.release();
			}
			
			@Override
			public void onGetTokenError() {
				sem.release();
			}
		};
		
		// refreshToken(listener) signals when the request ends, or at once if a token is held.
		// The result is false when the request failed.
		GETTOKENINSTANCE.refreshToken(listener);
		
		try {
			Log.e("GETTOKEN", "Permits" + sem.availablePermits());
			sem.acquire();
			Log.e("GETTOKEN", "Passed");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return mToken != null;
	}

	public String getToken() {
		return (mToken == null ? "" : mToken);
	}

	/**
	 * One HTTP request per instance; the listener may be null.
	 */
	private class TokenRunnable implements Runnable {
		private GetTokenInterface listener;

		public TokenRunnable(GetTokenInterface listener) {
			this.listener = listener;
		}

		@Override
		public void run() {
			Log.i(TAG, "Refresh token " + Thread.currentThread());
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			final HttpParams params = mHttpClient.getParams();
			// Connect and read timeouts are both 5000 ms.
			HttpConnectionParams.setStaleCheckingEnabled(params, false);
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			mHttpClient.setParams(params);
			// The URL is built from the base URL, the device id, a fixed app name, the app version
			// and the user language.
			String url_str = String.format("%s/devices/%s/register?appname=%s&version=%s&language=%s",
					TargetCostants.BASE_URL, ApplicationCommonCostants.getDeviceId(), "Marine_EuropeHDAndroid", BrinotorApplication.APP_VERSION,
					ApplicationCommonCostants.USER_LANGUAGE);
			Log.d(TAG, "GET TOKEN URL: " + url_str);
			HttpPost req = new HttpPost(url_str);
			req.setHeader("RequestType", "TokenRequest");
			BufferedReader br = null;
			try {
				HttpResponse response = mHttpClient.execute(req);
				// The finally block still runs after the return below.
				if (response == null || response.getStatusLine().getStatusCode() != 200) {
					mHttpClient.getConnectionManager().shutdown();
					mToken = null;
					if (response != null)
						Log.e(TAG, "status code" + response.getStatusLine().getStatusCode());
					if (listener != null)
						listener.onGetTokenError();
					return;
				}
				InputStream in = response.getEntity().getContent();
				br = new BufferedReader(new InputStreamReader(in));
	            
				// Only the first line of the response body is taken as the token.
				mToken = br.readLine();
				
				// The token is accepted when the whole line ends in a word character: "abc123"
				// passes, while "abc-" or an empty line fails and clears the token.
				if (mToken != null && mToken.matches(".*\\w")) {
					if (listener != null)
						listener.onGetTokenSucceed();
					// Re-arms invalidateToken for this new token.
					alreadyInvalidate = false;
					Log.i(TAG, "Token received");
				} else {
					Log.e(TAG, "Invalid token: " + mToken);
					mToken = null;
					if (listener != null)
						listener.onGetTokenError();
				}
			} catch (ClientProtocolException e) {
				// On an exception mToken keeps whatever value it had before this request.
				Log.e(TAG, "Client protocol exception retriving the token: " + e.getMessage());
				e.printStackTrace();
				if (listener != null)
					listener.onGetTokenError();
			} catch (IOException e) {
				Log.d(TAG, "IO exception retriving the token: " + e.getMessage());
				e.printStackTrace();
				if (listener != null)
					listener.onGetTokenError();
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
						Log.e(TAG, "IO exception closing input stream");
					}
				}
				mHttpClient.getConnectionManager().shutdown();
			}
		}
	}
}
