/*
 * Loads, saves and evaluates the three trial counters. initialize builds a singleton that asks
 * Android backup for a restore, then reads the counters from the local data file, or writes
 * defaults, under NavBackupAgent.sDataLock. backupTrialCounter replaces one counter, rewrites the
 * whole file, signals dataChanged and may remove region access when the Plus trial ends.
 * checkTrialRemainingDays moves the day counters forward from a given time. A trial counts as
 * active while it is enabled and its counter stays below MAX_TRIAL_UNITS.
 */
package it.brinotor.backup;

import android.app.Application;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.content.SharedPreferences;
import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import galberio.navnetwork.NavRegionsFilter;

public class BackedupCountersManager {
	/**
	 * Set only by initialize; getInstance returns null until then.
	 */
	private static BackedupCountersManager mInstance = null;

	private File mDataFile;
	private Vector<BackedupCounter> mBackedupCounters;
	private static String TAG = BackedupCountersManager.class.getSimpleName();
	private static final String TIME_SERVER = "time-a.nist.gov";
	private static final String MAX_TRIAL_UNITS_KEY = "MAX_TRIAL_UNITS";

	/**
	 * Trial length in day units, loaded from preferences in init and read by every activity check.
	 */
	public static int MAX_TRIAL_UNITS = 1;

	public BackedupCountersManager(Application application) {
		init(application);
	}
	
	/**
	 * Only the first call builds the instance; later calls ignore their argument.
	 */
	public static BackedupCountersManager initialize(Application application) {
		if (mInstance == null) 
			mInstance = new BackedupCountersManager(application);
		
		return mInstance;
	}
	
	public static BackedupCountersManager getInstance() {
		if (mInstance == null) {
			Log.e(TAG, "Call initialize before");
			return null;
		}
		
		return mInstance;
	}
	
	/**
	 * The file is read after the defaults are built. If the read throws, for example an
	 * EOFException on a file with fewer than three records, the defaults stay in place.
	 */
	private void init(Application application) {
		restoreBackup(application);
		mBackedupCounters = new Vector<BackedupCounter>();
		for (int i = 0; i < BackedupCounter.BACKEDUP_FEATURES_COUNT; i++) {
			mBackedupCounters.add(new BackedupCounter(i));
		}
		
		mDataFile = new File(NavBackupAgent.DATA_FILE_NAME);
		synchronized (NavBackupAgent.sDataLock) {
			boolean exists = mDataFile.exists();
			try {
				RandomAccessFile raFile = new RandomAccessFile(mDataFile, "rw");
				if (exists) {
					mBackedupCounters = readDataFromFileLocked(raFile);
				} else {
					writeDataToFileLocked(raFile, mBackedupCounters);
				}
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}
		
		//Caching the granted trial units in the preferences
		SharedPreferences shredPref = BrinotorApplication.getDefaultSharedPreferences();
		// A stored 0 means no value has been cached yet.
		MAX_TRIAL_UNITS = shredPref.getInt(MAX_TRIAL_UNITS_KEY, 0);
		if (MAX_TRIAL_UNITS == 0) {
			// The counters must be loaded before this check. The choice between 5 and 1 is stored,
			// so it stays fixed on later starts.
			if (isTrialStartedForFeature(BackedupCounter.BACKUP_COUNTER_TYPE.BRINOTOR_PLUS) || isTrialStartedForFeature(BackedupCounter.BACKUP_COUNTER_TYPE.ADVANCED_MAP_OPTIONS)) {
				MAX_TRIAL_UNITS = 5;
			} else {
				MAX_TRIAL_UNITS = 1;
			}
			shredPref.edit().putInt(MAX_TRIAL_UNITS_KEY, MAX_TRIAL_UNITS).commit();
		}
	}

	public Vector<BackedupCounter> getBackupedCounters() {
		return mBackedupCounters;
	}

	/**
	 * The observer only defers to its superclass. Any exception is swallowed so that init goes on.
	 */
	public void restoreBackup(final Application application) {
    	try {
			BackupManager mBackupManager = new BackupManager(application);
			mBackupManager.requestRestore(new RestoreObserver() {
				public void restoreFinished (int error) {
					super.restoreFinished(error);
				}
			});
    	} catch (Exception e) {
		}
	}
	
	/**
	 * Each record is: int type, long time, long start, boolean enabled, int counter, UTF product
	 * id. The file is truncated first and closed at the end.
	 */
	public void writeDataToFileLocked(RandomAccessFile file, Vector<BackedupCounter> bCounters) throws IOException {
		file.setLength(0L);
		for (BackedupCounter counter: bCounters) {
			file.writeInt(counter.getmTrialType());
			file.writeLong(counter.getmTime());
			file.writeLong(counter.getmStart());
			file.writeBoolean(counter.ismEnabled());
			file.writeInt(counter.getmCounter());
			file.writeUTF(counter.getmProductStoreID());
		}
		file.close();
	}
	
	/**
	 * Same record layout as the file writer; the stream is closed when done.
	 */
	public void writeDataToDataOutputStream(DataOutputStream ou, Vector<BackedupCounter> bCounters) throws IOException {
		for (BackedupCounter counter: bCounters) {
			ou.writeInt(counter.getmTrialType());
			ou.writeLong(counter.getmTime());
			ou.writeLong(counter.getmStart());
			ou.writeBoolean(counter.ismEnabled());
			ou.writeInt(counter.getmCounter());
			ou.writeUTF(counter.getmProductStoreID());
		}
		ou.close();
	}
	
	/**
	 * Reads exactly BACKEDUP_FEATURES_COUNT records and throws EOFException if the file is
	 * shorter.
	 */
	public Vector<BackedupCounter> readDataFromFileLocked(RandomAccessFile file) throws IOException {
		Vector<BackedupCounter> bCounters = new Vector<BackedupCounter>();
		BackedupCounter tmpCounter;
		for (int i = 0; i < BackedupCounter.BACKEDUP_FEATURES_COUNT; i++) {
			tmpCounter = new BackedupCounter(file.readInt());
			tmpCounter.setmTime(file.readLong());
			tmpCounter.setmStart(file.readLong());
			tmpCounter.setmEnabled(file.readBoolean());
			tmpCounter.setmCounter(file.readInt());
			tmpCounter.setmProductStoreID(file.readUTF());
			bCounters.add(tmpCounter);
		}
		
		return bCounters;
	}
	
	public Vector<BackedupCounter> readDataFromDataInputStream(final DataInputStream in) throws IOException {
		Vector<BackedupCounter> bCounters = new Vector<BackedupCounter>();
		BackedupCounter tmpCounter;
		// Always returns three counters. When data runs out, the EOFException is caught and that
		// counter keeps the fields already read plus its defaults.
		for (int i = 0; i < BackedupCounter.BACKEDUP_FEATURES_COUNT; i++) {
			tmpCounter = new BackedupCounter(i);
			
			try {
				// the stored trial type is skipped, the index is used instead
				in.readInt();
				tmpCounter.setmTime(in.readLong());
				tmpCounter.setmStart(in.readLong());
				tmpCounter.setmEnabled(in.readBoolean());
				tmpCounter.setmCounter(in.readInt());
				tmpCounter.setmProductStoreID(in.readUTF());
			} catch (EOFException e) {
				e.printStackTrace();
			}
			bCounters.add(tmpCounter);
		}

		in.close();
		
		return bCounters;
	}
	
	/**
	 * trialType is the Vector index, so it must be between 0 and 2. The whole file is rewritten,
	 * not just this record.
	 */
	public void backupTrialCounter(int trialType, long time, long start, boolean enabled, int counter, String productID) {
		final BackedupCounter tmpCounter = new BackedupCounter(trialType, time, start , enabled, counter, productID);
		mBackedupCounters.set(trialType, tmpCounter);
		
		mDataFile = new File(NavBackupAgent.DATA_FILE_NAME);
		synchronized (NavBackupAgent.sDataLock) {
			try {
				RandomAccessFile raFile = new RandomAccessFile(mDataFile, "rw");
				writeDataToFileLocked(raFile, mBackedupCounters);
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}		

		requestBackup();
		
		handleTrialEnd(tmpCounter);
	}
	
	private void handleTrialEnd(BackedupCounter counter) {
		// Acts only when the enabled Plus counter is no longer active, meaning its counter has
		// reached MAX_TRIAL_UNITS.
		if (counter.ismEnabled() && counter.getmTrialType() == BackedupCounter.BACKUP_COUNTER_TYPE.BRINOTOR_PLUS && !isTrialActiveForFeature(BackedupCounter.BACKUP_COUNTER_TYPE.BRINOTOR_PLUS)) {
			InAppProductsManager iapManager = InAppProductsManager.getInstance();
			String counterStoreId = counter.getmProductStoreID();
			InAppBillingProduct product = iapManager.getProductByStoreID(counterStoreId);
			
			// Product ids ending in "mo" or "enm" keep their regions.
			if (product != null && !counterStoreId.endsWith("mo") && !counterStoreId.endsWith("enm")) {
				NavRegionsFilter navRegFilter = BrinotorApplication.getNavRegionsFilter();
				navRegFilter.removeRegion(product.getmRegion_Code(), 4);
				navRegFilter.removeRegion(product.getmRegion_Code(), 3);
				iapManager.GetProducts(null, true, null);
			}
		}
	}
	
	public BackedupCounter getBackedupTrialCounter(int trialType) {
		return mBackedupCounters.get(trialType);
	}

	/**
	 * For each index the old counter wins only when both its time and its counter are larger. For
	 * example, old (time 200, counter 3) beats current (100, 1), but old (200, 1) does not. The
	 * old list must be at least as long as the current one.
	 */
	public Vector<BackedupCounter> getComparedBackupedCountersForBackup(Vector<BackedupCounter> currBackupedCounters, Vector<BackedupCounter> oldStateBackupedCounters) throws IOException {
		Vector<BackedupCounter> comparedCounters = new Vector<BackedupCounter>();
		
		for (int i = 0; i < currBackupedCounters.size(); i++) {
			if  (oldStateBackupedCounters.get(i).getmTime() > currBackupedCounters.get(i).getmTime() && oldStateBackupedCounters.get(i).getmCounter() > currBackupedCounters.get(i).getmCounter()) {
				comparedCounters.add(oldStateBackupedCounters.get(i));
			} else {
				comparedCounters.add(currBackupedCounters.get(i));
			}
		}
		
		return comparedCounters;
	}
	
	/**
	 * Only marks the data as changed; the backup itself is scheduled by the system.
	 */
	public void requestBackup() {
		BackupManager bm = new BackupManager(BrinotorApplication.getAppContext());
		bm.dataChanged();
	}
	
  //  ========== Counter stuff ========== 
	
	public boolean isTrialStartedForFeature(int backupCounterType) {
		BackedupCounter counter = getBackedupTrialCounter(backupCounterType);
		return counter.ismEnabled();
	}
	
	public boolean isTrialActiveForFeature(int backupCounterType) {
		BackedupCounter counter = getBackedupTrialCounter(backupCounterType);
		// With MAX_TRIAL_UNITS 5, an enabled counter of 4 is active and a counter of 5 is not.
		return counter.ismEnabled() && counter.getmCounter() < MAX_TRIAL_UNITS;
	}

	/**
	 * Active only for the product whose store id matches the one recorded in the counter.
	 */
	public boolean isTrialActiveForProduct(InAppBillingProduct product, int backupCounterType) {
		if (isTrialActiveForFeature(backupCounterType)) {
			BackedupCounter counter = getBackedupTrialCounter(backupCounterType);
			if (product.getmStore_ID().equals(counter.getmProductStoreID())) { 
				return true;
			}
		}
		return false;
	}
	
	public void checkForTrialSession() {
		checkTrialRemainingDays(System.currentTimeMillis());
	}
	
	/**
	 * Enhanced navigation counters are never advanced here.
	 */
	public void checkTrialRemainingDays(final long currentMills) {
		for (BackedupCounter counter: mBackedupCounters) 
			if (counter.ismEnabled() && counter.getmCounter() < MAX_TRIAL_UNITS && counter.getmTrialType() != BackedupCounter.BACKUP_COUNTER_TYPE.ENHANCED_NAVIGATION_MODULE) {
				// time more than two days off the device clock or the trial start ends the trial
				if (currentMills - System.currentTimeMillis() > 1000 * 3600 * 24 * 2 || counter.getmStart() - currentMills > 1000 * 3600 * 24 * 2)
				{
					// Setting the counter to MAX_TRIAL_UNITS + 1 ends this trial, and the loop
					// stops after it.
					backupTrialCounter(counter.getmTrialType(), currentMills, counter.getmStart(), counter.ismEnabled(), MAX_TRIAL_UNITS + 1, counter.getmProductStoreID());
					break;
				}
				// Example: a start of 0 and a time of 302,400,000 ms (3.5 days) give 3 days. A
				// counter of 2 then becomes 3, provided the time is later than the last stored
				// time.
				final int days = getDaysSinceTrialStart(counter.getmStart(), currentMills);
				if (days >= counter.getmCounter() && currentMills > counter.getmTime()) {
					counter.setmCounter(days);
					backupTrialCounter(counter.getmTrialType(), currentMills, counter.getmStart(), counter.ismEnabled(), counter.getmCounter(), counter.getmProductStoreID());
				}
			}
	}
	
	private int getDaysSinceTrialStart(final long start, final long now) {
		// Integer division truncates, so a partial day counts as 0 and a span of -0.5 days also
		// gives 0.
		return (int) ((now - start)/(1000 * 3600 * 24));
	}
	
    //  ========== / Counter stuff ==========
	
	public static long getCurrentNetworkTime() {
		NTPUDPClient timeClient = new NTPUDPClient();
		// 0 marks failure, whether from lookup, I/O or a missing timestamp, and triggers the
		// fallback to the device clock.
		long returnTime = 0;
		try {
		    InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
		    TimeInfo timeInfo = timeClient.getTime(inetAddress);
		    returnTime = timeInfo.getMessage().getTransmitTimeStamp().getTime();   //server time
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		if (returnTime == 0) {
			returnTime = System.currentTimeMillis();
		}
		
		return returnTime;
	}
}
