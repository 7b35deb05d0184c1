/*
 * Backs the news stand screens as a bound service. It keeps the library of stored articles in a
 * static list mirrored to library.json, caches index pages, categories and magazine logos as
 * files, and runs every HTTP call on worker executors. Public methods queue a Runnable on a
 * three-thread request pool or, for article downloads, on a single-thread pool. Each runnable
 * makes its request, stores the body through a temporary file and posts a result Runnable to
 * mHandler, which calls the listener on the main looper. Index pages and categories keep the
 * server's ETag in their file name, and a 304 reuses the cached file. onCreate must run before any
 * instance method, since it builds the executors, the handler and the logo cache.
 */
package it.brinotor.newsstand.store;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.talbenor.utils.CountingBytesInputStream;
import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.StoreUtils.DownloadArticleListener;
import it.brinotor.newsstand.store.StoreUtils.GetArticleInfoListener;
import it.brinotor.newsstand.store.StoreUtils.NonPaginableRequestListener;
import it.brinotor.newsstand.store.StoreUtils.PaginableRequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the news stand library, the cached index pages and the magazine logos, and runs every store
 * request off the main thread. Outcomes are handed to the listeners on the main thread.
 */
public class StoreService extends Service {

	private static final String TAG = "StoreService";

	/** The library file, a JSON array of the stored article objects. */
	private static final String LIBRARY_FILE = "library.json";
	private static final String MAGAZINES_FILE = "magazines.json";
	private static final String PREINSTALLED_FILE = "preinstalled.json";
	private static final String CATEGORIES_FILE_PREFIX = "categories_";
	/**
	 * Order used when a caller gives none. It is also part of the cache file name of the ordered
	 * lists.
	 */
	private static final String DEFAULT_ORDER = "downloads";
	/**
	 * Size of the request pool: up to three index, list, rating or logo requests run at once,
	 * while article downloads have their own single thread.
	 */
	private static final int REQUEST_THREADS = 3;

	/**
	 * Shared by every instance and read on first use, so libraryHasArticles() works before the
	 * service is created. Guarded by sLibraryLock.
	 */
	private static ArrayList<LibraryEntry> sLibrary = null;
	/**
	 * Monitor for every read and write of sLibrary and for the file writes in saveLibrary.
	 */
	private static final Object sLibraryLock = new Object();

	/**
	 * Returned for every bind. getService hands clients this very instance.
	 */
	private final StoreServiceBinder mBinder = new StoreServiceBinder();
	/**
	 * Bound to the main looper in onCreate. Every listener callback is posted through it.
	 */
	private Handler mHandler;
	private ExecutorService mRequestExecutor;
	/**
	 * A single thread, so article downloads run one after another. shutdownNow in onDestroy
	 * interrupts the one that is running.
	 */
	private ExecutorService mDownloadExecutor;
	/** Guarded by itself: logo downloads write into it from the request threads. */
	private LogoCache mLogoCache;
	/**
	 * Names of logos with a refresh queued, guarded by the monitor of mLogoCache. It keeps a stale
	 * logo from being queued again while its refresh runs.
	 */
	private final HashSet<String> mRefreshingLogos = new HashSet<String>();
	/**
	 * volatile because LogoNotification reads it on the main thread, while
	 * setLogoCacheUpdateListener or onDestroy may change it from elsewhere.
	 */
	private volatile LogoCache.LogoCacheUpdateListener mLogoListener;
	/**
	 * Downloads queued or running. Each one removes itself when it ends. Vector methods are
	 * synchronized, so add and remove from different threads do not need an extra lock.
	 */
	private final Vector<ArticleDownloadRunnable> mDownloads = new Vector<ArticleDownloadRunnable>();

	/**
	 * The constant name starts every cached index file name, and clearCachedIndexPage matches on
	 * it. buildUrl has no URL for Search and Pin, so those requests fail at once.
	 */
	public enum IndexType {
		TopFree, Category, Magazines, NearArticles, NearArticlesOnMap, Search, Pin, ReviewsByArticle
	}

	public class StoreServiceBinder extends Binder {
		public StoreService getService() {
			return StoreService.this;
		}
	}

	/**
	 * One article language; the preferences keep it as {"<id>":{"active":..,"name":..}}.
	 */
	public static class LanguageSetting {
		private final String mId;
		private final String mName;
		private boolean mActive;

		public LanguageSetting(String id, String name, boolean active) {
			mId = id;
			mName = name;
			mActive = active;
		}

		public String getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public boolean isActive() {
			return mActive;
		}

		public void setActive(boolean active) {
			mActive = active;
		}

		/**
		 * Gives the value half of the preference entry. The id is the key and is left out.
		 */
		public JSONObject toJSONObject() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("active", mActive);
			json.put("name", mName);
			return json;
		}
	}

	/**
	 * An article of the library. json is the article object of the store, with "downloaded":true
	 * once its files are in articles/<id>/.
	 */
	public static class LibraryEntry {
		/**
		 * Copied from the JSON by fillEntry; -1 when the object has no "id".
		 */
		public long id;
		/**
		 * From "category_id"; -1 when missing.
		 */
		public int category;
		/**
		 * From "magazine"; optString gives an empty string when the key is missing.
		 */
		public String magazine;
		/**
		 * The same object that saveLibrary writes back, so changes made to it persist at the next
		 * save.
		 */
		public JSONObject json;

		public LibraryEntry() {
		}
	}

	//////////////////////////////////////////////////////
	//   LIFECYCLE
	//////////////////////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
		// Results posted from the worker threads reach the listeners on the UI thread through this
		// handler.
		mHandler = new Handler(Looper.getMainLooper());
		mRequestExecutor = Executors.newFixedThreadPool(REQUEST_THREADS);
		mDownloadExecutor = Executors.newSingleThreadExecutor();
		File logoDir = new File(ApplicationCommonPaths.logoCachePath);
		// A failed mkdirs is only logged. The LogoCache is still built on that folder.
		if (!logoDir.exists() && !logoDir.mkdirs())
			Log.e(TAG, "Can't make " + logoDir);
		mLogoCache = new LogoCache(logoDir);
		// The library file is read again, as the one authority, whenever the service starts
		synchronized (sLibraryLock) {
			sLibrary = null;
			// The reset and the load happen under one hold of the lock, so other threads never see
			// sLibrary as null. The lock is reentrant, so the synchronized block inside
			// loadLibrary does not block here.
			loadLibrary();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Started only to outlive the bindings of the store and library screens.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared first, so logo notifications already queued on the handler call nobody.
		mLogoListener = null;
		// shutdown lets queued and running requests finish and post their results, but request()
		// refuses new ones from now on.
		mRequestExecutor.shutdown();
		// A running article download is interrupted and reported as such.
		mDownloadExecutor.shutdownNow();
		super.onDestroy();
	}

	//////////////////////////////////////////////////////
	//   LIBRARY
	//////////////////////////////////////////////////////
	public static boolean libraryHasArticles() {
		// Reads the file on first use when no service has done it yet. The load takes the lock
		// itself.
		loadLibrary();
		synchronized (sLibraryLock) {
			return !sLibrary.isEmpty();
		}
	}

	/**
	 * The entries in the order they were added. The array is a copy, the entries are the library's
	 * own objects.
	 */
	public LibraryEntry[] getArticles() {
		synchronized (sLibraryLock) {
			// Relies on sLibrary having been loaded by onCreate or by libraryHasArticles.
			return sLibrary.toArray(new LibraryEntry[sLibrary.size()]);
		}
	}

	public LibraryEntry getArticleById(long id) {
		// Uses the linear search in findEntry; null when no entry has the id.
		synchronized (sLibraryLock) {
			return findEntry(id);
		}
	}

	/**
	 * Adds an article object of the store, or updates the entry with its id. An article already
	 * downloaded stays marked so.
	 */
	public void addArticle(String json) throws JSONException {
		// Parsing happens outside the lock. A missing or non-numeric "id" throws JSONException
		// before the library changes.
		JSONObject article = new JSONObject(json);
		long id = article.getLong("id");
		synchronized (sLibraryLock) {
			LibraryEntry entry = findEntry(id);
			// New ids are appended, which keeps getArticles in insertion order.
			if (entry == null) {
				entry = new LibraryEntry();
				sLibrary.add(entry);
			} else if (entry.json != null && entry.json.optBoolean("downloaded", false)) {
				// Example: an article downloaded earlier is added again with fresh store data that
				// lacks "downloaded". The flag is copied into the new object, which then replaces
				// the old one in the entry.
				article.put("downloaded", true);
			}
			fillEntry(entry, article);
			// Every change rewrites the whole file while the lock is held.
			saveLibrary();
		}
	}

	/**
	 * Returns the removed entry, or null when no entry has this id. The article files are left to
	 * deleteArticleFolder.
	 */
	public LibraryEntry removeArticle(long id) {
		synchronized (sLibraryLock) {
			LibraryEntry entry = findEntry(id);
			if (entry != null) {
				// LibraryEntry does not override equals, so remove matches by identity the entry
				// just found.
				sLibrary.remove(entry);
				saveLibrary();
			}
			return entry;
		}
	}

	public void deleteArticleFolder(long id) {
		// The folder layout articles/<id>/ is the one ArticleDownloadRunnable unpacks into.
		File folder = new File(ApplicationCommonPaths.articlesPath, Long.toString(id));
		// A missing folder counts as deleted, so deleting an article that was never downloaded
		// logs nothing.
		if (!deleteRecursively(folder))
			Log.w(TAG, "Can't delete " + folder);
	}

	public boolean isArticleDownloaded(long id) {
		synchronized (sLibraryLock) {
			LibraryEntry entry = findEntry(id);
			// An unknown id counts as not downloaded, and a missing flag reads as false.
			return entry != null && entry.json.optBoolean("downloaded", false);
		}
	}

	public void setArticleDownloaded(long id, boolean downloaded) throws JSONException {
		synchronized (sLibraryLock) {
			LibraryEntry entry = findEntry(id);
			// Unknown ids are ignored, so a download that finishes after removeArticle does not
			// bring the entry back.
			if (entry != null) {
				entry.json.put("downloaded", downloaded);
				saveLibrary();
			}
		}
	}

	private static void loadLibrary() {
		synchronized (sLibraryLock) {
			// Loads once. Later calls return at once until onCreate resets sLibrary to null.
			if (sLibrary != null)
				return;
			// Assigned before reading, so a missing, unreadable or malformed file leaves an empty
			// library rather than null.
			sLibrary = new ArrayList<LibraryEntry>();
			File file = new File(ApplicationCommonPaths.newsStandPath, LIBRARY_FILE);
			if (!file.exists())
				return;
			try {
				JSONArray articles = new JSONArray(StreamUtils.copyInStringBuilder(new FileInputStream(file)));
				for (int i = 0; i < articles.length(); i++) {
					// Array items that are not objects are skipped, not treated as errors.
					JSONObject article = articles.optJSONObject(i);
					if (article != null) {
						LibraryEntry entry = new LibraryEntry();
						fillEntry(entry, article);
						sLibrary.add(entry);
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Can't read the library", e);
			} catch (JSONException e) {
				Log.e(TAG, "Malformed library file", e);
			}
		}
	}

	/**
	 * Writes the library through a temporary file, so a failed write leaves the previous one. The
	 * caller holds sLibraryLock.
	 */
	private static void saveLibrary() {
		// Builds the file from each entry's own json object. Fields of LibraryEntry changed
		// without changing json are not saved.
		JSONArray articles = new JSONArray();
		for (LibraryEntry entry : sLibrary)
			articles.put(entry.json);
		File dir = new File(ApplicationCommonPaths.newsStandPath);
		if (!dir.exists())
			dir.mkdirs();
		// Every write uses this one temporary name. The lock that callers hold keeps two writes
		// from using it at once.
		File tmp = new File(dir, LIBRARY_FILE + ".tmp");
		try {
			OutputStream os = new FileOutputStream(tmp);
			os.write(articles.toString().getBytes("UTF-8"));
			os.close();
			// If the rename fails, the old library.json stays in place and only a log line records
			// it.
			if (!tmp.renameTo(new File(dir, LIBRARY_FILE)))
				Log.e(TAG, "Can't replace the library file");
		} catch (IOException e) {
			Log.e(TAG, "Can't save the library", e);
		}
	}

	private static LibraryEntry findEntry(long id) {
		// With duplicate ids the first entry in the list wins. The caller holds sLibraryLock.
		for (LibraryEntry entry : sLibrary) {
			if (entry.id == id)
				return entry;
		}
		return null;
	}

	private static void fillEntry(LibraryEntry entry, JSONObject article) {
		// Copies the indexed fields and keeps the object itself, so entry.json and the library
		// file share it.
		entry.id = article.optLong("id", -1);
		entry.category = article.optInt("category_id", -1);
		entry.magazine = article.optString("magazine");
		entry.json = article;
	}

	private static boolean deleteRecursively(File file) {
		// Depth first: children are removed before their folder, because File.delete fails on a
		// directory that is not empty.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteRecursively(child);
		}
		// True when the file is gone, whether it never existed or was just deleted.
		return !file.exists() || file.delete();
	}

	//////////////////////////////////////////////////////
	//   ARTICLE DOWNLOADS
	//////////////////////////////////////////////////////
	/**
	 * Fetches the article's NDF zip and unpacks it into articles/<id>/, then marks the entry of the
	 * library as downloaded. Downloads run one at a time.
	 */
	public void downloadArticle(LibraryEntry entry, DownloadArticleListener listener) {
		// When the service is already destroyed, the listener gets no call at all.
		if (mDownloadExecutor.isShutdown()) {
			Log.w(TAG, "Download of article " + entry.id + " asked after the service was destroyed");
			return;
		}
		// Only the id is kept. The download does not read the entry object again.
		ArticleDownloadRunnable download = new ArticleDownloadRunnable(entry.id, listener);
		// Listed before it is queued, so eraseArticlesDownloadListeners also reaches downloads
		// still waiting for the thread.
		mDownloads.add(download);
		mDownloadExecutor.execute(download);
	}

	/**
	 * The downloads go on, but report to nobody.
	 */
	public void eraseArticlesDownloadListeners() {
		// Iterating a Vector needs its monitor held. A download removing itself meanwhile waits
		// until the loop ends.
		synchronized (mDownloads) {
			for (ArticleDownloadRunnable download : mDownloads)
				download.mListener = null;
		}
	}

	//////////////////////////////////////////////////////
	//   INDEX PAGES
	//////////////////////////////////////////////////////
	/**
	 * Path of the cached index page, or null. Pages are stored in the news stand folder as
	 * <type>_[<order>_]<code>_<page>_<ETag>.json.
	 */
	public String getCachedIndexPage(IndexType type, int code, String orderBy, int page) {
		// getExistingFile gets only the prefix, because the ETag part of the name is not known
		// here. Example: TopFree, code 0, order "rating", page 2 looks up "TopFree_rating_0_2_".
		return StoreUtils.getExistingFile(indexFilePrefix(type, code, orderBy, page));
	}

	public String getCachedIndexPage(IndexType type, int code, int page) {
		// Uses "downloads" as the order. Types without an order leave it out of the name.
		return getCachedIndexPage(type, code, DEFAULT_ORDER, page);
	}

	/**
	 * Downloads an index page, sending the ETag of the cached copy. cx and cy are the centre in map
	 * units (-1 when unknown) and radius is in nautical miles (-1 for none).
	 */
	public void updateIndexPage(IndexType type, int code, int page, int cx, int cy, float radius,
			String orderBy, PaginableRequestListener listener) {
		request(new IndexDownloadRunnable(type, code, page, cx, cy, radius, orderBy, listener));
	}

	public void updateIndexPage(IndexType type, int code, int page, int cx, int cy,
			String orderBy, PaginableRequestListener listener) {
		updateIndexPage(type, code, page, cx, cy, -1, orderBy, listener);
	}

	/**
	 * Drops every cached index page, e.g. after the article languages changed.
	 */
	public void clearCachedIndexPage() {
		// Removes every file whose name starts with an IndexType name and "_", whatever its ETag.
		// The library, magazines, preinstalled and categories files do not match, since their
		// names differ in case or lack that prefix.
		File[] files = new File(ApplicationCommonPaths.newsStandPath).listFiles();
		// null when the folder does not exist or cannot be listed.
		if (files == null)
			return;
		for (File file : files) {
			for (IndexType type : IndexType.values()) {
				if (file.getName().startsWith(type.toString() + "_")) {
					file.delete();
					// The file is already handled, so the other types are not tried.
					break;
				}
			}
		}
	}

	/**
	 * Only the lists whose URL takes an order keep one copy per order.
	 */
	private static String indexFilePrefix(IndexType type, int code, String orderBy, int page) {
		StringBuilder prefix = new StringBuilder(type.toString()).append('_');
		// Example: Magazines, code 7, null order, page 1 gives "Magazines_downloads_7_1_";
		// NearArticles, code 0, page 3 gives "NearArticles_0_3_".
		if (type == IndexType.TopFree || type == IndexType.Category || type == IndexType.Magazines)
			prefix.append(orderBy != null ? orderBy : DEFAULT_ORDER).append('_');
		// The trailing underscore keeps page 1 from matching the files of page 10.
		return prefix.append(code).append('_').append(page).append('_').toString();
	}

	//////////////////////////////////////////////////////
	//   LISTS AND ARTICLE INFOS
	//////////////////////////////////////////////////////
	public void getMagazines(String token, NonPaginableRequestListener listener) {
		// Unlike the index pages, the magazines and categories requests take their token from the
		// caller.
		request(new GetMagazines(token, listener));
	}

	public void getCategories(String token, NonPaginableRequestListener listener) {
		request(new CategoriesRunnable(token, listener));
	}

	/**
	 * Hands the article JSON text to the listener.
	 */
	public void getArticleInfos(long id, GetArticleInfoListener listener) {
		request(new GetArticleInfosRunnable(id, listener));
	}

	/**
	 * Hands the path of the file holding the list of the preinstalled articles to the listener.
	 */
	public void getPreinstalledArticles(NonPaginableRequestListener listener) {
		// The article languages are read here, on the calling thread, before the request is
		// queued.
		String url = StoreConstants.getPreinstalledArticlesUrl(StoreUtils.getArticleLanguages(this));
		// The body always lands in preinstalled.json, replacing the previous copy. No ETag is
		// kept.
		request(new SimpleRequestRunnable(url,
				new File(ApplicationCommonPaths.newsStandPath, PREINSTALLED_FILE), listener));
	}

	/**
	 * Hands the JSON text {"articles":[{"article":{..}}]} of one article to the listener.
	 */
	public void getMetaInfoPerArticle(NonPaginableRequestListener listener, int id) {
		request(new SimpleRequestRunnable(StoreConstants.getArticlesMetaInfoUrl(id), null, listener));
	}

	public void rateArticle(int articleId, int rate, NonPaginableRequestListener listener) {
		request(new RateArticleRunnable(articleId, rate, listener));
	}

	public void postReview(int articleId, String title, String review, NonPaginableRequestListener listener) {
		request(new PostReviewRunnable(articleId, title, review, listener));
	}

	//////////////////////////////////////////////////////
	//   LOGOS
	//////////////////////////////////////////////////////
	public void setLogoCacheUpdateListener(LogoCache.LogoCacheUpdateListener listener) {
		// Replaces any earlier listener. Passing null stops logo notifications.
		mLogoListener = listener;
	}

	/**
	 * The cached logo, or null while it is fetched; the listener hears of it once it is cached.
	 * Logos older than six hours are fetched again and shown meanwhile. A logo that failed stays
	 * missing until the service is created again.
	 */
	public Bitmap getMagazineLogo(String logoUrl) {
		// A null or empty URL gets no fetch and no callback.
		if (logoUrl == null || logoUrl.length() == 0)
			return null;
		String name = logoFileName(logoUrl);
		synchronized (mLogoCache) {
			// The monitor of mLogoCache covers the exists check, the refresh set and
			// setDownloading, so two callers cannot both queue the first fetch.
			if (mLogoCache.exists(name)) {
				// A refresh is queued only when no fetch runs for the name, the file is stale and
				// the name was not yet in mRefreshingLogos. add returns false for a name already
				// there.
				if (!mLogoCache.isDownloading(name) && mLogoCache.isOutDated(name) && mRefreshingLogos.add(name))
					request(new LogoRunnable(logoUrl, name));
				return mLogoCache.getLogoBitmap(name);
			}
			mLogoCache.setDownloading(name);
		}
		// Queued outside the lock, since request only hands the runnable to the executor.
		request(new LogoRunnable(logoUrl, name));
		return null;
	}

	private static String logoFileName(String logoUrl) {
		return logoUrl.replaceAll("[^A-Za-z0-9.\\-]", "_");
	}

	//////////////////////////////////////////////////////
	//   HELPERS
	//////////////////////////////////////////////////////
	/**
	 * The API token, asked to the server when none is held yet ("" on failure). Worker threads
	 * only.
	 */
	private static String apiToken() {
		// Blocks in getTokenSync when no token is held. A second empty result is returned as it
		// is, and only ArticleDownloadRunnable checks for it.
		String token = GetToken.GETTOKENINSTANCE.getToken();
		if (token.length() == 0)
			token = GetToken.GETTOKENINSTANCE.getTokenSync();
		return token;
	}

	/**
	 * The ETag header without quotes, or "" when missing or unfit for a file name: the cached file
	 * names end with _<ETag>.json.
	 */
	private static String eTagOf(HttpResponse response) {
		Header header = response.getFirstHeader("ETag");
		if (header == null)
			return "";
		// Example: W/"abc-1" gives abc-1, while "a/b" gives an empty string because the slash is
		// not allowed.
		String eTag = header.getValue().trim();
		if (eTag.startsWith("W/"))
			eTag = eTag.substring(2);
		eTag = eTag.replace("\"", "");
		// An empty result still gives a valid name, prefix + ".json".
		return eTag.matches("[A-Za-z0-9\\-]+") ? eTag : "";
	}

	/**
	 * Writes the body next to the target and renames it, so a reader never sees half a file.
	 */
	private static File storeBody(HttpResponse response, File target) throws IOException {
		File dir = target.getParentFile();
		if (!dir.exists())
			dir.mkdirs();
		// Created in the target's folder, so renameTo stays within one file system.
		File tmp = File.createTempFile("download", ".tmp", dir);
		try {
			// Example: a body of 2 MB is fully written to downloadNNN.tmp before it is given the
			// target name.
			StoreUtils.writeFile(tmp, response.getEntity().getContent());
			if (!tmp.renameTo(target))
				throw new IOException("Can't rename " + tmp + " to " + target);
		} catch (IOException e) {
			// writeFile leaves the body open on failure, which would hold the connection
			consume(response);
			throw e;
		} finally {
			// Runs on success too. By then the temporary file has been renamed away, so this only
			// removes what a failure left behind.
			tmp.delete();
		}
		return target;
	}

	/**
	 * Stores a body under prefix + ETag and drops the older copies with the same prefix.
	 */
	private static String storeTaggedBody(HttpResponse response, String prefix) throws IOException {
		File dir = new File(ApplicationCommonPaths.newsStandPath);
		// Example: prefix "Category_downloads_3_1_" and ETag "x9" store
		// "Category_downloads_3_1_x9.json".
		File stored = storeBody(response, new File(dir, prefix + eTagOf(response) + ".json"));
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Every other file with the same prefix is the copy of an older ETag and is
				// deleted, so one copy per prefix remains.
				if (file.getName().startsWith(prefix) && file.getName().endsWith(".json") && !file.equals(stored))
					file.delete();
			}
		}
		return stored.getAbsolutePath();
	}

	/**
	 * A request asked through a service reference kept after onDestroy is dropped.
	 */
	private void request(Runnable runnable) {
		if (mRequestExecutor.isShutdown()) {
			Log.w(TAG, "Request after the service was destroyed: " + runnable.getClass().getSimpleName());
			return;
		}
		mRequestExecutor.execute(runnable);
	}

	private static void consume(HttpResponse response) {
		// Reads the rest of the body so the connection is released, ignoring errors.
		EntityUtils.consumeQuietly(response.getEntity());
	}

	//////////////////////////////////////////////////////
	//   RUNNABLES
	//////////////////////////////////////////////////////
	class IndexDownloadRunnable implements Runnable {
		final PaginableRequestListener mListener;
		final int mPage;
		private final IndexType mType;
		private final int mCode;
		private final Point mCentre;
		private final double mLat, mLon;
		private final float mRadius;
		private final String mOrder;
		/**
		 * Computed once at construction, so a null order is cached under "downloads".
		 */
		private final String mCachePrefix;

		IndexDownloadRunnable(IndexType type, int code, int page, int cx, int cy, float radius,
				String orderBy, PaginableRequestListener listener) {
			mType = type;
			mCode = code;
			mPage = page;
			mCentre = new Point(cx, cy);
			// Converted here, on the caller's thread, where the map engine is used
			if (cx != -1 && cy != -1) {
				Location location = NavManager.mMtoLatLong(mCentre);
				mLat = location.getLatitude();
				mLon = location.getLongitude();
			} else {
				// Both stay -1 when either coordinate is -1.
				mLat = -1;
				mLon = -1;
			}
			mRadius = radius;
			mOrder = orderBy;
			mListener = listener;
			mCachePrefix = indexFilePrefix(type, code, orderBy, page);
		}

		/**
		 * Search results come from the provider and pin lists from the map, so they have no URL.
		 */
		private String buildUrl(String token) {
			// Read on every request, on this worker thread, so a language change applies to the
			// next page fetched.
			List<LanguageSetting> languages = StoreUtils.getArticleLanguages(StoreService.this);
			int perPage = StoreConstants.DEFAULT_PER_PAGE;
			if (mType == IndexType.TopFree)
				return StoreConstants.getTopFreeUrl(mPage, perPage, mLat, mLon, token, languages, mOrder);
			if (mType == IndexType.Category)
				return StoreConstants.getArticlesByCategoryUrl(mCode, mPage, mLat, mLon, perPage, token, languages, mOrder);
			if (mType == IndexType.Magazines)
				return StoreConstants.getArticlePerMagazines(mCode, mPage, perPage, mLat, mLon, token, languages, mOrder);
			if (mType == IndexType.NearArticles || mType == IndexType.NearArticlesOnMap)
				return StoreConstants.getNearArticlesUrl((float) mLat, (float) mLon, mRadius, mPage, perPage, token, languages);
			if (mType == IndexType.ReviewsByArticle)
				return StoreConstants.getReviewsByArticleUrl(mCode, mPage, perPage, token);
			// No URL for Search and Pin, which run() reports as a failure.
			return null;
		}

		public void run() {
			String url = buildUrl(apiToken());
			if (url == null) {
				mHandler.post(new IndexDownloadFailedRunnable(this,
						new IllegalArgumentException("No index page for " + mType)));
				return;
			}
			// Looked up before the request so its path can go to executeGetRequest. After a 304
			// this same file is reported.
			String cachedPath = StoreUtils.getExistingFile(mCachePrefix);
			int statusCode;
			String filePath = null;
			try {
				HttpResponse response = StoreUtils.executeGetRequest(url, cachedPath);
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					// Only a 200 replaces the cached copy.
					filePath = storeTaggedBody(response, mCachePrefix);
				} else {
					consume(response);
					// Any status other than 200 and 304 reports a null path.
					if (statusCode == HttpStatus.SC_NOT_MODIFIED)
						filePath = cachedPath;
				}
			} catch (Exception e) {
				// Failures, including errors while storing the body, skip the result runnable and
				// post IndexDownloadFailedRunnable instead.
				Log.e(TAG, "Index page " + mCachePrefix + " failed: " + e);
				mHandler.post(new IndexDownloadFailedRunnable(this, e));
				return;
			}
			// No exception is passed here, since errors took the branch above.
			mHandler.post(new IndexDownloadResultRunnable(this, null, statusCode, filePath));
		}
	}

	/**
	 * Categories are cached like the index pages, as categories_<ETag>.json.
	 */
	class CategoriesRunnable implements Runnable {
		final NonPaginableRequestListener mListener;
		private final String mToken;

		CategoriesRunnable(String token, NonPaginableRequestListener listener) {
			mToken = token;
			mListener = listener;
		}

		public void run() {
			// The existing categories_<ETag>.json, if any, is looked up before the request.
			String cachedPath = StoreUtils.getExistingFile(CATEGORIES_FILE_PREFIX);
			Exception exception = null;
			int statusCode = 0;
			String filePath = null;
			try {
				HttpResponse response = StoreUtils.executeGetRequest(StoreConstants.getCategoriesUrl(mToken), cachedPath);
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					filePath = storeTaggedBody(response, CATEGORIES_FILE_PREFIX);
				} else {
					consume(response);
					if (statusCode == HttpStatus.SC_NOT_MODIFIED)
						filePath = cachedPath;
				}
			} catch (Exception e) {
				exception = e;
				// Reset so a failure after the status was read is reported with 0, not with the
				// received code.
				statusCode = 0;
			}
			mHandler.post(new CategoriesResultRunnable(this, exception, statusCode, filePath));
		}
	}

	/**
	 * The magazines list is fetched whole each time (its deliverer takes no 304).
	 */
	class GetMagazines implements Runnable {
		final NonPaginableRequestListener mListener;
		private final String mToken;

		GetMagazines(String token, NonPaginableRequestListener listener) {
			mToken = token;
			mListener = listener;
		}

		public void run() {
			Exception exception = null;
			int statusCode = 0;
			String filePath = null;
			try {
				HttpResponse response = StoreUtils.executeGetRequest(StoreConstants.getMagazines(mToken), null);
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK)
					filePath = storeBody(response, new File(ApplicationCommonPaths.newsStandPath, MAGAZINES_FILE)).getAbsolutePath();
				else
					consume(response);
			} catch (Exception e) {
				exception = e;
				// As in CategoriesRunnable, a failure is reported with status 0.
				statusCode = 0;
			}
			mHandler.post(new MagazinesResultRunnable(this, exception, statusCode, filePath));
		}
	}

	/**
	 * Fetches the article info as text and posts it to ArticleInfosResultRunnable. Nothing is
	 * cached.
	 */
	class GetArticleInfosRunnable implements Runnable {
		final GetArticleInfoListener mListener;
		private final long mId;

		GetArticleInfosRunnable(long id, GetArticleInfoListener listener) {
			mId = id;
			mListener = listener;
		}

		public void run() {
			Exception exception = null;
			int statusCode = 0;
			String result = null;
			try {
				HttpResponse response = StoreUtils.executeGetRequest(StoreConstants.getArticleInfoUrl(mId), null);
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK)
					result = StreamUtils.copyInStringBuilder(response.getEntity().getContent());
				else
					consume(response);
			} catch (Exception e) {
				// Unlike the list runnables, a failure keeps any status already read.
				exception = e;
			}
			mHandler.post(new ArticleInfosResultRunnable(this, exception, statusCode, result));
		}
	}

	/**
	 * Sends a rating as a POST and posts the outcome to RateArticleResultRunnable on the main
	 * thread.
	 */
	class RateArticleRunnable implements Runnable {
		final NonPaginableRequestListener mRateListener;
		private final int mArticleId;
		private final int mRate;

		RateArticleRunnable(int articleId, int rate, NonPaginableRequestListener listener) {
			mArticleId = articleId;
			mRate = rate;
			mRateListener = listener;
		}

		public void run() {
			Exception exception = null;
			int statusCode = 0;
			try {
				HttpResponse response = StoreUtils.executePostRequest(
						StoreConstants.getArticleRateUrl(mArticleId, mRate, apiToken()), null);
				statusCode = response.getStatusLine().getStatusCode();
				// The body is dropped; only the status is reported.
				consume(response);
			} catch (Exception e) {
				exception = e;
			}
			mHandler.post(new RateArticleResultRunnable(this, exception, statusCode));
		}
	}

	/**
	 * Sends a review as a POST and posts the outcome to PostReviewResultRunnable on the main
	 * thread.
	 */
	class PostReviewRunnable implements Runnable {
		final NonPaginableRequestListener mPostListener;
		private final int mArticleId;
		private final String mTitle;
		private final String mReview;

		PostReviewRunnable(int articleId, String title, String review, NonPaginableRequestListener listener) {
			mArticleId = articleId;
			mTitle = title;
			mReview = review;
			mPostListener = listener;
		}

		public void run() {
			Exception exception = null;
			int statusCode = 0;
			try {
				HttpResponse response = StoreUtils.executePostRequest(
						StoreConstants.getArticleReview(mArticleId, mTitle, mReview, apiToken()), null, mReview);
				statusCode = response.getStatusLine().getStatusCode();
				consume(response);
			} catch (Exception e) {
				exception = e;
			}
			mHandler.post(new PostReviewResultRunnable(this, exception, statusCode));
		}
	}

	/**
	 * A GET whose body is stored in target (the listener gets the path) or, with no target, handed
	 * over as text.
	 */
	class SimpleRequestRunnable implements Runnable {
		private final String mUrl;
		private final File mTarget;
		private final NonPaginableRequestListener mListener;

		SimpleRequestRunnable(String url, File target, NonPaginableRequestListener listener) {
			mUrl = url;
			mTarget = target;
			mListener = listener;
		}

		public void run() {
			Exception exception = null;
			int statusCode = 0;
			String result = null;
			try {
				HttpResponse response = StoreUtils.executeGetRequest(mUrl, null);
				statusCode = response.getStatusLine().getStatusCode();
				// Bodies of non-200 replies are discarded, and the result stays null.
				if (statusCode != HttpStatus.SC_OK)
					consume(response);
				else if (mTarget != null)
					result = storeBody(response, mTarget).getAbsolutePath();
				else
					result = StreamUtils.copyInStringBuilder(response.getEntity().getContent());
			} catch (Exception e) {
				exception = e;
			}
			// The same RequestOutcome serves both the path form and the text form.
			mHandler.post(new RequestOutcome(mListener, exception, statusCode, result));
		}
	}

	/**
	 * One callback: the exception, completed for 200, else the HTTP error.
	 */
	static class RequestOutcome implements Runnable {
		private final NonPaginableRequestListener mListener;
		private final Exception mException;
		private final int mStatusCode;
		private final String mResult;

		RequestOutcome(NonPaginableRequestListener listener, Exception exception, int statusCode, String result) {
			mListener = listener;
			mException = exception;
			mStatusCode = statusCode;
			mResult = result;
		}

		public void run() {
			if (mListener == null)
				return;
			// Only a 200 without an exception counts as success. A caught exception wins over any
			// status read before it.
			if (mException == null && mStatusCode == HttpStatus.SC_OK)
				mListener.completed(mResult);
			else
				StoreUtils.handleCallbacks(mListener, mException, mStatusCode);
		}
	}

	/**
	 * Runs on the single download thread, and every outcome goes to the listener through a
	 * DownloadNotification.
	 */
	class ArticleDownloadRunnable implements Runnable {
		/**
		 * volatile because eraseArticlesDownloadListeners clears it on another thread, while
		 * DownloadNotification reads it on the main thread.
		 */
		volatile DownloadArticleListener mListener;
		private final long mId;
		/**
		 * Last progress sent, so only increases are posted. Starting at -1 lets 0% through.
		 */
		private int mProgress = -1;

		ArticleDownloadRunnable(long id, DownloadArticleListener listener) {
			mId = id;
			mListener = listener;
		}

		public void run() {
			try {
				String token = apiToken();
				// An empty token even after getTokenSync means the server gave none.
				if (token.length() == 0) {
					report(DownloadNotification.TOKEN_ERROR, 0, null);
					return;
				}
				// Always asks for the default language, not the reader's article languages. The id
				// is narrowed to int for the URL.
				String url = StoreConstants.getSingleArticleUrl((int) mId, token, StoreConstants.DEFAULT_LANGUAGE);
				HttpResponse response = StoreUtils.executeGetRequest(url, null);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != HttpStatus.SC_OK) {
					consume(response);
					report(DownloadNotification.HTTP_ERROR, statusCode, null);
					return;
				}
				// Files are unpacked straight into the article folder, and files of an earlier
				// copy with the same names are overwritten.
				File articleDir = new File(ApplicationCommonPaths.articlesPath, Long.toString(mId));
				HttpEntity entity = response.getEntity();
				// getContentLength is negative when the server sends no length, which turns the
				// progress reports off.
				unzip(entity.getContent(), entity.getContentLength(), articleDir);
				try {
					// Marked only after the whole zip is unpacked.
					setArticleDownloaded(mId, true);
				} catch (JSONException e) {
					Log.e(TAG, "Can't mark article " + mId + " as downloaded", e);
				}
				// 100 is sent only here, because reportProgress stops at 99.
				report(DownloadNotification.COMPLETED, 100, null);
			} catch (InterruptedException e) {
				Log.w(TAG, "Download of article " + mId + " interrupted");
				// Raised by the unzip loop when shutdownNow in onDestroy interrupts this thread.
				report(DownloadNotification.INTERRUPTED, 0, null);
			} catch (Exception e) {
				Log.e(TAG, "Download of article " + mId + " failed: " + e);
				report(DownloadNotification.EXCEPTION, 0, e);
			} finally {
				// Runs on every exit, early returns included, so mDownloads holds only downloads
				// that are queued or running.
				mDownloads.remove(this);
			}
		}

		/**
		 * The progress counts the zipped bytes against the content length.
		 */
		private void unzip(InputStream is, long contentLength, File articleDir) throws IOException, InterruptedException {
			// Counts the compressed bytes taken from the network, which is what the content length
			// measures.
			CountingBytesInputStream counter = new CountingBytesInputStream(is);
			ZipInputStream zis = new ZipInputStream(counter);
			try {
				byte[] buffer = new byte[8192];
				ZipEntry entry;
				// getNextEntry returns null after the last entry.
				while ((entry = zis.getNextEntry()) != null) {
					File file = new File(articleDir, entry.getName());
					String base = articleDir.getCanonicalPath() + File.separator;
					// Entries whose canonical path leaves the folder, such as "../x", are
					// rejected. The separator added to both sides keeps a sibling such as "12b"
					// from passing as inside "12".
					if (!(file.getCanonicalPath() + File.separator).startsWith(base))
						throw new IOException("Entry outside the article folder: " + entry.getName());
					if (entry.isDirectory()) {
						if (!file.exists() && !file.mkdirs())
							throw new IOException("Can't make " + file);
						continue;
					}
					File parent = file.getParentFile();
					if (!parent.exists() && !parent.mkdirs())
						throw new IOException("Can't make " + parent);
					OutputStream os = new FileOutputStream(file);
					try {
						int read;
						// read returns -1 at the end of the current entry, and the outer loop then
						// moves on.
						while ((read = zis.read(buffer)) > 0) {
							os.write(buffer, 0, read);
							// Checked after each buffer. Thread.interrupted also clears the flag.
							if (Thread.interrupted())
								throw new InterruptedException();
							if (contentLength > 0)
								reportProgress((int) (counter.readBytes() * 100 / contentLength));
						}
					} finally {
						// Each file is closed before the next entry. The zip stream itself closes
						// in the outer finally.
						os.close();
					}
				}
			} finally {
				zis.close();
			}
		}

		private void reportProgress(int progress) {
			// Only higher values below 100 are posted. For example, 25, 25, 26 sends 25 and then
			// 26.
			if (progress > mProgress && progress < 100) {
				mProgress = progress;
				report(DownloadNotification.PROGRESS, progress, null);
			}
		}

		private void report(int what, int value, Exception exception) {
			// Every report is posted through the handler, so the listener never runs on the
			// download thread.
			mHandler.post(new DownloadNotification(this, what, value, exception));
		}
	}

	/**
	 * Reads the listener when it runs, so erased listeners hear nothing.
	 */
	static class DownloadNotification implements Runnable {
		/**
		 * mValue holds the percent for PROGRESS and the HTTP status for HTTP_ERROR. The other
		 * kinds ignore it.
		 */
		static final int PROGRESS = 0;
		static final int COMPLETED = 1;
		static final int INTERRUPTED = 2;
		static final int TOKEN_ERROR = 3;
		static final int HTTP_ERROR = 4;
		static final int EXCEPTION = 5;

		private final ArticleDownloadRunnable mDownload;
		private final int mWhat;
		private final int mValue;
		private final Exception mException;

		DownloadNotification(ArticleDownloadRunnable download, int what, int value, Exception exception) {
			mDownload = download;
			mWhat = what;
			mValue = value;
			mException = exception;
		}

		public void run() {
			DownloadArticleListener listener = mDownload.mListener;
			if (listener == null)
				return;
			long id = mDownload.mId;
			switch (mWhat) {
			case PROGRESS:
				listener.progress(id, mValue);
				break;
			case COMPLETED:
				// The folder is rebuilt from the id, the same path the download unpacked into.
				listener.completed(id, new File(ApplicationCommonPaths.articlesPath, Long.toString(id)));
				break;
			case INTERRUPTED:
				listener.interrupted(id);
				break;
			case TOKEN_ERROR:
				listener.tokenError();
				break;
			case HTTP_ERROR:
				StoreUtils.handleCallbacks(listener, null, mValue);
				break;
			default:
				// EXCEPTION, and any unknown kind, pass the exception with status 0.
				StoreUtils.handleCallbacks(listener, mException, 0);
				break;
			}
		}
	}

	/**
	 * Fetches one logo for getMagazineLogo, for the first fetch and for refreshes alike.
	 */
	class LogoRunnable implements Runnable {
		private final String mUrl;
		private final String mName;

		LogoRunnable(String url, String name) {
			mUrl = url;
			mName = name;
		}

		public void run() {
			Exception exception = null;
			int statusCode = 0;
			boolean saved = false;
			try {
				HttpResponse response = StoreUtils.executeGetRequest(StoreConstants.getMagazineLogoUrl(mUrl), null);
				statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					// decodeStream returns null for data it cannot decode. Nothing is then saved,
					// and the listener gets onError.
					Bitmap logo = BitmapFactory.decodeStream(is);
					is.close();
					if (logo != null) {
						synchronized (mLogoCache) {
							// Saved under the cache monitor, which getMagazineLogo also holds
							// while it checks.
							mLogoCache.saveLogo(mName, logo);
						}
						saved = true;
					}
				} else {
					consume(response);
				}
			} catch (Exception e) {
				exception = e;
			}
			synchronized (mLogoCache) {
				// Removed on every outcome, so a stale logo can be queued for refresh again on a
				// later call.
				mRefreshingLogos.remove(mName);
			}
			mHandler.post(new LogoNotification(mName, exception, statusCode, saved));
		}
	}

	class LogoNotification implements Runnable {
		private final String mName;
		private final Exception mException;
		private final int mStatusCode;
		private final boolean mSaved;

		LogoNotification(String name, Exception exception, int statusCode, boolean saved) {
			mName = name;
			mException = exception;
			mStatusCode = statusCode;
			mSaved = saved;
		}

		public void run() {
			// Read once from the volatile field, so a listener cleared in onDestroy hears nothing.
			LogoCache.LogoCacheUpdateListener listener = mLogoListener;
			if (listener == null)
				return;
			// Exactly one callback is made. A 200 whose data could not be decoded reaches onError
			// with status 200.
			if (mSaved)
				listener.onCacheUpdated(mName);
			else if (mException != null)
				listener.onException(mException);
			else
				listener.onError(mStatusCode, "Logo " + mName + " not available");
		}
	}
}
