/*
 * Downloads a region of 10 m wind GRIB data from the NOAA GFS filter service and reports progress
 * to a listener through a Handler. setModel fixes the area centre, base date and issue hour, and
 * must run before anything else. startUpdate then queues a HEAD check. On a 200 reply,
 * startFirstDownload fetches the current three-hour slot, and its completion queues N_FILES more
 * downloads on a pool of N_WORKER threads. The worker threads and the Handler callbacks share the
 * counter c and the flags mError, mInterrupted and mIsLoaded. stopDownload sets mInterrupted and
 * tears down the pool; setModel rebuilds it. When the check fails, checkOldGribAndNotify decides
 * between reporting older stored data and reporting an error.
 */
package it.brinotor.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.talbenor.utils.HttpConnectionHelper;
import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.GribData;
import it.brinotor.nativelib.NavManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

public class WindModel {

	private static final String tmpFolderPath=ApplicationCommonPaths.appPath;
	private static final int N_WORKER = 4;
	private static final int N_FILES = 25;
	private static final int side = 2000000; // lato maskera in mercatrici
	private static final String TAG = "WindModel";
	private static final String PREFNAME = "WINDMODELPREFERENCES";
	private static final String LASTMODELDATE = "MODELDATE";
	/**
	 * Centre of the model area in Mercator metres; the area reaches 1,000,000 each way from it, so
	 * the square box used by getUrlStr and checkModel has a 2,000,000 side.
	 */
	private int x, y; // posizione in mercatrici del centro dell'area del
						// modello

	private GribHour gribhour;
	private Calendar base;
	private String mFolder;

	private HttpClient mClient;
	private ModelEventListener mListener;
	private Handler mHandler;
	private boolean mError, mInterrupted, mIsLoaded;
	private ArrayList<Future<DownloadGribThread>> tasks;
	private boolean atLeastOneDownloaded;

	private Context mContext;

	/**
	 * Completed-download counter: the first file sets it to 1, each later file adds one under
	 * sync, and reaching N_FILES ends the batch.
	 */
	static int c = 0;

	private Object sync;
	private ExecutorService executorService;

	/**
	 * The Handler is bound to the thread that builds this object, so every listener callback
	 * posted through mHandler runs on that thread.
	 */
	public WindModel(ModelEventListener listener, Context context) {
		mContext = context;
		sync = new Object();
		mListener = listener;
		executorService = Executors.newFixedThreadPool(N_WORKER);
		mClient = HttpConnectionHelper.newIstance();
		mHandler = new Handler();
		tasks = new ArrayList<Future<DownloadGribThread>>();
		atLeastOneDownloaded = false;
	}

	// si passano tutti i parametri necessari allinizializzazione della classe
	public void setModel(int latp, int longp, Calendar _base, GribHour ghour) {
		x = latp;
		y = longp;
		base = (Calendar) _base.clone();
		gribhour = ghour;
		mFolder = tmpFolderPath + "/grib";
		File tmpfolder = new File(mFolder);
		if (!tmpfolder.exists()) {
			tmpfolder.mkdir();
		}
		mInterrupted = false;
		if (executorService.isShutdown()) {
			executorService = Executors.newFixedThreadPool(N_WORKER);
		}
		mError = false;
		mIsLoaded = false;
	}

	public synchronized GribData getData(int hour) {
		// Hours round down to a multiple of 3, e.g. hour 14 gives 12 and reads "newgrib12.grb";
		// the loader's return (null when absent is handled by checkOldGribAndNotify) is passed
		// straight through.
		String filename = String.format("%s/newgrib%02d.grb", mFolder, ((hour / 3) * 3));
		return GribData.loadFromFile(filename);
	}

	public Calendar getBaseTime() {
		return (Calendar) base.clone();
	}

	public boolean isLoaded() {
		return this.mIsLoaded;
	}

	private void cleanUp() {
		File folder = new File(mFolder);
		File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if(files[i].isFile()){
					files[i].delete();
				}
			}
		}
	}

	public boolean checkModel(MapInfos mapinfo) {
		boolean result = false;

		// At scales coarser than 1618 metres per pixel this never asks for a reload.
		if (mapinfo.metersPerPixel > 1618) {
			result = false;
		} else {
			// reload when the visible area leaves the model area
			result = result
					|| (x - 1000000) > mapinfo.getWest();
			result = result
					|| (x + 1000000) < mapinfo.getEast();
			result = result
					|| (y - 1000000) > mapinfo.getSouth();
			result = result
					|| (y + 1000000) < mapinfo.getNorth();
		}
		return result;
	}

	public String getFolder(){
		return mFolder;
	}
	
	private String getUrlStr(int phour) {
		// The top-left corner takes the larger y, so north is up in these coordinates.
		Point tl = new Point(x - 1000000, y + 1000000);
		Point br = new Point(x + 1000000, y - 1000000);
		Location tlp = NavManager.mMtoLatLong(tl);
		Location brp = NavManager.mMtoLatLong(br);
		// The box's longitudes, each rounded to whole degrees and moved into 0..360 below.
		long leftLon = Math.round(tlp.getLongitude());
		long rightLon = Math.round(brp.getLongitude());

		if (leftLon < 0) {
			leftLon += 360;
		}
		if (rightLon < 0) {
			rightLon += 360;
		}

		// A box across the 0/360 seam, e.g. left 350 and right 10, becomes 350..370 so the range
		// stays ascending.
		if (leftLon > rightLon) {
			rightLon += 360;
		}

		StringBuilder sb = new StringBuilder();

		// The forecast hour is padded to two digits, and the directory uses the base date plus the
		// issue hour; the month needs +1 because Calendar months start at 0.
		sb.append("http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_hd.pl")
				.append("?file=").append("gfs.t").append(gribhour.toString()).append("z.mastergrb2f")
				.append(String.format("%02d", phour))
				.append("&lev_10_m_above_ground=on").append("&var_UGRD=on")
				.append("&var_VGRD=on").append("&subregion=")
				.append("&leftlon=").append(leftLon).append("&rightlon=")
				.append(rightLon).append("&toplat=")
				.append(Math.round(tlp.getLatitude())).append("&bottomlat=")
				.append(Math.round(brp.getLatitude())).append("&dir=%2Fgfs.")
				.append(String.format("%04d%02d%02d%s", base.get(Calendar.YEAR),base.get(Calendar.MONTH)+1,
						base.get(Calendar.DATE),gribhour.toString()))
				.append("%2Fmaster");

		return sb.toString();
	}

	public void startUpdate(int phour, int attempt) {
		Log.d(TAG, "START UPDATE MODEL");
		// Only a HEAD check is queued here; attempt counts earlier tries so CheckGribThread can
		// stop retrying.
		CheckGribThread task = new CheckGribThread(getUrlStr(phour), attempt);
		executorService.execute(task);
	}

	public void startFirstDownload() {		
		// The first file is the current three-hour slot, e.g. 17:xx gives 15.
		int phour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 3 * 3;
		String filename = String.format("%s/newgrib%02d.grb", mFolder, 
				phour);
		String url = getUrlStr(phour);
		DownloadGribThread dtask = new DownloadGribThread(url, filename, true);
		Future<DownloadGribThread> f;
		try {
			// submit(Runnable) returns Future<?>, hence the cast; the futures are kept so
			// stopDownload can cancel them.
			f = (Future<DownloadGribThread>) executorService.submit((Runnable) dtask);
			this.tasks.add(f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void startDownloads() { // dati post prima immagine
		if(executorService.isShutdown()){
			return;
		}

		// Starts one slot past the first file: at 22:xx, temp gives hour 1, floored to 0, then 3,
		// 6 … up to 72 over the 25 files, names and forecast hours alike.
		Calendar temp = Calendar.getInstance();
		temp.add(Calendar.HOUR_OF_DAY, 3);
		int firsthour = temp.get(Calendar.HOUR_OF_DAY);

		for (int i = 0; i < N_FILES; i++) {
			firsthour = firsthour / 3 * 3;
			String filename = String.format("%s/newgrib%02d.grb", mFolder, firsthour);
			String url = getUrlStr(firsthour);
			DownloadGribThread dtask = new DownloadGribThread(url, filename,
					false);
			Future<DownloadGribThread> f;
			try {
				f = (Future<DownloadGribThread>) executorService.submit((Runnable) dtask);
				this.tasks.add(f);
				// Advances only after a successful submit, so a rejected task is not skipped to
				// the next slot.
				firsthour += 3;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void stopDownload() {
		// The flag comes first so running workers leave their read loops and queued tasks return
		// at once; cancel(false) removes only tasks that have not started.
		mInterrupted = true;
		executorService.shutdownNow();
		for (Future<DownloadGribThread> f : tasks) {
			f.cancel(false);
		}
		tasks.clear();
	}

	public interface ModelEventListener {
		public void onFirstLoaded(WindModel model);

		public void onDataLoaded(WindModel model);
		
		public void onFileLoaded(WindModel model);

		public void onDataError(WindModel model);

		public void onOldDataLoaded(WindModel model, Calendar modelDate);
	}

	private class CheckGribThread implements Runnable {

		/**
		 * With startUpdate(…, 0) as the entry point, up to eight retries follow the first check.
		 */
		private static final int MAX_ATTEMPTS = 8;
		private String mUrl;
		private int mAttempts;

		public CheckGribThread(String url, int attempts) {
			mUrl = url;
			mAttempts = attempts;
		}

		@Override
		public void run() {
			Log.d(TAG, "CheckGribThread");
			if (mInterrupted) {
				return;
			}
			HttpHead request = new HttpHead(mUrl);
			HttpResponse response = null;
			try {
				response = mClient.execute(request);
			} catch (InterruptedIOException e) {
				Log.e(TAG, "oops somethig went wrong... " + e);
				if (mInterrupted)
					return;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						checkOldGribAndNotify();
					}
				});
				mError = true;
				return;
			} catch (IOException e) {
				e.printStackTrace();
				
				mHandler.post(new Runnable() {					
					@Override
					public void run() {
						checkOldGribAndNotify();
					}
				});
				
				mError = true;
				return;
			}

			// A 200 reply starts the real download; any other status retries with the hour of day
			// six hours ago as forecast hour, and once attempts run out falls back to stored data.
			if (response != null) {
				if (response.getStatusLine().getStatusCode() == 200
						&& !mInterrupted) {
					startFirstDownload();
				} else {
					if (mAttempts < MAX_ATTEMPTS && !mInterrupted) {
						Calendar temp = Calendar.getInstance();
						temp.add(Calendar.HOUR_OF_DAY, -6);
						startUpdate(temp.get(Calendar.HOUR_OF_DAY),
								mAttempts + 1);
					} else {
						mHandler.post(new Runnable() {							
							@Override
							public void run() {
								mError = true;								
								checkOldGribAndNotify();
							}
						});	
					
					}
				}
			}
		}
	}

	private class DownloadGribThread implements Runnable {

		private String mUrl;
		private String dstF;
		private boolean mIsFirst;

		public DownloadGribThread(String url, String dstFileName,
				boolean isFirst) {
			mUrl = url;
			dstF = dstFileName;
			mIsFirst = isFirst;
		}

		@Override
		public void run() {
			Log.d(TAG, "DownloadGribThread");
			HttpResponse response = null;
			InputStream is = null;
			OutputStream os = null;

			try {
				if (mInterrupted) {
					return;
				}

				// Any old copy is deleted first, so an earlier file for this slot is gone even if
				// this request fails.
				byte[] buffer = new byte[8192];
				int read = 0;
				File dstFile = new File(dstF);
				if (dstFile.exists()) {
					dstFile.delete();
				}

				HttpGet request = new HttpGet(mUrl);
				response = mClient.execute(request);
				if (response.getStatusLine().getStatusCode() == 200) {
					is = response.getEntity().getContent();
					os = new BufferedOutputStream(new FileOutputStream(
							dstFile), buffer.length);
					while ((read = is.read(buffer)) > 0) {
						if (mInterrupted) {
							break;
						}
						os.write(buffer, 0, read);
					}
					// Runs on the Handler thread. The first file resets c to 1, notifies, and
					// launches the remaining batch. Each later file increments c, so the final
					// result fires when 24 of the 25 follow-up files have finished; mIsLoaded
					// keeps it from firing twice.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mIsFirst) {
								c = 1;
								atLeastOneDownloaded = true;
								mListener.onFirstLoaded(WindModel.this);
								mListener.onFileLoaded(WindModel.this);								
								startDownloads();
							} else {								
								mListener.onFileLoaded(WindModel.this);
								synchronized (sync) {
									c++;
									Log.d(TAG, "Task completi: "
											+ c);
									if (c >= N_FILES
											&& !mIsLoaded) {
										mIsLoaded = true;
										if (mError) {
											// An error seen by any file in the batch discards all
											// downloaded files instead of reporting success.
											cleanUp();
											mListener.onDataError(WindModel.this);
										} else {
											Calendar currcal = Calendar
													.getInstance();
											SharedPreferences sp = mContext
													.getSharedPreferences(
															PREFNAME, 0);
											// The completion time stored here is what
											// checkOldGribAndNotify later offers as the date of
											// older data.
											sp.edit()
													.putLong(LASTMODELDATE,
															currcal
																	.getTimeInMillis())
													.commit();

											mListener
													.onDataLoaded(WindModel.this);
										}

									}
								}
							}
						}
					});
				} else {
					reportDataError();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				reportDataError();
			} catch (InterruptedIOException e) {
				Log.e(TAG, "oops somethig went wrong... " + e);
				if (mInterrupted)
					return;
				reportDataError();
			} catch (IOException e) {
				e.printStackTrace();
				reportDataError();
			} finally {
				StreamUtils.close(os);
				StreamUtils.close(is);
			}
		}

		/**
		 * Posts cleanup and the error callback only when mError is not yet set; later failures
		 * that see it set post nothing.
		 */
		private void reportDataError() {
			if (!mError) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cleanUp();
						mListener.onDataError(WindModel.this);
					}
				});
			}
			mError = true;
		}
	}

	/**
	 * Loads the file for the current hour and takes its centre in Mercator metres from the lat/lon
	 * bounds, e.g. x from 4,000,000 to 6,000,000 gives 5,000,000. That data is offered only within
	 * 100,000 of the model centre on both axes and with a stored, non-zero completion time.
	 */
	private void checkOldGribAndNotify() {
		Calendar currcal = Calendar.getInstance();
		int phour = currcal.get(Calendar.HOUR_OF_DAY);
		GribData gd = getData(phour);
		if (gd == null) {
			cleanUp();
			mListener.onDataError(WindModel.this);
		} else {
			int midv, midh;
			Location tl = new Location("");
			tl.setLatitude(gd.latitude_start);
			tl.setLongitude(gd.longitude_start);
			Location br = new Location("");
			br.setLatitude(gd.latitude_end);
			br.setLongitude(gd.longitude_end);
			Point ptm = NavManager.latLongToMm(tl);
			Point pbr = NavManager.latLongToMm(br);
			midh = (ptm.x + ((pbr.x - ptm.x) / 2));
			midv = (ptm.y + ((pbr.y - ptm.y) / 2));
			if (Math.abs(x - midh) < 100000 && Math.abs(y - midv) < 100000) {
				SharedPreferences sp = mContext.getSharedPreferences(PREFNAME,
						0);
				Calendar modelcal = Calendar.getInstance();
				modelcal.setTimeInMillis(sp.getLong(LASTMODELDATE, 0));
				if (modelcal.getTimeInMillis() == 0) {
					mListener.onDataError(WindModel.this);
				} else {
					mListener.onOldDataLoaded(WindModel.this, modelcal);
				}
			} else {
				mListener.onDataError(WindModel.this);
			}
		}
	}

	/**
	 * Ore di emissione del modello grib.
	 */
	public enum GribHour {
		/**
		 * The value is the issue hour; toString pads it to two digits, e.g. SIX_AM gives "06" and
		 * TWELVE_PM gives "00", for the file name and directory in getUrlStr.
		 */
		SIX_AM(6), TWELVE_AM(12), SIX_PM(18), TWELVE_PM(0);

		private final int value;

		private GribHour(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		@Override
		public String toString() {
			return String.format("%02d", value);
		}
	}
}
