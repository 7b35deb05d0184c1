/*
 * Downloads user generated content tiles and uploads user changes, each on its own worker thread
 * fed by a blocking queue. refreshUGCData turns a map view into tile requests that replace those
 * still waiting. The public change methods write a JSON file and queue an upload request that
 * points at it. upload reads that file back and posts it, deleting it according to the answer, and
 * after an accepted change clears the discard flag and re-requests the last view. mQueuedFiles is
 * shared by the producers and the upload thread so that a file is queued only once; changes must
 * be queued before they can be sent, and startUGCThread must run for either queue to be worked
 * off.
 */
package it.brinotor.quickInfo.ugc;

import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.target.TargetCostants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Network side of the user generated content (UGC). One thread downloads the UGC tiles covering
 * the map view into the UGC folder and tells the listener where each tile is (the engine loads it
 * from there). Another thread sends the user's changes: each change (add, edit, move, delete,
 * undelete, spam report) is first written as a file (UPLOAD_DIR, spam reports in
 * ApplicationCommonPaths.ugcSpam) and deleted once the server has answered it, so changes that
 * could not be sent are sent again by the next uploadAllData.
 * Requests carry the app token as the "token" parameter and the user token as the remember_token
 * cookie.
 */
public class UgcNetManager {

	private static final String TAG = "UgcNetManager";

	/**
	 * Tile zoom of the UGC tiles (web mercator numbering, as for the articles).
	 */
	private static final int ZOOM = 11;
	/**
	 * Zoom, tile x and tile y: tile 1024,1024 is stored as "UGC_11x1024y1024.json".
	 */
	private static final String TILE_FILE_NAME_FORMAT = "UGC_%dx%dy%d.json";
	private static final String UPLOAD_DIR = ApplicationCommonPaths.ugcRoot + "/upload";

	/**
	 * Both are passed where the tile error otherwise carries an HTTP status, so 1 and 2 cannot be
	 * confused with one.
	 */
	public static final int NO_TOKEN_ERROR = 1;
	public static final int IO_EXCEPTION_ERROR = 2;

	/**
	 * Key of the operation inside a change file. It picks the endpoint "/ugc/<op>" and is the one
	 * key never sent as a form parameter.
	 */
	private static final String OP = "op";
	private static final String OP_ADD = "add";
	private static final String OP_EDIT = "edit";
	private static final String OP_MOVE = "move";
	private static final String OP_DELETE = "delete";
	private static final String OP_UNDELETE = "undelete";
	private static final String OP_SPAM = "suggest_spam";

	private static UgcNetManager sInstance = null;

	/**
	 * The download queue is filled only by refreshUGCData and the upload queue only by queue();
	 * each worker thread takes from one of them.
	 */
	private final BlockingQueue<UgcRequest> mDownloadRequests = new LinkedBlockingQueue<UgcRequest>();
	private final BlockingQueue<UgcRequest> mUploadRequests = new LinkedBlockingQueue<UgcRequest>();
	/**
	 * Files of the changes now queued, so uploadAllData does not queue them twice.
	 */
	private final Set<String> mQueuedFiles = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Kept in memory only, keyed by tile file name, so the first request after a restart always
	 * downloads the tile again.
	 */
	private final Map<String, String> mTileEtags = new ConcurrentHashMap<String, String>();
	/**
	 * Second part of a change file name, which keeps names unique for changes made in the same
	 * millisecond.
	 */
	private final AtomicInteger mSequence = new AtomicInteger(0);

	private UgcThread mDownloadThread = null;
	private UgcThread mUploadThread = null;
	/**
	 * Set from outside through setForceDiscardUpdate and cleared by upload only after an accepted
	 * change leaves the upload queue empty.
	 */
	private volatile boolean mDiscardUpdate = false;
	/**
	 * The last refreshed view and its listener, refreshed again after a change was accepted.
	 */
	private volatile MapInfos mLastInfos = null;
	private volatile OnRefreshUgcListener mLastListener = null;

	public static synchronized UgcNetManager getInstance() {
		if (sInstance == null)
			sInstance = new UgcNetManager();
		return sInstance;
	}

	private UgcNetManager() {
	}

	/**
	 * Starts the download and upload threads unless they run already.
	 */
	public synchronized void startUGCThread() {
		// isAlive also restarts a thread that has ended, such as one interrupted by stopUgcThread.
		if (mDownloadThread == null || !mDownloadThread.isAlive()) {
			mDownloadThread = new UgcThread("UGC Downloader Thread", mDownloadRequests);
			mDownloadThread.start();
		}
		if (mUploadThread == null || !mUploadThread.isAlive()) {
			mUploadThread = new UgcThread("UGC Uploader Thread", mUploadRequests);
			mUploadThread.start();
		}
	}

	/**
	 * The threads end after the request they are working on.
	 */
	public synchronized void stopUgcThread() {
		// Requests still queued are kept and are worked off by the threads of the next
		// startUGCThread.
		if (mDownloadThread != null)
			mDownloadThread.interrupt();
		if (mUploadThread != null)
			mUploadThread.interrupt();
		mDownloadThread = null;
		mUploadThread = null;
	}

	/**
	 * Drops the queued changes; their files stay, for the next uploadAllData.
	 */
	public void clearUploadRequest() {
		// Same lock as queue(), so no request can be added between clearing the queue and clearing
		// the set.
		synchronized (mQueuedFiles) {
			mUploadRequests.clear();
			mQueuedFiles.clear();
		}
	}

	public void setForceDiscardUpdate(boolean discard) {
		mDiscardUpdate = discard;
	}

	/**
	 * True while the user is changing UGC objects: tiles arriving then are not handed to the
	 * engine, until the server has accepted every change sent.
	 */
	public boolean isDiscardingUpdate() {
		return mDiscardUpdate;
	}

	/**
	 * Queues the tiles covering the view, in place of the tiles still queued for an earlier view.
	 * Nothing is done outside the UGC scales (0 to UGC_MPP meters per pixel). The listener is held
	 * weakly by the requests; the manager keeps the last one for the refresh after a change.
	 */
	public void refreshUGCData(MapInfos infos, OnRefreshUgcListener listener) {
		// A view that is rejected here leaves mLastInfos and mLastListener unchanged.
		if (infos == null || infos.metersPerPixel < 0 || infos.metersPerPixel > ApplicationCommonCostants.UGC_MPP)
			return;
		// Copied so that later changes to the caller's object do not move the view kept for the
		// refresh after a change.
		MapInfos extents = new MapInfos(infos);
		mLastInfos = extents;
		mLastListener = listener;

		Point southWest = new Point(extents.getWest(), extents.getSouth());
		Point northEast = new Point(extents.getEast(), extents.getNorth());
		// Each corner is converted from engine coordinates to latitude and longitude, and its
		// Point is overwritten with the tile number.
		latlonToTileNo(NavManager.mMtoLatLong(southWest), ZOOM, southWest);
		latlonToTileNo(NavManager.mMtoLatLong(northEast), ZOOM, northEast);

		List<UgcRequest> tiles = new ArrayList<UgcRequest>();
		// Southwest tile (1024, 1030) and northeast tile (1026, 1028) give x 1024 to 1026 and y
		// 1028 to 1030, nine requests.
		for (int tileX = southWest.x; tileX <= northEast.x; ++tileX) {
			// Tile y grows southward.
			for (int tileY = northEast.y; tileY <= southWest.y; ++tileY) {
				UgcDownloadRequest req = new UgcDownloadRequest();
				req.tilex = tileX;
				req.tiley = tileY;
				req.url = String.format(Locale.US, "%s/ugc/tiles/%d/%d/%d/", TargetCostants.BASE_URL, ZOOM, tileX, tileY);
				req.listener = new WeakReference<OnRefreshUgcListener>(listener);
				tiles.add(req);
			}
		}
		// Clear and addAll under one lock, so two refreshes cannot mix their tiles in the queue.
		synchronized (mDownloadRequests) {
			mDownloadRequests.clear();
			mDownloadRequests.addAll(tiles);
		}
	}

	/**
	 * Web mercator tile number of a position, written into p.
	 */
	private static void latlonToTileNo(Location c, int zoom, Point p) {
		double lat = c.getLatitude() * Math.PI / 180.0;
		int n = 1 << zoom;
		// At zoom 11, n is 2048: longitude 0 gives x = 180 / 360 × 2048 = 1024, and latitude 0
		// gives log(tan 0 + 1 / cos 0) = log 1 = 0, so y = 1 / 2 × 2048 = 1024.
		p.x = (int) ((c.getLongitude() + 180) / 360.0 * n);
		p.y = (int) ((1 - (Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI)) / 2.0 * n);
	}

	/**
	 * Adds a new object (url null) or changes the object at url. data is the JSON of the form.
	 */
	public void addUgcObject(int x, int y, String url, String data, UploadUgcData callback) {
		queueChange(url == null ? OP_ADD : OP_EDIT, x, y, url, null, data, callback);
	}

	public void moveObjectTo(int x, int y, String url, String name, UploadUgcData callback) {
		queueChange(OP_MOVE, x, y, url, name, null, callback);
	}

	public void deleteUgcObject(int x, int y, String url, UploadUgcData callback) {
		queueChange(OP_DELETE, x, y, url, null, null, callback);
	}

	public void undeleteUgcObject(int x, int y, String url, UploadUgcData callback) {
		queueChange(OP_UNDELETE, x, y, url, null, null, callback);
	}

	public void reportSpam(String url, UploadUgcData callback) {
		// A spam report has no position; -1 fills x and y.
		queueChange(OP_SPAM, -1, -1, url, null, null, callback);
	}

	/**
	 * Queues every stored change not queued yet, oldest first. Spam reports sent again show no
	 * message.
	 */
	public void uploadAllData(UploadUgcData callback) {
		// Ordinary changes are queued before spam reports.
		for (String dirName : new String[] { UPLOAD_DIR, ApplicationCommonPaths.ugcSpam }) {
			File[] files = new File(dirName).listFiles();
			if (files == null)
				continue;
			// Names begin with zero-padded milliseconds, so sorting by name queues the changes in
			// the order they were made.
			Arrays.sort(files);
			for (File f : files) {
				// Skips other files, such as anything without the ".json" ending, and files whose
				// request is still queued or running.
				if (!f.getName().endsWith(".json") || mQueuedFiles.contains(f.getPath()))
					continue;
				JSONObject json = readChange(f);
				if (json == null) {
					// An unreadable change would fail on every retry, so it is removed.
					f.delete();
					continue;
				}
				queue(newRequest(json, f.getPath(), callback, false));
			}
		}
	}

	private void queueChange(String op, int x, int y, String url, String name, String data, UploadUgcData callback) {
		File dir = new File(OP_SPAM.equals(op) ? ApplicationCommonPaths.ugcSpam : UPLOAD_DIR);
		// Thirteen digits of milliseconds and four of the sequence: millisecond 5 with sequence 7
		// gives "0000000000005_0007.json".
		File f = new File(dir, String.format(Locale.US, "%013d_%04d.json", System.currentTimeMillis(), mSequence.incrementAndGet() % 10000));
		try {
			JSONObject json = new JSONObject();
			json.put(OP, op);
			json.put("x", x);
			json.put("y", y);
			if (url != null)
				json.put("url", url);
			if (name != null)
				json.put("name", name);
			if (data != null)
				json.put("data", data);
			// Only add, edit and move carry a position, taken from the engine coordinates.
			if (!OP_SPAM.equals(op) && !OP_DELETE.equals(op) && !OP_UNDELETE.equals(op)) {
				Location l = NavManager.mMtoLatLong(new Point(x, y));
				json.put("lat", l.getLatitude());
				json.put("lng", l.getLongitude());
			}
			dir.mkdirs();
			OutputStream out = new FileOutputStream(f);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// The request is queued only after the file is written. If writing fails, the change
			// is logged and neither stored nor queued.
			queue(newRequest(json, f.getPath(), callback, true));
		} catch (Exception e) {
			Log.e(TAG, "Unable to store the UGC change " + op, e);
		}
	}

	private UploadUgcRequest newRequest(JSONObject json, String path, UploadUgcData callback, boolean showPopUp) {
		// The request is rebuilt from the JSON alone, so fresh and stored changes are sent the
		// same way.
		String op = json.optString(OP);
		UploadUgcRequest req;
		if (OP_SPAM.equals(op)) {
			UgcReportAbuseRequest report = new UgcReportAbuseRequest();
			report.showPopUp = showPopUp;
			req = report;
		} else {
			req = new UploadUgcRequest();
		}
		req.x = json.optInt("x", -1);
		req.y = json.optInt("y", -1);
		req.ugc_url = json.optString("url", null);
		req.name = json.optString("name", null);
		req.url = TargetCostants.BASE_URL + "/ugc/" + op;
		req.ugcCallbackListener = callback;
		// upload reads the change back from this path rather than from the request fields.
		req.filaPath = path;
		return req;
	}

	private void queue(UploadUgcRequest req) {
		synchronized (mQueuedFiles) {
			// Set and queue change under one lock, matching clearUploadRequest.
			mQueuedFiles.add(req.filaPath);
			mUploadRequests.add(req);
		}
	}

	private static JSONObject readChange(File f) {
		try {
			// Any failure, from a missing file to bad JSON, gives null.
			return new JSONObject(new String(readAll(new FileInputStream(f)), "UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, "Unreadable UGC change " + f.getName(), e);
			return null;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = in.read(buffer)) >= 0)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			// The stream is closed whether reading succeeds or not.
			in.close();
		}
	}

	/**
	 * The app token, fetched when there is none yet; "" when it cannot be had.
	 */
	private static String getAppToken() {
		// getAppToken is called only by download and upload, so the fallback fetch runs on a
		// worker thread.
		String token = GetToken.GETTOKENINSTANCE.getToken();
		if (token == null || token.equals(""))
			token = GetToken.GETTOKENINSTANCE.getTokenSync();
		return token;
	}

	/**
	 * Puts the current user token (none when logged out) in the client's cookies.
	 */
	private static void addUserCookie(DefaultHttpClient client) {
		// Cleared first, so a user who has logged out sends no earlier token.
		client.getCookieStore().clear();
		String userToken = AccountConstants.getUserToken();
		if (userToken != null) {
			BasicClientCookie cookie = new BasicClientCookie("remember_token", userToken);
			// The cookie is limited to the host of BASE_URL.
			cookie.setDomain(URI.create(TargetCostants.BASE_URL).getHost());
			cookie.setPath("/");
			client.getCookieStore().addCookie(cookie);
		}
	}

	private void download(DefaultHttpClient client, UgcDownloadRequest req) {
		OnRefreshUgcListener listener = req.listener != null ? req.listener.get() : null;
		// The listener is held weakly; once it has been collected, the tile is skipped without any
		// callback, not even onUGCDataLoaded.
		if (listener == null)
			return;
		String token = getAppToken();
		if (token.equals("")) {
			listener.onUGCDataError(NO_TOKEN_ERROR);
			return;
		}
		File tile = new File(ApplicationCommonPaths.ugcRoot, String.format(Locale.US, TILE_FILE_NAME_FORMAT, ZOOM, req.tilex, req.tiley));
		HttpGet get = new HttpGet(req.url + "?token=" + Uri.encode(token));
		String etag = mTileEtags.get(tile.getName());
		// Sent only when the file still exists, since a 304 would otherwise point the listener at
		// a missing tile.
		if (etag != null && tile.exists())
			get.addHeader("If-None-Match", "\"" + etag + "\"");
		try {
			HttpResponse resp = client.execute(get);
			int status = resp.getStatusLine().getStatusCode();
			HttpEntity entity = resp.getEntity();
			if (status == 200 && entity != null) {
				// The body is written to a ".part" file and renamed, so the tile file is never
				// half written. If renaming over an existing tile fails, the old file is deleted
				// and the rename tried again.
				File tmp = new File(tile.getPath() + ".part");
				tile.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(tmp);
				try {
					out.write(readAll(entity.getContent()));
				} finally {
					out.close();
				}
				if (!tmp.renameTo(tile)) {
					tile.delete();
					tmp.renameTo(tile);
				}
				Header etagHeader = resp.getFirstHeader("ETag");
				if (etagHeader != null)
					mTileEtags.put(tile.getName(), etagHeader.getValue().replace("\"", ""));
				else
					mTileEtags.remove(tile.getName());
				listener.onUGCTileLoaded(tile.getPath());
			} else {
				if (entity != null)
					entity.consumeContent();
				// 304: the stored tile is current; it is handed on again, since a tile that
				// arrived while updates were discarded has not reached the engine.
				if (status == 304)
					listener.onUGCTileLoaded(tile.getPath());
				else
					listener.onUGCTileError(req.tilex, req.tiley, status);
			}
		} catch (IOException e) {
			Log.e(TAG, "UGC tile " + req.tilex + "," + req.tiley + " not loaded: " + e.getMessage());
			listener.onUGCTileError(req.tilex, req.tiley, IO_EXCEPTION_ERROR);
		}
		// Checked after each tile, so the listener hears it once the last queued tile of the view
		// is done.
		if (mDownloadRequests.isEmpty())
			listener.onUGCDataLoaded();
	}

	/**
	 * A change the server accepted (2xx) or refused for good (4xx but 403) is done and its file
	 * deleted; after a 403 (user token refused: the callback logs in again), a 5xx or no answer it
	 * stays for the next uploadAllData.
	 */
	private void upload(DefaultHttpClient client, UploadUgcRequest req) {
		try {
			File f = new File(req.filaPath);
			JSONObject json = f.exists() ? readChange(f) : null;
			// A missing or unreadable file drops the request; the finally block still releases its
			// path.
			if (json == null)
				return;
			String token = getAppToken();
			if (token.equals("")) {
				Log.w(TAG, "No app token, UGC change kept for later");
				// Returning keeps the file, and the finally block frees it for the next
				// uploadAllData.
				return;
			}
			boolean isReport = req instanceof UgcReportAbuseRequest;
			// A spam report goes to the report URL built from the app token; other changes go to
			// their "/ugc/<op>" endpoint.
			HttpPost post = new HttpPost(isReport ? AccountConstants.getReportAbuseUrl(token) : req.url + "?token=" + Uri.encode(token));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A move, for example, sends x, y, url, name, lat and lng; every value is sent as its
			// string form.
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals(OP))
					params.add(new BasicNameValuePair(key, json.get(key).toString()));
			}
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			int status;
			try {
				HttpResponse resp = client.execute(post);
				status = resp.getStatusLine().getStatusCode();
				if (resp.getEntity() != null)
					resp.getEntity().consumeContent();
			} catch (IOException e) {
				Log.e(TAG, "UGC change not sent: " + e.getMessage());
				if (isReport && req.ugcCallbackListener != null)
					req.ugcCallbackListener.onReportAbuseCallback(false);
				// On no answer the file stays, and only a spam report tells its callback of the
				// failure.
				return;
			}
			Log.i(TAG, "UGC " + json.optString(OP) + " answered " + status);
			// A 201 deletes the file as accepted, a 404 deletes it as refused, and a 403 or 500
			// keeps it.
			boolean accepted = status >= 200 && status < 300;
			if (accepted || (status >= 400 && status < 500 && status != 403))
				f.delete();
			if (req.ugcCallbackListener != null) {
				// The raw status reaches the callback for every answer, whatever the kind of
				// change.
				req.ugcCallbackListener.getStatusCode(status);
				if (isReport) {
					req.ugcCallbackListener.onReportAbuseCallback(accepted);
					if (accepted && ((UgcReportAbuseRequest) req).showPopUp)
						req.ugcCallbackListener.onReportAbuseStatusCode(status);
				}
			}
			if (accepted && !isReport) {
				// Both volatile fields are read once, so the refresh uses one consistent pair.
				MapInfos infos = mLastInfos;
				OnRefreshUgcListener listener = mLastListener;
				if (mUploadRequests.isEmpty())
					mDiscardUpdate = false;
				if (infos != null && listener != null)
					refreshUGCData(infos, listener);
			}
		} catch (Exception e) {
			Log.e(TAG, "UGC change failed", e);
		} finally {
			// Always runs, so the path can be queued again by uploadAllData whatever happened.
			mQueuedFiles.remove(req.filaPath);
		}
	}

	/**
	 * Works off one queue of requests with its own HTTP client.
	 */
	private class UgcThread extends Thread {
		private final BlockingQueue<UgcRequest> mQueue;

		UgcThread(String name, BlockingQueue<UgcRequest> queue) {
			setName(name);
			mQueue = queue;
		}

		@Override
		public void run() {
			// Each thread has its own client, so no client is used by two threads at once. The
			// cookie is set once here for downloads.
			DefaultHttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			// Ten seconds to connect and ten seconds between reads.
			HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
			HttpConnectionParams.setSoTimeout(params, 10 * 1000);
			addUserCookie(client);
			try {
				// take blocks while the queue is empty and throws when the thread is interrupted
				// while waiting. An interrupt during a request is seen at the next check.
				while (!isInterrupted()) {
					UgcRequest req = mQueue.take();
					if (req instanceof UgcDownloadRequest) {
						download(client, (UgcDownloadRequest) req);
					} else if (req instanceof UploadUgcRequest) {
						// The user may have logged in since the thread started.
						addUserCookie(client);
						upload(client, (UploadUgcRequest) req);
					}
				}
			} catch (InterruptedException e) {
				Log.i(TAG, getName() + " stopped");
			} finally {
				// Releases the client's connections however the loop ends.
				client.getConnectionManager().shutdown();
			}
		}
	}
}
