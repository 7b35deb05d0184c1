/*
 * Keeps sync jobs in memory in a serializable layer. The main FIFO queue is guarded by this
 * object's monitor, and the execution buffer is guarded by its own monitor. The layer also holds a
 * failed-UUID set, sync dates and a compare-and-set flag. Producers call add, which wakes
 * consumers blocked in get. The two queues are separate, so moving an entry between them is left
 * to the caller. The whole object, both queues included, is what CacheLayerAbstract saves and
 * reloads.
 */
package it.brinotor.uds;

import android.util.Log;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CacheLayerBlocking extends CacheLayerAbstract implements Serializable {
	
	/**
	 * A file written with another value fails to load, and loadCacheLayer then returns null.
	 */
	private static final long serialVersionUID = -9045504676784175147L;
	
	private final String TAG = "CacheLayerBlocking";
	
	private double lastSyncDate = 0;
	private Set<String> pastSynchedItems;	
	private LinkedList<CacheEntry> cacheQueue;
	private BlockingQueue<CacheEntry> execBuffer;
	private HashSet<String> failedDictionary;		
	private AtomicBoolean syncSemaphore;	
	List<String> syncItemList;
	
	private double cachedSyncDate;
	
	public CacheLayerBlocking() {
		
		lastSyncDate = 0;
		pastSynchedItems = new HashSet<String>();
		cacheQueue = new LinkedList<CacheEntry>();
		execBuffer = new LinkedBlockingQueue<CacheEntry>();
		failedDictionary =  new HashSet<String>();		
		syncSemaphore = new AtomicBoolean(true);
		syncItemList = new LinkedList<String>();
		cachedSyncDate = 0;
	}
	
	@Override
	public boolean acquireSyncSemaphore() {
		// The flag starts true, meaning free. This call succeeds only while it is true and sets it
		// false in the same atomic step, so exactly one caller gets true between releases.
		return syncSemaphore.compareAndSet(true, false);
	}
	
	public void releaseSyncSemaphore() {
		syncSemaphore.set(true);
	}
	
	@Override
	public List<String> getSyncItems() {
		return syncItemList;
	}

	@Override
	public double getCachedSyncDate() {
		return cachedSyncDate;
	}

	@Override
	public void setCachedSyncDate(double date) {
		this.cachedSyncDate = date;
	}
	
	@Override
	public boolean addToBuffer(CacheEntry cacheElem) {
		
		synchronized(execBuffer)
		{
			return execBuffer.add(cacheElem);
		}
	}
	
	@Override
	public boolean removeFromBuffer(CacheEntry cacheItem) {
		
		synchronized (execBuffer) {
			
			return execBuffer.remove(cacheItem);
		}
	}
	
	@Override
	public synchronized boolean add( CacheEntry cacheElem, boolean front ) {
		
		boolean returnVal = false;
		
		if(cacheElem == null)
			return returnVal;
		
		// Entries whose item UUID is in the failed set are refused with false. Requests for the
		// list of changes are queued regardless.
		if ( cacheElem.getOpCode() == UdsConstants.OP_GETLISTOFCHANGES || !checkFailed(cacheElem.getItemUUID()) ) {
			
			if ( front ) 
				cacheQueue.addFirst(cacheElem);
			else
				cacheQueue.addLast(cacheElem);
			
			
			// Wakes threads waiting in get for the queue to become non-empty.
			notifyAll();
			returnVal = true;
		}
		
		return returnVal;
	}

	@Override
	public synchronized CacheEntry get( boolean buffer, boolean block ) throws InterruptedException {
		
		// Always takes from the main queue, whatever buffer is. Without block, an empty queue
		// gives null.
		CacheEntry cacheEntry = cacheQueue.poll();
		if( block && cacheEntry == null ) {
			
			// wait releases this monitor so that add can run. The loop checks again because
			// another consumer may take the entry first, or the wait may end spuriously.
			while( cacheQueue.isEmpty() )
				wait();
			
			cacheEntry = cacheQueue.poll();
		}
		
		return cacheEntry;
	}
	
	@Override
	public synchronized boolean remove(CacheEntry cElem) {
		
		// Matches by identity, since CacheEntry keeps Object's equals.
		return (cElem == null)? false : cacheQueue.remove(cElem);
	}
	
	@Override
	public boolean contains(CacheEntry cacheItem, boolean buffer) {
		
		boolean toRet = false;
		if( buffer ) {
			
			synchronized ( execBuffer ) {
				toRet = execBuffer.contains(cacheItem);		
			}
			
		} else {
			
			// Locks the layer, as add, get and remove do.
			synchronized( this ) {
				toRet = cacheQueue.contains(cacheItem);
			}
		}
		
		return toRet;
	}

	@Override
	public synchronized double getLastSyncDate() {
		
		return lastSyncDate;
	}

	@Override
	public synchronized void setLastSyncDate(double syncDate) {
		
		this.lastSyncDate = syncDate;
		Log.i(TAG, "Last sync date: " + syncDate);
	}
	
	@Override
	public Set<String> getPastSynchedItems() {
		
		// Returns the live set, so changes made by callers become part of the saved layer.
		return pastSynchedItems;
	}
	
	@Override
	public boolean addToFailed( String uuid ) {
		
		// Returns false when the UUID is already present.
		boolean added = failedDictionary.add(uuid);
		Log.e( TAG, "UDS: Added item " + uuid + " to faildict: " + added);
		return added;
	}

	@Override
	public boolean checkFailed( String uuid ) {
		
		return failedDictionary.contains(uuid);
	}
	
	public LinkedList<CacheEntry> getQueue( boolean buffer )
	{
		LinkedList<CacheEntry> toRetQueue;
		if( buffer ) {
			
			synchronized ( execBuffer ) {
				
				// Copies under the matching lock, so the caller can iterate the snapshot while the
				// layer keeps changing.
				toRetQueue = new LinkedList<CacheEntry>(execBuffer);
			}
			
		} else {
			
			synchronized ( this ) {
				
				toRetQueue = new LinkedList<CacheEntry>(cacheQueue);
			}
		}
		
		return toRetQueue;
	}
	
	@Override public int size( boolean bufferSize ) {
		
		return (bufferSize)?execBuffer.size() : cacheQueue.size();
	}
}
