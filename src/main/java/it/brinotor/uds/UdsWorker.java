/*
 * Runs one queued sync job against a remote user-data-sync HTTP service, on whatever thread
 * executes it. The constructor takes a CacheEntry and borrows the shared HTTP client from the
 * UdsManager singleton. run() then reads the device and user tokens, checks the connection state,
 * and picks one of three jobs by the job's op code: fetch the list of changes, download one object
 * into the local database, or upload one local object. The three job methods report their outcome
 * as a short code through sendResponse, which posts a Message carrying the job to the manager's
 * response handler.
 */
package it.brinotor.uds;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talbenor.utils.HttpConnectionHelper;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.photoManagement.GeoPhoto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds a single job; both tokens stay null until run() copies them from the
 * manager.
 */
public class UdsWorker implements Runnable {

	private static final String TAG = "UdsWorker";
	private HttpConnectionHelper mHttpClient;
	private CacheEntry mJob;
	private String mDeviceToken, mUserToken;
	/**
	 * Copied from the job in run() before dispatch; getObject and syncObject build their URLs and
	 * log lines from it.
	 */
	private String itemUUID;

	protected UdsWorker(CacheEntry job) {
		mJob = job;
		mHttpClient = UdsManager.getInstance().mHttpClient;
		mDeviceToken = null;
		mUserToken = null;
	}
	protected CacheEntry getmJob(){
		return mJob;
	}
	@Override
	public void run() {
		long pid = Thread.currentThread().getId();
		long startTime = System.currentTimeMillis();
		Log.d(TAG, "Starting job - Thread " + pid);
		if (UdsManager.getInstance() == null) {
			sendResponse((short) 1);
			return;
		} else {
			mDeviceToken = UdsManager.getInstance().getDeviceToken();
			mUserToken = UdsManager.getInstance().getUserToken();
			// Both tokens are needed because every request URL embeds them; if either is missing,
			// code 7 is sent, the same code getListOfChanges uses for HTTP 403.
			if (mDeviceToken != null && mUserToken != null) {
				// When the manager reports no connection, code 2 is sent and no request is made.
				if (UdsManager.getInstance().getConnectionState()) {
					itemUUID=mJob.getItemUUID();
					// 101 fetches the change list, 102 downloads one object and 100 uploads one;
					// any other op code only reaches the timing log below.
					switch (mJob.getOpCode()) {
					case 101:
						getListOfChanges();
						break;
					case 102:
						getObject();
						break;
					case 100:
						syncObject();
						break;
					}
					long estimatedTime = System.currentTimeMillis() - startTime;
					Log.d(TAG, "Finishing job - Thread " + pid + " in "
							+ estimatedTime + " ms - " + mJob.toString());
				} else {
					sendResponse((short) 2);
				}
			} else {
				sendResponse((short) 7);
			}
		}
	}

	private void sendResponse(short respCode) {
		Handler respHandler = UdsManager.getInstance().mResponseHandler;
		if (respHandler != null) {
			// what is the status code and obj is the job itself, so the handler can tell which job
			// finished; if there is no handler, the code is dropped.
			Message msg = Message.obtain(respHandler, respCode, mJob);
			respHandler.sendMessage(msg);
		}
	}

	// Hides the session tokens before a URL is written to the log
	private String maskTokens(String url) {
		String masked = url;
		if (mDeviceToken != null && mDeviceToken.length() > 0) {
			masked = masked.replace(mDeviceToken, "***");
		}
		// Empty tokens are skipped because replacing "" would put the mask between every
		// character, for example "ab" would become "***a***b***".
		if (mUserToken != null && mUserToken.length() > 0) {
			masked = masked.replace(mUserToken, "***");
		}
		return masked;
	}

	/**
	 * The status starts at 9 and each path overwrites it; finally sends it exactly once. The body
	 * is expected to be a JSON array: element 0 holds lastsynchdate, and an optional element 1 is
	 * an array of {user_data_sync:{uuid}} entries.
	 */
	private synchronized void getListOfChanges() {
		JSONArray json = null;
		short statusCode = 9;
		HttpGet mHttpGet = new HttpGet();
		try {
			// The arguments are the device token, the user token, a fixed 1.2 and the last sync
			// date; Locale.US makes decimals print with a dot, for example "1.2" rather than
			// "1,2".
			String url = String
					.format(Locale.US,
							UdsConstants.URL_GETLISTOFCHANGES,
							mDeviceToken,
							mUserToken,
							1.2F,
							UdsManager.getInstance().getLastSyncDate());
			Log.i(TAG, mJob.getJobUUID() + ": getListOfChanges url: " + maskTokens(url));
			mHttpGet.setURI(URI.create(url));
			HttpResponse mResponse = mHttpClient.execute(mHttpGet);
			if (mResponse != null) {
				int status = mResponse.getStatusLine().getStatusCode();
				if (status != HttpURLConnection.HTTP_OK) {
					Log.d(TAG, mJob.getJobUUID() + " getList()-Http status: "
							+ mResponse.getStatusLine().getStatusCode());
					if (mResponse.getEntity() != null)
						mResponse.getEntity().consumeContent();
					// HTTP 403 maps to 7, the same code as missing tokens; any other non-200
					// status maps to 6.
					if (status == HttpURLConnection.HTTP_FORBIDDEN) {
						statusCode = 7;
					} else {
						statusCode = 6;
					}
				} else {
					HttpEntity resEntity = mResponse.getEntity();
					if (resEntity != null) {
						InputStream is = resEntity.getContent();
						json = getJSON(is);
					} else {
						statusCode = 4;
					}
				}

			} else {
				statusCode = 6;
			}

			// If getJSON returned null after a failed read, the status stays at its initial 9.
			if (json != null) {
				if (json.length() < 1) {
					statusCode = 8;
				} else {
					JSONObject timeStamp = json.getJSONObject(0);
					double lastSyncDate = timeStamp.getDouble("lastsynchdate");
					// The server's date is handed to the manager before the changes are examined,
					// so it is passed on even when the reply holds no change list (code 10).
					UdsManager.getInstance().setCachedSyncDate(lastSyncDate);
					if (json.length() == 1) {
						statusCode = 10;
					} else {
						JSONArray changesArray = json.getJSONArray(1);
						List<String> uuid = new LinkedList<String>();
						// For example,
						// [{"lastsynchdate":123.0},[{"user_data_sync":{"uuid":"a"}},{"user_data_sync":{"uuid":"b"}}]]
						// yields ["a","b"]. If the manager's getObject returns a count above 0 the
						// code is 11, otherwise 10.
						for (int j = 0; j < changesArray.length(); j++) {
							JSONObject parent = changesArray.getJSONObject(j);
							JSONObject element = parent
									.getJSONObject("user_data_sync");
							uuid.add(element.getString("uuid"));
						}
						int objectCount = UdsManager.getInstance().getObject(
								uuid);
						if (objectCount > 0) {
							statusCode = 11;
						} else {
							statusCode = 10;
						}
					}
				}
			}
		} catch (ClientProtocolException e) {
			statusCode = 5;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = 4;
			e.printStackTrace();
		} catch (JSONException e) {
			statusCode = 8;
		} catch (Exception e) {
			statusCode = 9;
			e.printStackTrace();
		} finally {
			sendResponse(statusCode);
		}
	}

	/**
	 * Downloads the item named by itemUUID. It reads positions 1, 2, 3 and 5 of the reply array
	 * and then either imports and commits the item or removes it.
	 */
	private void getObject() {
		JSONArray json = null;
		short statusCode = 9;
		HttpGet mHttpGet = new HttpGet();
		try {
			try {
				// An item that is the active route while it is being edited is not overwritten:
				// code 14 is set, and the return still runs finally, which sends it. A null
				// anywhere in this chain is caught, and the download goes ahead.
				Route activeR=UdsManager.getInstance().getCommonBase().getActiveRoute();
				if (activeR != null){
					if(itemUUID.equals(activeR.getUuid()) && activeR.editing)
					{
						statusCode=14;
						return;
					}
				}
				
			} catch ( NullPointerException e ) {
				e.printStackTrace();
			}
			
			String url = String.format(Locale.US, UdsConstants.URL_GET_OBJECT,
					mDeviceToken, mUserToken, itemUUID);
			Log.i(TAG, itemUUID+": getObject url: " + maskTokens(url));
			mHttpGet.setURI(URI.create(url));
			HttpResponse mResponse = mHttpClient.execute(mHttpGet);
			if (mResponse != null) {
				int status = mResponse.getStatusLine().getStatusCode();
				if (status != HttpURLConnection.HTTP_OK) {
					Log.d(TAG, itemUUID + ": getObj()-Http status: "
							+ mResponse.getStatusLine().getStatusCode());
					if (mResponse.getEntity() != null)
						mResponse.getEntity().consumeContent();
					statusCode = 6;
				} else {
					HttpEntity resEntity = mResponse.getEntity();
					if (resEntity != null) {
						String response = EntityUtils.toString(resEntity,
								"UTF-8");
						json = new JSONArray(response);
					} else {
						statusCode = 4;
					}
				}
			} else {
				statusCode = 6;
			}

			if (json != null) {
				JSONObject objType = json.getJSONObject(1);
				short object_type = (short) objType.getInt("type");
				// The type is stored on the job before it is validated, so a rejected job still
				// carries the type the server sent.
				mJob.setObjType(object_type);

				// Only the four types that have a GpxParser importer below are accepted; anything
				// else gives 12.
				if (object_type != 1
						&& object_type != 3
						&& object_type != 4
						&& object_type != 2) {
					statusCode = 12;
				} else {
					JSONObject opObj = json.getJSONObject(2);
					short op = (short) opObj.getInt("op");
					mJob.setSyncType(op);

					JSONObject dateObj = json.getJSONObject(3);
					double modDate = dateObj.getDouble("lastsynchdate");

					// Items that are not newer than the last sync are skipped with 13; for
					// example, a last sync of 500.0 and an item date of 500.0 is rejected.
					if (modDate <= UdsManager.getInstance().getLastSyncDate()) {
						statusCode = 13;
						Log.i(TAG, itemUUID + ": Rejected item: already updated");
					} else {
						JSONObject data = json.getJSONObject(5);
						JSONObject syncObj = data.getJSONObject("user_data_sync");
						// modified_at is read as an int, unlike the double lastsynchdate, and that
						// int becomes the item's modification date.
						int modDateInt = syncObj.getInt("modified_at");
						String xmlData = syncObj.getString("contents");
						
						GeoItems item=null;
						boolean ok = false;
						
						// Ops 1 and 2 both import and commit. Op 3 reports 10 whatever
						// removeItemFromDb returns. Any other op leaves the code at 9 and logs ok
						// as false.
						switch (op) {
						case 1:
						case 2:
							// Parse XML and save object into DB
							if (object_type == 1) {
								item = GpxParser.importMarker(xmlData);
							} else if (object_type == 2) {
								item = GpxParser.importRoute(xmlData);
							} else if (object_type == 4){
								item = GpxParser.importGeoPhoto(xmlData);
							} else if (object_type == 3){
								item = GpxParser.importTrack(xmlData);
							}
							
							if(item!=null){
								item.setModDate(modDateInt);
								ok = UdsManager.getInstance().commitItemOnDb(item);
								if(ok){
									statusCode = 10;
								}else{
									statusCode = 13;
								}
							}else{
								statusCode = 8;
							}
							break;
						case 3:
							// Remove object from DB
							ok = UdsManager.getInstance().removeItemFromDb(itemUUID);
							statusCode = 10;
							break;
						}
						
						Log.d(TAG, itemUUID + " - Commit successful: "
								+ ok);
					}
				}

			}
		} catch (ClientProtocolException e) {
			statusCode = 5;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = 4;
			e.printStackTrace();
		} catch (JSONException e) {
			statusCode = 8;
			e.printStackTrace();
		} catch (Exception e) {
			statusCode = 9;
			e.printStackTrace();
		} finally {
			sendResponse(statusCode);
		}
	}

	/**
	 * Uploads the local item as XML, or as a file for photos. Sync type 3 posts with no body, and
	 * the other sync types need the item to exist in the database.
	 */
	private synchronized void syncObject() {
		short statusCode = 9;
		HttpPost mHttpPost = new HttpPost();
		BasicHeader mHeader = new BasicHeader("Content-Type",
				"application/xml; charset=utf-8");
		mHttpPost.setHeader(mHeader);

		String xmlString = "";
		File photoFile = null;
		try {
			// The type, sync type and mod date in the URL come from the job, while the body's
			// format is chosen from the stored item's own type.
			String url = String.format(Locale.US,
					UdsConstants.URL_SYNC_OBJECT, mDeviceToken, mUserToken,
					itemUUID, mJob.getObjType(), mJob.getSyncType(),
					mJob.getModDate());

			Log.i(TAG, itemUUID + ": synchObj url: " + maskTokens(url));

			if (mJob.getSyncType() != 3) {
				GeoItems item = UdsManager.getInstance().getItemFromDb(itemUUID);

				if (item != null) {
					short objType = UdsManager.checkObjType(item);
					switch (objType) {
					case 1:
						xmlString = GpxParser.exportMarker(item);
						Log.d(TAG, itemUUID + ": " + xmlString);
						break;
					case 2:
						xmlString = GpxParser.exportRoute((Route) item);
						Log.d(TAG, itemUUID + ": " + xmlString);
						break;
					case 3:
						xmlString = GpxParser.exportTrack((TrackItem)item);
						break;
					case 4:
						// Photos are sent as a file with an XML content type. A null file returns
						// with the code still 9, which finally sends; in this branch the logged
						// xmlString is empty.
						photoFile = GpxParser.exportPhoto((GeoPhoto)item);
						if(photoFile==null){
							return;
						}else{
							Log.d(TAG, itemUUID + ": " + xmlString);
						}
						break;
					default:
						// An unknown item type returns before any request, and finally sends 12.
						statusCode = 12;
						return;
					}
					
					
					if(photoFile!=null){
						FileEntity entity = new FileEntity(photoFile, "application/xml");
						mHttpPost.setEntity(entity);
					}else{
						HttpEntity mEntity = new StringEntity(xmlString, "UTF-8");
						mHttpPost.setEntity(mEntity);
					}
				}else{
					// An item missing from the database counts as done: code 10 is sent without
					// contacting the server.
					statusCode = 10;
					return;
				}
			}

			mHttpPost.setURI(URI.create(url));

			HttpResponse mResponse = mHttpClient.execute(mHttpPost);
			if (mResponse != null) {
				int responseCode = mResponse.getStatusLine().getStatusCode();
				// 200 maps to 10, 204 maps to 13, and any other status maps to 6.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					statusCode = 10;
				} else if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
					statusCode = 13;
				} else {
					statusCode = 6;
				}
				// The connection goes back to the client's pool only once the answer is read.
				if (mResponse.getEntity() != null)
					mResponse.getEntity().consumeContent();
				Log.d(TAG, "synchObj()-Http status: "
						+ mResponse.getStatusLine().getStatusCode());
			} else {
				statusCode = 6;
			}

		} catch (ClientProtocolException e) {
			statusCode = 5;
			e.printStackTrace();
		} catch (IOException e) {
			statusCode = 4;
			e.printStackTrace();
		} catch (Exception e) {
			statusCode = 9;
			e.printStackTrace();
		} finally {
			sendResponse(statusCode);
		}

	}

	/**
	 * Reads the whole stream into memory in 32 KiB chunks and parses it as one JSON array. It
	 * returns null when the stream is null or a read fails; malformed or empty text throws
	 * JSONException, which getListOfChanges turns into code 8.
	 */
	private JSONArray getJSON(InputStream is) throws JSONException {
		JSONArray ar = null;
		if (is != null) {

			byte[] reqBuffer = new byte[1024 * 32];
			int reqLen;
			ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
			try {
				// The read length equals the buffer size, so each read may fill the whole buffer.
				reqLen = 1024 * 32;

				int bRead;
				// Reads until end of stream. The bytes are decoded once, after all reads, with the
				// platform default charset, so a multi-byte character that spans two chunks is kept.
				while (!((bRead = is.read(reqBuffer, 0, reqLen)) < 0)) {
					responseBytes.write(reqBuffer, 0, bRead);
				}
			} catch (IOException e) {
				// Returning here still runs finally, so the stream is closed on a failed read too.
				return ar;
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			ar = new JSONArray(responseBytes.toString());
		}

		return ar;
	} 
}
