package it.brinotor.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

/**
 * Backup agent that saves the counters kept by BackedupCountersManager to the platform backup
 * service and merges them back in on restore.
 */
public class NavBackupAgent extends BackupAgent {

	static final String TAG = NavBackupAgent.class.getSimpleName() ;	// For logging
	// -------------------------------------------------------------------------------------------

	// A key to uniquely identify the set of backup data
	static final String NAV_DATA_KEY = "nav_data";
	
	public final static Object[] sDataLock = new Object[0];
	/**
	 * The file path depends on the external storage root and on the hash of a fixed package
	 * string, so it is computed once when the class loads.
	 */
	public final static String DATA_FILE_NAME = Environment.getExternalStorageDirectory().getAbsolutePath() +
	        "/Android/.conf" + ("it.brinotor.singleAppEuropeHD").hashCode() + ".sys";

	// The counters file on external storage
	File mDataFile;
	
	private BackedupCountersManager bcManager;
	private Vector<BackedupCounter> mBackupedCounter;
	
	

	// Set up the data file and load the current counters
	public void onCreate() {
	    // The counters are read once here, so a backup or restore compares against what was loaded
	    // at creation, not against later changes.
	    mDataFile = new File(DATA_FILE_NAME);
	    bcManager = BackedupCountersManager.getInstance();
	    mBackupedCounter = bcManager.getBackupedCounters();
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		
		Log.i(TAG, "onBackup") ;
		Vector<BackedupCounter> toBackupCounters = new Vector<BackedupCounter>();
		
	   // Open the previously-saved state file
	    FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
	    DataInputStream in = new DataInputStream(instream);
	    // The old state file holds the counters written at the end of the last backup, and they
	    // are compared with the current ones to pick what goes into this backup.
	    Vector<BackedupCounter>  fromOldStateCounters = bcManager.readDataFromDataInputStream(in);
	    toBackupCounters = bcManager.getComparedBackupedCountersForBackup(mBackupedCounter, fromOldStateCounters);
	    

	    // Put the counters into a flattened byte format. We'll use a
	    // ByteArrayOutputStream and its associated DataOutputStream, which
	    // will write into an expandable byte array (in memory) rather than a
	    // file.  So, declare and initialize these objects ...
	    ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
	    // The counters are written to memory first because writeEntityHeader needs the total byte
	    // length before any entity data is sent.
	    DataOutputStream outWriter = new DataOutputStream(bufStream);

	    // Puts the counters into the byte array that will be backed up
	    bcManager.writeDataToDataOutputStream(outWriter, toBackupCounters);
	    	    // Get a handle to the data as a byte array.
	    byte[] buffer = bufStream.toByteArray();
	    int len = buffer.length;
	    // Transmit the flattened data to the archive
	    data.writeEntityHeader(NAV_DATA_KEY, len);
	    // The header length and the buffer length must match, or the archive entity is malformed.
	    data.writeEntityData(buffer, len);

	    // Last, overwrite the saved state file so next time we run we know
	    // when we last backed up    
	    FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
	    DataOutputStream out = new DataOutputStream(outstream);
	    // The same counters are written to the new state so the next backup compares against
	    // exactly what was sent now.
	    bcManager.writeDataToDataOutputStream(out, toBackupCounters);	    
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		
		Vector<BackedupCounter> toRestoreCounters = new Vector<BackedupCounter>();
		// The lock is held while the data file is rewritten, so other code that takes sDataLock
		// never sees a half-written file.
		synchronized (sDataLock) {
			while (data.readNextHeader()) {
				String key = data.getKey();
				int dataSize = data.getDataSize();
				
				if (NAV_DATA_KEY.equals(key)) {
					// allocate 
					byte[] dataBuf = new byte[dataSize];
					// read cloud backup data into buffer
					data.readEntityData(dataBuf, 0, dataSize);
					// create a byte array stream from the retrieved data
					ByteArrayInputStream baStream = new ByteArrayInputStream(dataBuf);
					DataInputStream in = new DataInputStream(baStream);
					
					Vector<BackedupCounter> fromDataCounters = bcManager.readDataFromDataInputStream(in);
				    // The restored counters are compared with the local ones, and only the result
				    // is written, not the raw archive data.
				    toRestoreCounters = bcManager.getComparedBackupedCountersForBackup(mBackupedCounter, fromDataCounters);
				    RandomAccessFile file = new RandomAccessFile(mDataFile, "rw");
				    // The file is cut to zero length first so that leftover bytes from a longer
				    // earlier file cannot follow the new data.
				    file.setLength(0);
				    bcManager.writeDataToFileLocked(file, toRestoreCounters);

				} else {
					// we shouldn't get here, as we only have one key
					data.skipEntityData();
				}
			}
		}
		
	    // Last, overwrite the saved state file so next time we run we know
	    // when we last backed up    
	    FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
	    DataOutputStream out = new DataOutputStream(outstream);
	    // If no matching key was read, this writes an empty counter list as the new state.
	    bcManager.writeDataToDataOutputStream(out, toRestoreCounters);
    
	}

}
