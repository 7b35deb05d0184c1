/*
 * Keeps a set of region names and a table of basemaps found on local storage, passes the regions
 * to the native downloadBasemapsForRegions, and installs delivered files into a configured folder.
 * A caller first calls configureWithRequestParameters, then collects regions with
 * DownloadBasemapsForRegions and starts the download with RefreshDownloadedRegions. The
 * package-private callbacks pass progress, status and errors on to the registered listeners.
 * basemapsModuleIsBasemapEmbedded and basemapsModuleDidReceiveInstallUpdateWithPath share
 * mBasemapInstalledCount, and basemapInstalled is sent only when an install leaves that count at
 * zero. Static helpers unpack the bundled basemap zip into the basemap directory, and the
 * installed version is kept in shared preferences.
 */
package galberio.navnetwork;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.resources.R;
import it.brinotor.utils.FileUtils;
import it.brinotor.utils.Mutex;
import it.brinotor.utils.StringRef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

public class NavBasemapsDownloader extends NativeObject
{
    private static final String TAG = "NavBasemapsDownloader";
    /**
     * Date string that addBasemaps stores for every nv2 file it finds;
     * basemapsModuleIsBasemapEmbedded returns it through outDateTime.
     */
    public final static String EMBEDDED_BASEMAPS_DATE = "2014-07-17T00:01:01Z";
    /**
     * Zip asset that initBasemaps unpacks into the basemap directory, one file for each entry,
     * named by the entry's path.
     */
    public final static String BASEMAP_ASSET = "basemap/basemaps.zip";
    public final static String RPD_ASSET = "basemap/RPDs.zip";
    /**
     * SharedPreferences key that setBasemapVersion writes and getBasemapVersion reads;
     * areBasemapsInstalled compares this value with the app version.
     */
    public final static String PREFS_BASEMAP_VERSION = "basemap_version";

    /**
     * The possible status of the download manager
     */
    public static enum Status {
        IDLE,
        DOWNLOADING,
        INSTALLING,
        UNINSTALLING
    }

    public static enum userType {
        BASIC_USER,
        PREMIUM_USER
    }

    /**
     * Interface to implement in order to listen to download manager notifications
     */
    public interface onDownloadBasemapListener {
        /**
         * Called on each listener after a successful install that leaves mBasemapInstalledCount at
         * exactly zero.
         */
        void basemapInstalled();
        void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, int downloadFileCount, int totalFileCount);
        void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status);
        void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorCode);
    }

    /**
     * Serializes basemapsModuleDidReceiveInstallUpdateWithPath. It is also returned by
     * getNavBasemapDownloaderMutex as a Semaphore, which Mutex therefore extends.
     */
    private Mutex mNavBasemapDownloaderMutex = new Mutex("basemaps");
    /**
     * basemapsModuleIsBasemapEmbedded adds one for each zip name it does not find, and each
     * install callback subtracts one. Example: two misses followed by two installs take it 1, 2,
     * 1, 0, so only the second install notifies basemapInstalled.
     */
    private int mBasemapInstalledCount = 0;
    /**
     * Set to true by RefreshDownloadedRegions. Only the error and install callbacks clear it;
     * progress and status updates leave it unchanged.
     */
    private boolean basemapDownloadRunning = false;
    /**
     * Each add, remove and notify loop in this class synchronizes on this list itself.
     */
    private List<onDownloadBasemapListener> listeners = new LinkedList<onDownloadBasemapListener>();

    private Context mAppContext;

    /**
     * Becomes true only when the native Configure returns 0, and nothing in this class resets it.
     */
    private boolean mConfigured = false;
    /**
     * True only while basemapsModuleDidReceiveInstallUpdateWithPath runs; its finally block clears
     * it on every exit.
     */
    private boolean mModuleBusyFlag = false;
    /**
     * Maps a basemap name without its extension to a date string. addBasemaps fills it and
     * basemapsModuleIsBasemapEmbedded reads it.
     */
    private HashMap<String, String> mEmbeddedDictionary = new HashMap<String, String>();
    /**
     * Set by addBasemaps. While it is null, basemapsModuleIsBasemapEmbedded treats every zip as
     * not embedded and counts it.
     */
    String mEmbeddedBasemapPath;
    /**
     * Destination folder taken from configureWithRequestParameters. The install code appends file
     * names to it directly, so it must end with a path separator.
     */
    String mBasemapsInstallationPath;
    /**
     * Region names collected across calls. Because it is a set, a repeated name is stored once,
     * and nothing here ever removes a name.
     */
    private HashSet<String> mDownloadedRegions = new HashSet<String>();
    private volatile Status status;

    private userType mUserType;

    /**
     * Calls native init before anything else, then keeps the context that the preference methods
     * use and registers the first listener.
     */
    public NavBasemapsDownloader(Context context, NavContext navContext, onDownloadBasemapListener param_listener)
    {
        init(this, navContext);
        mAppContext = context;
        addListener(param_listener);
    }

    /**
     * Returns a reference of the NavBasemapsDownloader mutex
     *
     * @return the mutex
     */
    public Semaphore getNavBasemapDownloaderMutex()
    {
        return mNavBasemapDownloaderMutex;
    }

    /**
     * Returns if the NavBasemapDownloadManager is busy downloading basemaps
     *
     * @return boolean
     */
    public boolean isBasemapDownloadRunning() {
        return this.basemapDownloadRunning;
    }

    /**
     * Starts the notifications of the DownloadBasemapManager status
     *
     * @param listener the listener
     */
    public void addListener(onDownloadBasemapListener listener) {
        // A listener already in the list is not added again, so each one receives an event at most
        // once.
        synchronized (listeners) {
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    /**
     * Stops the notifications of the DownloadBasemapManager status
     *
     * @param listener the listener
     */
    public void removeListener(onDownloadBasemapListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public Status getStatus() {
        return status;
    }

    public boolean isModuleBusy()
    {
        return mModuleBusyFlag;
    }

    public boolean isConfigured()
    {
        return mConfigured;
    }

    public int configureWithRequestParameters(String param_BundleName, String param_BundleVersion, String param_appToken, String param_serverAddress, String param_destFolderPath, int param_appGroup, String[] param_AppRegion)
    {
        // The path is stored before Configure runs, so it is set even when configuration fails;
        // only a return code of 0 marks the module as configured.
        mBasemapsInstallationPath = param_destFolderPath;
        int retCode = Configure(param_BundleName, param_BundleVersion, param_appToken, param_serverAddress, param_destFolderPath, param_appGroup, param_AppRegion);
        if (retCode == 0)
        {
            mConfigured = true;
        }
        return retCode;
    }

    public void DownloadBasemapsForRegions(Vector<String> regions)
    {
        // Only adds names to the set; no download starts until RefreshDownloadedRegions is called.
        int size = regions.size();
        for(int i=0;i<size;i++) {
            mDownloadedRegions.add(regions.get(i));
        }
    }

    /**
     * Same as the Vector overload: it adds names and starts nothing.
     */
    public void DownloadBasemapsForRegions(String[] regions)
    {
        Log.i("NavBasemapsDownloader", "Downloading basemaps " + regions);
        for (int i = 0; i < regions.length; ++i) {
            mDownloadedRegions.add(regions[i]);
        }
    }

    /**
     * Copies the region set into an array in the set's iteration order, passes it to the native
     * downloadBasemapsForRegions, and returns that call's result.
     */
    public boolean RefreshDownloadedRegions()
    {
        basemapDownloadRunning = true;
        Iterator<String> setIter = mDownloadedRegions.iterator();
        String[] regions = new String[mDownloadedRegions.size()];
        int i = 0;
        Vector<String> tmpDownloadedRegions = new Vector<String>();
        while (setIter.hasNext())
        {
            String key = setIter.next();
            tmpDownloadedRegions.add(key);
            regions[i++] = key;
        }

        return downloadBasemapsForRegions(regions);
    }

    void addEmbeddedBasemapWithFileName(String param_EmbeddedBasemap, String param_Date)
    {
        // A later call with the same name replaces the date stored earlier.
        mEmbeddedDictionary.put(param_EmbeddedBasemap, param_Date);
    }


    /**
     * Full reinstall: initBasemaps with check set to false deletes the basemap directory, then
     * writes every zip entry.
     */
    public void installBasemaps(final Context context) throws IOException {
        initBasemaps(context, false);
    }

    /**
     * Returns true when nothing exists at the path or it was removed, and false only if it still
     * exists after the delete. A plain file at that path is deleted as well.
     */
    public static boolean deleteBasemapDir() {
        File basemap = new File(ApplicationCommonPaths.basemap);
        boolean result = true;

        if(basemap.exists()) {
            if(basemap.isFile()) {
                basemap.delete();
            } else
                FileUtils.deleteDirectory(basemap);

            if(basemap.exists())
                result = false;
        }
        return result;
    }

    /**
     * Returns whether the basemap directory exists. When make is true it first creates the
     * directory with its parents; when make is false a missing directory returns false.
     */
    public static boolean checkBasemapDir(boolean make) {
        File basemap = new File(ApplicationCommonPaths.basemap);
        boolean result = true;

        if(basemap.exists()) {
            result = true;
        }
        else if(make){
            basemap.mkdirs();
            result = basemap.exists();
        }
        else
            result = false;

        return result;
    }


    /**
     * In check mode the directory is kept, and an entry is rewritten only when its file is missing
     * or its length differs from the entry size; an unreadable file throws. Otherwise the
     * directory is deleted and every entry is written. Returns true if any file was written.
     * Example: a 10-byte file for a 12-byte entry is rewritten. If the entry size is not known
     * yet, getSize returns -1, so the file is rewritten.
     */
    private static boolean initBasemaps(final Context context, final boolean check) throws IOException {

        File basemap = new File(ApplicationCommonPaths.basemap);

        if(!check) {
            if(!deleteBasemapDir()) throw new IOException("Basemap dir cannot be deleted");
        }

        if(!checkBasemapDir(true)) throw new IOException("Basemap dir cannot be created");

        InputStream in = context.getAssets().open(BASEMAP_ASSET);
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry zentry;
        String zentryName;
        boolean modified = false;
        try {
            while ((zentry = zis.getNextEntry()) != null) {
                zentryName = zentry.getName();
                File entry = new File(basemap, zentryName);
                if(check) {
                    Log.d(TAG, "Consistency check for " + zentryName);
                    if(!entry.exists()) {
                        Log.d(TAG, "Recovering missing file " + zentryName);
                        StreamUtils.copy(zis, entry);
                        modified = true;
                    } else if (!entry.canRead()) {
                        throw new IOException("Cannot read" + entry.getAbsolutePath());
                    } else if(entry.length() != zentry.getSize()) {
                        Log.d(TAG, "Recovering corrupted file " + zentryName);
                        StreamUtils.copy(zis, entry);
                        modified = true;
                    }
                } else {
                    Log.d(TAG, "Installing basemap file " + zentryName);
                    StreamUtils.copy(zis, entry);
                    modified = true;
                }
            }
        } finally {
            StreamUtils.close(zis);
        }
        return modified;
    }

    protected String getBasemapVersion() {
        SharedPreferences preferences = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
        // Returns null when no version has ever been stored.
        return preferences.getString(PREFS_BASEMAP_VERSION, null);
    }

    public void setBasemapVersion(String value) {
        SharedPreferences preferences = mAppContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread.
        preferences.edit().putString(PREFS_BASEMAP_VERSION, value).commit();
    }

    /**
     * True only when a stored version equals the current simple app version. After an app update
     * it returns false until setBasemapVersion stores the new version.
     */
    public boolean areBasemapsInstalled()
    {
        boolean ret = false;
        String versionBM = getBasemapVersion();
        String currentVersion = BrinotorApplication.getSimpleAppVersion();

        if (versionBM == null)
            ret = false;
        else
        {
            if (versionBM.equals(currentVersion))
                ret = true;
        }

        return ret;
    }

    /**
     * Registers each file in the basemap directory whose name ends with nv2, all with the same
     * embedded date, keyed by name without extension.
     */
    public void addBasemaps()
    {
        mEmbeddedBasemapPath = ApplicationCommonPaths.basemap;
        File embeddedBasemapFolder = new File(mEmbeddedBasemapPath);
        File[] fileInfos = embeddedBasemapFolder.listFiles();
        for (File f : fileInfos)
        {
            String basemapName = f.getName();
            if (basemapName.endsWith("nv2"))
            {
                // Removes four characters, the dot and the extension, so europe.nv2 gives europe.
                // basemapsModuleIsBasemapEmbedded derives the same key from europe.zip.
                String baseMap = basemapName.substring(0, basemapName.length() - 4);
                Log.i("NavBasemapsDownloader", "Found basemap: " + baseMap);
                addEmbeddedBasemapWithFileName(baseMap, NavBasemapsDownloader.EMBEDDED_BASEMAPS_DATE);
            }
        }
    }

    /**
     * Copies the raw proto and plani resources into place. When mandatory is true existing files
     * are overwritten; otherwise only missing files are filled in. plani is written twice, once
     * under the plani path and once into the basemap directory. Returns true only if all three
     * files exist afterwards.
     */
    public boolean copyRawProtoPlani(final Context context, boolean mandatory) throws IOException {
        File dstBasemap = new File(ApplicationCommonPaths.basemap);
        File dstPlani = new File(ApplicationCommonPaths.plani);
        File proto = new File(dstBasemap, "proto.ck");
        File plani = new File(dstPlani, "plani.nv2");
        File planiBasemap = new File(dstBasemap, "plani.nv2");
        Resources res = context.getResources();
        if(mandatory || !proto.exists())
            StreamUtils.copy(res.openRawResource(R.raw.proto), proto);

        if(mandatory || !plani.exists())
            StreamUtils.copy(res.openRawResource(R.raw.plani), plani);

        if(mandatory || !planiBasemap.exists())
            StreamUtils.copy(res.openRawResource(R.raw.plani), planiBasemap);

        return proto.exists() && plani.exists() && planiBasemap.exists();
    }


    @Override
    protected native void free();

    private native void init(NavBasemapsDownloader ref, NavContext navContext);
    private native int Configure(String param_BundleName, String param_BundleVersion, String param_appToken, String param_serverAddress, String param_destFolderPath, int param_appGroup, String[] param_AppRegion);
    private native void setUserMode(int userMode);
    /**
     * Receives the array built by RefreshDownloadedRegions; its boolean is returned as that
     * method's result.
     */
    private native boolean downloadBasemapsForRegions(String[] cRegions);



    /**
     * Passes the counts unchanged to each non-null listener while holding the list lock.
     */
    void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, int downloadedFileCount, int totalFileCount)
    {
        synchronized (listeners) {
            for (onDownloadBasemapListener l : listeners) {
                if (l != null) l.basemapsModuleDidReceiveProgressUpdateWithReqID(reqID, downloadedFileCount, totalFileCount);
            }
        }
    }

    /**
     * Passes the status as a raw int to each non-null listener, unlike the error callback, it
     * leaves basemapDownloadRunning as it is.
     */
    void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status)
    {
        synchronized (listeners) {
            for (onDownloadBasemapListener l : listeners) {
                if (l != null) l.basemapsModuleDidReceiveStatusUpdateWithReqID(reqID, status);
            }
        }

    }

    void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorCode)
    {
        // Cleared before the listeners run, so a listener that calls isBasemapDownloadRunning sees
        // false.
        basemapDownloadRunning = false;

        synchronized(listeners) {
            for(onDownloadBasemapListener l : listeners) {
                if(l != null) l.basemapsModuleDidReceiveErrorUpdateWithReqID(reqID, errorCode);
            }
        }
    }

    /**
     * Cuts the zip name at its last dot to get the key, so zipFileName must contain a dot or
     * substring(0, -1) throws. On a hit it fills outDateTime and outPath and returns true.
     * Example: europe.zip with europe registered gives the embedded folder plus europe.zip. On a
     * miss it adds one to mBasemapInstalledCount.
     */
    boolean basemapsModuleIsBasemapEmbedded( String zipFileName, StringRef outPath, StringRef outDateTime )
    {
        boolean ret = false;
        // Resets a count that earlier install callbacks left negative before this query adds to
        // it.
        if (mBasemapInstalledCount < 0) mBasemapInstalledCount = 0;

        if (mEmbeddedBasemapPath != null && mEmbeddedDictionary != null)
        {
            String basemap = zipFileName.substring(0, zipFileName.lastIndexOf('.'));
            String dateTime = mEmbeddedDictionary.get(basemap);
            if (dateTime != null)
            {
                ret = true;
                outDateTime.string = dateTime;
                // Plain concatenation, so mEmbeddedBasemapPath must end with a separator.
                outPath.string = mEmbeddedBasemapPath+zipFileName;
                Log.i("NavBasemapsDownloader", "basemapsModuleIsBasemapEmbedded "+zipFileName+" YES, with date "+dateTime);
            }
            else
            {
                Log.i("NavBasemapsDownloader", "basemapsModuleIsBasemapEmbedded "+zipFileName+" NO");
                mBasemapInstalledCount++;
            }
        }
        else
            mBasemapInstalledCount++;

        return ret;
    }

    /**
     * Status 1 or a missing installation path fails at once. Status 2 moves nothing and returns
     * false. Any other status backs up replaced files into a temp folder, moves every file from
     * dirPath in, and registers the new nv2 charts. A failed move rolls everything back. Returns
     * true only when all files are installed.
     */
    boolean basemapsModuleDidReceiveInstallUpdateWithPath(String dirPath, int status)
    {
        boolean ret = true;

        basemapDownloadRunning = false;
        // Set before the mutex is acquired, so isModuleBusy already returns true while this call
        // waits.
        mModuleBusyFlag = true;

        try {
            mNavBasemapDownloaderMutex.acquire();

            // Each callback that acquires the mutex takes one from the count, whatever its
            // outcome.
            mBasemapInstalledCount--;

            boolean rollBack = false;
            if (mBasemapsInstallationPath == null || status == 1) {
                rollBack = true;
                ret = false;
                mModuleBusyFlag = false;
            } else if (mBasemapsInstallationPath != null && status != 2) {
                // create installation folder if not existing
                File installFolder = new File(mBasemapsInstallationPath);
                if (!installFolder.exists())
                    FileUtils.createDir(installFolder);

                // create temporary folder to store backups of replaced files
                String tempDir = mBasemapsInstallationPath + "temp/";
                File tempFolder = new File(tempDir);
                // Wipes temp files left by an earlier call, so a rollback restores only files
                // replaced by this call.
                if (tempFolder.exists())
                    FileUtils.deleteDirectory(tempFolder); // delete all existing temp files
                FileUtils.createDir(tempFolder); // create empty temp folder

                // create arrays to store new and removed files
                Vector<String> newFiles = new Vector<String>(); // for rollback
                Vector<String> removedFiles = new Vector<String>(); // for rollback

                // remove old nv2 files from brinotor platform
                File d = new File(dirPath);
                File filesList[] = d.listFiles();
                // First pass: unregisters each nv2 chart about to be overwritten and records its
                // destination path, so a rollback can register it again.
                for (File f : filesList) {
                    String newFilePath = mBasemapsInstallationPath + f.getName();

                    if (f.getName().endsWith("nv2")) {
                        File newFile = new File(newFilePath);
                        if (newFile.exists()) {
                            BrinotorApplication.getAppConfig().getNavManager().navRemoveChart(f.getName());
                            removedFiles.add(newFilePath); // save list of removed files for rollback purposes
                        }
                    }
                }

                // copy new files from downloader internal folder
                for (File f : filesList) {
                    // dirPath is concatenated directly, so it must end with a separator, just like
                    // the installation path.
                    String fFileName = dirPath + f.getName();
                    String newFilePath = mBasemapsInstallationPath + f.getName();
                    String tempFilePath = tempDir + f.getName();
                    File fFile = new File(fFileName);
                    File newFile = new File(newFilePath);
                    File tempFile = new File(tempFilePath);
                    // An existing destination is moved into temp first, so the new file does not
                    // collide with it and the old file can be restored.
                    if (newFile.exists()) // if existing, move to temp folder
                        newFile.renameTo(tempFile);
                    // renameTo returns false instead of throwing, so its result is the only sign
                    // that a move failed.
                    if (fFile.renameTo(newFile)) // if fail, rollback and stop
                    {
                        newFiles.add(newFilePath); // save list of new files for rollback purposes
                    } else // fail to move new file in Brinotor folder
                    {
                        // rollback
                        // created files are deleted
                        for (String newFileName : newFiles) {
                            File tempNewFile = new File(newFileName);
                            tempNewFile.delete();
                        }
                        // replaced files are moved back from temp to main folder
                        File tempBackupFiles[] = tempFolder.listFiles();
                        for (File f1 : tempBackupFiles) {
                            File backupFile = new File(mBasemapsInstallationPath + f1.getName());
                            f1.renameTo(backupFile);
                        }

                        for (String removedFilePath : removedFiles) {
                            BrinotorApplication.getAppConfig().getNavManager().navAddChart(removedFilePath);
                        }

                        rollBack = true;
                        ret = false;
                        break; // rollback done, end of FOR loop
                    }
                }
                // all files moved,
                if (rollBack == false) {
                    // add new nv2
                    for (String newFile : newFiles) {
                        // Only nv2 files are registered as charts; other files are simply left in
                        // the folder.
                        if (newFile.endsWith("nv2")) {
                            File f = new File(newFile);
                            BrinotorApplication.getAppConfig().getNavManager().navAddChart(f.getAbsolutePath());
                        }
                    }

                    // Listeners get basemapInstalled only when this install brings the count to
                    // exactly zero.
                    if (mBasemapInstalledCount == 0) {
                        synchronized (listeners) {
                            for (onDownloadBasemapListener l : listeners) {
                                if (l != null) l.basemapInstalled();
                            }
                        }
                    }
                }
            }
            else
            {
                // Reached with status 2 and an installation path set: nothing is moved and the
                // call returns false.
                ret = false;
                mModuleBusyFlag = false;
            }
        }
        catch (Exception e)
        {
            // Exceptions are reported as failure.
            ret = false;
        }
        finally {
            // Runs on every exit, exceptions included, so the mutex is released and the busy flag
            // never stays set after the method returns.
            mNavBasemapDownloaderMutex.release();
            mModuleBusyFlag = false;
        }

        return ret;
    }
}
