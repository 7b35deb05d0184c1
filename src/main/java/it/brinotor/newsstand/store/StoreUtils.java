/*
 * Shared networking and settings helpers for the newsstand store. Requests on the shared client go
 * through one lazily created, thread-safe Apache HttpClient with ten-second timeouts. Each request
 * first calls getHttpClientInstance, which also copies the current user token onto that client as
 * a remember_token cookie. A cache file path, when given, becomes an If-None-Match value taken
 * from its name. handleCallbacks routes an exception or an HTTP status to the RequestListener
 * error methods that every listener interface inherits. Language filters are kept as one JSON
 * string in private SharedPreferences, seeded by initLanguagesSettings, merged by
 * saveLanguageSettings and read by loadLanguageSettings and getArticleLanguages.
 */
package it.brinotor.newsstand.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.net.IConnectionManager;
import it.brinotor.newsstand.store.StoreService.LanguageSetting;
import it.brinotor.target.TargetCostants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreUtils {

	public static interface GetArticleInfoListener extends RequestListener {
		void completed(String result);
	}
	
	public static interface NonPaginableRequestListener extends RequestListener {
		void completed(String result);
	}
	
	public static interface PaginableRequestListener extends RequestListener {

		
		/**
		 * nextPageNumber tells the caller which page to request next; filePath is where the page
		 * was stored.
		 */
		void completed(int nextPageNumber, String filePath);
	}
	
	public static interface DownloadArticleListener extends RequestListener {
		
		void completed(long articleId, File filesDir);
		void progress(long articleId, int progressInPercentage);
		void interrupted(long articleId);
		void tokenError();
	}
	
	public static interface LogoRequestListener extends RequestListener {

		void completed(Bitmap bmp);
	}
	
	public static interface SearchRequestsListener extends RequestListener {

		void completed(String searchTerms, int offset);
	}
	
	public static interface RateAndReviewArticleInterface extends RequestListener {
		
		void getResults(int average, int vot);
	}
	
	public static interface RequestListener {

		void onException(Exception e);

		void onHttpError(int httpCode, String message);
	}
	
	private static final String TAG = "STOREUTILS";
	/**
	 * Created lazily on first request and reused afterwards. Creation is synchronized.
	 */
	private static DefaultHttpClient mHttpClient = null;

	/** Token value of the cookie currently on the shared client. */
	private static String mCookieToken = null;

	/**
	 * Once true it never resets; the token cookie is re-added only when the token changes.
	 */
	private static boolean tokenCookieSet = false; 

	/**
	 * Runs on every request: the token check below repeats even after the client exists, so a
	 * changed user token reaches later requests.
	 */
	private static synchronized void getHttpClientInstance() {
		if (mHttpClient == null) {
			 
			mHttpClient = getThreadSafeClient();
			HttpParams params = new BasicHttpParams();
			int timeout = 10000;
			HttpConnectionParams.setConnectionTimeout(params, timeout);
	        HttpConnectionParams.setSoTimeout(params, timeout);
		
			mHttpClient.setParams(params);
		}
		setTokenCookie(AccountConstants.getUserToken());
	}
	
	public static DefaultHttpClient getThreadSafeClient() {

	    DefaultHttpClient client = new DefaultHttpClient();
	    ClientConnectionManager mgr = client.getConnectionManager();
	    HttpParams params = client.getParams();
	    // Rebuilds the client around a ThreadSafeClientConnManager that reuses the default
	    // client's scheme registry and params, so one instance can serve several threads.
	    client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,
	            mgr.getSchemeRegistry()), params);
	    return client;
	}

	public static synchronized boolean setTokenCookie(String token) {
		
		// Adds a cookie only when there is a token, the client exists and either no cookie was set
		// yet or the token changed; a repeated identical token does nothing.
		if (token != null && mHttpClient != null && (tokenCookieSet == false || !token.equals(mCookieToken))) {
			BasicClientCookie cookie = 
					new BasicClientCookie("remember_token", token);

			// Scoped to the host of BASE_URL, so the cookie is sent only to that host.
			cookie.setDomain(URI.create(TargetCostants.BASE_URL).getHost());

			mHttpClient.getCookieStore().addCookie(cookie);
			tokenCookieSet = true;
			mCookieToken = token;
		}
		// Reports whether any cookie was ever set, not whether this call added one.
		return tokenCookieSet;
	}

	public static void writeFile(File file, InputStream is)
			throws IOException {

		OutputStream os = new FileOutputStream(file);
		byte[] buf = new byte[1024];
		int len;
		// Copies in 1 KB chunks until read returns 0 or -1, then closes both streams, so the
		// caller must not reuse the input stream.
		while ((len = is.read(buf)) > 0) {
			os.write(buf, 0, len);
		}
		os.close();
		is.close();
	}
	
	public static InputStream executeGetRequestJavaNet(String url, String filePath) throws ClientProtocolException, IOException {
		InputStream mInputStream = null;
		// Only spaces are escaped; other characters pass into the URL unchanged.
		url = url.replace(" ", "%20");
		URL connUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) connUrl.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(5000);
		connection.connect();

		// A status other than 200 yields null rather than an exception, so callers must null-check
		// the stream.
		if (connection.getResponseCode() == HttpStatus.SC_OK) {
			mInputStream = connection.getInputStream();
		}
		return mInputStream;
	}

	public static HttpResponse executeGetRequest(String url, String filePath) throws ClientProtocolException, IOException {
		HttpResponse response = null;
		HttpGet mHttpGet = new HttpGet();
		getHttpClientInstance();
		mHttpGet.setURI(URI.create(url.replace(" ", "%20")));

    	if (filePath != null) {
    		String eTag = getETag(filePath);
			// The ETag is wrapped in double quotes here, e.g. abc becomes "abc".
			mHttpGet.setHeader("If-None-Match", String.format("\"%s\"", eTag));
		}

    	response = mHttpClient.execute(mHttpGet);
		
		return response;
	}

	public static HttpResponse executeGetRequest(String url, String filePath, HttpClient httpClient) throws ClientProtocolException, IOException {
		HttpResponse response = null;
		HttpGet mHttpGet = new HttpGet();
		getHttpClientInstance();
		// Unlike the two-argument variant, spaces are not escaped here; getHttpClientInstance
		// still runs, so the shared client's cookie is refreshed even though httpClient does the
		// request.
		mHttpGet.setURI(URI.create(url));

    	if (filePath != null) {
    		String eTag = getETag(filePath);
			mHttpGet.setHeader("If-None-Match", String.format("\"%s\"", eTag));
		}

    	if (httpClient != null) {
    		response = httpClient.execute(mHttpGet);
    	} else {
    		throw new IOException();
    	}
		
		return response;
	}
	
	/**
	 * An exception takes precedence over the status code; a null listener makes this a no-op.
	 */
	public static void handleCallbacks(RequestListener listener, Exception exception, int statusCode) {
		if (listener != null) {
			if (exception != null) {
					listener.onException(exception);
			} else {
				switch (statusCode) {
				case 204:
					listener.onHttpError(204, "no content");
					break;
				case 401:
					listener.onHttpError(401, "unauthorized - api token");
					break;
				case 403:
					listener.onHttpError(403, "forbidden - user token");
					break;
				case 404:
					listener.onHttpError(404, "not found");
					break;
				default:
					listener.onHttpError(statusCode, "Unhandled http error");
					
					break;
				}
			}
		}
	}
	
	/**
	 * Example: /dir/logo_abc.png becomes /dir/logo_abc.json, and the text between the last
	 * underscore and ".json" gives abc. Without an underscore the whole name before ".json" is
	 * used; without ".json" or ".png" substring throws StringIndexOutOfBoundsException.
	 */
	private static String getETag(String filePath) {
		String eTag = null;
		if (filePath != null) {
			filePath = filePath.replace(".png", ".json");
			eTag = filePath.substring(
							filePath.lastIndexOf('_') + 1,
							filePath.indexOf(".json"));
		}
		return eTag;
	}

	public static String getExistingFile(String path) {
		File dir = new File(ApplicationCommonPaths.newsStandPath);
		File[] filelist = dir.listFiles();
		if (filelist != null) {
            for (File tmp:filelist) {
                // Substring match on the file name; the first match in listFiles order wins, and a
                // missing or unreadable directory gives null.
                if (tmp.getName().contains(path)) {
					return tmp.getAbsolutePath();
                }
            }
		}
		return null;
	}
	
	public static HttpResponse executePostRequest(String url, String filePath) throws ClientProtocolException, IOException {
		HttpResponse response = null;
		HttpPost mHttpPost = new HttpPost();
		getHttpClientInstance();
		mHttpPost.setURI(URI.create(url));
		if (filePath != null) {
			String eTag = getETag(filePath);
			// Here the ETag goes out without quotes.
			mHttpPost.setHeader("If-None-Match", eTag);
		}
		response = mHttpClient.execute(mHttpPost);
		
		return response;
	}
	
	public static HttpResponse executePostRequest(String url, String filePath, String review) throws ClientProtocolException, IOException {
		HttpResponse response = null;
		HttpPost mHttpPost = new HttpPost();
		getHttpClientInstance();
		mHttpPost.setURI(URI.create(url));

	    	if (filePath != null) {
	    		String eTag = getETag(filePath);
			mHttpPost.setHeader("If-None-Match", eTag);
		}
		response = mHttpClient.execute(mHttpPost);
		
		return response;
	}
	
	public static boolean checkConnection(Context context) {
		IConnectionManager manager = BrinotorApplication.getConnectionManager();
		return manager.isAnyNetworkConnected();
	}
	
	public static boolean hasLanguageSettings(Context context) {
		boolean res = false;
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
			// A missing key reads as -1, so only a stored positive marker counts as initialized.
			int newsStandReady = prefs.getInt("NEWSSTAND_INITIALIZED", -1);
			if (newsStandReady > 0) {
				res = true;
			}
		}
		return res;
	}
	
	public static void initLanguagesSettings(Context context) {
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
			// Overwrites any stored choices with the default set in which every language and "all"
			// are active; commit writes synchronously.
			prefs.edit()
				.putInt("NEWSSTAND_INITIALIZED", 1)
				.putString("NEWSSTAND_LANGUAGE", "{\"3\":{\"active\":true,\"name\":\"French\"},\"2\":{\"active\":true,\"name\":\"Italian\"},\"1\":{\"active\":true,\"name\":\"English\"},\"7\":{\"active\":true,\"name\":\"Spanish\"},\"6\":{\"active\":true,\"name\":\"Dutch\"},\"5\":{\"active\":true,\"name\":\"Norwegian\"},\"4\":{\"active\":true,\"name\":\"German\"},\"all\":{\"active\":true,\"name\":\"all\"}}")
				.commit();
		}
		
	}
	
	public static Vector<LanguageSetting> loadLanguageSettings(Context context) {
		Vector<LanguageSetting> languages = new Vector<LanguageSetting>();
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
			String newsStandLanguages = prefs.getString("NEWSSTAND_LANGUAGE", null);
			// {"3":{"active":true,"name":"French"},"2":{"active":true,"name":"Italian"},"1":{"active":true,"name":"English"},"7":{"active":true,"name":"Spanish"},"6":{"active":true,"name":"Dutch"},"5":{"active":true,"name":"Norwegian"},"4":{"active":true,"name":"German"},"all":{"active":true,"name":"all"}}
			try {
				// A missing preference makes this throw NullPointerException, which is swallowed,
				// so the caller gets an empty vector.
				JSONObject jsonLanguages = new JSONObject(newsStandLanguages);
				JSONArray langArray = jsonLanguages.names();
				for (int i = 0; i < langArray.length(); i++) {
					JSONObject currentLang = jsonLanguages.getJSONObject(langArray.getString(i));
					// Each JSON key becomes the setting id, e.g. "2" with name Italian.
					languages.add(new LanguageSetting(langArray.getString(i), currentLang.getString("name"), currentLang.getBoolean("active")));
					Log.d(TAG, currentLang.getString("name") + " active: " + currentLang.getBoolean("active"));
				}

			} catch (JSONException e) {
				
				e.printStackTrace();
			} catch (NullPointerException e) {
			}
			
		}
		return languages;
	}
	
	/**
	 * Saves language settings.
	 * 
	 * @param context Current context
	 * @param languages The array of languages and their settings.
	 * @param cleanSettings Tells the system whether to ignore the previously saved active states.
	 * @return true, if the language settings have been saved. False otherwise.
	 */
	public static boolean saveLanguageSettings(Context context, Vector<LanguageSetting> languages, boolean cleanSettings) {
		boolean saved = false;
		Log.d(TAG, "call saveLanguageSettings");
		if (context != null && languages != null) {
			Log.d(TAG, "proceed saveLanguageSettings");
			SharedPreferences prefs = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
			JSONObject oldSettings = new JSONObject();
			JSONObject newSettings = new JSONObject();

			try {
				// On a missing or unparsable stored value oldSettings stays empty, so every
				// language is treated as new.
				oldSettings = new JSONObject(prefs.getString("NEWSSTAND_LANGUAGE", null));
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (NullPointerException e) {
				Log.w(TAG, "EMPTY NewsStand language settings!");
			}

			for (LanguageSetting language : languages) {
				String langId = language.getId();
				// Example: stored {"2":{"active":false}}, incoming ids 2 (active) and 9,
				// cleanSettings false: 2 is saved inactive and the passed object is changed to
				// match, and 9 is saved as given. Stored ids absent from the list are dropped.
				if (!oldSettings.has(langId) || cleanSettings) {
					try {
						newSettings.put(langId, language.toJSONObject());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						language.setActive(oldSettings.getJSONObject(langId).getBoolean("active"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						newSettings.put(langId, language.toJSONObject());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			LanguageSetting all = new LanguageSetting("all", "all", true);
			// "all" is always written; if the list lacks it, its stored active flag is kept unless
			// cleanSettings is set.
			if (!newSettings.has("all")) {
				try {
					if (oldSettings.has("all")&& !cleanSettings) {
						all.setActive(oldSettings.getJSONObject(all.getId()).getBoolean("active"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					newSettings.put(all.getId(), all.toJSONObject());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			SharedPreferences.Editor editor = prefs.edit().putString("NEWSSTAND_LANGUAGE", newSettings.toString());
			Log.i(TAG, "saving NewsStand languages: " + newSettings.toString());
			// Returns commit's result, so false means the write failed.
			saved = editor.commit();
		}
		return saved;
	}

	public static List<LanguageSetting> getArticleLanguages(Context context) {
		List<LanguageSetting> articleLanguages = StoreUtils.loadLanguageSettings(context);

		boolean allIsActive = false;
		boolean someIsactive = false;
		for (LanguageSetting language : articleLanguages) {
			if(language.isActive()) {
				someIsactive = true;
			}
			if("all".equals(language.getId()) && language.isActive()) {
				allIsActive = true;
			}
			Log.d(TAG, "articleLanguages:" +language.getName() + ", active: " + language.isActive());
		}

		// Example: a single "Dutch" entry, inactive, is switched on; a single active "all" is left
		// alone. An empty list yields one active "all", and a list with none active yields an
		// empty vector.
		if (articleLanguages.size() == 1 && !allIsActive) {
			articleLanguages.get(0).setActive(true);
		} else if (articleLanguages.size() == 0) {
			articleLanguages.add(new LanguageSetting("all", "all", true));
		} else if (!someIsactive) {
			articleLanguages = new Vector<LanguageSetting>();
		}
		return articleLanguages;
	}
}
