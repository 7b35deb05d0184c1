/*
 * Builds a DefaultHttpClient with a thread-safe pooled connection manager, 30 s connect and read
 * timeouts, and plain and TLS schemes on ports 80 and 443. Instances come only from newIstance,
 * since the constructor is private; close shuts the pool down.
 */
package com.talbenor.utils;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Http client whose connections can be shared by several threads; close() releases them.
 */
public class HttpConnectionHelper extends DefaultHttpClient {

	private static final int TIMEOUT_MS = 30000;
	private static final int RETRIES = 3;

	private HttpConnectionHelper(ClientConnectionManager manager, HttpParams params) {
		super(manager, params);
	}

	public static HttpConnectionHelper newIstance() {
		HttpParams params = new BasicHttpParams();
		// The connection timeout limits opening the socket; the so timeout limits each wait for
		// data. Both are 30000 ms.
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// The same params object configures both the pool and the client.
		return new HttpConnectionHelper(new ThreadSafeClientConnManager(params, registry), params);
	}

	/** Retries a request that failed before it was sent, up to RETRIES times. */
	public void setHttpRequestRetryHandler() {
		// newIstance does not install this handler; callers must call this method to replace the
		// client's default retry handler.
		setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(RETRIES, false));
	}

	@Override
	public void close() {
		getConnectionManager().shutdown();
	}
}
