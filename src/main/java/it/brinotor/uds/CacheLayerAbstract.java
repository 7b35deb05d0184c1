/*
 * Defines the contract for a layer that holds sync jobs, and persists a whole layer to a file with
 * Java serialization. loadCacheLayer reads one object back. It yields null when the file is
 * missing or unreadable, or when the file does not deserialize to a layer. saveCacheLayer writes
 * the object and keeps the previous file under a ".old" name until the new write has succeeded.
 * The abstract methods cover a main queue, an execution buffer, a single sync flag, two sync dates
 * and a set of failed item UUIDs.
 */
package it.brinotor.uds;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class CacheLayerAbstract {

	private static final String TAG = "CacheLayerAbstract";

	static CacheLayerAbstract loadCacheLayer(File dataPath) {
		
		CacheLayerAbstract cl = null;
		
		if( dataPath.exists() && dataPath.canRead() ) {
			
			ObjectInputStream in = null;
			FileInputStream fis = null;
		
			try {
		
				fis = new FileInputStream(dataPath);
				in = new ObjectInputStream(fis);
				// readObject throws on a serialVersionUID mismatch, an unknown class or unreadable
				// bytes, and the cast throws for any other object type; every such case is caught
				// below and leaves cl null.
				cl = (CacheLayerAbstract)in.readObject();
				
			} catch (InvalidClassException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				Log.w(TAG, "Cannot read from CacheLayer file");
			} catch (ClassNotFoundException e) {
				
				e.printStackTrace();
			} catch (ClassCastException e) {
				
				e.printStackTrace();
			} finally {
				
				try {
					
					if(in !=null )
						in.close();
					
					if(fis != null )
						fis.close();
					
				} catch( IOException e ) {
					Log.w(TAG, "Cannot read from CacheLayer file");
					// A failure to close discards even a layer that was read successfully.
					cl = null;
				}
			}
		}
		
		return cl;
	}

	static boolean saveCacheLayer(CacheLayerAbstract clabstr, File dataPath) {
		
		if( clabstr == null || dataPath == null )
			return false;
		
		File oldFile = null;
		
		File destFile = new File( dataPath.getPath() );
		
		if ( destFile.exists() ) {
			
			oldFile = new File(destFile.getAbsolutePath() + ".old");
			
			// Example: "/x/udsData.ser" becomes "/x/udsData.ser.old". If the rename fails, the
			// file is still there, so the check below deletes it, and a failed delete ends the
			// save with false.
			destFile.renameTo(oldFile);
			
			if ( dataPath.exists() ) {
				
				if ( !dataPath.delete() )
					return false;
			}
		}
		
		try {
			
			dataPath.createNewFile();
			
			FileOutputStream outA = new FileOutputStream(dataPath);
			ObjectOutputStream out = new ObjectOutputStream(outA);
			
			// Holding the layer's monitor keeps its synchronized methods out while the object
			// graph is written.
			synchronized( clabstr ) {
				out.writeObject(clabstr);
			}
			
			out.close(); outA.close();
			
		} catch ( Exception e ) {
			
			e.printStackTrace();
			
			//Restore the old file!
			if( oldFile != null && oldFile.exists() && dataPath.delete() ) {
				// The condition has already deleted the partial file, so the backup can take back
				// its path.
				oldFile.renameTo(dataPath);
			}
			
			return false;
		}
			
		// The backup is removed only after a complete write and close.
		if( oldFile != null && oldFile.exists() )
			oldFile.delete();
		
		return true;
	}
	
    public abstract boolean 			acquireSyncSemaphore();
    public abstract void 				releaseSyncSemaphore();
    public abstract CacheEntry			get(boolean buffer, boolean block) throws InterruptedException;
    public abstract boolean 			remove(CacheEntry pull);
    public abstract boolean				add(CacheEntry currentEntry, boolean front);
    public abstract boolean  			addToBuffer(CacheEntry currentEntry);
    public abstract boolean				removeFromBuffer(CacheEntry currEntry);
    public abstract boolean				contains(CacheEntry cacheEntry, boolean buffer);
    public abstract List<String> 		getSyncItems();
    public abstract double 				getLastSyncDate();
    public abstract void 				setLastSyncDate(double date);
	public abstract double 				getCachedSyncDate();
	public abstract void 				setCachedSyncDate(double date);
	public abstract LinkedList<CacheEntry>		getQueue(boolean buffer);
	public abstract int					size( boolean bufferSize );
	public abstract boolean addToFailed(String itemUUID);
	public abstract Set<String> getPastSynchedItems();
	public abstract boolean checkFailed(String itemUUID);
}
