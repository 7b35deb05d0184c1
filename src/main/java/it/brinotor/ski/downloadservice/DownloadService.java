/*
 * Runs an Android service that, when it receives the charts action, starts one background thread.
 * That thread fetches two resort listings from the server, works out which resorts have changed
 * since their last recorded update, and downloads them. Depending on stored preferences and shared
 * flags, it either downloads at once or broadcasts the total size and waits until another
 * component sets the ThreeStateObject singleton to action or cancel. Five worker threads take
 * items from one shared vector under the sync lock, add to shared byte counters, and set
 * globalError on any failure. Progress, end, error and prompt events go out as local broadcasts,
 * and outcomes are kept in private shared preferences.
 */
package it.brinotor.ski.downloadservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.common.FileSystemUtils;
import it.brinotor.target.TargetCostants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import galberio.navnetwork.NavRemoteConfigurationManager;

public class DownloadService extends Service {

	/**
	 * Opened in onCreate; holds first-download, error, popup and per-resort last_update state
	 * across runs for both the thread and the workers.
	 */
	private SharedPreferences mPreferences;
	/**
	 * Preference key for the epoch milliseconds of the last fully successful download, written by
	 * process and read by isTimeToshownAlert; 0 means none recorded.
	 */
	public static final String LAST_SKI_UPDATE_DATE = "last_update_date";
	/**
	 * Key looked up in the remote configuration map; its value is parsed as a number of seconds.
	 */
	public static final String KEY_FOR_SKI_TIME_UPDATE = "ski_update_interval";
	public static final String DOWNLOADPROGRESSBROADCAST = "NAVDOWNLOADPROGRESS";
	public static final String DOWNLOADENDEDBROADCAST = "DOWNLOADENDED";
	public static final String DOWNLOADERROR = "DOWNLOADERROR";
	/**
	 * Preference key set true on failure and false on success; when missing it reads as true, so a
	 * run with no stored outcome counts as a recovery case.
	 */
	public static final String DOWNLOADERRORSKIRESORT = "DOWNLOADERRORSKIRESORT";
	public static final String DOWNLOADFROMGREENBUTTON = "DOWNLOADFROMGREENBUTTON";
	public static final String ISREADYTODOWNLOAD = "ISREADYTODOWNLOAD";
	public static final String RECOVERDOWNLOADAFTERERROR = "RECOVERDOWNLOADAFTERERROR";
	public static final String EXTRA_PROGRESS = "progress";
	public static final String EXTRA_SIZE_BYTE = "size_byte";
	public static final String DOWNLOADCHARTSACTION = "DOWNLOADCHARTSACTION";
	/**
	 * Preference key set true only after a fully successful process run; while false, failures
	 * before any download send the error broadcast.
	 */
	public static final String FIRSTDOWNLOADDONE = "FIRSTDOWNLOADSTARTED";
	/**
	 * Set true when the user cancels the prompt and false after a successful download.
	 */
	public static final String SHOW_DOWNLOAD_BUTTON_SP = "show_download_button_SP";
	public static final String LASTDOWNLOADTIMECHARTS = "LASTDOWNLOADTIMEC";
	public static final String LASTDOWNLOADTIMEGOLD = "LASTDOWNLOADTIMEG";
	public static final String POPUPSHOWNSP = "pop up show shared preferences";
		
	/**
	 * A new downloader is started only when this is null or has finished.
	 */
	private DownloaderThread mThread;
	/**
	 * Sum of listed item sizes for the current batch; it is the denominator of the progress
	 * percentage.
	 */
	private int totalToDownload;
	private int totalDownloaded;
	/**
	 * Lock guarding the item vector and totalDownloaded; created in onCreate so it exists before
	 * any thread starts.
	 */
	private Object sync;
	/**
	 * Set by any worker whose download throws; workers stop taking items once it is true, and
	 * process then reports the error.
	 */
	private boolean globalError;
	/**
	 * Interval in seconds from remote configuration; -1000 means not yet received, which disables
	 * the time-based prompt.
	 */
	public long mSkiUpdateIntervalDay = -1000;
	
	/**
	 * Process-wide holder of the user's answer to the size prompt, polled by the downloader thread
	 * and reset to wait after each decision.
	 */
	public static class ThreeStateObject {
	
		private static ThreeStateObject mIstance = null;
		
		private ThreeStateEnum mState;
		
		/**
		 * Creates the instance on the first call; later calls return the same one.
		 */
		public static ThreeStateObject getIstance() {
			
			if (mIstance == null) {
				mIstance = new ThreeStateObject();
			}
			
			return mIstance;
		}
		
		/**
		 * Starts in wait so the downloader blocks until an answer is set.
		 */
		private ThreeStateObject() {
			
			mIstance = this;
			mState = ThreeStateEnum.wait;
		}
		
		/**
		 * Synchronized so that a value set on another thread is seen by the polling loop.
		 */
		public synchronized ThreeStateEnum getState() {
			
			return this.mState;
		}
		
		public synchronized void setState(ThreeStateEnum state) {
			this.mState = state;
		}
	}
	
	/**
	 * wait means no answer yet, cancel skips the download and shows the download button, action
	 * downloads now.
	 */
	public enum ThreeStateEnum {
		wait,cancel,action
	}
	
	/**
	 * Returns null, so the service cannot be bound and is driven only by start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		
		return null;
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD",MODE_PRIVATE);
		sync = new Object();
	}
	
	private void sendDownloadProgressBroadcast(int progress) {
		
		Intent i = new Intent(DOWNLOADPROGRESSBROADCAST);
		i.putExtra(EXTRA_PROGRESS, progress);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	private void sendDownloadEndBroadcast() {
		
		Intent i = new Intent(DOWNLOADENDEDBROADCAST);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	private void sendDownloadErrorBroadcast() {
		
		Intent i = new Intent(DOWNLOADERROR);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	
	private void sendDownloadFromGreenButton() {
		
		Intent i = new Intent(DOWNLOADFROMGREENBUTTON);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	/**
	 * The byte count is put as a double extra, so receivers must read it with a double getter.
	 */
	private void sendIsReadyToStartDownload(int totalDownloadSizeByte) {

		Intent i = new Intent(ISREADYTODOWNLOAD);
		double totalDownloadSizeByteDouble = totalDownloadSizeByte;
		i.putExtra(EXTRA_SIZE_BYTE, totalDownloadSizeByteDouble);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	private void sendRecoverDownloadAfterError() {
		
		Intent i = new Intent(RECOVERDOWNLOADAFTERERROR);
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Ignores intents with another action or none, and repeated starts while a thread is
		// alive.
		if(intent.getAction()!=null && intent.getAction().equals(DOWNLOADCHARTSACTION) && (mThread == null || !mThread.isAlive())) {
			mThread = new DownloaderThread();
			mThread.start();
		}
		// Asks the system to redeliver the last intent if the process is killed, which runs the
		// download check again.
		return Service.START_REDELIVER_INTENT;
	}
	
	/**
	 * One resort archive: server name, server last_update string, size in bytes from the listing,
	 * and whether it came from the Gold3D listing.
	 */
	private static class DownloadItem {
		public String name;
		public String last_update;
		public int size;
		public boolean gold3d;		
	}
	
	private class DownloaderThread extends Thread {
		
		/**
		 * Token fetched at the start of run and handed to each worker for its item URL.
		 */
		private String token;
		@Override
		public void run() {
						
			// Reset here because every run reuses the same service fields.
			totalDownloaded = 0;
			totalToDownload = 0;
			globalError = false;
			boolean errorDownload = false;
			boolean popUpShownSP = mPreferences.getBoolean(POPUPSHOWNSP, false);
			Log.e("DOWNLOAD THREAD","STARTED");
				
				token =GetToken.GETTOKENINSTANCE.getToken();
				
				boolean firstDone = mPreferences.getBoolean(FIRSTDOWNLOADDONE, false);
				
				// Refreshes once when the cached token is empty; if it is still empty or the
				// device is offline, the run ends.
				if (token == null || token.equals("")) {
					GetToken.GETTOKENINSTANCE.refreshToken();
				}
				token = GetToken.GETTOKENINSTANCE.getToken();
				if (token == null || token.equals("") || !isOnline()) {
					if (!firstDone) sendDownloadErrorBroadcast();
					return;
				} 
				String completeAppVersion = ApplicationCommonCostants.getAppVersion(getApplicationContext());
				// Keeps only the first space-separated part of the version string, e.g. "3.2 beta"
				// gives "3.2".
				String[] appVersionArray = completeAppVersion.split(" ");
				String appVersion = "";
				if(appVersionArray.length>0) {
					appVersion = appVersionArray [0];
				}
				
				// The Gold3D listing request differs from the charts one only by the Gold3D suffix
				// on the appname parameter.
				String Gold3dUrl = TargetCostants.BASE_URL+"/ski/?appname="+
						"Marine_EuropeHD"+
						"Gold3D&amp;appversion="+appVersion+
						"&amp;token="+token+
						"&amp;language=en";
				String ChartsUrl = TargetCostants.BASE_URL+"/ski/?appname="+
						"Marine_EuropeHD"+
						"&amp;appversion="+appVersion+
						"&amp;token="+token+
						"&amp;language=en";
				
				HttpClient httpc = new DefaultHttpClient();
				HttpGet getGold = new HttpGet(Gold3dUrl);
				HttpGet getCharts = new HttpGet(ChartsUrl);
				
				String goldJson = "";
				String chartsJson = "";
				
				
				// Any network or read error is only logged; the listing strings then stay partly
				// or fully unread and the check below decides.
				try {
					InputStream is = httpc.execute(getGold).getEntity().getContent();
					
					// Lines are joined without separators, which is enough for JSON parsing.
					BufferedReader isr = new BufferedReader(new InputStreamReader(is));
					String readed = isr.readLine();
					
					while(readed != null) {
						goldJson += readed;
						readed = isr.readLine();
					}
					is.close();

					is = httpc.execute(getCharts).getEntity().getContent();
					
					isr = new BufferedReader(new InputStreamReader(is));
					readed = isr.readLine();
					
					while (readed != null) {
						chartsJson += readed;
						readed = isr.readLine();
					}
					is.close();
					
				} catch (Exception e) {
					Log.w("DOWNLOADER",e.toString());
				}
				
				Log.e("DOWNLOAD THREAD","STARTED");
				// Continues only when both listings were read into their strings; otherwise
				// nothing is downloaded.
				if (goldJson != "" && chartsJson != ""){
					JSONObject charts = null;
					JSONObject gold = null;
					
					try {
					
						charts = new JSONObject(chartsJson);
						gold = new JSONObject(goldJson);
					
					} catch (Exception e) {
						if (!firstDone) sendDownloadErrorBroadcast();
						return;
					}				
				
					Vector<DownloadItem> items = getItemsToDownload(charts,gold);
					
					// A missing key reads as true, so the recovery branch applies when no earlier
					// branch does.
					errorDownload = mPreferences.getBoolean(DOWNLOADERRORSKIRESORT, true);
					
					// The prompt is offered only after a first successful download, with items
					// pending, the alert flag off, and either the interval passed or the popup
					// preference false. Example: firstDone true, three items and an elapsed
					// interval broadcast the summed size and then wait.
					if (((isTimeToshownAlert() || !popUpShownSP) && firstDone) && items.size() > 0 && !ApplicationCommonCostants.SKI_CHART_ALERT_SHOWN ) {
					
						int totalDownloadSizeByte = 0;
						
						for (int index = 0; index < items.size(); index++) {
							totalDownloadSizeByte += items.get(index).size;
						}
						
						
						sendIsReadyToStartDownload(totalDownloadSizeByte);
						
						Log.d("DownloadService", "Before waiting");
						
						// Blocks this thread until another component sets action or cancel on the
						// shared ThreeStateObject.
						while(ThreeStateObject.getIstance().getState()==ThreeStateEnum.wait) {
							
							//Do nothing we have just to wait the user to choose something.
						}
						
						Log.d("DownloadService", "After Waiting");
						
						if (ThreeStateObject.getIstance().getState()==ThreeStateEnum.action) {
							
							process(items);
							

							// Reset to wait so the next run blocks again.
							ThreeStateObject.getIstance().setState(ThreeStateEnum.wait);
						} else if (ThreeStateObject.getIstance().getState()==ThreeStateEnum.cancel) {
							
							// Cancelling leaves the items pending, since their last_update keys
							// are not written, and flags that a manual download button should be
							// shown.
							mPreferences.edit().putBoolean(SHOW_DOWNLOAD_BUTTON_SP, true).commit();
							ThreeStateObject.getIstance().setState(ThreeStateEnum.wait);
						}
						
					} else if (!ApplicationCommonCostants.SKI_CHART_ALERT_SHOWN){
						
						// With an empty list, processItems starts no workers but process still
						// records success and sends the end broadcast.
						process(items);
						
					} else if(ApplicationCommonCostants.DOWLOAD_SKI_RESORT && items.size() > 0) {
						
						Log.d("DownloadService", "Download from Green Button");
					
						// Cleared before downloading so one green-button request triggers only one
						// download.
						ApplicationCommonCostants.DOWLOAD_SKI_RESORT = false;
						sendDownloadFromGreenButton();
						process(items);
						
					} else if(errorDownload) {
						
						// Listeners are told a retry is starting before the items are downloaded
						// again.
						sendRecoverDownloadAfterError();
						process(items);
					}

				} else if (!firstDone) sendDownloadErrorBroadcast();
		}
		
		/**
		 * Returns true when the stored last update time plus the configured interval is at or
		 * before now. Example: interval 86400 and last update 25 hours ago give a due time one
		 * hour past, so true. Returns false when no interval was ever received or no successful
		 * download is recorded.
		 */
		private boolean isTimeToshownAlert() {
				
			
			HashMap<String, String> hashMapFromServer = NavRemoteConfigurationManager.getIstance().getConfigurationParametersIfReady();
			String updateGapStr = null;
			
			if (hashMapFromServer != null) {
				
				updateGapStr = hashMapFromServer.get(DownloadService.KEY_FOR_SKI_TIME_UPDATE);
			}
			
			if (hashMapFromServer != null && updateGapStr != null) {
				
				// Stored in the service field, so a value received once keeps being used in later
				// runs when configuration is not ready; 86400.5 is truncated to 86400.
				mSkiUpdateIntervalDay = (long) Double.parseDouble(updateGapStr);

			}

			boolean shown = false;

			if (mSkiUpdateIntervalDay == -1000) {

				shown = false;

			} else {

				long gapDateInSecond = mSkiUpdateIntervalDay;

				long last_update_long_value = mPreferences.getLong(LAST_SKI_UPDATE_DATE, 0);

				if (last_update_long_value == 0) {

					shown = false;

				} else {

					// Seconds are multiplied by 1000 to add to the stored epoch milliseconds.
					Date updateDate = new Date((last_update_long_value + gapDateInSecond * 1000));

					Date todayDate = Calendar.getInstance().getTime();

					if (updateDate.compareTo(todayDate) <= 0) {

						shown = true;
					}

					Log.d("date", "Giorno di update= " + updateDate.toString() + "\nOggi= " + todayDate.toString() + "\n");

					if (shown) {

						Log.d("date", "update da fare");

					} else {

						Log.d("date", "update lontano");
					}

				}
	 
			}
			return shown;

		}
		
		/**
		 * Runs the workers and records the outcome: on error it sets the error key, resets the
		 * prompt state and sends the error broadcast; on success it clears the error key, marks
		 * the first download done, hides the button, stores now as the last update and sends the
		 * end broadcast.
		 */
		private void process(Vector<DownloadItem> items) {
			
			processItems(items);
			if (globalError) {
				
				mPreferences.edit().putBoolean(DOWNLOADERRORSKIRESORT, true).commit();
				ThreeStateObject.getIstance().setState(ThreeStateEnum.wait);
				sendDownloadErrorBroadcast();
				
			} else {
				
				mPreferences.edit().putBoolean(DOWNLOADERRORSKIRESORT, false).commit();
				mPreferences.edit().putBoolean(FIRSTDOWNLOADDONE, true).commit();
				mPreferences.edit().putBoolean(SHOW_DOWNLOAD_BUTTON_SP, false).commit();
				Date date = Calendar.getInstance().getTime();
				long today = date.getTime();
				mPreferences.edit().putLong(LAST_SKI_UPDATE_DATE, today).commit();
				sendDownloadEndBroadcast();
			}
		}
		
		/**
		 * A network that is still connecting counts as online, so a later request can still fail
		 * and take the error path.
		 */
		private  boolean isOnline() {
			
		    ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        return true;
		    }
		    return false;
		}

		
		/**
		 * Starts five workers sharing one item vector and waits for all of them; with a total size
		 * of zero, no workers start and no progress is sent.
		 */
		private void processItems(Vector<DownloadItem> items) {
			
			// Computed before workers start removing items, since the vector ends empty.
			totalToDownload = getTotalSizeForItems(items);
			if(totalToDownload > 0) {
				sendDownloadProgressBroadcast(0);
				Vector<WorkerDownloader> workers = new Vector<WorkerDownloader>();
				int i;
				for (i=0; i<5; i++) {
					WorkerDownloader wo = new WorkerDownloader(items,token);
					workers.add(wo);
					wo.start();
				}
				
				// Joining all five makes globalError and the counters final before process reads
				// them.
				for (i=0; i<5; i++) {
					
					try {
						workers.elementAt(i).join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}			
		}		
		
		/**
		 * Sums listed sizes as an int, so a total above Integer.MAX_VALUE would wrap.
		 */
		private int getTotalSizeForItems(Vector<DownloadItem> items) {
			
			int size =0;
			for (int i=0; i<items.size(); i++) {
				
				size += items.elementAt(i).size;
			}
			return size;
		}
	
		
		/**
		 * Builds the list from both listings, Gold3D first, skipping entries named . or .. and
		 * entries whose stored value under LASTDOWNLOADTIMECHARTS plus the name equals the server
		 * last_update. Any JSON error ends the scan and returns the items collected so far.
		 */
		private Vector<DownloadItem> getItemsToDownload(JSONObject resorts, JSONObject gold) {
			Vector<DownloadItem> itemsToDownload = new Vector<DownloadItem>();
			
			try {
				JSONArray resortsArray = gold.getJSONArray("ski_resorts");
				for (int i=0; i<resortsArray.length(); i++) {
					JSONObject resort = resortsArray.getJSONObject(i);
					if (resort.getString("name").equals(".") ||
							resort.getString("name").equals("..")) continue;
						
					String lastDownl = mPreferences.getString(LASTDOWNLOADTIMECHARTS + resort.getString("name"),"");
					// Any difference in the string counts as needing a download, not only a newer
					// date.
					if (!lastDownl.equals(resort.getString("last_update"))) {
						
						DownloadItem itm = new DownloadItem();
						itm.name = resort.getString("name");
						itm.last_update = resort.getString("last_update");
						itm.size = resort.getInt("size");
						itm.gold3d = true;
						itemsToDownload.add(itm);
					}
				}
				
				JSONArray chartsResortsArray = resorts.getJSONArray("ski_resorts");
				for (int i=0; i<chartsResortsArray.length(); i++) {
					JSONObject resort = chartsResortsArray.getJSONObject(i);
					if (resort.getString("name").equals(".") ||
							resort.getString("name").equals("..")) continue;
					
					String lastDownl = mPreferences.getString(LASTDOWNLOADTIMECHARTS + resort.getString("name"),"");
					if (!lastDownl.equals(resort.getString("last_update"))) {
						
						DownloadItem itm = new DownloadItem();
						itm.name = resort.getString("name");
						itm.last_update = resort.getString("last_update");
						itm.size = resort.getInt("size");
						itm.gold3d = false;
						itemsToDownload.add(itm);
					}
				}
				
			} catch (Exception e) {
				
			}
			
			return itemsToDownload;
		}
		
	}
	
	/**
	 * Takes items one at a time from the shared vector until it is empty or any worker has failed.
	 */
	private class WorkerDownloader extends Thread {

		private Vector<DownloadItem> items;
		private String token;
		
		public WorkerDownloader(Vector<DownloadItem> i, String t) {
			items = i;
			token = t;
		}
		
		@Override
		public void run() {
			while(true) {
				DownloadItem item = null;
				synchronized (sync) {
					// Removal under sync means each item is taken by exactly one worker.
					if(items.size() > 0) item = items.remove(0);
				}
				// An item taken just before this check is dropped without a download when another
				// worker has already failed.
				if(item == null || globalError) return;
				if (!downloadItem(item)) {
				}
			}			
		}
		
		/**
		 * Downloads one archive to a temp file named after the resort, adds its bytes to shared
		 * progress, extracts it into the Gold3D or ski maps folder, registers the .nv2 chart for
		 * non-Gold3D items, deletes the temp file and stores the item's last_update. Any exception
		 * sets globalError and returns false.
		 */
		private boolean downloadItem(DownloadItem item) {

			String completeAppVersion = ApplicationCommonCostants.getAppVersion(getApplicationContext());
			String[] appVersionArray = completeAppVersion.split(" ");
			String appVersion = "";
			if(appVersionArray.length>0) {
				appVersion = appVersionArray [0];
			}
			
			String url; 
			if (item.gold3d) {
				url = TargetCostants.BASE_URL +
						"/ski/"+item.name+
						"/?appname="+
						"Marine_EuropeHD"+
						"Gold3D&amp;appversion="
						+ appVersion+
						"&amp;token="+token+
						"&amp;language=en";
			} else {
				//Charts
				url = TargetCostants.BASE_URL +
						"/ski/"+item.name+
						"/?appname="+
						"Marine_EuropeHD"+
						"&amp;appversion="+appVersion+
						"&amp;token="+token+
						"&amp;language=en";
			}
			HttpClient c = new DefaultHttpClient();
			HttpGet get = new HttpGet(url);
			boolean ret= false;
			try {
				HttpResponse res = c.execute(get);
				byte buf[] = new byte[4096];
				File tmpFile = new File(ApplicationCommonPaths.tempmapsPath,item.name);
				// Rejects names that resolve outside the temp folder, such as ../x, before any
				// file is created.
				if (!isInsideFolder(new File(ApplicationCommonPaths.tempmapsPath, "."), tmpFile)) {
					throw new IOException("Invalid resort name: " + item.name);
				}

				FileOutputStream os = new FileOutputStream(tmpFile);
				InputStream is = res.getEntity().getContent();
				
				int readed = is.read(buf);
				int toNotify = 0;
				while (readed > 0) {
					
					toNotify += readed;
					// progress is broadcast only every 10000 bytes or more
					if(toNotify>10000) {
						synchronized(sync) {
							
							totalDownloaded += toNotify;
							toNotify = 0;
							// Percentage of the batch total, e.g. 12288 of 40960 bytes gives 30.
							int percentage = (int)(((float)totalDownloaded/(float)totalToDownload) * 100);
							if(!globalError) sendDownloadProgressBroadcast(percentage);
						}
					}
					os.write(buf,0,readed);
					readed = is.read(buf);
				}
				// Adds the remainder below the threshold so the total includes every byte read.
				if (toNotify > 0) synchronized(sync) {
					totalDownloaded += toNotify;
					int percentage = (int)(((float)totalDownloaded/(float)totalToDownload) * 100);
					if(!globalError) sendDownloadProgressBroadcast(percentage);
					
				}
				is.close();
				os.flush();
				os.close();
				
				
				if (item.gold3d) {
					FileSystemUtils.extractFile( new FileInputStream(tmpFile),getApplicationContext(),ApplicationCommonPaths.goldmapsPath);
				} else {
					FileSystemUtils.extractFile( new FileInputStream(tmpFile),getApplicationContext(),ApplicationCommonPaths.skimapsPath);
					// Derives the chart file from the archive name, e.g. resort.zip gives
					// resort.nv2 in the ski maps folder.
					String nv2File = tmpFile.getName().replace(".zip", ".nv2");
					nv2File = new File(ApplicationCommonPaths.skimapsPath, nv2File).getAbsolutePath();
					BrinotorApplication.getAppConfig().getNavManager().navAddChart(nv2File);
				}
				tmpFile.delete();
				// Written only after extraction succeeds, so a failed item is listed again on the
				// next run.
				mPreferences.edit().putString(LASTDOWNLOADTIMECHARTS + item.name, item.last_update).commit();
				ret=true;
			} catch (Exception e) {
				globalError = true;				
			}
			return ret;
		}
		
		/**
		 * Compares canonical paths, which resolve .. and symbolic links, and appends a separator
		 * to the base so that a sibling such as temp2 does not match temp.
		 */
		private boolean isInsideFolder(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}
	}
}
