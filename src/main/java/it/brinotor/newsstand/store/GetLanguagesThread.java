/*
 * Runs one GET of the language list on its own thread, using the URL StoreConstants builds from
 * the token and the store's default timeout for both connect and read. On 200 the body is parsed
 * and saved with StoreUtils.saveLanguageSettings before any callback is posted. Any other status
 * parses nothing and keeps the body as the message. Results reach the listener on the handler's
 * thread.
 */
package it.brinotor.newsstand.store;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.newsstand.store.StoreService.LanguageSetting;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the article languages of the store and saves them in the language settings, keeping the
 * choices already made; new languages start active. With a handler and a listener the outcome is
 * posted to the listener through a GetLanguagesResultRunnable, unless the thread was interrupted.
 */
public class GetLanguagesThread extends Thread {

	private static final String TAG = "GetLanguagesThread";

	public interface GetLanguagesListener {

		void onHttpError(int errorCode, String message);

		void onException(Exception exception);

		void onCompleted(Vector<LanguageSetting> languages);

		void onCompleted(String json);
	}

	/**
	 * Not private like the other fields: the result runnable receives this thread and reads the
	 * listener from it.
	 */
	final GetLanguagesListener mListener;
	private final Context mContext;
	private final Handler mHandler;
	private final String mToken;

	public GetLanguagesThread(Context context, Handler handler, String token, GetLanguagesListener listener) {
		super(TAG);
		mContext = context;
		mHandler = handler;
		mToken = token;
		mListener = listener;
	}

	@Override
	public void run() {
		Exception exception = null;
		// Stays 0 when the connection fails before a status is read, and that 0 travels with the
		// exception.
		int responseCode = 0;
		Vector<LanguageSetting> languages = null;
		String response = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(StoreConstants.getArticleLanguages(mToken)).openConnection();
			connection.setConnectTimeout(StoreConstants.STORE_DEFAULT_TIMEOUT);
			connection.setReadTimeout(StoreConstants.STORE_DEFAULT_TIMEOUT);
			responseCode = connection.getResponseCode();
			// HttpURLConnection gives the body of a non-200 answer only through getErrorStream,
			// which can be null.
			InputStream is = (responseCode == HttpURLConnection.HTTP_OK) ? connection.getInputStream() : connection.getErrorStream();
			// An empty string is used when there is no error body.
			response = (is != null) ? StreamUtils.copyInStringBuilder(is) : "";
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// A parse failure throws JSONException into the catch, so nothing is saved and the
				// response code goes along with the exception.
				languages = parseLanguages(response);
				StoreUtils.saveLanguageSettings(mContext, languages, false);
			}
		} catch (Exception e) {
			Log.e(TAG, "Languages request failed: " + e);
			exception = e;
		} finally {
			// Released on every path, failures included.
			if (connection != null)
				connection.disconnect();
		}
		// An interrupt before this check drops the result, but the save above has already
		// happened.
		if (mHandler != null && mListener != null && !isInterrupted())
			mHandler.post(new GetLanguagesResultRunnable(this, exception, responseCode, languages, response));
	}

	/**
	 * The answer is an array of {"language":{"id":..,"name":..}}.
	 */
	private static Vector<LanguageSetting> parseLanguages(String json) throws JSONException {
		Vector<LanguageSetting> languages = new Vector<LanguageSetting>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			// A missing language, id or name key throws JSONException and fails the whole list,
			// not just one entry.
			JSONObject language = array.getJSONObject(i).getJSONObject("language");
			// The third argument true starts every fetched language as active.
			languages.add(new LanguageSetting(language.getString("id"), language.getString("name"), true));
		}
		return languages;
	}
}
