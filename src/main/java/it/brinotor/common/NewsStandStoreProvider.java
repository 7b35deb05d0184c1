/*
 * Answers search-suggestion queries by fetching matching articles over HTTP and exposing them as
 * rows of a MatrixCursor. query takes the keyword from selectionArgs[0] and passes the whole array
 * to getResult, which builds the search URL, reads the response body and returns its "articles"
 * JSON array. Each array element becomes one row holding the article name and the element's full
 * JSON text. The other provider operations return fixed values.
 */
package it.brinotor.common;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.newsstand.store.StoreConstants;
import it.brinotor.newsstand.store.StoreUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsStandStoreProvider extends ContentProvider {

	public final static String _ID = "_id";
	public static final String TAG = NewsStandStoreProvider.class.getSimpleName();
	public static final Uri CONTENT_URI_SEARCH = Uri.parse(String.format(
			"content://%s/", "it.brinotor.singleAppEuropeHD.NewsStandStoreProvider"));

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = null;

		// An empty keyword skips the network call, and the method returns null rather than a
		// cursor.
		if (!selectionArgs[0].equals("")) {
			JSONArray o = getResult(selectionArgs);
			
			// Column order matches the row arrays built below: row index, article name, then the
			// raw JSON.
			String[] columns = new String[] { BaseColumns._ID+"",
					SearchManager.SUGGEST_COLUMN_TEXT_1,
					SearchManager.SUGGEST_COLUMN_INTENT_DATA };
			cursor = new MatrixCursor(columns);
			// When getResult yields null, the cursor stays empty but is still returned.
			if (o!=null){
				for(int i=0;i<o.length();i++) {
					String[] tmp;
					JSONObject office = o.optJSONObject(i);
					String name = null;
					// Null elements get no row, while an element without an "article" object still
					// gets a row with a null name; ids are loop indices, so skipping element 1 of
					// three leaves ids 0 and 2.
					if(office!=null){
						JSONObject offSet = office.optJSONObject("article");
						if(offSet!=null){
							name = offSet.optString("name");
						}
						tmp = new String[] { Integer.toString(i),name,office.toString()};
						cursor.addRow(tmp);
					}
				}
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	private JSONArray getResult(String[] selectionArgs) {
		JSONArray jArray = null;
		String keyword = selectionArgs[0];
		
		String type = "";
		
		int pageSize = 25;
		int page = 1;
		String applicationToken = null;
		
		// Paging and token are read only when at least four args are given; otherwise page 1 of 25
		// results and the fallback token are used. A non-numeric page value throws
		// NumberFormatException out of this method.
		if (selectionArgs.length > 3) {
			page = Integer.parseInt(selectionArgs[1]);
			pageSize = Integer.parseInt(selectionArgs[2]);
			applicationToken = selectionArgs[3];
		}
		
		if (applicationToken == null) applicationToken =  GetToken.GETTOKENINSTANCE.getToken();
		
		String uri = "";
		// type is set to "" above, so the else branch builds the URL.
		if(type.equals("live")){
			uri = StoreConstants.getLiveSearchKeywordUrl(keyword, page, pageSize, applicationToken, StoreUtils.getArticleLanguages(getContext()));
		}else{
			uri = StoreConstants.getSearchKeywordUrl(keyword, page, pageSize, applicationToken, StoreUtils.getArticleLanguages(getContext()));
		}
		HttpResponse response = null;
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			response = StoreUtils.executeGetRequest(uri, null);
			final int statusCode = response.getStatusLine().getStatusCode();
			// Any other status leaves result empty.
			if (statusCode == HttpStatus.SC_OK) {
				final InputStream inputStream = response.getEntity().getContent();

				if (inputStream != null) {
					try {
						byte[] reqBuffer = new byte[1024];
						int read;
						int count=1024;
						// Bytes are collected and decoded once, after all reads, with the platform
						// charset, so a multibyte character split across reads decodes correctly.
						while ((read = inputStream.read(reqBuffer, 0, count)) >= 0) {
							result.write(reqBuffer, 0, read);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}finally{
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		}

		// Runs even after a failed request, where an empty or non-JSON body throws JSONException
		// and null is returned; a body lacking an "articles" array also gives null through
		// optJSONArray.
		try {
			JSONObject json = new JSONObject(result.toString());
			jArray = json.optJSONArray("articles");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jArray;

	}
}
