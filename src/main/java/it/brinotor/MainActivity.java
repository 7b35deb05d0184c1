/*
 * Hosts the map screen on NavActivity and delegates lifecycle, touch, key, menu, state and intent
 * events to a CommonBase helper created with the activity. After each activity result it rereads
 * the overlay setting. GOOGLE hands over to the Google Maps counterpart and finishes this
 * activity; another overlay turns on OSM drawing unless the selected map is in S57 mode; NONE
 * turns it off. changeOverlay records that handover so onDestroy skips CommonBase teardown.
 */
package it.brinotor;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import it.brinotor.map.NMainView;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

public class MainActivity extends NavActivity implements MainActivityInterface {

	private boolean changeOverlay;
	Button undoB;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		mBase.onCreate(bundle);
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
	}

	@Override
	protected void onPause() {
		mBase.onPause();
		super.onPause();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!mBase.dispatchTouchEvent(ev)) {
			return super.dispatchTouchEvent(ev);
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A request code of -1 is not passed to CommonBase, but the overlay check below still
		// runs.
		if (requestCode!=-1){
			mBase.onActivityResult(requestCode, resultCode, data);
		}

		SettingsData mSettings = SettingsData.getInstance(this);
		Intent intent = getIntent(); String action = "";
		if (intent!=null && intent.getAction()!=null) action = intent.getAction();
		// Overlay switching is skipped when the activity was launched with the SIGTH_ACTION
		// action; a null intent or null action counts as some other action.
		if(!action.equalsIgnoreCase("it.brinotor.myinfo.SIGTH_ACTION")) {
			if(mSettings.mapOverlayV2==MapOptionsWorker.MapOverlay.GOOGLE){
				Intent i= new Intent(getApplicationContext(), getGoogleActivity());
	        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        	i.putExtra("WIND_OVERLAY", mSettings.windForecast);
	        	startActivity(i);
	        	this.changeOverlay = true;
	        	finish();
			} else if((mSettings.mapOverlayV2!= MapOptionsWorker.MapOverlay.NONE) && !mSettings.selectedMap.isS57Mode()){
				mBase.enableOSM(mSettings.mapOverlayV2.getOverlayCode());
			}else{
				mBase.disableOSM();
			}
		}
	}
	
	/**
	 * Maps to the Google counterpart: MapOptionsActivity goes to GoogleMapsMapOptionsActivity, and
	 * anything else goes to GoogleMapsMainActivity.
	 */
	private Class<?> getGoogleActivity() {
		return (this instanceof MapOptionsActivity) ? GoogleMapsMapOptionsActivity.class : GoogleMapsMainActivity.class;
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

	@Override 
	public void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		mBase.onRestoreInstanceState(state);
	}

	@Override
	protected void onDestroy() {
		if(!changeOverlay) {
			mBase.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int Keycode, KeyEvent key) {
		return mBase.onKeyDown(Keycode, key);
	}

	/**
	 * Created together with the activity object, before onCreate runs.
	 */
	protected CommonBase mBase = new CommonBase(this);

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
		return NMainView.class;
	}

	public void moveUgcObject(View v){
		mBase.moveUgcObject(v);
	}

	@Override
	protected void onNewIntent (Intent intent) {
		mBase.onNewIntent(intent);
	}

	@Override
	public int getLayoutID() {
		return R.layout.mainscreen;
	}
}
