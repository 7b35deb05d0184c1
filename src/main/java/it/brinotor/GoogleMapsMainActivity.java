/*
 * Hosts the map screen on the Google Maps MapActivity base and forwards lifecycle, touch, key,
 * menu and intent events to a CommonBase helper that does the screen work. When the saved overlay
 * setting is GOOGLE, it applies that overlay to a GoogleMapsMainView. If the setting moves away
 * from GOOGLE, or the Google classes fail during creation, it starts the regular activity, sets
 * changeOverlay so onDestroy leaves CommonBase alone, and finishes. On destroy it can also clear
 * static references held by the maps library through reflection, once
 * setFreeGoogleMapsMemoryOnDestroy has enabled this.
 */
package it.brinotor;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapActivity;

import it.brinotor.common.Utils;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class GoogleMapsMainActivity extends MapActivity implements MainActivityInterface {
	
	private static final String TAG = "GoogleMapsMainActivity";
	/**
	 * Set when this activity finishes to hand over to the regular one; onDestroy then skips
	 * CommonBase teardown.
	 */
	private boolean changeOverlay;
	/**
	 * False by default; only when it is set true does freeGoogleMapsMemory do any work.
	 */
	private boolean freeGoogleMapsMemoryOnDestroy = false;
	/**
	 * Read only in onDestroy, where, together with SDK 8 or lower, it selects the shortened
	 * teardown path.
	 */
	public boolean isMyInfo;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// CommonBase sees every touch first; when it returns true, the framework's normal dispatch
		// is skipped.
		if (!mBase.dispatchTouchEvent(ev)) {
			return super.dispatchTouchEvent(ev);
		} else {
			return true;
		}
	}

	/**
	 * Picks the non-Google counterpart: the map options screen maps to MapOptionsActivity, and
	 * anything else maps to MainActivity.
	 */
	private Class<?> getRegularActivity() {
		return (this instanceof GoogleMapsMapOptionsActivity) ? MapOptionsActivity.class : MainActivity.class;
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		try {
			super.onCreate(bundle);
			// super.onCreate may already have finished the activity, in which case CommonBase is
			// not set up at all.
			if(isFinishing()) {
				Log.d(TAG, "Activity being terminated");
			} else {
				// CommonBase must build the main view first, because the cast below expects that
				// view to be a GoogleMapsMainView.
				mBase.onCreate(bundle);
				SettingsData mSettings = SettingsData.getInstance(this);
				if (mSettings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE) {
					GoogleMapsMainView mapView = (GoogleMapsMainView) mBase.getMainView();
					mapView.setGoogleOverlay(mSettings.mapOverlayV2.getOverlayCode());
					mapView.setGoogle();
					mapView.invalidate();
				}
			}
		} catch(NoClassDefFoundError t) {
			// A map library class that cannot be loaded, an illegal state, or a main view of
			// another type all lead to the same fallback to the regular activity.
			manageGoogleMapsException(t);
		} catch(IllegalStateException t) {
			manageGoogleMapsException(t);
		} catch(ClassCastException t) {
			manageGoogleMapsException(t);
		}
	}
	
	/**
	 * Reports the error through Utils, then starts the regular activity above a cleared stack. It
	 * resets the saved overlay to NONE so the next start does not choose the Google path again,
	 * and finishes this activity.
	 */
	private void manageGoogleMapsException(Throwable t) {
		Utils utils = new Utils();
		utils.new SendStackTraceForIssue("ANDM-1980").execute(t);
		Intent intent = new Intent(this, getRegularActivity());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
		// Must be set before finish so that onDestroy skips CommonBase teardown.
		changeOverlay = true;
		SettingsData mSettings = SettingsData.getInstance(this);
		mSettings.mapOverlayV2 = MapOptionsWorker.MapOverlay.NONE;
		mSettings.doSave();
		finish();
	}

	/**
	 * Sends a local ACTION_HANDLE_ATTENTION broadcast with shouldShowAttention set to true.
	 */
	private void broadcastChanges() {
		LocalBroadcastManager lvbc = LocalBroadcastManager.getInstance(this);
		if (lvbc != null) {
			Intent intent = new Intent(BroadcastConstants.ACTION_HANDLE_ATTENTION);
			intent.putExtra("shouldShowAttention", true);
			lvbc.sendBroadcast(intent);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mBase.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBase.onResume();
		// This class extends MapActivity rather than NavActivity, so it repeats the screen saver
		// handling itself.
		BrinotorApplication.setRightScreenSaverStatus();
		BrinotorApplication mApplication = (BrinotorApplication)getApplication();
		// The attention broadcast goes out only when the application has flagged a return from
		// background, but the transition timer started in onPause is stopped on every resume.
		if (mApplication.isBackgroundDetected)
			broadcastChanges();
		mApplication.stopTransitionTimer();
	}

	@Override
	protected void onPause() {
		mBase.onPause();
		super.onPause();
		BrinotorApplication.setScreenSaver(false);
		BrinotorApplication mApplication = (BrinotorApplication)getApplication();
		mApplication.startTransitionTimer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mBase.onActivityResult(requestCode, resultCode, data);
		// The overlay setting is checked only after CommonBase has processed the result.
		SettingsData mSettings = SettingsData.getInstance(this);
        // Any overlay other than GOOGLE cannot be shown here. The code switches to the regular
        // activity, carries the wind forecast setting along, commits activeR to the database if it
        // changed, and finishes.
        if (mSettings.mapOverlayV2 != MapOptionsWorker.MapOverlay.GOOGLE) {
        	Intent i= new Intent(getApplicationContext(), getRegularActivity());
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	i.putExtra("WIND_OVERLAY", mSettings.windForecast);
        	startActivity(i);
        	changeOverlay = true;
        	if(mBase.activeR!=null && mBase.activeR.isChanged()) {
	        	mBase.activeR.commitOnDb(this);
	        }
        	finish();
        } else {
        	// The overlay is still GOOGLE, so the code reapplies its overlay code and redraws.
        	GoogleMapsMainView mapView = (GoogleMapsMainView) mBase.getMainView();
        	mapView.setGoogleOverlay(mSettings.mapOverlayV2.getOverlayCode());
			mapView.setGoogle();
			mapView.invalidate();
        }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mBase.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		mBase.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Created when the activity object is constructed, before onCreate runs, and shared by every
	 * delegating method; onDestroy sets it to null.
	 */
	private CommonBase mBase = new CommonBase(this);

	@Override
	protected void onDestroy() {
		Log.w(TAG, "onDestroy(), myinfo: " + isMyInfo);
		int ver = Build.VERSION.SDK_INT;
		// With SDK 8 or lower and isMyInfo set, only super.onStop runs, and CommonBase is dropped
		// without its onDestroy being called.
		if (ver <= 8 && isMyInfo) {
			Log.i(TAG, "Android version:"+ver);
			super.onStop();
			mBase = null;
		} else {
			if(!changeOverlay) {
				mBase.onDestroy();
				mBase = null;
			}
			super.onDestroy();
			// Runs after super.onDestroy and does nothing unless the free-memory flag was set.
			freeGoogleMapsMemory();
		}
	}
	
	public void setFreeGoogleMapsMemoryOnDestroy(boolean freeGoogleMapsMemoryOnDestroy) {
		this.freeGoogleMapsMemoryOnDestroy = freeGoogleMapsMemoryOnDestroy;
	}
	
	protected void freeGoogleMapsMemory() {
		// Hackish way to prevent memory leak in Google maps: clears its static references via reflection
		if (freeGoogleMapsMemoryOnDestroy) {
			// Each reflective step has its own try with exceptions ignored, so a missing class or
			// field skips only that step. Three steps are repeated under the
			// android_maps_conflict_avoidance package name.
			try {
				Class<?> Drd = Class.forName("com.google.googlenav.datarequest.DataRequestDispatcher");
				Field f = Drd.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch(Exception t) {}
	
			try {
				Class<?> Drd = Class.forName("android_maps_conflict_avoidance.com.google.googlenav.datarequest.DataRequestDispatcher");
				Field f = Drd.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch(Exception t) {}
			SettingsData mSettings = SettingsData.getInstance(this);
	        // The tile repaint listener and the tile cache are cleared only when the overlay is no
	        // longer GOOGLE.
	        if(mSettings.mapOverlayV2!= MapOptionsWorker.MapOverlay.GOOGLE) {
				try {
					Log.i(TAG,"google map disabled");
					Class<?> Drd = Class.forName("com.google.googlenav.map.MapTile");
					Field f = Drd.getDeclaredField("repaintListener");
					f.setAccessible(true);
					f.set(null, null);
				} catch(Exception t) {}
				
				try {
					Class<?> Tileclass= Class.forName("com.google.googlenav.map.Tile");
					Field fTileCache=Tileclass.getDeclaredField("tileObjectCache");
					fTileCache.setAccessible(true);
					Object[] tileObjectCache=(Object[])fTileCache.get(null);
					// The cache array itself is kept; only its entries are set to null.
					for (int i=0;i<tileObjectCache.length;i++) {
						tileObjectCache[i]=null;
					}
				} catch(Exception t) {}
	
	        }
			
			try {
				Class<?> Drd = Class.forName("com.google.common.Log");
				Field f = Drd.getDeclaredField("logSaver");
				f.setAccessible(true);
				f.set(null, null);
			} catch(Exception t) {}
	
			try {
				Class<?> Drd = Class.forName("android_maps_conflict_avoidance.com.google.common.Log");
				Field f = Drd.getDeclaredField("logSaver");
				f.setAccessible(true);
				f.set(null, null);
			} catch(Exception t) {}
	
			try {
				Class<?> AudioM = Class.forName("android.media.AudioManager");
				Field f = AudioM.getDeclaredField("mContext");
				f.setAccessible(true);
				// Points the AudioManager's mContext at the application context instead of this
				// activity.
				f.set(getSystemService(Context.AUDIO_SERVICE), getApplicationContext());
			} catch(Exception t) {}
			
			try {
				Class<?> Conf = Class.forName("com.google.common.Config");
				Method []m = Conf.getDeclaredMethods();
			
				for (int i = 0; i < m.length; i++) {
				}
				
				// Replaces the library's static config with a new AndroidConfig built on the
				// application context.
				Method se = Conf.getMethod("setConfig", Class.forName("com.google.common.Config"));
					
				Class<?> androidconf = Class.forName("com.google.common.android.AndroidConfig");
				Constructor<?> cons = androidconf.getConstructor(Class.forName("android.content.Context"));
				se.invoke(null, cons.newInstance(getApplicationContext()));
			} catch(Exception t) {}
			
			try {
				Class<?> Conf = Class.forName("android_maps_conflict_avoidance.com.google.common.Config");
				Method []m = Conf.getDeclaredMethods();
			
				for (int i = 0; i < m.length; i++) {
				}
				Method se = Conf.getMethod("setConfig", Class.forName("android_maps_conflict_avoidance.com.google.common.Config"));
					
					
				Class<?> androidconf = Class.forName("android_maps_conflict_avoidance.com.google.common.android.AndroidConfig");
				Constructor<?> cons = androidconf.getConstructor(Class.forName("android.content.Context"));
				se.invoke(null, cons.newInstance(getApplicationContext()));
			} catch(Exception t) {}
			
			// Removes the context from MapActivity's mConfig, then clears the field itself.
			try {
				Field mConfigField = MapActivity.class.getDeclaredField("mConfig");
				mConfigField.setAccessible(true);
				Object mConfig = mConfigField.get(this);
				if (mConfig != null) {
					Field mConfigContextField = mConfig.getClass().getDeclaredField("context");
					mConfigContextField.setAccessible(true);
					mConfigContextField.set(mConfig, null);
					mConfigField.set(this, null);
				}
			} catch (Exception t) {}
			
			// Requests a garbage collection and finalization after the references above have been
			// dropped.
			System.gc();
			System.runFinalization();
		}
	}

	@Override
	public boolean onKeyDown(int Keycode, KeyEvent key) {
		// Keys go entirely to CommonBase; superOnKeyDown gives it access to the default
		// MapActivity handling.
		return mBase.onKeyDown(Keycode, key);
	}

	/**
	 * Required by MapActivity; here it always returns false.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public boolean superOnKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public CommonBase getBase() {
		return mBase;
	}

	@Override
	public Class<? extends View> getMainViewCls() {
		return GoogleMapsMainView.class;
	}

	public void moveUgcObject(View v){
		mBase.moveUgcObject(v);
	}

	@Override
	public void onNewIntent (Intent mIntent) { 
		// CommonBase sees the new intent before the superclass does.
		mBase.onNewIntent(mIntent);
		super.onNewIntent(mIntent);
	}

	@Override
	public int getLayoutID() {
		return R.layout.mainscreen;
	}
}
