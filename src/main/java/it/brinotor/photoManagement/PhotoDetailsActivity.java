/*
 * Edit screen for a stored photo marker: it shows the name, date, latitude/longitude and
 * description, and lets the user save, share or delete. onCreate loads the GeoPhoto from the
 * database by dbId. The save button, share button, back key and a hidden hardware keyboard each
 * reload it before writing the edited name and description through commitOnDb. Results ICONDELETED
 * and PHOTOMODIFIED carry "markerId" back to PhotoActivity, which maps them to its own codes. The
 * name check and commit are repeated in each of those handlers, so changes to the save rules must
 * be made in all of them.
 */
package it.brinotor.photoManagement;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.ShareActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PhotoDetailsActivity extends TranslucentActivity implements View.OnClickListener{
	
    private final String TAG =  "PHOTODETAILSACTIVITY";
    /**
     * Result codes read by PhotoActivity.onActivityResult; PhotoActivity re-sends them there as
     * the literals 20 and 21.
     */
    public static final int ICONDELETED = 20;
    public static final int PHOTOMODIFIED = 21;
	GeoPhoto ic;
	int x;
	int y;
	String path;
	String name;
	String description;
	Button save;
	Button del;
	Button share;
	Button email;
	Intent result; 
	Bundle b;
	private final static int MENU_SAVE = 0;
	private final static int MENU_DELETE = 1; 
	private static final int MENU_SHARE = 2;
	private static final int MENU_EMAIL = 3;
	private AlertDialog ad;
	private Handler mHandler;
	/**
	 * Self reference for use inside dialog listeners, where "this" is the listener rather than the
	 * activity.
	 */
	private PhotoDetailsActivity tda;
	String dat;
	int dbId;
	EditText text;
	EditText descr;
	TextView date;
	Intent emailIntent = null;
	TextView latitude;
	TextView longitude;
	/**
	 * Holds the altitude converted from meters into the user's distance units.
	 */
	private String altitude;
	LinearLayout lon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		Bundle b = getIntent().getExtras();
        tda=this;
    	dbId=b.getInt("dbId");
    	// The cast requires dbId to name a GeoPhoto; another icon type would raise
    	// ClassCastException. x and y come from the stored icon, not from the intent.
    	ic = (GeoPhoto)Utils.buildGeoIconFromId(this, dbId);
    	x=ic.getX();
    	y=ic.getY();
		name=b.getString("Name");
		description=b.getString("descr");
		dat=b.getString("Date");
		path=b.getString("path");
		// The local variable shadows the field; only the converted string is kept, in
		// this.altitude.
		double altitude = b.getDouble("altitude");
		SettingsData settingsData = SettingsData.getInstance(this);
		this.altitude = Utils.convertMetersIn(altitude, settingsData.distanceUnits);
		setContentView(R.layout.photodetailsactivity);
		TitleBarHandler tbh = TitleBarHandler.createHandler(this);
		if(tbh != null){
			tbh.setBackButton(R.string.back, new View.OnClickListener() {
				
				public void onClick(View v) {
					finish();					
				}
			});
			tbh.closeHandler();
		}
		
		ImageView imv = (ImageView)findViewById(R.id.phImageView01);
		imv.setFocusableInTouchMode(true);
		// createViews later requests focus on the date view, so that view is the one focused in
		// the end.
		imv.requestFocus();
		// createViews must run first, because initializeViews writes into the views it looks up.
		createViews();
		initializeViews();

	}
	
	
	
	private void initializeViews(){
		Point pos = new Point(x,y);
		// The stored map coordinates are converted to a Location. LatLongRep's vector is read as
		// latitude at index 0 and longitude at index 1.
		Location latlon = NavManager.mMtoLatLong(pos);
    	Vector<String> llS = Utils.LatLongRep(latlon);
		text.setText(name);
		date.setText(dat);
		latitude.setText(llS.elementAt(0));
		longitude.setText(llS.elementAt(1));
		descr.setText(description);
	}

	/**
	 * Only the save, delete and share buttons get listeners; all three route to onClick.
	 */
	private void createViews(){
	    text = (EditText) findViewById(R.id.phEditText01);
	    date = (TextView) findViewById(R.id.phDateValue);
	    date.setFocusableInTouchMode(true);
	    date.requestFocus();
	    latitude = (TextView)findViewById(R.id.phLatitudeValue);
	    longitude = (TextView)findViewById(R.id.phLongitudeValue);
	    descr = (EditText)findViewById(R.id.phDescr);
	    save = (Button) findViewById(R.id.saveButton);
	    save.setOnClickListener(this);
	    del = (Button) findViewById(R.id.deleteButton);
	    del.setOnClickListener(this);
	    share = (Button) findViewById(R.id.shareButton);
	    share.setOnClickListener(this);
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
		case MENU_SAVE:
				// An empty name is refused: an error dialog is shown, the field is reset to the
				// stored name and nothing is committed.
				if (((text.getText().toString()==null)||(text.getText().toString().equals("")))){
					AlertDialog error  = Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_insert_name));
					error.show();
					text.setText(ic.getName());
					return false;
				}
				else{
					Log.i(TAG,"Saving "+ic.dbId);
					// In this menu path an empty description keeps the old one. The button
					// handlers always write the description field, even when it is empty.
					if(!text.getText().toString().equals("")){
						ic.setName(text.getText().toString());
					}
					if(!descr.getText().toString().equals("")){
						ic.setDescr(descr.getText().toString());
					}
					ic.commitOnDb(this);
					Intent result = new Intent();
	            	Bundle b = new Bundle();
	            	b.putInt("markerId", ic.dbId);
	            	result.putExtras(b);
	            	setResult(PHOTOMODIFIED,result);
					finish();

				}
			return true;
		case MENU_DELETE:		
			 // These assign the fields result and b rather than new locals.
			 result = new Intent();
            	 b = new Bundle();
            	b.putInt("markerId", ic.dbId);
        	result.putExtras(b);
        	ic.removeFromDb(this);
			setResult(ICONDELETED,result);
	    	finish();
			return true;
		case MENU_SHARE:
			return true;
			

		case MENU_EMAIL:
			
			emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Photo");
			// Attaches "<path>.jpg", the full-size file, while PhotoActivity displays
			// "<path>_small.jpg".
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+path+".jpg"));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
			startActivity(emailIntent);
			return true;
			
		}
		return false;
    		
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.saveButton: {
			
			// Reloading from the database means the name comparison below uses the stored name,
			// not one changed earlier in this session.
			ic = (GeoPhoto)Utils.buildGeoIconFromId(this, dbId);
			String originalName;
			originalName = ic.getName();
			if(text.getText().length()==0){
				AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
				error.show();
				text.setText(originalName);
				
			}
			else{
				// When the name is unchanged, only the description changes, and commitOnDb's
				// return value is not checked on this path.
				if(text.getText().toString().equals(ic.getName())){
					ic.setName(originalName);
					ic.setDescr(descr.getText().toString());
					ic.commitOnDb(this);
					Intent result = new Intent();
	            	Bundle b = new Bundle();
	            	b.putInt("markerId", ic.dbId);
	            	result.putExtras(b);
	            	setResult(PHOTOMODIFIED,result);
					this.finish();
					
				}
				else{
					ic.setName(text.getText().toString());
					ic.setDescr(descr.getText().toString());
					// A false return is shown as the "photo already exists" error, and the screen
					// stays open with the edits in place.
					boolean done = ic.commitOnDb(this);
					if(done){
						Intent result = new Intent();
		            	Bundle b = new Bundle();
		            	b.putInt("markerId", ic.dbId);
		            	result.putExtras(b);
		            	setResult(PHOTOMODIFIED,result);
					    this.finish();
					}
					else{
						AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_photo_already_exists));
						error.show();
						break;
					}
				}
			}
		}
		break;
		case R.id.shareButton: {
			
			ic = (GeoPhoto)Utils.buildGeoIconFromId(this, dbId);
			String originalName;
			originalName = ic.getName();
			if(text.getText().length()==0){
				AlertDialog.Builder alertS= new AlertDialog.Builder(this);
				alertS.setTitle(getResources().getString(R.string.error));
				alertS.setMessage(getResources().getString(R.string.alert_insert_name));
				alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}); 
				alertS.show();
				originalName = ic.getName();
				text.setText(originalName);
				break;
			}
			else{
				// An unchanged name commits without writing the description and sets no result.
				// The share screen still receives the edited description text below.
				if(text.getText().toString().equals(ic.getName())){
					ic.setName(originalName);
					ic.commitOnDb(this);
					
				}
				else{
					ic.setName(text.getText().toString());
					ic.setDescr(descr.getText().toString());
					boolean done = ic.commitOnDb(this);
					if(done){
						Intent result = new Intent();
		            	Bundle b = new Bundle();
		            	b.putInt("markerId", ic.dbId);
		            	result.putExtras(b);
		            	setResult(PHOTOMODIFIED,result);
					}
					else{
						AlertDialog.Builder alertS= new AlertDialog.Builder(this);
						alertS.setTitle(getResources().getString(R.string.error));
						alertS.setMessage(getResources().getString(R.string.alert_photo_already_exists));
						alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}); 
						alertS.show();
						originalName = ic.getName();
						// The break leaves the switch, so the share screen is not started when the
						// commit fails.
						break;
					}
				}
			}
			
			//SHARE
		    Bundle qiBundle = new Bundle();
			Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
     	    qiBundle.putInt("dbId", this.dbId);
     	    qiBundle.putInt("XCoord", this.x);
    	    qiBundle.putInt("YCoord", this.y);
     	    // "Name" comes from the intent field, not from the edited text, while "descr" comes
     	    // from the edited field. ActivityId is set to 3.
     	    qiBundle.putString("Name", name);
     	    qiBundle.putString("descr", descr.getText().toString());
     	    qiBundle.putString("Date", this.dat);
     	    qiBundle.putString("path", this.path);
     	    qiBundle.putInt("ActivityId", 3);
            intent.putExtras(qiBundle);
            startActivity(intent);

		}
		break;
		case R.id.deleteButton:{
				//DELETE

				AlertDialog.Builder alertS= new AlertDialog.Builder(this);
				alertS.setTitle(getResources().getString(R.string.photo));
				alertS.setMessage(getResources().getString(R.string.alert_sure_del_photo));
				alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Deletion happens only on OK. The icon is reloaded here with tda as the
					// context, because "this" inside the listener is not the activity.
					ic = (GeoPhoto)Utils.buildGeoIconFromId(tda, dbId);
					result = new Intent();
					b = new Bundle();
					b.putInt("markerId", ic.dbId);
					result.putExtras(b);
					ic.removeFromDb(tda);
					setResult(ICONDELETED,result);
					dialog.cancel();
					finish();
					}
				}); 
				alertS.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				alertS.show();
		}
	}
	}

    
    /**
     * Background thread that logs, decodes the small image, then posts ad.cancel() to the main
     * thread through mHandler, because a dialog must be handled on the thread that owns it.
     */
    private class FBSender extends Thread
{
			@Override
	public void run ()
	{	
	            Log.i(TAG, "THREAD START");
				Map<String, String> action1   = new HashMap<String, String>();
				action1.put("caption", getResources().getString(R.string.alert_posted));
				BitmapFactory.decodeFile(path+"_small.jpg");
                Log.i(TAG, "THREAD END");
                mHandler.post(new Runnable() {
        			
        			public void run() {
        				 ad.cancel();
        			}
        		});
			}
			
	 }
    
    /**
     * Uses emailIntent, which is assigned only in the MENU_EMAIL branch and is null before that
     * branch runs.
     */
    private void startMail(){
    	startActivity(emailIntent);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		// Back is intercepted and consumed (returns true). The activity leaves only when
		// reallyBack passes the key to the default handling.
		if ((event.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_BACK)){ 
			ic = (GeoPhoto)Utils.buildGeoIconFromId(this, dbId);
			String originalName;
			originalName = ic.getName();
			
			if(text.getText().length()==0){
				AlertDialog.Builder alertS= new AlertDialog.Builder(this);
				alertS.setTitle(getResources().getString(R.string.error));
				alertS.setMessage(getResources().getString(R.string.alert_insert_name));
				alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				}); 
				alertS.show();
				text.setText(originalName);
			}
			else{
				if(text.getText().toString().equals(ic.getName())){
					ic.setName(originalName);
					ic.setDescr(descr.getText().toString());
					ic.commitOnDb(this);
					// Only the unchanged-name path leaves. After a rename, the first back commits
					// and stays; a second back finds the text equal to the now-stored name and
					// exits.
					reallyBack(keyCode, event);
					
				}
				else{
					ic.setName(text.getText().toString());
					ic.setDescr(descr.getText().toString());
					boolean done = ic.commitOnDb(this);
					if(done){
						Intent result = new Intent();
		            	Bundle b = new Bundle();
		            	b.putInt("markerId", ic.dbId);
		            	result.putExtras(b);
		            	setResult(PHOTOMODIFIED,result);
					}else{
						AlertDialog.Builder alertS= new AlertDialog.Builder(this);
						alertS.setTitle(getResources().getString(R.string.error));
						alertS.setMessage(getResources().getString(R.string.alert_photo_already_exists));
						alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						}); 
						alertS.show();
					}
				}
			}
			return true;
    	}
    	return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Calls the superclass onKeyDown directly, skipping this class's override so the back key
     * reaches the default handling.
     */
    private void reallyBack(int keyCode, KeyEvent event){
    	super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Runs the same save logic when the hardware keyboard becomes hidden. A failed commit here
		// shows the "route already exists" message rather than the photo one.
		if(newConfig.hardKeyboardHidden== Configuration.HARDKEYBOARDHIDDEN_YES){
			ic = (GeoPhoto)Utils.buildGeoIconFromId(this, dbId);
			String originalName;
			originalName = ic.getName();
			
			if(text.getText().length()==0){
				AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
				error.show();
				text.setText(originalName);
			}
			else{
				if(text.getText().toString().equals(ic.getName())){
					ic.setName(originalName);
					// An unchanged name on this path commits without writing the description.
					ic.commitOnDb(this);
					
				}
				else{
					ic.setName(text.getText().toString());
					ic.setDescr(descr.getText().toString());
					boolean done = ic.commitOnDb(this);
					if(done){
						Intent result = new Intent();
		            	Bundle b = new Bundle();
		            	b.putInt("markerId", ic.dbId);
		            	result.putExtras(b);
		            	setResult(PHOTOMODIFIED,result);
					}else{
						AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_route_already_exist));
						error.show();
					}
				}
			}

		}
		// The superclass is called after the save attempt in every case, whether or not the
		// keyboard state matched.
		super.onConfigurationChanged(newConfig);
	}
}
