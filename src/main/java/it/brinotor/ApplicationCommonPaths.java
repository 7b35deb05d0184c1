/*
 * Defines the app's directory layout and creates it on storage. Nearly every path hangs off a
 * folder under the external storage root, with appPath for this app and dataPath for data, and
 * checkAndCreateAppDirs builds the tree through checkAndCreateDir. Two deprecated helpers copy
 * bundled basemap files into that tree when they are missing, both through writefile.
 */
package it.brinotor;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.resources.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ApplicationCommonPaths {
	// app private folder
	public static final String APPLICATION_PATH = BrinotorApplication.getAppContext().getApplicationInfo().dataDir;

	// public data dir
	public static final String extPath = Environment.getExternalStorageDirectory().getAbsolutePath();

	// app tree folders
	public static final String rootPath = extPath + "/Brinotor";
	public static final String appPath = rootPath + "/Marine_EuropeHD";
	public static final String newsStandPath = appPath + "/newsstand";
	public static final String favIconsPath = appPath + "/favicons";
	
	public static final String resortPath = appPath + "/resorts";
	
	public static final String dataPath = rootPath + "/data";
	public static final String iconPath = dataPath + "/icons";
	public static final String kmzPath = dataPath + "/kmz";
	public static final String tmpPhotos = dataPath + "/tmpPhotos";
	public static final String anonymousTrack = appPath + "/anonTrackPath";
	public static final String photosPath = rootPath + "/BrinotorPhotos";

	public static final String firstDownPath = appPath + "/.firstDownload";
	public static final String firstStartMarkerPath = appPath + "/.firstStartMarker";

	public static final String basemap = appPath + "/tiles/mbm/";
	public static final String rpd = appPath + "/rpd/";
	public static final String res = appPath + "/res/bitmaps";
	public static final String fonts = appPath + "/res/fonts";
	public static final String tilesPath = appPath + "/tiles/";
	public static final String skimapsPath = appPath + "/maps/";
	public static final String goldmapsPath = appPath + "/gold3d/";
	public static final String tempmapsPath = appPath + "/tmp/";
	public static final String photoPath = tilesPath + "image";
	public static final String downloadedTiles = appPath + "/downloadedTiles";
	public static final String plani = appPath + "/plani";
	public static final String stagingTiles = appPath + "/stagingTiles";
	public static final String zippedTiles = appPath + "/zipped/";
	public static final String ugcRoot = appPath + "/UGC";
	public static final String ugcSpam = ugcRoot + "/spam";
	public static final String logoCachePath = newsStandPath + "/logos";
	public static final String articlesPath = newsStandPath + "/articles";
	public static final String indexesPath = newsStandPath + "/indexes";
	public static final String searchHistoryPath = appPath + "/history.ser";
	public static final String debug = rootPath + "/.debug";	
	
	public static final String cacheNetworkLoggerPath = appPath + "/cacheNL/";
	
	public static final String planiAssets = "plani.nv2";
	public static final String protoCkAssets = "proto.ck";

	public synchronized static boolean checkAndCreateAppDirs() {

		// The 30 is only the initial capacity; the list holds 20 entries, and appPath is not
		// listed because mkdirs on tilesPath creates it along with any other missing parent.
		ArrayList<File> appDirs = new ArrayList<File>(30);

		appDirs.add(new File(rootPath));
		appDirs.add(new File(tilesPath));

		appDirs.add(new File(ugcRoot));
		appDirs.add(new File(stagingTiles));
		appDirs.add(new File(zippedTiles));
		appDirs.add(new File(basemap));
		appDirs.add(new File(plani));
		appDirs.add(new File(photoPath));
		appDirs.add(new File(photosPath));

		appDirs.add(new File(dataPath));
		appDirs.add(new File(kmzPath));
		appDirs.add(new File(iconPath));
		appDirs.add(new File(tmpPhotos));

		appDirs.add(new File(downloadedTiles));

		appDirs.add(new File(newsStandPath));
		appDirs.add(new File(articlesPath));
		appDirs.add(new File(logoCachePath));
		appDirs.add(new File(indexesPath));

		appDirs.add(new File(res));
		appDirs.add(new File(fonts));

		for (File f : appDirs) {
			// Stops at the first folder that cannot be made, records which one through
			// BrinotorApplication.setStackTrace and returns false without trying the rest.
			if (!checkAndCreateDir(f)) {
				BrinotorApplication.setStackTrace("Caused by:\nError while creating application folders - " + f.getName());
				return false;
			}
		}

		// The debug folder's result is ignored, so failing to create it does not make the method
		// return false.
		checkAndCreateDir(new File(debug));

		return true;
	}

	public synchronized static boolean checkAndCreateDir(File theDir) {
		boolean result = true;

		// A path that exists as a file is deleted so a directory can take its place.
		if (!theDir.exists() || !theDir.isDirectory()) {
			if (theDir.exists()) {
				theDir.delete();
			}
			// mkdirs is tried a second time if the first call returns false.
			if (!theDir.mkdirs())
				theDir.mkdirs();
			// Success is judged by the directory existing afterwards, not by what mkdirs returned.
			if (!theDir.exists() || !theDir.isDirectory())
				result = false;
		}
		return result;
	}

	@Deprecated
	private static boolean copyRawResources(Activity parent) {

		boolean result = true;

		File basemapDir = new File(basemap);
		File planiDir = new File(plani);

		File protoCk = new File(basemapDir, protoCkAssets);
		// This local shadows the static plani field, which is why the static one is written as
		// ApplicationCommonPaths.plani below.
		File plani = new File(planiDir, planiAssets);
		File basemapPlani = new File(basemapDir, planiAssets);

		// plani.nv2 is needed both in the plani folder and in the basemap folder, so the same raw
		// resource is copied twice.
		if (!protoCk.exists() || !plani.exists() || !basemapPlani.exists()) {

			InputStream is;

			Resources ris = parent.getBaseContext().getResources();

			// proto.ck and plani.nv2 copy to sd card
			if (!protoCk.exists()) {
				is = ris.openRawResource(R.raw.proto);
				writefile(basemap, protoCkAssets, is);
			}

			if (!plani.exists()) {
				is = ris.openRawResource(R.raw.plani);
				writefile(ApplicationCommonPaths.plani, planiAssets, is);
			}

			if (!basemapPlani.exists()) {
				is = ris.openRawResource(R.raw.plani);
				writefile(basemap, planiAssets, is);
			}

			// Re-checked after copying, since writefile only logs a failed copy.
			if (!protoCk.exists() || !plani.exists() || !basemapPlani.exists()) {
				result = false;
			}
		}
		return result;
	}

	@Deprecated
	private static boolean copyAssets(AssetManager assetManager) {

		boolean result = true;

		String[] files = null;

		File basemapDir = new File(basemap);
		File planiDir = new File(plani);

		File protoCk = new File(basemapDir, protoCkAssets);
		File plani = new File(planiDir, planiAssets);

		InputStream in = null;

		if (!protoCk.exists() || !plani.exists()) {

			try {

				// Lists the asset root; names are then matched to the two expected files without
				// regard to case.
				files = assetManager.list("");

			} catch (IOException e) {
				e.printStackTrace();
			}

			for (String filename : files) {

				if (filename.equalsIgnoreCase(protoCkAssets)) {
					if (!protoCk.exists()) {
						try {

							in = assetManager.open(filename);
						} catch (IOException e) {
							e.printStackTrace();
						}
						writefile(basemap, filename, in);
					}
				} else if (filename.equalsIgnoreCase(planiAssets)) {
					if (!plani.exists()) {
						try {

							in = assetManager.open(filename);
						} catch (IOException e) {
							e.printStackTrace();
						}
						writefile(ApplicationCommonPaths.plani, filename, in);
					}
				}

			}
			if (!protoCk.exists() || !plani.exists()) {
				result = false;
			}
		}
		return result;

	}

	private static void writefile(String toCopy, String name, InputStream fromApk) {

		File toSys = new File(toCopy, name);

		try {
			StreamUtils.copy(fromApk, toSys);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Closes the source stream after the copy attempt, whether or not the copy threw.
		StreamUtils.close(fromApk);
	}
}
