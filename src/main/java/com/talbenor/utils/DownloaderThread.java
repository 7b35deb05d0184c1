/*
 * Downloads a server-described archive into a data directory, checks it by MD5, and unpacks it,
 * with progress and results reported through listener callbacks. run() first fetches and parses
 * the XML config, then uses version and progress files on disk and a preference value to decide
 * whether to skip, resume, re-verify or start fresh. After that it checks free space, calls
 * startDownload (which drives downloadPart, get and downloadStream), and finally calls tryUnzip.
 * The methods share state through instance fields such as fileSize, fileDest, fileMd5,
 * partFromXml, the byte counters and the single I/O buffer, so they depend on the order in which
 * run() calls them.
 */
package com.talbenor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Implements Runnable, so the caller chooses the thread. Nearly all progress and file state lives
 * in fields, and every method assumes run() has already set the fields it reads.
 */
class DownloaderThread implements Runnable {

	private final String TAG = "DOWNLOADERTHREAD";
	DownloaderListener downloadListener;

	/**
	 * Shared HTTP client, created at the start of run() and closed when run() returns.
	 */
	private HttpConnectionHelper mHttpClient;
	/**
	 * Holds the request most recently built by get(), so downloadStream can abort that connection
	 * on interruption.
	 */
	private HttpGet mHttpGet;
	private File mDataDir = null;
	/**
	 * verify() reads CHUNK_LEN bytes into mBufferIO, so this value must never exceed the buffer
	 * length.
	 */
	private static final int CHUNK_LEN = 1024 * 32;
	/**
	 * One buffer is shared by downloadStream, verify and updateDigest. updateDigest hashes
	 * whatever the buffer currently holds, so it must run right after the read that filled it.
	 */
	private final byte[] mBufferIO = new byte[32 * 1024];
	HttpRequestRetryHandler retry = null;
	private String fileMd5 = null;
	private String fileDest = null;
	/**
	 * Declared size of the current file. It is the divisor for download and verify progress and
	 * the end of the Range request, and checkSpace and startDownload overwrite it for each config
	 * file.
	 */
	private long fileSize = 0l;
	/**
	 * Bytes received for the current file, counting bytes that were already on disk when a
	 * download resumes.
	 */
	private long totalBytesDownloaded = 0;
	private long totalBytesUnziped = 0;
	/**
	 * Sum of archive entry sizes, used as the divisor for extraction progress. unzip() adds to it
	 * but does not reset it.
	 */
	long totalUnzipped = 0;
	/**
	 * Offset in the destination file where the next part is written. For multipart files it is the
	 * total length of all parts that passed their hash.
	 */
	private long byteCorrectyWritten = 0;
	boolean myupdate = false;
	private Context context;

	Thread mDownloader;

	/**
	 * Maps each finished part URL to the cumulative byte count after that part. Insertion order
	 * matters because the last value is the resume offset, and the map is serialized to the
	 * DOWNLOADED_FILES file.
	 */
	private Map<String, Long> fileDownloaded = new LinkedHashMap<String, Long>();
	// hold file divided in parts
	private Set<String> partFromXml = null;

	// hold file divided in parts splitted by main file
	private Map<String, Set<String>> fileFromXml = new HashMap<String, Set<String>>();

	public static final int REPORT_PROGRESS = 0;

	/**
	 * The listener is cast to DownloaderListener, so the object passed in must implement that type
	 * or construction fails with ClassCastException.
	 */
	public DownloaderThread(OnDownloaderListener downloadListener,
			Context context) {
		this.context = context;
		// get the updaete listenere
		this.downloadListener = (DownloaderListener) downloadListener;
	}

	public void run() {
		// store where all the files
		// will be downloaded
		mDataDir = new File(DownloaderCommonCostants.mDataPath);

		// retrieve the http client
		mHttpClient = HttpConnectionHelper.newIstance();

		// getConfig also creates the data directory and downloads a fresh config on every run. A
		// null result means either the download or the XML parse failed.
		Config config = getConfig();

		if (config == null) {
			Log.d(TAG, "RUN config null.. exiting");
			downloadListener.onGetConfigError("ERROR, CANNOT GET THE CONFIG FILE");
			mHttpClient.close();
			return;
		} else {
			fileSize = config.getSize();
			// loadPart must run before any resume check, because intersectDownloadedFiles and
			// startDownload read partFromXml, fileDest and fileMd5.
			loadPart(config);
		}

		// check if 1) the config file exits
		// 2) if it's different
		// 3) if it's if't different i need to
		// understand which parts have been downloaded

		if (configFileExists(mDataDir, DownloaderCommonCostants.CURRENT_VERSION)) {
			Log.d(TAG, "Debug a version file exists.");
			// compareVersion is true only when the stored version is lower than the config's
			// version. A false result therefore covers equal versions and unreadable version
			// files, and both lead to the resume checks.
			if (!compareVersion(config, DownloaderCommonCostants.CURRENT_VERSION)) {
				// ok the two version are equals
				// 2 cases are available:
				// 1) the unzipping has stopped
				// 2) the software has already
				// 		been upgraded

				Log.d(TAG, "Debug In run, current version == new version");
				// get upzip file
				SharedPreferences spr = PreferenceManager
						.getDefaultSharedPreferences(context);
				// startDownload writes "not_found" before fetching anything, and tryUnzip replaces
				// it with the version after a successful unzip. So "not_found" means a download or
				// unzip was left unfinished.
				String v = spr.getString(DownloaderCommonCostants.UNZIP_DONE_SS, "not_found");

				if (v.equals("not_found") || compareVersion(config,v) ) {

					Log.d(TAG, "Debug In run, the unzip done file does not exitsts.");

					// to be sure that we've got everything

					if (configFileExists(mDataDir, DownloaderCommonCostants.DOWNLOADED_FILES)) {
						// A progress file means a multipart download was under way.
						// intersectDownloadedFiles removes finished parts from partFromXml so that
						// startDownload fetches only the remaining ones.
						Log.d(TAG, "Debug In run, check if i need to recover.");
						// if so, fill the fileDownloaded
						if (!intersectDownloadedFiles()) {
							Log.d(TAG, "Debug intersect is not empty..... check for errors");
							// in case of an error
							// than verify everything
							// by verify the this.FILE_NAME only.
							loadPartByName(config, fileDest);
						}
					} else {
						if (!DownloaderCommonCostants.getMultiPart()) {
							Log.d(TAG, "Debug no multipart");
							// For a single-part config there is no progress file. A complete
							// archive already on disk is verified and unpacked without any network
							// access.
							if (configFileExists(mDataDir, fileDest)) {
								Log.d(TAG, "Debug dest file exitst");
								File destFile = new File(mDataDir,fileDest);
								
								// The length must match the declared size exactly. A shorter file
								// falls through to startDownload, where downloadPart resumes it
								// from its current length.
								if (destFile.isFile() && destFile.length() == fileSize) {
									short v2 = verify(fileMd5, fileDest);
									if (v2 == DownloaderCommonCostants.VERIFY_SUCCEED) {
										Log.d(TAG, "Debug check ok");
										short v3 = tryUnzip();
										if (v3 == DownloaderCommonCostants.UNZIP_SUCCEED) {
											Log.d(TAG, "Debug try unzip");
											downloadListener.onUnzipSucced("unzip succeed");
											return;
										}
										else if (v3 == DownloaderCommonCostants.UNZIP_ERROR) {
											downloadListener.onUnzipError("cannot unzip");
											return;
										}
										else {
											downloadListener.onUnzipInterrupted("back or stop button pressed exit");
											mHttpClient.close();
											return;
										}
									} else if (v2 == DownloaderCommonCostants.VERIFY_INTERRUPTED) {
										// The user stopped the verify. The listener is not told
										// here, because verify has already returned the interrupt
										// code.
										mHttpClient.close();
										return;
									} else {
										// A hash mismatch deletes the whole data directory,
										// including the version file, so the next run finds no
										// version and starts a fresh download.
										deleteAll(mDataDir);
										downloadListener.onVerifyFileError("hash not match");
										mHttpClient.close();
										return;
									}
								}
							}
						}
					}
				} else {
					// the current version has already been unzipped
					Log.d(TAG, "Debug In run, unzip done file exitsts");
					// The stored unzip marker holds a version, so the archive for this version was
					// already unpacked and nothing is downloaded.
					downloadListener.onUnzipSucced("ok");
					mHttpClient.close();
					return;
				}
			}
		}
		// just before starting the download
		// write some stuff

		// verify if there is enough space
		// to complete the operation
		if (checkSpace(config)) {
			// write config current file
			Log.d(TAG, "Debug just before writing the current version file. new value is" + Config.fileVersion);
			// The version is written before the download starts, so that a later run of the same
			// version takes the resume branch above instead of starting over.
			writeConfigFile(Config.fileVersion,mDataDir,DownloaderCommonCostants.CURRENT_VERSION);

			// if the space is available
			// and the version is different
			// start downloading
			int res = startDownload(config);
			
			// The error code goes into the message text. Any other result falls through to unzip,
			// including OK_START_DOWNLOAD.
			if (res == DownloaderCommonCostants.ERROR_START_DOWNLOAD
					|| res == DownloaderCommonCostants.VERIFY_ERROR) {
				downloadListener.onDownloadError("error, an error as occurred " + res);
				// clean all
				mHttpClient.close();
				return;
			} else if (res == DownloaderCommonCostants.VERIFY_INTERRUPTED) {
				downloadListener.onUnzipInterrupted("verify interrupted");
				// clean all
				mHttpClient.close();
				return;
			}

			// if everyting is ok. unzip the stuff
			short v = tryUnzip();
			if (v == DownloaderCommonCostants.UNZIP_SUCCEED)
				downloadListener.onUnzipSucced("unzip succeed");
			else if (v == DownloaderCommonCostants.UNZIP_ERROR)
				downloadListener.onUnzipError("cannot unzip");
			else
				downloadListener.onUnzipInterrupted("back or stop button pressed exit...");
		} else {
			downloadListener.onCheckSpaceError("not enough space availabe");
		}

		// clean
		mHttpClient.close();
	}

	// updates the config file
	private void loadPart(Config config) {

		// Walks every config file, but fileDest, fileMd5 and partFromXml are left pointing at the
		// last file. For example, a config with files a.zip and b.zip ends with fileDest set to
		// b.zip.
		for (Config.File file : config.file) {
			// A single-part file clears the global multipart flag. Nothing in this class sets the
			// flag back to true.
			if (file.part.size() == 1) {
				Log.d(TAG, "Debug the config is no multi part!");
				DownloaderCommonCostants.setMultiPart(false);
			}
			// reads the part associates
			// to the file
			partFromXml = new LinkedHashSet<String>();

			for (Config.File.Part p : file.part) {
				partFromXml.add(p.src);
			}

			fileFromXml.put(file.dest, partFromXml);
			fileDest = file.dest;
			fileMd5 = file.md5;
		}
	}

	/**
	 * Replaces partFromXml with the parts of the file whose dest matches, ignoring case. If
	 * nothing matches, partFromXml keeps its previous set, and fileFromXml is left unchanged.
	 */
	private void loadPartByName(Config config, String dest) {
		for (Config.File file : config.file) {

			if (dest.equalsIgnoreCase(file.dest)) {
				Log.d(TAG, "Debug in loadPartByName.. dest fils is" + dest);

				partFromXml = new LinkedHashSet<String>();
				for (Config.File.Part p : file.part) {
					partFromXml.add(p.src);
				}
			}
		}

	}

	/*
	 * Steps: 1) if the file exits 2) intersect part in xml and declared as dowloaded.
	 * 
	 * get the bytes from the downloaded file
	 * in the .downloadedFiles.
	 */
	public boolean intersectDownloadedFiles() {

		// Returns false when the progress file cannot be read, and also when every part is
		// recorded but the destination file is gone. In both cases run() reloads the full part
		// list.
		boolean result = true;
		File tmp = new File(mDataDir, DownloaderCommonCostants.DOWNLOADED_FILES);
		// Without a progress file, the map keeps whatever it already holds in memory, which is
		// empty on a fresh instance.
		if (tmp.exists()) {

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(tmp);
			} catch (FileNotFoundException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			}

			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(fis);
			} catch (StreamCorruptedException e1) {
				downloadListener.onIntersectDownloadedFile(e1.getMessage());
				return false;
			} catch (IOException e2) {
				downloadListener.onIntersectDownloadedFile(e2.getMessage());
				return false;
			}

			try {
				// The cast only holds for the LinkedHashMap that downloadPart serializes. A
				// LinkedHashMap is needed because its order is what makes the last value the
				// resume offset.
				fileDownloaded = (LinkedHashMap) ois.readObject();
			} catch (OptionalDataException e3) {
				downloadListener.onIntersectDownloadedFile(e3.getMessage());
				return false;
			} catch (ClassNotFoundException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			} catch (IOException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			}

			try {
				ois.close();
			} catch (IOException e) {
				downloadListener.onIntersectDownloadedFile(e.getMessage());
				return false;
			}
		}

		Set<String> fileDowloadedKeysSet = fileDownloaded.keySet();
		Collection<Long> fileDownloadedValues = fileDownloaded.values();
		Long[] longValues = new Long[fileDownloadedValues.size()];
		fileDownloadedValues.toArray(longValues);

		// now i should intersect what i have saved in the
		// .downloadedFiles with the file i read from the xml.

		Iterator<String> itr = fileDowloadedKeysSet.iterator();

		// Every part URL already recorded is dropped from the part set. Recorded URLs that are not
		// in the config are ignored.
		while (itr.hasNext()) {
			String key = itr.next();
			if (partFromXml.contains(key))
				partFromXml.remove(key);
		}

		Log.d(TAG, "Debug check if partFromXml is empty: " + partFromXml.isEmpty());

		if (partFromXml.isEmpty()
				&& !configFileExists(mDataDir, fileDest)) {
			Log.d(TAG, "Debug OMG, the dest file does not exist. Clearing what i need to clear.. sorry dude..!");
			// The progress log is useless without the file it describes, so it is deleted and the
			// counters are reset. The caller then re-downloads every part.
			deleteFile(mDataDir, DownloaderCommonCostants.DOWNLOADED_FILES);
			resetCounter();
			result = false;
		} else {
			// Values are cumulative. Parts of 100 and 50 bytes are stored as 100 and then 150, so
			// the download resumes at offset 150. fileSize must be non-zero for the percentage
			// below.
			byteCorrectyWritten = (longValues.length > 0 ? longValues[(longValues.length - 1)] : 0);
			totalBytesDownloaded = byteCorrectyWritten;
			Log.d(TAG, "Debug byteCorretWritten " + byteCorrectyWritten);
			Log.d(TAG, "Debug totalBytesDownloaded " + totalBytesDownloaded);
			downloadListener.notifyProgress((int)(byteCorrectyWritten * 100 / fileSize));
		}

		return result;
	}

	private long retrieveSpaceOnSD() {
		File sdcard = Environment.getExternalStorageDirectory();
		StatFs statfs = new StatFs(sdcard.getAbsolutePath());
		// Multiplies as long to avoid int overflow. For example, 1,000,000 blocks of 4096 bytes is
		// 4,096,000,000 bytes, which is larger than Integer.MAX_VALUE.
		long availableSpace = (long) statfs.getAvailableBlocks()
				* statfs.getBlockSize();
		return availableSpace;
	}

	/**
	 * Returns true as soon as one config file fits in the free space. Files that do not fit are
	 * reported and skipped, and fileSize is left at the size of the last file examined.
	 */
	public boolean checkSpace(Config config) {
		long availableSpace = retrieveSpaceOnSD();

		for (Config.File f : config.file) {
			fileSize = f.getSize();
			Log.d(TAG, "Verify space available "	+ toMega(availableSpace));
			Log.d(TAG, "Verify space required "	+ toMega(fileSize));

			// simple check
			if (availableSpace < fileSize) {
				downloadListener.onCheckSpaceError("no space available");
				continue;
			}

			allocateSpace(f);
			// just return true if we have at least
			// space for download one file.
			// next checks will be done while unziping
			return true;
		}
		return false;
	}

	private boolean checkSpace(long size) {
		long availableSpace = retrieveSpaceOnSD();
		if (availableSpace > size)
			return true;

		return false;
	}

	// reserves nothing
	private void allocateSpace(Config.File f) {
	}

	/**
	 * Reads the version file in mDataDir named fileName and compares it numerically with
	 * Config.fileVersion. It returns false when the file is missing, unparsable, or at least as
	 * new.
	 */
	public boolean compareVersion(Config config,String fileName) {
		// getting version
		boolean result = false;
		byte[] version = new byte[8];

		if (configFileExists(mDataDir, fileName)) {

			FileInputStream is = null;
			try {
				is = new FileInputStream(new File(mDataDir, fileName));
			} catch (FileNotFoundException e1) {
				downloadListener.onCompareVersionError(e1.getMessage());
			}
			try {
				// Each read refills the buffer from index 0, so a file of up to 8 bytes ends up as
				// its text followed by zero bytes. For example, "1.2" becomes "1.2" plus five NUL
				// bytes, and parseDouble's trimming turns that back into 1.2.
				while (is.read(version) > 0)
					;
				closeStream(is);
			} catch (IOException e) {
				downloadListener.onCompareVersionError(e.getMessage());
			}

			String tmp = new String(version);
			double current;
			try {
				current = Double.parseDouble(tmp);
			} catch (NumberFormatException e) {
				return result;
			}
			if(Config.fileVersion == null) 
				return false;
			double configVersion = new Double(Config.fileVersion);

			Log.d(TAG, "Version in checkverision.. current " + current + " config version " + configVersion);

			// For example, a stored 1.2 against a config 1.3 gives true, which means a newer
			// version is available.
			if (current < configVersion)
				result = true;
		}

		return result;
	}

	public int startDownload(Config config) {
		Log.d(TAG, "Downloader starting downloader");
		downloadListener.onDownloadStart("starting download");

		// create the Digest
		MessageDigest digest = createDigest();

		SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(context);
		// Clears the unzip marker before anything is fetched, so a run that stops partway is
		// recognised next time as unfinished.
		spr.edit().putString(DownloaderCommonCostants.UNZIP_DONE_SS, "not_found").commit();
		for (Config.File f : config.file) {
			fileSize = f.getSize();
			fileMd5 = f.md5;
			fileDest = f.dest;

			File tmp = new File(mDataDir, fileDest);
			
			for (Config.File.Part p : f.part) {
				// Only parts still in partFromXml are fetched, which is how parts already
				// downloaded in an earlier run are skipped.
				if (partFromXml.contains(p.src)) {
					if (downloadPart(p.src, tmp, p.md5, p.size, digest) == DownloaderCommonCostants.ERROR_DOWNLOAD_PART) {
						return DownloaderCommonCostants.ERROR_START_DOWNLOAD;
					}
				}
			}

			downloadListener.onDownloadSucceed("download ok");

			// every part of this file has been downloaded
			// now verify it.
			int ckf = verifyFile(f);

			if (ckf == DownloaderCommonCostants.VERIFY_ERROR) {
				// A failed whole-file hash wipes the data directory, so the next run starts from
				// nothing.
				deleteAll(mDataDir);
				resetCounter();
				return DownloaderCommonCostants.VERIFY_ERROR;
			} else if (ckf == DownloaderCommonCostants.VERIFY_INTERRUPTED) {
				Log.d(TAG, "Verify file verified. ");
				return DownloaderCommonCostants.VERIFY_INTERRUPTED;
			}
		}

		Log.d(TAG, "Downloader end downloader");
		return DownloaderCommonCostants.OK_START_DOWNLOAD;
	}

	private int downloadPart(String url, File dest, String md5, long size,
			MessageDigest digest) {

		boolean isMultiPartFile = DownloaderCommonCostants.getMultiPart();
		// Counts down from TRIES. On the last attempt, retryAttempt is 1, which is when a failure
		// becomes final.
		for (int retryAttempt = DownloaderCommonCostants.TRIES; retryAttempt > 0; retryAttempt--) {

			Log.e(TAG, "Debug retryAttempt " + retryAttempt);
			InputStream is = null;

			// resume a single part file from its current length
			if (dest.exists() && dest.isFile() && !isMultiPartFile) {
				Log.d(TAG, "Debug the config file is no multipart");
				totalBytesDownloaded = byteCorrectyWritten = dest.length();
				is = get(url, byteCorrectyWritten, fileSize);

				downloadListener.notifyProgress((int)(totalBytesDownloaded * 100 / Math.max(1, fileSize)));
			} else
				is = get(url, 0, -1);

			// if failed retry download,
			// give up after the last attempt
			if (is == null) {
				if (retryAttempt == 1)
					return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
				continue;
			}

			// openOutput does not truncate the file, so bytes beyond the new write range from an
			// earlier attempt stay on disk.
			RandomAccessFile os = openOutput(dest);

			if (os == null) {
				return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
				// exit in this case, no sense on trying
				// download anything
			}

			int byteWritten = 0;

			byteWritten = downloadStream(is, os, byteCorrectyWritten, digest);
			// on a stream error retry, give up after the last attempt
			if (byteWritten == DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM) {
				Log.d(TAG, "Debug error daownload stream");
				// clean
				closeStream(is);
				closeStream(os);
				// The hash of a partly read part is discarded, so the retry starts hashing from
				// scratch.
				if (digest != null)
					digest.reset();

				if (retryAttempt == 1)
					return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
				continue;
			} else if (byteWritten == DownloaderCommonCostants.DOWNLOAD_EXCEED) {
				return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
			}


			// getHash also resets the digest, leaving it clean for the next part.
			String hash = getHash(digest);
			
			Log.d(TAG, "Hash hash " + hash);
			if (md5 != null && isMultiPartFile) {
				// otherwise compute the md5 and
				// check it with the one provided.
				Log.d(TAG, "Seek md5.. " + md5);
				if (!hash.equals(md5)) {
					if (retryAttempt == 1)
						return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
					continue;
				}
				// The write offset moves forward only after the part's hash matches. A failed part
				// is rewritten at the same offset on the next attempt.
				byteCorrectyWritten += byteWritten;
				// at this point we know the file has been
				// downloaded correctly
				fileDownloaded.put(url, byteCorrectyWritten);

				// The whole map is rewritten after every part, so a crash loses at most the part
				// that was being fetched.
				FileOutputStream file= null;
				try {
					file = new FileOutputStream(new File(mDataDir,
							DownloaderCommonCostants.DOWNLOADED_FILES), false);
				} catch (FileNotFoundException e) {
					return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
				}
				ObjectOutputStream oos;
				try {
					oos = new ObjectOutputStream (file);
					oos.writeObject(fileDownloaded);
					oos.flush();
					oos.close();
				} catch (IOException e) {
					return DownloaderCommonCostants.ERROR_DOWNLOAD_PART;
				}
				
				downloadListener.onDownloadPartSucceed("inside download part! " + url + " fetched");
				return DownloaderCommonCostants.OK_DOWNLOAD_PART;
			} else {
				// without an md5 to check, the size
				// tells if the file is complete
				if (size == dest.length() && dest.exists() && dest.isFile()) {
					return DownloaderCommonCostants.OK_DOWNLOAD_PART;
				}
				continue;
			}
		}

		// Reached only after every attempt failed the size check. The caller still gets OK, and
		// the whole-file verify in startDownload decides the outcome.
		return DownloaderCommonCostants.OK_DOWNLOAD_PART;
	}

	/**
	 * Returns the number of bytes written during this call, or one of the negative-style status
	 * codes. It closes both streams whatever the outcome.
	 */
	private int downloadStream(InputStream is, RandomAccessFile os, long size,
			MessageDigest digest) {

		int progress = 0, tmpProgess = 0, bytesRead = 0, counter = 0;
		int byteWritten = 0;
		
		Log.i(TAG, "Download strem in download stream " + size);
		try {
			// Writing starts at the given offset. RandomAccessFile allows seeking past the current
			// end of the file.
			os.seek(size);
		} catch (IOException e) {
			downloadListener.onDownloadStreamError(e.getMessage());
		}
		Long start, stop, intervall, speed = null;
		start = System.currentTimeMillis();

		try {
			// Callers pass a non-null stream, so the loop ends only through one of its returns:
			// end of stream, a read error, an interruption or an overrun.
			while (is != null) {
				try {
					bytesRead = is.read(mBufferIO);
				} catch (IOException e) {
					Log.d(TAG, "Download strem cannot read from the socket! retryAttempt");
					return DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM;
				}

				// means the stream has ended
				if (bytesRead < 0) {
					return byteWritten;
				}

				// check if the user has interrupt the service
				if (Thread.interrupted() || DownloaderCommonCostants.isInterrupted) {
					Log.i(TAG, "INFO The thred was interupted");
					mHttpGet.abort();
					return DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM;
				}

				byteWritten += bytesRead;
				totalBytesDownloaded += bytesRead;
				counter += bytesRead;

				if (digest != null) {
					updateDigest(digest, bytesRead);
				}
				
				try {
					os.write(mBufferIO, 0, bytesRead);
				} catch (IOException e) {
					e.printStackTrace();
				}

				tmpProgess = progress;
				// Progress is capped at 100. Math.max guards against a zero size, for example
				// while the config is being downloaded before fileSize is known.
				progress = (int) Math.min(100, totalBytesDownloaded * 100 / Math.max(1, fileSize));
				
				
				if (fileSize != 0) {
					int checkProgress = (int) (totalBytesDownloaded * 100 / Math.max(1, fileSize));
					
					// Stops once the data exceeds the declared size by more than 10 percent. For
					// example, with fileSize 1000, 1101 bytes gives 110 and continues, while 1110
					// bytes gives 111 and aborts.
					if (checkProgress > 110) {
						Log.e(TAG, "Debug oops that's embarrassing... " + checkProgress + "%");
						deleteAll(mDataDir);
						return DownloaderCommonCostants.DOWNLOAD_EXCEED;
					}
					
					// Reports only when the whole-number percentage goes up, so the listener gets
					// at most about 100 progress calls per file.
					if ((progress - tmpProgess) > 0
							&& (progress - tmpProgess) <= 100) {
						Log.d(TAG, "FILE_SIZE progress " + progress);
						downloadListener.notifyProgress(progress);
						stop = System.currentTimeMillis();
						intervall = stop - start;
						// Bytes per millisecond is roughly KB/s. For example, 65536 bytes in 200
						// ms gives 327.
						speed = counter / Math.max(1, intervall);

						Log.d(TAG, "Debug speed " + speed + "KB/s");
						downloadListener.notifySpeed(speed);
						start = System.currentTimeMillis();
						counter = 0;
					}
				}
			}
			Log.i(TAG, "Download strem error input stream is null");
			return DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM;
		} finally {
			closeStream(is);
			closeStream(os);
		}
	}

	/**
	 * Close errors are swallowed so that cleanup never hides the result the caller is about to
	 * return.
	 */
	public void closeStream(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	public void closeStream(RandomAccessFile stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	private InputStream get(String url, long offset, long expected) {
		Log.d(TAG, "Debug Get " + url);

		HttpParams params = mHttpClient.getParams();
		// The 30-second timeouts are written into the shared client's parameters and apply to
		// every request that follows.
		HttpConnectionParams.setSoTimeout(params, 30000);
        HttpConnectionParams.setConnectionTimeout(params, 30000);

		mHttpClient.setHttpRequestRetryHandler();

		mHttpGet = new HttpGet();
		URI uri = null;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			// A malformed URL returns null, which downloadPart and download treat as a failed
			// attempt.
			return null;
		}

		mHttpGet.setURI(uri);

		int expectedStatusCode = HttpStatus.SC_OK;
		mHttpGet.setParams(params);

		HttpResponse response;

		try {
			if (offset > 0) {
				// For example, offset 5000 with expected 20000 produces "bytes= 5000-20000", and
				// the reply must then be 206 Partial Content.
				String startFrom = "bytes= " + offset + "-";
				if (expected >= 0) {
					startFrom += expected;
				}
				Log.d(TAG, "Get_Config offset > 0! download from " + startFrom);
				mHttpGet.addHeader("Range", startFrom);
				expectedStatusCode = HttpStatus.SC_PARTIAL_CONTENT;
			}
			response = mHttpClient.execute(mHttpGet);
		} catch (Exception e) {
			downloadListener.onGetError(e.getMessage());
			return null;
		}

		long readFrom = 0;
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == expectedStatusCode) {
			// expected status, nothing to skip
		} else if (statusCode == HttpStatus.SC_OK
				&& expectedStatusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			// The server ignored the Range header and sent the whole body with 200. The resume
			// offset is skipped so the stream still begins at the resume point.
			readFrom = offset;
			Log.d(TAG, "Get_Config skip " + readFrom + "bytes");
		} else {
			Log.d(TAG, "Get_Config error.. expectedStatusCode is not what's expected");
			// Any other status aborts the request and returns null, so the caller retries.
			mHttpGet.abort();
			return null;
		}
		Log.d(TAG, "Debug file correctly retrive.. opening stream");

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		try {
			is = entity.getContent();
			if (readFrom > 0)
				is.skip(readFrom);
		} catch (IllegalStateException e) {
			downloadListener.onGetError(e.getMessage());
			return null;

		} catch (IOException e) {
			downloadListener.onGetError(e.getMessage());
			return null;
		}
		return is;
	}

	public Config getConfig() {

		Config localConfig = null;
		Log.d(TAG, "Get_Config Getting Config");

		// check first if exists the dir
		if (!mDataDir.exists()) {
			Log.d(TAG, "Get_Config creating directory " + mDataDir);
			mDataDir.mkdirs();
			mDataDir.mkdir();
			Log.d(TAG, "Get_Config directory created "
					+ mDataDir.exists());
		}

		String url = DownloaderCommonCostants.getUrl();

		String deviceId = ApplicationCommonCostants.getDeviceId();

		// The config URL is the base URL with the device id appended directly, with no separator
		// added.
		String finalUrl = url + deviceId;

		File tmpxml = download(finalUrl, DownloaderCommonCostants.LOCAL_CONFIG_FILE, null,null);

		if (tmpxml == null) {
			Log.d(TAG, "Get_Config tmpxml error");
		} else {
			FileInputStream is = null;
			try {
				is = new FileInputStream(tmpxml);
			} catch (FileNotFoundException e1) {
				return localConfig;
			}

			try {
				// Any parse failure yields null, which run() reports as a config error.
				localConfig = DownloaderXmlHandler.parse(is);
			} catch (Exception e) {
				return localConfig;
			}
			Log.d(TAG, "Get_Config Config retrieved");
		}

		return localConfig;
	}

	private File download(String url, String dst, String md5,
			MessageDigest digest) {

		File dest = new File(mDataDir, dst);
		
		// Always deletes LOCAL_CONFIG_FILE, whatever dst is, before the three attempts.
		deleteFile(mDataDir, DownloaderCommonCostants.LOCAL_CONFIG_FILE);
		int retry = 3;
		while (retry > 0) {
			RandomAccessFile os = openOutput(dest);

			if (os == null) {
				Log.d(TAG, "DOWNLOAD os null");
				--retry;
				if (retry > 0) {
					continue;
				}

				dest = null;
				break;
			}

			InputStream is = get(url, 0, -1);

			// if failed retry download
			if (is == null) {
				--retry;
				if (retry > 0) {

					continue;
				}

				dest = null;
				break;
			}

			// Offset 0 and no digest. Anything other than a stream error, including an overrun
			// code, counts as success.
			if (downloadStream(is, os, 0, null) != DownloaderCommonCostants.ERROR_DOWNLOAD_STREAM) {

				return dest;
			}

			--retry;

			if (retry > 0) {

				continue;
			}

			dest = null;
			break;
		}

		return dest;
	}

	private RandomAccessFile openOutput(File dst) {
		RandomAccessFile os = null;

		try {
			// Mode "rw" creates a missing file and keeps an existing one's contents untouched.
			os = new RandomAccessFile(dst, "rw");
		} catch (FileNotFoundException e) {
			downloadListener.onOpenOutputError("eeee");
		}

		return os;
	}

	private String getHash(MessageDigest digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Writes two lowercase hex digits per byte, masked with 0xf so negative bytes work.
			// For example, -1 becomes "ff" and 10 becomes "0a", giving 32 characters for an MD5
			// digest.
			sb.append(Integer.toHexString((b >> 4) & 0xf));
			sb.append(Integer.toHexString((b >> 0) & 0xf));
		}
		return sb.toString();
	}

	/**
	 * bytes must not exceed the buffer length. A full buffer is hashed whole, and a shorter count
	 * hashes only the leading bytes.
	 */
	private void updateDigest(MessageDigest d, long bytes) {
		if (mBufferIO.length == bytes) {
			d.update(mBufferIO);
		} else {
			d.update(mBufferIO, 0, (int) bytes);
		}
	}

	private MessageDigest createDigest() {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			downloadListener.onCreateDigestError(e.getMessage());
			digest = null;
		}
		return digest;
	}

	private short verifyFile(Config.File f) {
		downloadListener.onVerifyStart("starting verifiy");
		Log.d(TAG, "Verify file size " + fileSize + " file md5 " + fileMd5);
		// Uses the fileMd5 field, not f.md5. startDownload sets the field from f just before this
		// call, so the two are the same there.
		return verify(fileMd5, f.dest);
	}

	private short verify(String md5, String name) {
		downloadListener.onVerifyStart("start verify");
		// create an update the digest
		MessageDigest digest = createDigest();

		File dest = new File(DownloaderCommonCostants.mDataPath, name);

		int progress = 0;
		long tmpProgress = 0, keepProgressTrack = 0;
		short result = DownloaderCommonCostants.VERIFY_ERROR;
		RandomAccessFile is = null;
		try {
			is = new RandomAccessFile(dest, "r");
		} catch (FileNotFoundException e2) {
			return result;
		}

		// Hashes at most fileSize bytes. With fileSize 0 the loop never runs, and the result is
		// the hash of empty input.
		long bytesToRead = this.fileSize;
		Log.d(TAG, "Verify bytesToRead " + bytesToRead);
		while (bytesToRead > 0) {
			int bytesRead;
			try {
				bytesRead = is.read(mBufferIO, 0, CHUNK_LEN);
			} catch (IOException e1) {
				return result;
			}

			if (DownloaderCommonCostants.isInterrupted) {
				return DownloaderCommonCostants.VERIFY_INTERRUPTED;
			}
			// Hitting end of file before fileSize bytes ends the loop, so the hash then covers a
			// shorter input and will not match.
			if (bytesRead < 0) {
				break;
			}

			// Caps the last chunk at the bytes still expected. For example, with fileSize 40000
			// the first read hashes 32768 bytes and the second hashes only 7232, even if more
			// bytes were read.
			if (bytesRead < bytesToRead) {
				updateDigest(digest, bytesRead);
			} else {
				updateDigest(digest, bytesToRead);
			}

			bytesToRead -= bytesRead;

			tmpProgress = progress;
			keepProgressTrack += bytesRead;
			progress = (int) (100 * keepProgressTrack / this.fileSize);
			if ((progress - tmpProgress) > 0) {
				Log.d(TAG, "FILE_SIZE progress " + progress);
				downloadListener.notifyProgress(progress);
			}
		}

		String hash = getHash(digest);

		Log.d(TAG, "Verify the computed hash is " + hash + "the md5 is " + md5);

		// The comparison is case-sensitive and getHash produces lowercase, so the config's md5
		// must also be lowercase hex.
		if (hash.equals(md5)) {
			downloadListener.onVerifySucceed("done");
			result = DownloaderCommonCostants.VERIFY_SUCCEED;
		} else {
			downloadListener.onVerifyError("hash error");
			result = DownloaderCommonCostants.VERIFY_ERROR;
		}

		return result;
	}

	/**
	 * Replaces the file's contents with the string's bytes in the platform default charset.
	 * compareVersion later reads back at most 8 of those bytes.
	 */
	public void writeConfigFile(String toBeWritten, File mDataDir,
			String fileName) {
		File tmpFileVersion = new File(mDataDir, fileName);

		try {
			FileOutputStream writeVersion = new FileOutputStream(
					tmpFileVersion);
			writeVersion.write(toBeWritten.getBytes());
			writeVersion.close();
		} catch (IOException e) {
			downloadListener.onWriteConfigFileError(e.getMessage());
		}
	}

	/**
	 * True for any existing entry with that name, whether it is a file or a directory.
	 */
	public boolean configFileExists(File mDataDir, String fileName) {
		File tmpFileVersion = new File(mDataDir, fileName);

		if (tmpFileVersion.exists())
			return true;

		return false;
	}

	/**
	 * Only totalBytesDownloaded is cleared, and byteCorrectyWritten keeps its value. The listener
	 * is told that progress and speed are back to zero.
	 */
	private void resetCounter() {

		totalBytesDownloaded = 0;
		downloadListener.notifySpeed(0);
		downloadListener.notifyProgress(0);
	}

	private long toMega(long number) {
		// Integer division, so 1.5 MiB is shown as 1.
		return number / (1024l * 1024l);
	}

	/**
	 * Makes two passes over the archive. The first sums entry sizes for the space check and
	 * reports per-entry progress, and the second extracts the files.
	 */
	public short unzip() {
		Log.d(TAG, "Unzip UNZIPING FILE");
		
		File destFile = new File(mDataDir, fileDest);
		totalBytesUnziped = 0;
		ZipInputStream zipCountStream = null;
		ZipInputStream zipExtractStream;
		FileInputStream fis = null;

		short extractResult = DownloaderCommonCostants.UNZIP_SUCCEED;

		ZipFile zipFile;
		int numOfEntry = 0;
		try {
			// The ZipFile is opened only to count entries, which gives the divisor for first-pass
			// progress.
			zipFile = new ZipFile(destFile);
			numOfEntry = zipFile.size();
			zipFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			fis = new FileInputStream(destFile);
		} catch (FileNotFoundException e1) {
			return DownloaderCommonCostants.UNZIP_ERROR;
		}

		zipCountStream = new ZipInputStream(
				new BufferedInputStream(fis));
		
		// check first how much space do I need
		ZipEntry zipEntryInput;
		downloadListener.onUnzipCheckSpace("checking space");
		int counter = 0, progress = 0;
		try {
			while ((zipEntryInput = zipCountStream
					.getNextEntry()) != null) {

				if (zipEntryInput.isDirectory()) {
					// Each directory entry is counted as 4096 bytes of needed space.
					totalUnzipped += 4096;
					counter++;
					downloadListener.notifyProgress(counter * 100 / numOfEntry);
					continue;
				}

				totalUnzipped += zipEntryInput.getSize();
				counter++;
				progress = counter * 100 / numOfEntry;

				Log.d(TAG, "Unzip progress in diff " + progress);
				downloadListener.notifyProgress(progress);

				Log.d(TAG, "Debug calculating space!");
				if (DownloaderCommonCostants.isInterrupted) {
					return DownloaderCommonCostants.UNZIP_INTERRUPTED;
				}
			}
		} catch (IOException e) {
			downloadListener.onUnzipError(e.getMessage());
		}

		Log.d(TAG, "Unzip the unzipped file dimension is " + totalUnzipped);
		try {
			closeStream(zipCountStream);
			closeStream(fis);

			// A ZipInputStream cannot rewind, so the archive is reopened for the extraction pass.
			fis = new FileInputStream(destFile);
		} catch (IOException e) {
			downloadListener.onUnzipError(e.getMessage());
		}

		if (!checkSpace(totalUnzipped)) {
			downloadListener.onCheckSpaceError("Not enough storage is available to complete this operation");
			return DownloaderCommonCostants.UNZIP_ERROR;
		}
	
		
		downloadListener.onUnzipStart("starting download");
		
		zipExtractStream = new ZipInputStream(
				new BufferedInputStream(fis));

		// extract all here
		ZipEntry zipEntry;

		try {
			while ((zipEntry = zipExtractStream.getNextEntry()) != null) {
				Log.d(TAG, "Unzip " + zipEntry.getName());
				if (zipEntry.isDirectory()) {
					// mkdirs also creates
					// the missing parent directories
					File tmpOut = new File(mDataDir,zipEntry.getName());
					// Canonical paths catch entry names such as "../x" that would land outside the
					// data directory. Those entries are skipped.
					if (!isInsideDir(mDataDir, tmpOut)) {
						Log.d(TAG, "Unzip skipping " + zipEntry.getName());
						continue;
					}
					if (!tmpOut.exists()) {
						if (!tmpOut.mkdirs()) {
							Log.d(TAG, "Unzip error creating " + zipEntry.getName());
							// A directory that cannot be created stops extraction, and
							// extractResult keeps whatever value it had from the last file.
							break;
						}
					} else {
						Log.d(TAG, "Unzip file already exists.. " + zipEntry.getName());
					}
					continue;
				}

				extractResult = extractEntry(mDataDir,zipExtractStream , zipEntry);
				// Extraction stops at the first entry that does not report success, and that code
				// is returned.
				if (extractResult != DownloaderCommonCostants.UNZIP_SUCCEED)
					break;
			}
		} catch (IOException e1) {
			downloadListener.onUnzipError(e1.getMessage());
			return DownloaderCommonCostants.UNZIP_ERROR;
		}

		try {
			zipExtractStream.close();
		} catch (IOException e) {
			downloadListener.onUnzipError(e.getMessage());
		}

		return extractResult;
	}

	private boolean isInsideDir(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator is appended so that a sibling such as "/data/app2" does not count as
		// inside "/data/app".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Copies the current entry until the stream reports -1 at the entry's end. Skipped entries
	 * count as successes, so one skipped name never aborts the whole archive.
	 */
	public short extractEntry(File workingDirectory, ZipInputStream zis,ZipEntry entry) {

		int BUFFER = 32 * 1024;
		BufferedOutputStream bos;
		int count, progress = 0, tmpProgress = 0;
		byte data[] = new byte[BUFFER];

		try {
			File entryFile = new File(workingDirectory, entry.getName());
			if (!isInsideDir(workingDirectory, entryFile)) {
				Log.d(TAG, "Unzip skipping " + entry.getName());
				return DownloaderCommonCostants.UNZIP_SUCCEED;
			}
			// Parents are created here because an archive may list files without listing their
			// directory entries.
			entryFile.getParentFile().mkdirs();

			FileOutputStream os;
			os = new FileOutputStream(entryFile);

			bos = new BufferedOutputStream(os);
			while ((count = zis.read(data, 0, BUFFER)) != -1) {
				if (DownloaderCommonCostants.isInterrupted) {
					return DownloaderCommonCostants.UNZIP_INTERRUPTED;
				}
				totalBytesUnziped += count;
				bos.write(data, 0, count);
				tmpProgress = progress;

				// totalUnzipped is the first-pass total and must be non-zero. Entries whose size
				// was counted as 4096 or as their declared size determine the scale.
				progress = (int) (totalBytesUnziped * 100 / totalUnzipped);

				if ((progress - tmpProgress) > 0) {
					Log.d(TAG, "Unzip progress in diff " + progress);
					downloadListener.notifyProgress(progress);
				}
			}
		} catch (IOException e) {
			downloadListener.onExtractEntryError(e.getMessage());

			return DownloaderCommonCostants.UNZIP_ERROR;
		}

		try {
			bos.close();
		} catch (IOException e) {
			downloadListener.onExtractEntryError(e.getMessage());
		}

		return DownloaderCommonCostants.UNZIP_SUCCEED;
	}

	public void listFiles(File f) {
		if (f.isDirectory()) {
			// Recurses before logging, so children are logged before their directory.
			for (File file : f.listFiles()) {
				listFiles(file);
			}
		}

		Log.d(TAG, "LIST FILES...  " + f.getName() + " size " + f.length());
	}

	public short tryUnzip() {

		short resultUnzip = unzip();
		// write the done
		if (resultUnzip == DownloaderCommonCostants.UNZIP_SUCCEED) {
			SharedPreferences spr = PreferenceManager.getDefaultSharedPreferences(context);
			// On success, the version is recorded both in preferences and in the UNZIP_DONE file.
			// run() uses the preference to skip work next time.
			spr.edit().putString(DownloaderCommonCostants.UNZIP_DONE_SS, Config.fileVersion).commit();
			writeConfigFile(Config.fileVersion, mDataDir, DownloaderCommonCostants.UNZIP_DONE);

			if (configFileExists(mDataDir, DownloaderCommonCostants.UNZIP_DONE)
					|| PreferenceManager.getDefaultSharedPreferences(context).getString(DownloaderCommonCostants.UNZIP_DONE_SS,"not_found").equalsIgnoreCase(Config.fileVersion)) {
				Log.d(TAG, "Debug In run, unzip done file exitsts");
				// now  remove all useless thing
				deleteFile(mDataDir, DownloaderCommonCostants.DOWNLOADED_FILES);
				deleteFile(mDataDir, fileDest);
			}
		}
		Log.d(TAG, "Debug tryUnzip result " + (int) resultUnzip);
		return resultUnzip;
	}

	private void deleteAll(File mDataDir) {

		Log.d(TAG, "Clean cleaaing up");
		if (mDataDir.exists() && mDataDir.isDirectory()) {
			// Children are deleted first because File.delete fails on a directory that is not
			// empty. The directory passed in is deleted last.
			for (File f : mDataDir.listFiles()) {
				Log.d(TAG, "Clean " + f.getName());
				Log.d(TAG, "Clean " + f.getParent());
				deleteAll(f);
			}
		}
		mDataDir.delete();

	}

	private void deleteFile(File mDataDir, String fileName) {
		Log.d(TAG, "Clean " + fileName);

		// Searches depth-first for an exact name match. Within one directory it stops after
		// deleting a direct child, but a match found inside a subdirectory does not stop the
		// parent's scan.
		if (mDataDir.isDirectory()) {
			for (File file : mDataDir.listFiles()) {
				if (fileName.equals(file.getName())) {
					Log.d(TAG, "Clean (Before delete) file: " + file.getName() + " exits: " + file.exists());
					file.delete();
					Log.d(TAG, "Clean (After delete) file: " + file.getName()	+ " exits: " + file.exists());
					return;
				}
				deleteFile(file, fileName);
			}
		}
	}
}
