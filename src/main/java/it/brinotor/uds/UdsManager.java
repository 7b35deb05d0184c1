/*
 * Queues data-sync operations in a persistent cache and runs them against a remote service from a
 * background Service. Callers enqueue entries with syncObject (op 100), getObject (op 102) or
 * getListOfChanges (op 101). enable starts a dispatcher thread that first blocks until device and
 * user tokens exist, then hands entries to a two-thread pool, at most two at a time, keeping
 * in-flight entries in the cache's buffer. Outcomes come back as Messages to UdsResponseHandler,
 * which frees a slot and then requeues, drops or counts each entry toward finishing a sync round.
 * The cache, udsThreadsState and isRunning are shared across these threads, and onCreate must run
 * before any instance method because it sets mContext, cache and the timer Handler.
 */
package it.brinotor.uds;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.talbenor.utils.HttpConnectionHelper;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.MainActivityInterface;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.map.NOverlayView;
import it.brinotor.photoManagement.GeoPhoto;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Reached through the static mInstance, which onCreate sets only when a CommonBase is available;
 * otherwise the service stops itself and mInstance keeps whatever it held before.
 */
public class UdsManager extends Service {

	private static final String LOG = "UdsManager";


	volatile HttpConnectionHelper mHttpClient;
	/**
	 * Created in onCreate, so handleMessage runs on that thread rather than on worker threads;
	 * onDestroy nulls it.
	 */
	Handler mResponseHandler;
	
	/**
	 * In-memory sync state: 2 once enable succeeds, 1 after disable, 0 after a 403 login. The
	 * persisted UDS_STATE preference is read separately through getUdsState and is only written
	 * here, with 0.
	 */
	private volatile int udsThreadsState;
	private volatile boolean isConnectionActive;
	private UdsConnectionNotifier mConnectionNotifier;
	/**
	 * Recreated with two permits each time a dispatcher starts. The dispatcher takes one permit
	 * per entry it hands to the pool and UdsResponseHandler returns it, so no more than two
	 * entries run at once.
	 */
	private volatile Semaphore bufferSem;
	
	private volatile static UdsManager mInstance;
	private volatile AccountRequests mAccountRequests;
	private volatile Context mContext;
	private volatile String mDeviceToken;
	private volatile String mUserToken;
	/**
	 * Replaced by a fresh CacheLayerBlocking in activate, enable and the 403 login path, so every
	 * reader goes through this field rather than keeping its own reference.
	 */
	private volatile CacheLayerAbstract cache;
	/**
	 * Created in onCreate, so delayed restarts and list requests run on that thread's looper.
	 */
	private Handler udsActionsTimer;
	private Thread workerCacheDispatcher;
	/**
	 * Guards the enable/disable transitions: compareAndSet lets only one call of each start or
	 * stop the dispatcher.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(false);

	/**
	 * Held softly so the service does not keep the activity alive; each read checks for a cleared
	 * reference.
	 */
	private volatile static SoftReference<MainActivityInterface> mActivity;
	public static UdsManager getInstance()
	{
		return mInstance;
	}
	/**
	 * For a running instance, installs a new AccountRequests bound to the given activity. When no
	 * instance exists yet, only the reference is stored.
	 */
	public static void setMainActivity(MainActivityInterface activity ) {
		mActivity = new SoftReference<MainActivityInterface>(activity);
		Activity mainActivity = (Activity)mActivity.get();
		Log.w(LOG, "UdsManager is resetting MainActivity");
		if( mInstance != null && mainActivity != null)
			mInstance.mAccountRequests =  new AccountRequests(mainActivity,LOG) ;
		
	}
	/**
	 * After this, syncTokenRetrieve cannot fetch a user token and releases its wait immediately.
	 */
	public static void unsetMainActivity() {
		Log.w(LOG, "UdsManager is unsetting AccountRequests");
		if( mInstance != null && mInstance.mAccountRequests != null)
		{
			mInstance.mAccountRequests.destroy();
			mInstance.mAccountRequests = null;
		}			
	}
	
	/**
	 * Returns null when no activity was registered, the soft reference was cleared, or the
	 * activity is finishing; the callers in UdsResponseHandler rely on the surrounding catch when
	 * it is null.
	 */
	public CommonBase getCommonBase() {
		CommonBase G = null;
		
		if( mActivity != null )
		{
			MainActivityInterface activity = mActivity.get();
			if( activity != null && ! ((Activity)activity).isFinishing() )
				G=activity.getBase();
		}
		
		return G;
	}

	/**
	 * Returning null refuses binding; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent paramIntent) {
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Without a CommonBase the service stops and skips every initialisation below, leaving
		// mContext, cache and mInstance unset for this object.
		if( getCommonBase() == null ) {
			Log.e(LOG, "null CommonBase");
			stopSelf();
		}
		else{
		
		Log.w(LOG, "onCreate()");
		long start = System.currentTimeMillis();
		mContext = getApplicationContext();
		mInstance = this;
		mResponseHandler = new UdsResponseHandler();
		
		// The saved cache is loaded only when the stored state is not 0. State 0, a missing file
		// or an unreadable file all start from an empty CacheLayerBlocking.
		udsThreadsState = getUdsState();
		if(udsThreadsState != 0)
			cache = CacheLayerAbstract.loadCacheLayer(new File(ApplicationCommonPaths.appPath,"udsData.ser"));
		
		if(cache == null)
		{
			Log.w(LOG,"Unable to load udsData.ser (might be first start)");
			cache = new CacheLayerBlocking();
		}
		else
			Log.i(LOG, "udsData.ser successfully loaded,"+ 
					cache.size(false) +" items in queue, "+ 
					cache.size(true) +" in buffer" );
		
		// Connection state is sampled once here; after that, UdsConnectionNotifier keeps it
		// current through setConnectionState.
		isConnectionActive = ConnectionBroadcastReceiver.isConnectionEnabled(mContext);
		mConnectionNotifier = new UdsConnectionNotifier();
		ConnectionBroadcastReceiver.addNotifier(mConnectionNotifier);
		
		udsActionsTimer = new Handler();
		mHttpClient =  HttpConnectionHelper.newIstance();
		
		Log.w(LOG,"UDS state is "+udsThreadsState);
		
		// Only a stored state of 2 resumes syncing at start, and enable still does nothing without
		// an active connection.
		if( udsThreadsState == 2 ) 
			enable();
		
		
		Log.d(LOG,"UDS init done in "+ 
				(System.currentTimeMillis() - start) + " ms");
		}
	}
	
	@Override
	public void onDestroy()
	{
		Log.w(LOG, "onDestroy()");
		if(mAccountRequests != null)
			mAccountRequests.destroy();
		// The notifier is removed and the pending restart cancelled before disable, so no callback
		// can re-enable the service while it shuts down.
		ConnectionBroadcastReceiver.removeNotifier(mConnectionNotifier);
		

		if(udsActionsTimer != null)
			udsActionsTimer.removeCallbacks(restartUds);
		
		mResponseHandler = null;
		
		try
		{
			disable();
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		
		try
		{
		// Waits up to 5 seconds for the interrupted dispatcher to exit before the HTTP client is
		// closed and the cache saved; an interrupt during the wait goes straight to the finally
		// block.
		if(workerCacheDispatcher != null)	
			workerCacheDispatcher.join(5000);
		}
		catch(InterruptedException e)
		{
		
		}
		finally
		{
			try
			{
				// If onCreate stopped early, mHttpClient is null, so close throws and saveCache is
				// skipped through the empty catch.
				mHttpClient.close();
				saveCache();
			} catch (NullPointerException e) { }
			mAccountRequests = null;
			mConnectionNotifier = null;
			Log.w(LOG, "onDestroy() - exiting");
			super.onDestroy();
		}
	}
	
	/**
	 * Returns 0 when nothing was stored. It needs mContext, so it only works after onCreate got
	 * past its CommonBase check.
	 */
	public int getUdsState()
	{
		SharedPreferences mPreferences = mContext.getSharedPreferences(
				"BRINOTOR_SETTINGS_Marine_EuropeHD", 0);
		return mPreferences.getInt("UDS_STATE", 0);
	}
	
	/**
	 * commit writes synchronously and reports whether the write succeeded.
	 */
	private boolean setUdsState(int state)
	{
		SharedPreferences mPreferences = mContext.getSharedPreferences(
				"BRINOTOR_SETTINGS_Marine_EuropeHD", 0);
		return mPreferences.edit().putInt(
				"UDS_STATE", state).commit();
	}
	
	/**
	 * With keepChanges false, discards the current cache and deletes from the local database every
	 * item recorded in past synched items (items saved while in state 1). In both cases that set
	 * is emptied before enable.
	 */
	public synchronized void activate(boolean keepChanges)
	{
		FlurryAgent.logEvent("Settings - Sync my data ON");
		
		Set<String> synchedItems = cache.getPastSynchedItems();
		if( !keepChanges )
		{
			cache = new CacheLayerBlocking();
			for(String uuid : synchedItems)
				removeItemFromDb(uuid);
		}
		// With keepChanges false, this empties the set taken from the discarded cache.
		synchedItems.clear();
		
		enable();
	}
	
	/**
	 * Acts only when connected and not already running; compareAndSet makes a second call a no-op
	 * until disable. A new Thread is built whenever the old one is missing or finished, since a
	 * Java Thread cannot be started twice.
	 */
	public synchronized void enable()
	{
		if( isConnectionActive  && isRunning.compareAndSet(false, true))
		{
			// Start worker thread; do it before enabling itself!
			if( workerCacheDispatcher == null) 
			{
				setMultithreadedCacheDispatcher();
				workerCacheDispatcher.start();
			}
			else if( !workerCacheDispatcher.isAlive() )
			{
				setMultithreadedCacheDispatcher();
				workerCacheDispatcher.start();
			}
			
			udsThreadsState = 2;
			
			int objInSync = cache.getSyncItems().size();
			int objInQueue = cache.size(true)+cache.size(false);
			// Sync items are the downloads expected in the current round, and each should still be
			// queued or buffered. More of them than pending entries (for example 3 expected with
			// only 1 queued) means the state is stale, so the cache is reset.
			if( objInSync > objInQueue)
			{
				Log.e(LOG,"Cache sync state inconsistent");
				cache = new CacheLayerBlocking();
			}
			// With nothing pending, the sync semaphore is released so the getListOfChanges call
			// below can take it and start a round.
			if( objInSync == 0 && objInQueue == 0)
				cache.releaseSyncSemaphore();
				
			Log.d(LOG,"objInSync:"+objInSync+", objInQueue:"+objInQueue);
			
			getListOfChanges();
		}
	}
	
	/**
	 * Runs at most once per enable. Interrupting the dispatcher ends its queue wait, slot wait or
	 * token wait, and the cache is saved so buffered and queued entries survive. Pending
	 * restartUds posts are not removed here, so a restart scheduled earlier still fires.
	 */
	public synchronized void disable() 
	{
		if(isRunning.compareAndSet(true, false))
		{	
			udsThreadsState = 1;
			
			udsActionsTimer.removeCallbacks(getListOfChanges);

			if(workerCacheDispatcher != null) 
				if(workerCacheDispatcher.isAlive())
					workerCacheDispatcher.interrupt();
			
			saveCache();
		}
	}
	
	synchronized boolean getConnectionState()
	{
		return isConnectionActive;
	}
	
	/**
	 * Called by the connectivity notifier. It only starts or stops syncing when the persisted
	 * state is 2; with a stored 0 or 1, the change is only recorded.
	 */
	synchronized void setConnectionState(boolean isActive, int type)
	{
		isConnectionActive = isActive;
		
		if( getUdsState() == 2 )
		{
			if(isConnectionActive)
				enable();
			else
				disable();
		}
	}
	
	private class UdsConnectionNotifier implements
			ConnectionBroadcastReceiver.ConnectionNotifier {
		@Override
		public void onConnectionActive(int type) {
			setConnectionState(true, type);
		}
		@Override
		public void onConnectionGone() {
			setConnectionState(false, -1);
		}
	}
	
	public boolean saveCache()
	{
		File savePath = new File(ApplicationCommonPaths.appPath,"udsData.ser");
	    boolean saveDone = CacheLayerAbstract.saveCacheLayer(cache, savePath);
	    
	    if(!saveDone)
	    	Log.e(LOG, "udsData.ser NOT saved!");
	    else
	    	Log.i(LOG, "udsData.ser saved, "+ 
	    		" + " + cache.size(false) +" items in queue, "+ 
					cache.size(true) +" in exec buffer" );
	    
	    return saveDone;
	}
	
	String getDeviceToken()
	{
		return mDeviceToken;
	}
	
	String getUserToken()
	{
		return mUserToken;
	}
	
	/**
	 * Posted with a 5-second delay after a token failure or a rejected user token.
	 */
	private final Runnable restartUds = new Runnable()
	{
		@Override
		public void run() {
			enable();
		}
	};
	
	/**
	 * Set while one syncTokenRetrieve is collecting tokens, so a concurrent caller returns false
	 * instead of starting a second login.
	 */
	private final AtomicBoolean isGettingToken = new AtomicBoolean();
	
	private final Runnable getListOfChanges = new Runnable()
	{
		@Override
		public void run() {
			getListOfChanges();
		}
	};
	
	/**
	 * Blocks the caller until both token requests report back. The delayed login runs on the
	 * udsActionsTimer thread, so the caller must not be that thread. Returns true only if
	 * tokenLazyRetrieve then finds both tokens and a confirmed email.
	 */
	private boolean syncTokenRetrieve()
	{
		boolean result = false;
		
		if( tokenLazyRetrieve() )
			return true;

		if( !isConnectionActive )
			return false;

		if( !isGettingToken.compareAndSet(false, true))
			return false;
		
		// Starts at -1, so acquire needs two releases: one from the device-token branch and one
		// from the user-token branch (-1 + 1 + 1 = 1 permit). A branch with nothing to fetch
		// releases at once.
		final Semaphore blockThread = new Semaphore(-1);
		
		if(mDeviceToken == null)
		{
			GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
	
				@Override
				public void onGetTokenSucceed() {
					Log.i(LOG," token retrieved");
					blockThread.release();
				}
	
				@Override
				public void onGetTokenError() {
					Log.e( LOG, "error retrieving the token");
					blockThread.release();
				}
			});
		}
		else
			blockThread.release();
			
		if(mUserToken == null  && AccountConstants.getUsername() != null && AccountConstants.getPassword() != null)
		{
			Log.d(LOG, "starting AccountRequests login for user token");
			AccountRequests.LoginResultListenerInterface listener = new AccountRequests.LoginResultListenerInterface() {
				
				@Override
				public void getLoginResult(int statusCode) {
					Log.i(LOG, "Got token login callback with status: "+statusCode);
					// A 403 turns syncing off: pending restarts are cancelled, state 0 is stored
					// and the cache is emptied, so the dispatcher will not reschedule itself.
					if(statusCode == 403)
					{
						udsActionsTimer.removeCallbacks(restartUds);
						disable(); 
						
						udsThreadsState = 0;
						setUdsState(0);
						cache = new CacheLayerBlocking();
					}
						
					// The requests thread is stopped after every login answer and started again on
					// the next attempt.
					mAccountRequests.stopRequestsThread();
					
					blockThread.release();
				}
			};
			
			if(mAccountRequests != null)
			{
				mAccountRequests.startRequestsThread();
				mAccountRequests.setResultListener(listener);
				// The login is posted 2.5 seconds after the requests thread starts. If the helper
				// was cleared in the meantime, the wait is released without a login.
				udsActionsTimer.postDelayed(new Runnable() 
				{
					@Override
					public void run() {
						if(mAccountRequests != null)
							mAccountRequests.doLogin(AccountConstants.getUsername(), AccountConstants.getPassword());
						else
							blockThread.release();	
					}
				}, 2500);
			}
			else
			{
				Log.d(LOG,"AccountRequests null, cannot retrieve user token");
				blockThread.release();
			}
		}
		else
			blockThread.release();
		
		try 
		{
			Log.d(LOG, "syncTokenRetrieve() waiting for tokens");
			// Has no timeout: only the two releases, or an interrupt from disable, end this wait.
			blockThread.acquire();
			// The flag is cleared on a normal wake-up and after an interrupt; an interrupt is
			// passed back to the calling thread.
			isGettingToken.set(false);
			Log.d(LOG, "syncTokenRetrieve() passed block");
		} catch (InterruptedException e) 
		{
			isGettingToken.set(false);
			Thread.currentThread().interrupt();
			return result; // false
		}
		
		// Re-reads the tokens rather than trusting the callbacks, since onGetTokenError and a
		// non-403 login also release the wait.
		result = tokenLazyRetrieve();
		
		return result;
	}
	
	/**
	 * Returns null without a connection; otherwise returns the started thread so a caller can join
	 * it.
	 */
	private Thread asyncTokenRetrieve()
	{
		Thread retriever;
		
		if(!isConnectionActive)
			retriever = null;
		else
		{
			retriever = new Thread(new Runnable()
				{
					@Override
					public void run() {
						syncTokenRetrieve();
					}
				});
			retriever.start();
		}
		
		return retriever;
	}
	
	/**
	 * Overwrites both token fields from their sources. A missing token or an unconfirmed email
	 * gives false even when the other token is present.
	 */
	private boolean tokenLazyRetrieve()
	{
		mDeviceToken = GetToken.GETTOKENINSTANCE.getToken();
		mUserToken = AccountConstants.getUserToken();
		
        Log.i(LOG, "device_token:"+(mDeviceToken != null ? "present" : "null")+", user_token:"+(mUserToken != null ? "present" : "null"));
        
		if( mDeviceToken != null && mUserToken != null && AccountConstants.getEmailConfirmed())
			return true;
		else
			return false;
	}
	
	/**
	 * Starts a sync round only while running in state 2 and only if the cache's sync semaphore can
	 * be taken; syncDone or an idle enable gives it back. The cached date begins as the last sync
	 * date and becomes the new one only in syncDone. Returns true only if the op 101 entry was
	 * queued.
	 */
	boolean getListOfChanges()
	{
		boolean result = false;
		
		if( udsThreadsState == 2  && isRunning.get() )
		{
			Log.d(LOG,"Try to acquire sync semaphore for getListOfChanges");
			if(cache.acquireSyncSemaphore())
			{
				cache.getSyncItems().clear();
				cache.setCachedSyncDate(cache.getLastSyncDate());
				
				CacheEntry ce = new CacheEntry((short) 101, null);
				Log.i(LOG, "getListOfChanges() - Enqueue entry "+ce.getJobUUID());
				result = cache.add(ce,false);	
			}
		}
		return result;
	}
	
	/**
	 * Ends a round: commits the cached date as the last sync date, saves, releases the semaphore
	 * and schedules the next round 90000 ms (90 s) later.
	 */
	private void syncDone()
	{
		Log.i(LOG,"UDS Successful SYNC");
		cache.setLastSyncDate(getCachedSyncDate());
		saveCache();
		cache.releaseSyncSemaphore();
		udsActionsTimer.postDelayed(getListOfChanges, 90000);
	}
	
	/**
	 * A null UUID queues nothing and returns false.
	 */
	public boolean getObject(String itemUUID)
	{
		boolean result = false;
		
		if(itemUUID == null)
			return result;
		
		CacheEntry ce = new CacheEntry((short) 102, itemUUID);
		Log.d(LOG, "getObject() - Enqueue entry "+ce.getItemUUID());
		result = cache.add(ce,false);
		
		return result;
	}
	
	/**
	 * Only UUIDs queued successfully are added to the expected set. The return value includes
	 * earlier entries, so with 2 already expected and 3 new UUIDs queued it returns 5.
	 */
	int getObject(List <String> list)
	{		
		for(String item : list)
		{
			if(getObject(item) )
				cache.getSyncItems().add(item);
		}
		
		return cache.getSyncItems().size();
	}
	
	/**
	 * In state 1, each non-deleted item is also remembered in past synched items, which
	 * activate(false) later deletes locally.
	 */
	public boolean syncObject(String itemUUID, short objType, short syncType, double modDate)
	{
		CacheEntry ce = new CacheEntry((short)100, objType, syncType, itemUUID, modDate);
		Log.d(LOG, "syncObject() - Enqueue entry "+ce.getItemUUID());
		boolean added = cache.add(ce,false);
		
		if( getUdsState() == 1 && syncType != 3) // 1 == standby, 3 == deleted
			cache.getPastSynchedItems().add(itemUUID);
		
		return added;
	}
	
	public int countPastSynchedItems()
	{
		return cache.getPastSynchedItems().size();
	}
	
	public double getLastSyncDate()
	{
		return cache.getLastSyncDate();
	}
	
	protected void setCachedSyncDate(double date)
	{
		cache.setCachedSyncDate(date);
	}
	
	protected double getCachedSyncDate()
	{
		return cache.getCachedSyncDate();
	}
	
	/**
	 * atFront true, used for every retry in UdsResponseHandler, makes the entry the next one the
	 * dispatcher takes. Nothing happens when cache is null.
	 */
	private void repostTask(CacheEntry ce, boolean atFront)
	{
		if(cache != null)
		{
			cache.add(ce, atFront);
			if(atFront)
				Log.i(LOG, "Putting back op in front: "+ce.toString());
			else
				Log.i(LOG, "Putting back op in queue: "+ce.toString());
		}
	}
	
	/**
	 * msg.what selects the outcome and msg.obj carries the CacheEntry.
	 */
	class UdsResponseHandler extends Handler { 
		@Override
		
		public void handleMessage(Message msg) { 
			//process incoming messages here
			CacheEntry entry = null;
			boolean hasEntry;
			
			if(msg.obj != null && msg.obj instanceof CacheEntry)
				hasEntry = true;
			else
				hasEntry = false;
			
			// Every returned entry leaves the buffer and frees one dispatcher slot before its
			// outcome is handled, even when it is then requeued.
			if(hasEntry)
			{
				entry = (CacheEntry)msg.obj;
				cache.removeFromBuffer(entry);
				bufferSem.release();
			}
			
			Log.d(LOG,"Got message from Worker, code: "+msg.what+", id: "+(hasEntry ? entry.getItemUUID() : "none"));
			switch(msg.what) {
			
			case 0:
				break;

			// Codes 1 and 2 put the entry first in line and stop syncing; it is retried on the
			// next enable.
			case 1: 
			case 2:
				if(hasEntry) {
					repostTask(entry, true);
					if( isRunning.get())
						disable();
				}
				break;
				
			// Code 3 retries the entry next without stopping.
			case 3:
				if(hasEntry)
					repostTask(entry, true);	
				break;
				
			case 8: 
			case 4: 
			case 5:
			case 6: 
			case 9:
				if(hasEntry)
				{
					// List requests (101) are retried without limit. Other entries move to the
					// failed set once incrementAttempt returns more than 10, and a dropped
					// download still counts toward ending the round, so one lost item cannot keep
					// the sync semaphore held.
					if( entry.getOpCode() != 101 )
					{
						if( entry.incrementAttempt() > 10 )
						{
							cache.addToFailed(entry.getItemUUID());
							
							if(entry.getOpCode() == 102)
							{
								cache.getSyncItems().remove(entry.getItemUUID());
								if( cache.getSyncItems().size() == 0)
									syncDone();
							}
						}
						else
							repostTask(entry, true);
					}
					else
						repostTask(entry, true);
				}
				
				break;

				// user token rejected: refresh it
			case 7: 
				if(hasEntry)
					repostTask(entry, true);

				// Schedules the restart before disable, clears the stored user token and re-reads
				// the tokens. While mUserToken stays null, a further code 7 is ignored.
				if( isRunning.get() && mUserToken != null)
				{
					udsActionsTimer.postDelayed(restartUds, 5000);
					disable();
					AccountConstants.setUserToken(null);
					tokenLazyRetrieve();
				}

				break;

				// Success
			case 12: 
			case 13: 
			case 14: 
				if(hasEntry)
				{
					// A download leaves the expected set, and the round ends when the set empties.
					// A list request ends the round at once. An upload triggers an immediate list
					// request, replacing any scheduled one so only one is pending.
					if(entry.getOpCode() == 102)
					{
						cache.getSyncItems().remove(entry.getItemUUID());
						if( cache.getSyncItems().size() == 0)
							syncDone();
					}
					else if (entry.getOpCode() == 101)
					{
						syncDone();
					}
					else if (entry.getOpCode() == 100)
					{
						udsActionsTimer.removeCallbacks(getListOfChanges);
						udsActionsTimer.post(getListOfChanges);

					}
				}
				
				break;
		
				
			case 10: // Download Successful
				CommonBase G;

				try {
					// Any exception in this display update is caught so the bookkeeping below
					// still runs, including a null entry or a null CommonBase once the activity is
					// gone.
					if (entry.getOpCode() == 102) {
						switch (entry.getObjType()) {

						// Type 2 is what checkObjType gives a Route; it is skipped while a route
						// is being edited.
						case 2:
							if (NOverlayView.editingRoute) {
								break;

							} 
							else if (entry.getSyncType() == 3)
							{
								G = getCommonBase();
								Route activeR = G.getActiveRoute();
								if(activeR != null)
								{
									if(entry.getItemUUID().equals(activeR.getUuid()))
									{
										G.setActiveRoute(null);
										G.getMainView().setRoute(null);
										G.getMainView().getOverlayView().removeActiveRoute();
									}
									break;
								}
							}
							else
							{
								G = getCommonBase();
								Route activeR = G.getActiveRoute();
								if( activeR != null ) {

									if (entry.getItemUUID().equals(
											activeR.getUuid())) {
										// An updated active route is reloaded by passing its
										// database id through onActivityResult with codes 20 and
										// 5.
										Intent intent = new Intent();
										Bundle extras = new Bundle();
										extras.putInt(
												"ID",
												Utils.getDbIdFromUUID(
														getApplicationContext(),
														entry.getItemUUID()));
										intent.putExtras(extras);
										G.onActivityResult(
												20,
												5, intent);
										Log.w(LOG, "DISPLAYING UPDATED ROUTE");
									}
								}
								
								
							}
							break;
						// Type 1 (GeoIcon in checkObjType) redraws the markers.
						case 1:
							G = getCommonBase();
							G.getMainView().getOverlayView().refreshMarkers();
							Log.w(LOG, "REFRESHING MARKERS");
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Same round bookkeeping as codes 12 to 14.
				if(hasEntry)
				{
					if(entry.getOpCode() == 102)
					{
						cache.getSyncItems().remove(entry.getItemUUID());
						if( cache.getSyncItems().size() == 0)
							syncDone();
					}
					else if (entry.getOpCode() == 101)
					{
						syncDone();
					}
					else if (entry.getOpCode() == 100)
					{
						udsActionsTimer.removeCallbacks(getListOfChanges);
						udsActionsTimer.post(getListOfChanges);
					}
				}
				
				break;
			}

			Log.d(LOG,"syncItemList size:"+cache.getSyncItems().size());
			
		} 
		} 

	/**
	 * Binds the item to its existing row by UUID before committing. After a successful commit, a
	 * photo's "_small.jpg" file is added to the device gallery; for non-photos the cast throws and
	 * the catch skips this step.
	 */
	synchronized boolean commitItemOnDb(GeoItems item)
	{
		boolean result = true;
		
		if(item == null)
			return false;
		
		// notify db
		int id = Utils.getDbIdFromUUID(getApplicationContext(), item.getUuid());
		item.dbId = id;

		if( item.commitOnDb(mContext, true)) {

			try 
			{
				GeoPhoto geoPhoto = (GeoPhoto) item;
				String paths = geoPhoto.getPhotoPath().concat("_small.jpg");
				MediaStore.Images.Media.insertImage(mContext
						.getContentResolver(), paths, null, null);
			} catch (Exception ignored) { }

		} else { 
			// we have troubles to commit on db, try to rename item forcing a data change
			item.setName(item.getName() + " ");
			// Only the second attempt's result is returned; there is no third try.
			result = item.commitOnDb(mContext, true);
		}
		
		return result;
	}
	
	/**
	 * An id of -1 means no row exists for the UUID, giving false. Otherwise a placeholder GeoItems
	 * carrying only the id performs the delete.
	 */
	synchronized boolean removeItemFromDb(String uuid)
	{
		boolean result = false;
		int id = Utils.getDbIdFromUUID(getApplicationContext(), uuid);
		if ( id != -1 ) {
			GeoItems markerToRemove = new GeoItems(0, 0, id);
			result = markerToRemove.removeFromDb(mContext);
		}
		
		return result;
	}
	
	/**
	 * Returns null when no row has this UUID.
	 */
	synchronized GeoItems getItemFromDb(String uuid){
		
		GeoItems geoItem;
		int dbId = Utils.getDbIdFromUUID(getApplicationContext(), uuid);		
		if( dbId == -1 )
			geoItem = null;
		else
			geoItem = Utils.buildGenericItemFromId(mContext, dbId);
		return geoItem;
	}
	
	/**
	 * Builds the dispatcher but does not start it; enable does. Order of work: get tokens, then
	 * entries left in the buffer from a saved session, then a blocking loop over the queue.
	 */
	private void setMultithreadedCacheDispatcher()
	{
		workerCacheDispatcher = new Thread(new Runnable() 
		{
			@Override
			public void run() {
				Log.i(LOG,"Starting MultithreadedCacheDispatcher");
								
				Log.d(LOG,"syncItemList size:"+cache.getSyncItems().size());

				// Thread.interrupted both tests and clears the flag that syncTokenRetrieve re-set,
				// so a disable during the token wait ends the thread quietly.
				boolean hasTokens = syncTokenRetrieve();
				if(Thread.interrupted())
				{
					Log.d(LOG,"CacheDispatcherThread interrupted in tokenRetrieve join()");
					return;
				}
				
				// Without tokens, a retry is scheduled in 5 seconds unless a 403 set the state to
				// 0. disable, called from this thread, also interrupts it.
				if(!hasTokens)
				{
					if(udsThreadsState != 0)
						udsActionsTimer.postDelayed(restartUds, 5000);
					disable();
					return;
				}
				
				
				ExecutorService pool = Executors.newFixedThreadPool(2);
				bufferSem = new Semaphore(2);
				
				// These entries are already in the buffer, so they skip addToBuffer, but each
				// still takes a slot.
				LinkedList<CacheEntry> tempBuffer = cache.getQueue(true);
				Log.i(LOG, "Dispatching "+tempBuffer.size()+" items from buffer");
				
				for(CacheEntry e : tempBuffer)
				{
					try {
						bufferSem.acquire();
					} catch (InterruptedException interrupt) {
						Log.d(LOG, "CacheDispatcherThread interrupted in acquire() for tempBuffer");
						pool.shutdownNow();
						return;
					}
					pool.execute(new UdsWorker(e));
				}		
				
				while(!Thread.interrupted())
				{
					CacheEntry entry;		
					try {
						// Blocks until an entry is queued; an interrupt from disable ends the
						// thread.
						entry = cache.get(false,true);
					} catch (InterruptedException interrupt) {
						Log.d(LOG, "CacheDispatcherThread interrupted while blocked for take()");
						pool.shutdownNow();
						return;
					}
					try {
						bufferSem.acquire();
					} catch (InterruptedException interrupt) {
						Log.d(LOG, "CacheDispatcherThread interrupted while blocked for acquire()");
						// An entry taken but not dispatched goes back to the front so it is not
						// lost.
						cache.add(entry,true);
						pool.shutdownNow();
						return;
					}
					// Buffered before execute so a save during the run keeps in-flight entries;
					// UdsResponseHandler removes each one when its result arrives.
					cache.addToBuffer(entry);
					pool.execute(new UdsWorker(entry));	
				}
				
				Log.i(LOG,"MultithreadedCacheDispatcher interrupted");
				pool.shutdownNow();
			}
		});
		
	}
		
	/**
	 * Seconds since the epoch with a millisecond fraction: 1500 ms gives 1.5.
	 */
	public static double getUdsSystemTime()
	{
		return System.currentTimeMillis()/1000.0;
	}

	/**
	 * Maps GeoPhoto to 4, GeoIcon to 1, Route to 2 and TrackItem to 3. WayPoint, plain GeoItems,
	 * other classes and null give -1. The checks run in this order, so the first matching class
	 * wins.
	 */
	public static short checkObjType(GeoItems item)
	{
		int itemType = -1;
		
		if(item instanceof GeoPhoto)
		{		
			Log.d("GeoItems", item.getUuid()+" instanceof GeoPhoto");
			itemType = 4;
		}
		else if(item instanceof GeoIcon)
		{		
			Log.d("GeoItems", item.getUuid()+" instanceof GeoIcon");
			itemType = 1;
		}
		else if(item instanceof Route)
		{	
			Log.d("GeoItems", item.getUuid()+" instanceof Route");
			itemType = 2;
		}
		else if(item instanceof TrackItem)
		{
			Log.d("GeoItems", item.getUuid()+" instanceof TrackItem");
			itemType = 3;
		}
		else if(item instanceof WayPoint)
		{
			Log.d("GeoItems", item.getUuid()+" instanceof WayPoint");
		}
		else if(item instanceof GeoItems)
		{
			Log.d("GeoItems", item.getUuid()+" instanceof GeoItems");
		}
		else
			Log.d("GeoItems", "item instanceof UNKNOWN");
		
		return (short)itemType;
	}
}
