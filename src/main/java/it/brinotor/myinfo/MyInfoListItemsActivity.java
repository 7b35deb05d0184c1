/*
 * Lists the saved locations for editing: tapping a row opens the edit screen for it, the plus
 * button opens the info screen to add one (up to MAX_LOCATIONS), and rows can be reordered or
 * removed through MyInfoListAdapter. Each onResume builds a new manager and adapter, and onPause
 * saves the manager. Results from the screens this one starts are passed on through the shared
 * preference key for the gallery position, then this screen closes. The preference file and key
 * are the same ones the gallery activity reads.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.talbenor.utils.TouchListView;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.infos.InfoActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class MyInfoListItemsActivity extends TranslucentListActivity implements View.OnClickListener {

	public static final int MAX_LOCATIONS = 10;

	/**
	 * Request code for both the edit and the add screens.
	 */
	public static final int EDIT_WIDGET = 10;
	private MyInfosManager manager;
	private MyInfoListAdapter adapter;
	private TouchListView listView;
	private MyInfoListAdapter.MyInfoListNotifier notifier;
	private ProgressDialog mProgress;
	private SharedPreferences mPreferences;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	adapter = null;
    	mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
    	overrideListViewSettings(false);
   		setContentView(R.layout.my_info_list_layout);
   		TitleBarHandler handler = TitleBarHandler.createHandler(this);
   		if(handler != null){
			handler.setBackButton(R.string.back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			handler.setTitle(R.string.location_list);
			FrameLayout root = new FrameLayout(this);
			ViewGroup plusButton = (ViewGroup) getLayoutInflater().inflate(R.layout.myinfo_plus_button, root, true);
			plusButton.findViewById(R.id.addLocationButton).setOnClickListener(this);
			handler.setRightView(root);
			handler.closeHandler();
   		}
    	notifier = new MyInfoListAdapter.MyInfoListNotifier() {
			@Override
			public void onListEmpty() {
				// The progress dialog covers the screen while it closes after its last location is
				// removed; onDestroy dismisses it.
				if (!isFinishing())
				    mProgress = ProgressDialog.show(MyInfoListItemsActivity.this, "", "", true, false);
				finish();
			}
			@Override
			public void onListChanged() {
				// Setting the adapter again makes the list rebuild its rows from the changed item
				// vector.
				setListAdapter(adapter);
				listView.stopDragging();
			}
		};
    	adapter = new MyInfoListAdapter(getApplicationContext(), manager, notifier);
		listView = (TouchListView) getListView();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on each resume so changes made in the edit or add screens are shown.
		manager = new MyInfosManager(this);
		adapter = new MyInfoListAdapter(getApplicationContext(), manager, notifier);
		setListAdapter(adapter);
		listView.setDropListener(adapter);
		listView.setRemoveListener(adapter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stores deletions and reorderings made in the list.
		manager.save();
	}
	
	@Override
	protected void onDestroy() {
		if(mProgress != null){
			mProgress.dismiss();
		}
		super.onDestroy();	
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent i = new Intent(this, MyInfoEditActivity.class);
        // The list row position is the location index the edit screen works on.
        i.putExtra("location", position);
        startActivityForResult(i, EDIT_WIDGET);
        FlurryAgent.logEvent("Snow Report - Location selected in location list");
    }
	
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case EDIT_WIDGET:
			if (resultCode == RESULT_OK) {
				finish();
			} else if (resultCode == 16382) {
				// Passes result 16382 on to the caller and clears the stored gallery position, so
				// the gallery opens on the last location next time.
				setResult(16382);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove("it.brinotor.myinfo.MYINFO_GALLERY_POSTION");
				editor.commit();
				finish();
			} else if (resultCode == 27323) {
				// For result 27323 the returned "lastPosition" becomes the gallery's start page; a
				// missing or negative value leaves the stored position as it is.
				int position = data.getIntExtra("lastPosition", -1);
				if(position >= 0){
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putInt("it.brinotor.myinfo.MYINFO_GALLERY_POSTION", position);
					editor.commit();
				}
				finish();
			}
			break;

		default:
			break;
		}
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.addLocationButton:
			// With 10 rows already present, an error dialog is shown instead of opening the add
			// screen.
			if(listView.getCount() < MAX_LOCATIONS){
				FlurryAgent.logEvent("Snow Report - Add location button pressed");
				SharedPreferences.Editor editor = mPreferences.edit();
				// Cleared so the gallery falls back to the last location, where a newly added one
				// would be.
				editor.remove("it.brinotor.myinfo.MYINFO_GALLERY_POSTION");
				editor.commit();
				Intent i = new Intent(this, InfoActivity.class);
				i.setAction("it.brinotor.myinfo.SIGTH_ACTION");	
				i.putExtra("dont_finish_on_add", true);
				startActivityForResult(i, EDIT_WIDGET);
			} else{
				final AlertDialog listFull =
					Utils.buildErrorForMessage(this, getResources().getString(R.string.locations), getResources().getString(R.string.alert_number_locations_exceeded));
				listFull.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.close), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						listFull.dismiss();
					}
				});
				// The dialog is not shown once the activity is finishing.
				if(!isFinishing()){
				    listFull.show();
				}
				
			}
			break;
		}
	}
}
