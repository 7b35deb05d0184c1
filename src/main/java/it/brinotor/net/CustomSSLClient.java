/*
 * Creates a new Apache HttpClient on each call, set to HTTP/1.1 with UTF-8 content. Only the http
 * and https schemes are registered, so a request with any other scheme fails.
 */
package it.brinotor.net;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Builds an HTTP client for plain and TLS connections (http on 80, https on 443, the platform's
 * trusted certificates and host name checks). Callers set their own timeouts on getParams().
 */
public class CustomSSLClient {

	public HttpClient sslClient() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		// ThreadSafeClientConnManager pools connections, so one client returned here can serve
		// several threads at once; params go to both the manager and the client.
		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
}
