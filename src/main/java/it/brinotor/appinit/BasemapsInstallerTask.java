/*
 * Prepares bundled map data on the device. onPreExecute compares the basemap version saved in
 * shared preferences with the app version to pick an action; doInBackground takes the
 * application's initialization semaphore and acts on it. For CHECK it restores missing raw proto
 * and plani files, unpacks the RPD archive into the region tiles folder and, unless
 * isEmptySingleApp is true, repairs basemap files from the asset zip. Every outcome goes through
 * setResult, which calls the callback and then drops the context and callback.
 */
package it.brinotor.appinit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.FileSystemUtils;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryService;
import it.brinotor.resources.R;
import it.brinotor.utils.CallbackAsyncTask;
import it.brinotor.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BasemapsInstallerTask extends CallbackAsyncTask<Void, Void, CallbackAsyncTask.TaskResult> {

	private static final String TAG = BasemapsInstallerTask.class.getSimpleName();

	/**
	 * Preference key for the installed basemap version; a missing value means nothing has been
	 * recorded yet.
	 */
	public static final String PREFS_BASEMAP_VERSION = "basemap_version";

	/**
	 * A stored version equal to this makes onPreExecute choose NONE.
	 */
	public static final String PREFS_BASEMAP_VERSION_TEST_VALUE = "### TEST ###";

	public static final String BASEMAP_ASSET = "basemap/basemaps.zip";

	public static final String RPD_ASSET = "basemap/RPDs.zip";

	/**
	 * Built once when the class loads, unlike copyRawProtoPlani, which resolves the same path on
	 * every call.
	 */
	private static final File BASEMAP_FOLDER = new File(ApplicationCommonPaths.basemap);

	private static final File RPD_FOLDER = new File(ApplicationCommonPaths.rpd);

	/**
	 * Only CHECK has a case in doInBackground; the other actions go straight to SUCCESS.
	 */
	protected enum Action {
		INSTALL,
		UPDATE,
		CHECK,
		NONE
	}

	private Context mContext;

	private TaskResultCallback mCallback;

	private Action mTaskAction;

	private String mCurrentVersion;

	public BasemapsInstallerTask(Context context, TaskResultCallback callback) {
		super(false);

		mContext = context;
		mCallback = callback;
	}

	protected void onPreExecute() {
		super.onPreExecute();

		String previousVersion = getBasemapVersion();
		mCurrentVersion = ApplicationCommonCostants.getAppVersion(mContext);

		// Example: stored "1.2" with app version "1.2" gives CHECK, stored "1.1" gives UPDATE,
		// nothing stored gives INSTALL.
		if (previousVersion == null) {
			mTaskAction = Action.INSTALL;
		} else if (previousVersion.equals("### TEST ###")) {
			mTaskAction = Action.NONE;
		} else if (previousVersion.equals(mCurrentVersion)) {
			mTaskAction = Action.CHECK;
		} else {
			mTaskAction = Action.UPDATE;
		}
	}

	protected TaskResult doInBackground(Void[] params) {

		TaskResult result;

		try {
			Log.i(TAG, "Init semaphore acquire");
			// Blocks until a permit is granted; an interruption lands in the outer catch and
			// yields EXCEPTION.
			BrinotorApplication.mInitializationSemaphore.acquire();
			Log.i(TAG, "Init semaphore acquired");
			switch (mTaskAction) {
				case CHECK:
					try {
						// Raw files are written only where missing; the RPD step swallows its own
						// IO errors, so only the raw-file and basemap steps can end in FAILURE.
						copyRawProtoPlani(mContext, false);
						copyRPDZipFileOnDevice();

						if(!ApplicationCommonCostants.isEmptySingleApp()) {
							checkAndRecoveryBasemaps(mContext);
						}
					} catch (IOException e) {
						BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));
						FlurryService.logException(TAG, e);
						// Returns at once so setResult is not called a second time below.
						return setResult(TaskResult.FAILURE);
					}
					break;
			}

			result = setResult(TaskResult.SUCCESS);
		} catch (Exception e) {
			BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));

			FlurryService.logException(TAG, e);
			result = setResult(TaskResult.EXCEPTION);
		}

		return result;
	}

	/**
	 * Unpacks tcicon.zip into the resources path; any exception, not only IOException, makes it
	 * return false.
	 */
	public static boolean createTideCurrentBitmaps(Context c) {

		try {
			InputStream bitmapsAsset = c.getAssets().open("tcicon.zip");
			FileSystemUtils.extractFile(bitmapsAsset, c, ApplicationCommonPaths.res);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected TaskResult setResult(TaskResult result) {
		mCallback.onResult(result);
		destroy();
		return result;
	}

	protected void onProgressUpdate(Void[] values) {
		super.onProgressUpdate(values);
	}

	protected void onPostExecute(TaskResult result) {
		super.onPostExecute(result);
	}

	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * Returns null when no version has been saved, which onPreExecute treats as INSTALL.
	 */
	protected String getBasemapVersion() {
		SharedPreferences preferences = mContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		return preferences.getString(PREFS_BASEMAP_VERSION, null);
	}

	protected void setBasemapVersion(final String version) {
		SharedPreferences preferences = mContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		// commit writes synchronously, so the value is stored when this returns.
		preferences.edit().putString(PREFS_BASEMAP_VERSION, version).commit();
	}

	/**
	 * Null until onPreExecute has run.
	 */
	public Action getAction() {
		return mTaskAction;
	}

	protected void destroy() {
		mContext = null;
		mCallback = null;
	}

	/**
	 * Checks whether the basemap directory exists, optionally creating it
	 *
	 * @param createIfNeeded - specify if it should create a dir if the dir does not exist yet
	 * @return if the directory exists in the file system
	 */
	public static boolean checkBasemapDir(boolean createIfNeeded) {

		boolean result = false;

		if (BASEMAP_FOLDER.exists())
			result = true;
		else if (createIfNeeded) {
			BASEMAP_FOLDER.mkdirs();
			result = BASEMAP_FOLDER.exists();
		}

		return result;
	}

	public static boolean deleteBasemapDir() {

		// Starts true so an absent folder counts as already deleted; otherwise success means the
		// path is gone afterwards.
		boolean result = true;

		if (BASEMAP_FOLDER.exists()) {
			if (BASEMAP_FOLDER.isFile())
				BASEMAP_FOLDER.delete();
			else
				FileUtils.deleteDirectory(BASEMAP_FOLDER);
			result = !BASEMAP_FOLDER.exists();
		}

		return result;
	}

	public static void installBasemaps(Context c) throws IOException {
		initBasemaps(c, false);
	}

	/**
	 * Keeps existing files and rewrites only missing or size-mismatched ones; returns true if any
	 * file was written.
	 */
	public static boolean checkAndRecoveryBasemaps(Context c) throws IOException {
		return initBasemaps(c, true);
	}

	// Extracts the bundled basemap archive into a temporary folder
	private boolean extractingFirstBaseMapZip(Context c) throws IOException {

		// Entries are written flat under tmpBM by name; returns true only if the zip held at least
		// one entry, and the stream is closed even when a copy fails.
		boolean extracted = false;

		Log.d(TAG, "First extraction Start");

		InputStream basemapZipStream = c.getAssets().open(BASEMAP_ASSET);
		ZipInputStream basemapZipInputStream = new ZipInputStream(basemapZipStream);

		File tmpFolder = new File(ApplicationCommonPaths.appPath + "/tmpBM/");
		if (!tmpFolder.exists())
			tmpFolder.mkdirs();

		ZipEntry basemapEntry;

		try {
			while ((basemapEntry = basemapZipInputStream.getNextEntry()) != null) {
				File f = new File(tmpFolder, basemapEntry.getName());
				StreamUtils.copy(basemapZipInputStream, f);
				extracted = true;
			}
		} finally {
			StreamUtils.close(basemapZipInputStream);
		}

		Log.d(TAG, "First extraction completed");

		return extracted;
	}

	// Extracts every zip found in the temporary folder into the basemap folder
	private boolean installNewSingleAppEmbededBasemaps(Context c) throws IOException {

		// Returns false when tmpBM is absent; only names ending in .zip are opened, and each one's
		// entries go into the basemap folder.
		boolean extracted = false;

		Log.d(TAG, "Second extraction Start");

		File tmpFolder = new File(ApplicationCommonPaths.appPath + "/tmpBM/");
		if (!tmpFolder.exists())
			return false;

		File[] zipFiles = tmpFolder.listFiles();

		for (int i = 0; i < zipFiles.length; i++) {
			if (zipFiles[i].getName().endsWith(".zip")) {
				InputStream zipStream = new FileInputStream(zipFiles[i]);
				ZipInputStream zipInputStream = new ZipInputStream(zipStream);

				ZipEntry zipEntry;

				try {
					while ((zipEntry = zipInputStream.getNextEntry()) != null) {
						File f = new File(BASEMAP_FOLDER, zipEntry.getName());
						StreamUtils.copy(zipInputStream, f);
						extracted = true;
					}
				} finally {
					StreamUtils.close(zipInputStream);
				}
			}
		}

		Log.d(TAG, "Second extraction completed");

		return extracted;
	}

	/**
	 * With onlyRecovering false the folder is deleted, rebuilt and every entry copied; with true
	 * it is kept and each entry is compared with its file on disk.
	 */
	private static boolean initBasemaps(Context c, boolean onlyRecovering) throws IOException {

		if (!onlyRecovering && !deleteBasemapDir())
			throw new IOException("Basemap dir cannot be deleted");

		if (!checkBasemapDir(true)) {
			throw new IOException("Basemap dir cannot be created");
		}

		InputStream basemapZipStream = c.getAssets().open(BASEMAP_ASSET);
		ZipInputStream basemapZipInputStream = new ZipInputStream(basemapZipStream);

		ZipEntry basemapEntry;
		boolean basemapCopied = false;

		File f;

		try {
			while ((basemapEntry = basemapZipInputStream.getNextEntry()) != null) {
				String f_name = basemapEntry.getName();

				f = new File(BASEMAP_FOLDER, f_name);

				if (onlyRecovering) {

					Log.d(TAG, "Consistency check for " + f_name);

					// Example: a 1000-byte entry whose file holds 900 bytes is rewritten; an
					// unreadable file aborts the pass. ZipInputStream may report -1 as an entry's
					// size, which never matches, so that file is rewritten.
					if (!f.exists()) {

						Log.d(TAG, "Recovering missing file " + f_name);
						StreamUtils.copy(basemapZipInputStream, f);
						basemapCopied = true;
					} else if (!f.canRead()) {
						throw new IOException("Cannot read" + f.getAbsolutePath());
					} else if (f.length() != basemapEntry.getSize()) {
						Log.d(TAG, "Recovering corrupted file " + f_name);
						StreamUtils.copy(basemapZipInputStream, f);
						basemapCopied = true;
					}

				} else {

					Log.d(TAG, "Installing basemap file " + f_name);
					StreamUtils.copy(basemapZipInputStream, f);
					basemapCopied = true;
				}
			}
		} finally {
			StreamUtils.close(basemapZipInputStream);
		}

		// A repair pass over intact files returns false.
		return basemapCopied;
	}

	/**
	 * Copies the RPD asset into RPD_FOLDER, reads that copy back and writes each entry into
	 * tiles/Regions; mkdir creates only the last folder level, and IO errors are printed and
	 * swallowed.
	 */
	private void copyRPDZipFileOnDevice() {

		if (!RPD_FOLDER.exists())
			RPD_FOLDER.mkdir();

		try {
			InputStream assetsZip = mContext.getAssets().open(RPD_ASSET);
			StreamUtils.copy(assetsZip, new File(RPD_FOLDER, "RPDs.zip"));

			InputStream expInputStream = new FileInputStream(RPD_FOLDER + "/RPDs.zip");
			ZipInputStream bmpZis = new ZipInputStream(expInputStream);

			ZipEntry ze;
			File newFile;

			File erpdPath = new File(ApplicationCommonPaths.appPath + "/tiles/Regions/");
			if (!erpdPath.exists())
				erpdPath.mkdirs();

			while ((ze = bmpZis.getNextEntry()) != null) {
				String f_name = ze.getName();

				newFile = new File(ApplicationCommonPaths.appPath + "/tiles/Regions/", f_name);
				Log.d(TAG, "Installing rpd file " + f_name);
				StreamUtils.copy(bmpZis, newFile);

			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Unpacks bitmaps.zip into the resources path; returns false on IOException from opening or
	 * extracting.
	 */
	public static boolean createSkiBitmaps(Context c) {

		try {
			InputStream bitmapsAsset = c.getAssets().open("bitmaps.zip");
			FileSystemUtils.extractFile(bitmapsAsset, c, ApplicationCommonPaths.res);

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Same pattern, but unpacks fonts.zip into the fonts path.
	 */
	public static boolean createSkiFonts(Context c) {

		try {
			InputStream bitmapsAsset = c.getAssets().open("fonts.zip");
			FileSystemUtils.extractFile(bitmapsAsset, c, ApplicationCommonPaths.fonts);

			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * With update true all three files are overwritten from raw resources, otherwise only missing
	 * ones are written; the plani resource goes to both the plani and basemap folders, and the
	 * result tells whether all three exist.
	 */
	public static boolean copyRawProtoPlani(Context c, boolean update) throws IOException {

		File dstBasemap = new File(ApplicationCommonPaths.basemap);
		File dstPlani = new File(ApplicationCommonPaths.plani);
		File proto = new File(dstBasemap, "proto.ck");
		File plani = new File(dstPlani, "plani.nv2");
		File planiBasemap = new File(dstBasemap, "plani.nv2");

		Resources res = c.getResources();

		if (update || !proto.exists())
			StreamUtils.copy(res.openRawResource(R.raw.proto), proto);
		if (update || !plani.exists())
			StreamUtils.copy(res.openRawResource(R.raw.plani), plani);
		if (update || !planiBasemap.exists())
			StreamUtils.copy(res.openRawResource(R.raw.plani), planiBasemap);

		return proto.exists() && plani.exists() && planiBasemap.exists();
	}
}
