/*
 * Edits the name and widget list of one location: either an existing entry of MyInfosManager
 * chosen by the "location" extra, or a new descriptor passed serialized in the "descriptor" extra.
 * The MyInfoContainer shows the descriptor in editable form; station pickers report back through
 * onActivityResult, which adds an item and refreshes the container. Saving writes the name, then
 * adds or saves through the manager and finishes with a result code that tells the caller whether
 * a location was added or modified. Back and the tablet cancel button open a confirm, discard or
 * cancel dialog only when something changed.
 */
package it.brinotor.myinfo;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.flurry.android.FlurryAgent;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.resources.R;

public class MyInfoEditActivity extends TranslucentActivity implements TextWatcher, OnClickListener {

	private EditText name;
	private Button save;
	private MyInfosManager mManager;
	private MyInfoDescriptor des;
	private MyInfoContainer cont;
	NaviItemAppSkiResort resort;
	/**
	 * Index into the manager's list, or negative for a new location; onClick uses it to choose
	 * between adding and saving.
	 */
	private int element;
	public static final int ADD_TIDE_CURRENT = 25546;
	private boolean nameChanged=false;

	private static final String TAG = MyInfoEditActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitleFeature();  
		super.onCreate(savedInstanceState);  
		
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.myinfoeditactivity);

		mManager = new MyInfosManager(this);
		cont = (MyInfoContainer) findViewById(R.id.myinfolayout);

		// The default is the last index; with three saved locations it is 2, and with none it is
		// -1, which selects the serialized-descriptor path.
		element = getIntent().getIntExtra("location", mManager.getItems().size()-1);
		
		if (element >= 0) 
			des = mManager.getItems().elementAt(element);
		else {
			des = (MyInfoDescriptor) getIntent().getSerializableExtra("descriptor");
			// A new location is not yet in the manager, so marking it changed makes leaving the
			// screen ask for confirmation even if the name was not touched.
			if (des != null)
				des.forceChanged();
		}

		// Without a descriptor the screen finishes before any view is bound.
		if (des == null) {
			Log.e(TAG, "Null MyInfoDescriptor");
			finish();
			return;
		}

		name = (EditText) findViewById(R.id.NameEditText);
		name.setText(des.getName());
		name.setSaveEnabled(true);
		name.addTextChangedListener(this);
		save = (Button) findViewById(R.id.SaveButton);

		cont.setDescriptor(des, true);

		cont.setEditable();
		save.setOnClickListener(this);


		Button titleCancelButton= (Button)findViewById(R.id.titleCancelButton);
		if (titleCancelButton!=null) {
			// The title cancel button is only made visible on tablets, but its listener is
			// attached on every device.
			Boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			if (isTablet) {
				titleCancelButton.setVisibility(View.VISIBLE);
			}	
			
			titleCancelButton.setOnClickListener(new OnClickListener() {
		        
				@Override
				public void onClick(View v) {
					// Same rule as the back key: prompt when there are changes, otherwise just
					// finish; the isFinishing checks keep a closing activity from showing the
					// dialog or finishing twice.
					Dialog dialog = checkForCancelDialog();
					if ( dialog != null && !isFinishing()) {
						dialog.show();		

					} else {
						if(!isFinishing())
							finish();
					}
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (cont != null)
			cont.dismissProgressDialog();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ADD_TIDE_CURRENT:
		// Both request codes add a station item the same way.
		case 14: {
			if (resultCode == RESULT_OK) {
				int postion=data.getIntExtra("location", mManager.getItems().size()-1);
				int type = data.getIntExtra("type", MyInfoDescriptor.StationInfo.TypeTide);

				// tide stations become item type 2, current stations item type 3
				int itemType= type==MyInfoDescriptor.StationInfo.TypeTide?2:3;
				String identifier = data.getStringExtra("url");


				final MyInfoItem item = new MyInfoItem(itemType,
						identifier, postion);
				des.addItem(item);
				cont.setDescriptor(des,true);
			}

			break;
		}
		}
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// element is kept in SharedPreferences rather than the Bundle; restore runs after
		// onCreate, so the value read back (default 0) replaces the one onCreate took from the
		// intent and decides add versus save in onClick.
		SharedPreferences mPreference =
				getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		mPreference.edit().putInt("element", element).commit();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		SharedPreferences mPreference =
				getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		
		element = mPreference.getInt("element", 0);
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
	public void onClick(View v) {
		String originalName = des.getName();
		String currentName = name.getText().toString();

		// The comparison ignores case, so a case-only rename is saved but not logged as a rename.
		if(!originalName.equalsIgnoreCase(currentName))
			FlurryAgent.logEvent(MyInfoConstants.SNOW_CHANGEDLOCATIONAME_PRESSED);

		des.setName(currentName);
		Intent intent = new Intent();
		intent.putExtra("lastPosition", element);
		// A new location is added to the manager; otherwise the descriptor is an entry taken from
		// the manager's list and save() is called on the manager. "lastPosition" returns the index
		// either way.
		if (element < 0) {
			mManager.addItem(des);
			setResult(MyInfoConstants.ADD_NEW_LOCATION, intent);
		} else {
			mManager.save();
			setResult(MyInfoConstants.LOCATION_MODIFIED, intent);
		}
		FlurryAgent.logEvent(MyInfoConstants.SNOW_DONE_PRESSED);
		finish();
	}	

	@Override
	public void afterTextChanged(Editable s) {

	} 

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Only edits run this check, so an emptied name disables save until text is typed again.
		if (name.getText().toString().equals(""))
			setSaveEnabled(false);
		else
			setSaveEnabled(true);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {    	

			Dialog dialog = checkForCancelDialog();
			if ( dialog != null && !isFinishing()) {
				dialog.show();
				// Returning without calling super skips the default back handling, so the activity
				// stays open under the dialog.
				return false;
			} 

		} 
		return super.onKeyDown(keyCode, event);		
	}

	/**
	 * Returns null, meaning no prompt, when the name matches exactly and the descriptor reports no
	 * changes; unlike onClick this check is case-sensitive, so a case-only rename still opens the
	 * dialog.
	 */
	private Dialog checkForCancelDialog() {
		String originalName = des.getName();
		String currentName = name.getText().toString()	;

		//avoid to display the dialog if nothing is changed by the user
		if(originalName.equals(currentName) && !des.isChanged())
			return null;

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.my_alert_dialog);

		final OnClickListener listener = new View.OnClickListener () {
			public void onClick (View v) {
				switch(v.getId()) {
				case R.id.confirm_changes_button: {
					FlurryAgent.logEvent(MyInfoConstants.SNOW_CONFIRMCHANGES_PRESSED);
					
					String originalName = des.getName();
					String currentName = name.getText().toString();
					
					if(!originalName.equalsIgnoreCase(currentName))
						FlurryAgent.logEvent(MyInfoConstants.SNOW_CHANGEDLOCATIONAME_PRESSED);
					
					// Confirming reuses the save button's handler, so it saves, sets the result
					// and finishes exactly as a tap on save does.
					MyInfoEditActivity.this.onClick(save);
					break;
				}
					
				case R.id.cancel_changes_button: {
					FlurryAgent.logEvent(MyInfoConstants.SNOW_CANCEL_CHANGES_PRESSED);
					dialog.dismiss();	
					if (mManager.getItems().size() > 0)
						setResult(MyInfoConstants.GOBACK_TO_LOCATION_LIST);
					else
						setResult(RESULT_CANCELED);

					finish();
					break;
				}
					
				case R.id.cancel_button: {
					FlurryAgent.logEvent(MyInfoConstants.SNOW_CANCEL_PRESSED);
					dialog.dismiss();
					break;
				}
					
				}
			}};


			dialog.findViewById(R.id.confirm_changes_button).setOnClickListener(listener);
			dialog.findViewById(R.id.cancel_changes_button).setOnClickListener(listener);
			dialog.findViewById(R.id.cancel_button).setOnClickListener(listener);

			return dialog;
	}
	
	private void setSaveEnabled(boolean b) {
		if (b) {
			save.setBackgroundResource(R.drawable.green_button_bg);
			save.setTextColor(Color.WHITE);
			save.setEnabled(true);
		} else {			
			save.setEnabled(false);
			save.setBackgroundResource(R.drawable.green_button_bg_disabled);
			save.setTextColor(Color.argb(150, 255, 255, 255));
		}	
	}
}
