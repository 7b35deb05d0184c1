/*
 * Runs the settings screen. onCreate inflates each settings cell, seeds its widgets from
 * SettingsData and SharedPreferences, and hands the ordered cells to SettingsAdapter as a list.
 * Edits to units, cruising speed and fuel consumption stay in working fields, are converted when a
 * unit changes, and reach SettingsData only through save(), which finish() calls. The
 * community-layer, screen-saver, UDS and anonymous-tracking checkboxes write straight to the
 * shared preferences instead. Facebook and Twitter login swap the button for a progress bar and
 * disable the list until a callback restores both, with Twitter network calls on worker threads
 * that return through mHandler.
 */
package it.brinotor.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.flurry.android.FlurryAgent;
import com.talbenor.twitter.TwitterDialog;
import com.talbenor.twitter.TwitterDialog.TwitterDialogListener;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NumberPicker;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.newsstand.store.NewsStandLanguageDialog;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsAdapter.CellPosition;
import it.brinotor.uds.UdsManager;
import it.brinotor.widgets.SegmentController;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Vector;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Acts as the single listener for button clicks, checkbox toggles, radio-group changes and
 * TwitterDialog results, telling them apart by view id or by comparing the group against its
 * fields.
 */
public class SettingsActivity extends TranslucentListActivity implements OnClickListener, CompoundButton.OnCheckedChangeListener, OnCheckedChangeListener, TwitterDialogListener {

	/**
	 * Prefix of the SharedPreferences file name; onCreate appends a fixed suffix, and the keys
	 * this activity reads through mPreferences live in that one file.
	 */
	public static final String BRINOTOR_SETTINGS = "BRINOTOR_SETTINGS_";
	public static final String UGC_ON = "UGC_ON";    
	/**
	 * Flag read by resetUGCIfNeeded; a missing entry counts as true, so the first call turns the
	 * community layer on and then clears the flag.
	 */
	public static final String UGC_RESET_NEEDED = "UGC_RESET_NEEDED";
	public static final String SCREEN_OFF = "SCREEN_OFF";
	public static final String FACEBOOK_ACCESS_TOKEN = "FACEBOOK_ACCESS_TOKEN";
	public static final String TWITTER_ACCESS_TOKEN = "TWITTER_ACCESS_TOKEN";
	public static final String TWITTER_ACCESS_SECRET = "TWITTER_ACCESS_SECRET";	
	public static final String SINGLE_APP_ON = "singleApp";
	public static final String ANONYMOUS_TRACK_SYNC = "ANONYMOUS_TRACK_SYNC";
	
	/**
	 * Boolean preference that isTwitterAlreadyLoggedIn reads; it is set only together with a
	 * stored access token and is removed on logout or cancel.
	 */
	private static final String TWITTER_LOGIN_KEY = "isTwitterLogedIn";
	
	/**
	 * Passed when asking for the OAuth request token; the authentication URL built from that token
	 * is what TwitterDialog opens.
	 */
	private static final String TWITTER_CALLBACK_URL = "navApp://localhost";
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	
	/**
	 * Request code for starting AboutActivity from onListItemClick.
	 */
	private static final int ABOUTSACTIVITY = 30;
	/**
	 * View ids carried by the list cells; onListItemClick switches on the clicked row's id, so
	 * each constant must stay distinct.
	 */
	private static final int RANKING = R.id.rankingLinearLayout;
	private static final int ABOUT = R.id.aboutLL;
	private static final int CRUISESPEED = R.id.cruisingSpeedLL;
	private static final int FUELCONSUMPTION = R.id.fuelconsumLL;
	private static final int NEWSSTAND = R.id.newsstandLL;

	/**
	 * Pickers of whichever value dialog was opened last; the OK handlers read these fields rather
	 * than locals, so they are reassigned each time a dialog is built.
	 */
	private NumberPicker mWholePicker;
	private NumberPicker mTenthsPicker;
	
	/**
	 * Working cruising speed split into whole units and tenths: 12,5 is held as 12 and 5 and shown
	 * as "12,5" plus the unit suffix.
	 */
	private int cruisingSpeedValue;
	private int cruisingSpeedValueDecimal;
	
	private TextView fuelLabel;
	
	private ViewGroup cruisingSpeed;
	private ViewGroup fuelConsuption;
	private LinearLayout depthUnits;
	
	private LinearLayout fuelUnit;
	private RadioGroup fuel;
	
	/**
	 * Unit codes: distance 1, 2, 3 select kmetersSel, nauticaMsSel and MilesSel with suffixes
	 * km/h, kts and mph; depth 1 to 3 select meter, feet and fathom; fuel 1 and 2 select liters
	 * and gallons with L/h and G/h.
	 */
	private int distanceUnitValue;
	private int depthUnitValue;
	private int fuelUnitValue;
	/**
	 * Working fuel consumption as whole units and tenths, handled like the cruising-speed pair.
	 */
	private int fuelConsumptionValue;
	private int fuelConsumptionValueDecimal;
	private TextView cruisLabel;
	private LinearLayout distanceUnit;
	private RadioGroup distance;
	private RadioGroup depth;

	/**
	 * Shared SettingsData instance, read once in onCreate and written back in save().
	 */
	private SettingsData set;

	private final String TAG = "SETTINGSACTIVITY";

	private final String CHART_TYPE = "CHART";
	private SegmentController mOverlayController;

	private ProgressBar mFacebookProgress;
	private ProgressBar mTwitterProgress;
	/**
	 * Written on the UI thread and read by worker threads during Twitter login, hence volatile.
	 * requestToken is set by the first worker and is needed later for the access-token exchange.
	 */
	private volatile Twitter twitter;
	private volatile RequestToken requestToken;
	private LinearLayout mOverlayCell;
	private SettingsAdapter adapter;
	/**
	 * Rows of the settings list in display order; SettingsAdapter is built from this vector, so
	 * the order of add calls is the order on screen.
	 */
	private Vector<ViewGroup> cells;
	private CheckBox mScreenSaverCheckBox;
	private AccountRequests mAccountRequests;
	private CheckBox mUdsCheckBox;
	private CheckBox mUgcCheckBox;
	private TextView mUgcText;
	private ViewGroup mRankingCell;
	private ViewGroup mAboutCell;
	private LinearLayout mFacebookCell;
	private LinearLayout mTwitterCell;
	private SharedPreferences mPreferences;
	/**
	 * Like windForecast below, copied from SettingsData in onCreate and written back in save();
	 * nothing else in this class assigns them.
	 */
	private String twitterUser;
	private String twitterPwd;
	private boolean windForecast;
	/**
	 * Created in onCreate on the UI thread; worker threads post Runnables here so that view
	 * changes happen on that thread.
	 */
	private Handler mHandler;
	/**
	 * Request code whose results onActivityResult forwards to the active Facebook Session.
	 */
	public static final int FACEBOOK_REQUEST_CODE = 1982;
	/**
	 * Receives the Facebook session state changes started by facebookLogin; it is built in
	 * onCreate so it can reach this activity's views.
	 */
	private Session.StatusCallback sessionStatusCallback;


	/**
	 * Copies every working field onto the SettingsData instance and asks it to persist them
	 * through doSave(). Edits reach SettingsData only through this method. finish() calls it, so
	 * leaving through the title-bar button, an options item, map options or any other finish()
	 * call keeps them.
	 */
	private void save() {
		Log.i(TAG, "save()");
		// Saving SetingsData object
		set.cruisingSpeed = cruisingSpeedValue;
		set.cruisingSpeedDecimal = cruisingSpeedValueDecimal;
		set.fuelConsumption = fuelConsumptionValue;
		set.fuelConsumptionDecimal = fuelConsumptionValueDecimal;
		set.distanceUnits = distanceUnitValue;
		set.depthUnits = depthUnitValue;
		set.fuelUnits = fuelUnitValue;
		set.twitterPwd = twitterPwd;
		set.twitterUser = twitterUser;
		set.windForecast = windForecast;
	
		set.doSave();
	}


	@Override
	public void onPause() {
		Log.i(TAG, "onpause");
		// Stops the account-request thread that onResume starts, so that thread runs only while
		// the screen is in front.
		if (mAccountRequests != null)  {
			mAccountRequests.stopRequestsThread();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Final release of the AccountRequests object built in onCreate.
		if (mAccountRequests != null) {
			mAccountRequests.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onResume () {
		super.onResume();
		Log.i(TAG, "onResume()");

		// A stored Facebook token switches the button to its logout image and opens a new session.
		// With no token, the button keeps the background it already has.
		String facebookToken = FacebookManager.get().getStoredToken(this);
		if (facebookToken != null) {
			loginFacebook.setBackgroundResource(R.drawable.fblogout);
			FacebookManager.get().newSession(this);
		}
		
		// Twitter state comes only from the TWITTER_LOGIN_KEY flag, so the button shows logout
		// exactly when that flag is true.
		if (isTwitterAlreadyLoggedIn()) {
			loginTwitter.setBackgroundResource(R.drawable.twitter_logout_button);
		} else {
			loginTwitter.setBackgroundResource(R.drawable.twitter_connect_button);
		}


		// Re-read on every resume, so any change in purchase state or in UGC_ON since the last
		// resume shows up on the checkbox.
		updateUgcViews();

		if (mAccountRequests != null) {
			Log.i(TAG, "Starting UDS AccountRequests thread");
			mAccountRequests.startRequestsThread();
		}

		// A registered account hides the header's login button.
		if (AccountRequests.isUserRegistered()){
			hideLoginButton();
		}
	}
	/**
	 * Sets the community-layer checkbox from purchase state and UGC_ON. In an empty single app
	 * without a purchase, the box is forced off and its label greyed. With a purchase, UGC_ON
	 * defaults to false when missing; outside the empty single app, it defaults to true.
	 */
	private void updateUgcViews() {
		boolean ugc;
		if (ApplicationCommonCostants.isEmptySingleApp()){    	
			if (InAppProductsManager.getInstance().hasPurchasedProduct()) {
				ugc = mPreferences.getBoolean(UGC_ON, false);
			} else {
				ugc = false;
				mUgcText.setTextColor(Color.LTGRAY);
			}
		} else {
			ugc = mPreferences.getBoolean(UGC_ON, true);
		}
		mUgcCheckBox.setChecked(ugc);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		mAccountRequests =  new AccountRequests(this, TAG);
		// The preferences file name is the prefix plus a fixed suffix; every toggle on this screen
		// reads and writes it.
		mPreferences = getSharedPreferences(BRINOTOR_SETTINGS + "Marine_EuropeHD", Context.MODE_PRIVATE);
		// Result code 9 is what the caller gets by default; onActivityResult replaces it only for
		// request 1010 returning 11010.
		setResult(9, getIntent());
		
		mHandler = new Handler();
		
		sessionStatusCallback = new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state,
					Exception exception) {
				// On a session error, the progress bar is swapped back for the login button and
				// FacebookManager.errorQuit() runs before returning. The getParent() check avoids
				// adding a view that is already attached, which would throw.
				if (exception!=null) {
					mFacebookCell.removeView(mFacebookProgress);
					if (loginFacebook.getParent() == null) mFacebookCell.addView(loginFacebook);
					FacebookManager.get().errorQuit();
					adapter.setItemsEnabled(true);
					return;
				}
				
				Session mySession = FacebookManager.get().getSession();
				// Only the OPENED state with a non-null managed session stores the token under
				// FACEBOOK_ACCESS_TOKEN and shows the logout image; other states leave the views
				// as they are.
				if (mySession!=null && state==SessionState.OPENED) {
					String token = mySession.getAccessToken();
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.putString(FACEBOOK_ACCESS_TOKEN, token);
					editor.commit();
					mFacebookCell.removeView(mFacebookProgress);
					if (loginFacebook.getParent() == null) mFacebookCell.addView(loginFacebook);
					loginFacebook.setBackgroundResource(R.drawable.fblogout);
					adapter.setItemsEnabled(true);
					FlurryAgent.logEvent("Settings - Facebook Login done");
				}
			}
		};
		
		setContentView(R.layout.settings_activity);
		
		// The title bar's left button calls finish(), which also saves.
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if(handler != null){
			handler.setTitle(R.string.settings);

			handler.setLeftButton(R.string.map, new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			handler.closeHandler();
		}
		
		cells = new Vector<ViewGroup>();

		set = SettingsData.getInstance(this);

		// Working copies start from SettingsData, and the widgets below are seeded from them.
		cruisingSpeedValue = set.cruisingSpeed;
		cruisingSpeedValueDecimal = set.cruisingSpeedDecimal; 
		fuelConsumptionValue = set.fuelConsumption;
		fuelConsumptionValueDecimal = set.fuelConsumptionDecimal;
		distanceUnitValue = set.distanceUnits ;
		depthUnitValue = set.depthUnits;
		fuelUnitValue = set.fuelUnits;
		
		twitterPwd = set.twitterPwd;
		twitterUser = set.twitterUser;
		windForecast = set.windForecast; 
		
		LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);



		LinearLayout ugcSettings;
		LinearLayout anonymousTrackCell;
		LinearLayout udsSettings;


//////////  BUILD ALL THE DIFFERENTS CELLS //////////

		settingsHeader = (LinearLayout)li.inflate(R.layout.settings_header_layout, null);
		// The header is always the first row. In S57 mode, its map-options button and description
		// are hidden.
		settingsHeader.setTag(CellPosition.CUSTOM);
		cells.add(settingsHeader);
		
		if(SettingsData.getInstance(this).selectedMap.isS57Mode()){
			View manBtn = settingsHeader.findViewById(R.id.map_options_button);
			manBtn.setVisibility(View.GONE);
			View manText = settingsHeader.findViewById(R.id.map_options_description_text);
			manText.setVisibility(View.GONE);
		}
		

		ugcSettings = (LinearLayout) li.inflate(R.layout.ugc, null);
		mUgcCheckBox = (CheckBox) ugcSettings.findViewById(R.id.ugcCheckBox);
		mUgcText = (TextView) ugcSettings.findViewById(R.id.ugcText);
		// Seeded before the listener is attached, so this first setChecked cannot run
		// onCheckedChanged and write UGC_ON.
		updateUgcViews();
		mUgcCheckBox.setOnCheckedChangeListener(this);
		ugcSettings.setTag(CellPosition.TOP);

		mRankingCell = (ViewGroup) li.inflate(R.layout.settings_arrow_cell, null);
		mRankingCell.setId(RANKING);
		TextView rankingText = (TextView)mRankingCell.findViewById(R.id.textLabel);
		rankingText.setText(R.string.ranking);
		
		
		// In S57 mode the community-layer cell is left out and the ranking cell takes its TOP tag;
		// otherwise ranking follows it with no tag.
		if (!(SettingsData.getInstance(this).selectedMap.isS57Mode()))
			cells.add(ugcSettings);
		else 
			mRankingCell.setTag(CellPosition.TOP);
		cells.add(mRankingCell);

		udsSettings = (LinearLayout) li.inflate(R.layout.uds_settings, null);
		mUdsCheckBox = (CheckBox) udsSettings.findViewById(R.id.udsCheckBox);
		udsSettings.setTag(CellPosition.BOTTOM);
		
		cells.add(udsSettings);
		// UDS_STATE 2 is the only value that checks the box; 0, 1, a missing key or any other
		// value leave it unchecked.
		switch (mPreferences.getInt("UDS_STATE", 0)) {
		case 2:
			mUdsCheckBox.setChecked(true);
			break;
		default:
			mUdsCheckBox.setChecked(false);
			break;
		}

		// Attached after seeding, for the same reason as the UGC box.
		mUdsCheckBox.setOnCheckedChangeListener(this);
		depthUnits = (LinearLayout)li.inflate(R.layout.depthunits, null);
		depthUnits.setTag(CellPosition.TOP);
		cells.add(depthUnits);
		depth = (RadioGroup)depthUnits.findViewById(R.id.depthGroup);
		// A code outside 1 to 3 leaves no depth button selected.
		switch (depthUnitValue) {
		case 1:
			depth.check(R.id.meterSel);
			break;
		case 2:
			depth.check(R.id.feetSel);
			break;
		case 3:
			depth.check(R.id.fathomSel);
			break;
		}



		distanceUnit = (LinearLayout) li.inflate(R.layout.distanceunits, null);
		distance = (RadioGroup) distanceUnit.findViewById(R.id.distanceGroup);
		// Cells given no setTag, such as the distance, fuel-unit and cruising-speed cells, keep a
		// null tag.
		cells.add(distanceUnit);
		switch (distanceUnitValue) {
		case 1:
			distance.check(R.id.kmetersSel);
			break;
		case 2:
			distance.check(R.id.nauticaMsSel);
			break;
		case 3:
			distance.check(R.id.MilesSel);
			break;
		}

		fuelUnit = (LinearLayout) li.inflate(R.layout.fuelunits, null);
		fuel = (RadioGroup) fuelUnit.findViewById(R.id.fuelGroup);
		switch (fuelUnitValue) {
		case 1:
			fuel.check(R.id.litersSel);
			break;
		case 2:
			fuel.check(R.id.gallonsSel);
			break;
		}
		cells.add(fuelUnit);

		cruisingSpeed = (ViewGroup) li.inflate(R.layout.cruisingspeed, null);
		cruisLabel = (TextView)cruisingSpeed.findViewById(R.id.cruisingText);
		cells.add(cruisingSpeed);

		fuelConsuption = (ViewGroup) li.inflate(R.layout.fuelconsumption, null);
		fuelLabel = (TextView)fuelConsuption.findViewById(R.id.fuelConsumptionText);
		fuelConsuption.setTag(CellPosition.BOTTOM);
		cells.add(fuelConsuption);

		//Screensaver cell
		ViewGroup screenSaverSettings = (LinearLayout) li.inflate(R.layout.screen_saver, null);
		// Screen-saver state comes straight from SCREEN_OFF, false when missing.
		mScreenSaverCheckBox = (CheckBox) screenSaverSettings.findViewById(R.id.screenSaverCheckBox);
		mScreenSaverCheckBox.setChecked(mPreferences.getBoolean(SCREEN_OFF, false));
		mScreenSaverCheckBox.setOnCheckedChangeListener(this);
		screenSaverSettings.setTag(CellPosition.ROUNDED);
		cells.add(screenSaverSettings);

		//the facebook cell
		mFacebookCell = (LinearLayout) li.inflate(R.layout.facebook, null);
		// The progress bar is created once and swapped in place of this button while a login or
		// logout runs.
		loginFacebook = (Button)mFacebookCell.findViewById(R.id.facebookConnectButton);
		loginFacebook.setOnClickListener(this);
		mFacebookProgress = new ProgressBar(this);
		
		mFacebookCell.setTag(CellPosition.TOP);
		cells.add(mFacebookCell);

		//the twitter cell
		mTwitterCell = (LinearLayout) li.inflate(R.layout.twittersettings, null);
		mTwitterProgress = new ProgressBar(this);
		mTwitterCell.setTag(CellPosition.BOTTOM);
		
		loginTwitter = (ImageButton)mTwitterCell.findViewById(R.id.twitterConnectButton);
		loginTwitter.setOnClickListener(this);
		
		cells.add(mTwitterCell);
		
		//anonymous tracking cell
		anonymousTrackCell = (LinearLayout) li.inflate(R.layout.anonymous_track, null);
		// get set correct value
		boolean anonymousTrackBool = mPreferences.getBoolean(ANONYMOUS_TRACK_SYNC, true);
		// get and set check box
		mAnonimousTrackCheckBox = (CheckBox) anonymousTrackCell.findViewById(R.id.anonymousTrackCheckBox);
		// The listener is attached before setChecked here. If the stored value differs from the
		// layout's initial state, onCheckedChanged runs and writes that same value back to
		// ANONYMOUS_TRACK_SYNC. A missing entry counts as true.
		mAnonimousTrackCheckBox.setOnCheckedChangeListener(this);
		mAnonimousTrackCheckBox.setChecked(anonymousTrackBool);
		anonymousTrackCell.setTag(CellPosition.CUSTOM);
		cells.add(anonymousTrackCell);
		
		mAboutCell = (ViewGroup)li.inflate(R.layout.settings_arrow_cell, null);
		// This id is what onListItemClick matches to open AboutActivity.
		mAboutCell.setId(ABOUT);
		TextView aboutText = (TextView) mAboutCell.findViewById(R.id.textLabel);
		aboutText.setText(R.string.about);

		mAboutCell.setTag(CellPosition.ROUNDED);
		cells.add(mAboutCell);




		// Radio listeners are attached only after the check() calls above, so seeding the groups
		// never runs updateSpeed or updateFuel on values already in their stored units.
		distance.setOnCheckedChangeListener(this);
		depth.setOnCheckedChangeListener(this); 
		fuel.setOnCheckedChangeListener(this);

		// Labels join whole part and tenths with a comma: speed 12 and 5 with distance code 2
		// reads "12,5 kts". Any other code leaves the layout's own text.
		switch (distanceUnitValue)
		{
		case 1: 	
			cruisLabel.setText(cruisingSpeedValue+","+cruisingSpeedValueDecimal+" km/h");
			break;
		case 2:
			cruisLabel.setText(cruisingSpeedValue+","+cruisingSpeedValueDecimal+" kts");
			break;
		case 3:
			cruisLabel.setText(cruisingSpeedValue+","+cruisingSpeedValueDecimal+" mph");
			break;
		}


		// Same format for fuel; only codes 1 and 2 set the text.
		switch (fuelUnitValue)
		{
		case 1:  
			fuelLabel.setText(fuelConsumptionValue+","+fuelConsumptionValueDecimal+" L/h");
			break;
		case 2:
			fuelLabel.setText(fuelConsumptionValue+","+fuelConsumptionValueDecimal+" G/h");
			break;

		}

		// The adapter receives the finished cell vector; dividers and cache colour are cleared so
		// the cells' own backgrounds show.
		adapter = new SettingsAdapter(cells, this);
		getListView().setDividerHeight(0);
		getListView().setCacheColorHint(0);
		getListView().setBackgroundResource(R.color.listitem_divider_gray);
		setListAdapter(adapter);

	}



	/**
	 * Hides the header's account-login container; called on resume for a registered user and after
	 * a successful login.
	 */
	public void hideLoginButton()
	{
		LinearLayout loginLayout = (LinearLayout) settingsHeader.findViewById(R.id.brinotor_login_button_container);
		loginLayout.setVisibility(View.GONE);
	}
	public void resetDataSet()
	{
	}



	/**
	 * Appends rows to cells as they stand, reusing the header, ranking, unit, value, Facebook,
	 * Twitter and About views. It inflates fresh UGC and UDS cells, whose checkboxes replace the
	 * field references. Unlike onCreate, it always includes the UGC cell and leaves out the
	 * screen-saver and anonymous-tracking cells.
	 */
	private void inflateView()
	{
		LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ugcSettings;
		LinearLayout udsSettings;


		cells.add(settingsHeader);

		ugcSettings = (LinearLayout) li.inflate(R.layout.ugc, null);
		mUgcCheckBox = (CheckBox) ugcSettings.findViewById(R.id.ugcCheckBox);
		mUgcText = (TextView) ugcSettings.findViewById(R.id.ugcText);
		updateUgcViews();
		mUgcCheckBox.setOnCheckedChangeListener(this);
		ugcSettings.setTag(CellPosition.TOP);
		cells.add(ugcSettings);

		cells.add(mRankingCell);

		udsSettings = (LinearLayout) li.inflate(R.layout.uds_settings, null);
		mUdsCheckBox = (CheckBox) udsSettings.findViewById(R.id.udsCheckBox);
		udsSettings.setTag(CellPosition.BOTTOM);
		switch (mPreferences.getInt("UDS_STATE", 0)) {
		case 2:
			mUdsCheckBox.setChecked(true);
			break;
		default:
			mUdsCheckBox.setChecked(false);
			break;
		}

		mUdsCheckBox.setOnCheckedChangeListener(this);
		cells.add(udsSettings);

		cells.add(depthUnits);
		cells.add(distanceUnit);
		cells.add(fuelUnit);
		cells.add(cruisingSpeed);
		cells.add(fuelConsuption);
		
		cells.add(mFacebookCell);
		cells.add(mTwitterCell);
		
		cells.add(mAboutCell);
	}
	
	private ImageButton loginTwitter;
	private Button loginFacebook;
	private LinearLayout settingsHeader;
	private CheckBox mAnonimousTrackCheckBox;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Dispatches on the clicked row view's id; a row whose id matches none of the constants
		// does nothing.
		switch (v.getId()){



		case ABOUT:
		{
			// Send Flurry
			FlurryAgent.logEvent("Settings - About selected");
			Intent i = new Intent(SettingsActivity.this, AboutActivity.class);
			startActivityForResult(i, ABOUTSACTIVITY);
		}
			break;
		case RANKING:
		{
			FlurryAgent.logEvent("Settings - Ranking selected");
			Intent i3 = new Intent(SettingsActivity.this, NewRankingActivity.class);
			// The ranking screen gets the current application token as the "token" extra.
			i3.putExtra("token", GetToken.GETTOKENINSTANCE.getToken());
			startActivity(i3);
		}
			break;
		case NEWSSTAND:{
			NewsStandLanguageDialog ns = new NewsStandLanguageDialog(SettingsActivity.this, true);

			// The language dialog is shown only while the activity isn't finishing, because a
			// dialog needs a live window.
			if (!SettingsActivity.this.isFinishing()){				
				ns.show();  
			} 

		}	       	
		break;
		case CRUISESPEED:
		{
		

			// The whole picker offers 0 to 199 and the tenths picker 0 to 9; each label array is
			// just the indices as strings.
			int vel1 = 200;
			int vel2 = 10;

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.cruising_speed_));

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.numberpickerforsettings2, null);

			mWholePicker = (NumberPicker)ll.findViewById(R.id.numberPicker);
			mTenthsPicker = (NumberPicker)ll.findViewById(R.id.numberPicker2);

			String[] values = new String[vel1];
			String[] values2 = new String[vel2];
			for(int i=0;i<values.length;i++)
				values[i]=i+"";
			for(int i=0;i<values2.length;i++)
				values2[i]=i+"";

			mWholePicker.setRange(0, values.length-1, values);
			mTenthsPicker.setRange(0, values2.length-1, values2);
			mWholePicker.setCurrent(cruisingSpeedValue);
			
			// Tenths above 9 would fall outside the tenths picker's range, so they are clamped
			// first.
			if(cruisingSpeedValueDecimal>9)
				cruisingSpeedValueDecimal = 9;

			mTenthsPicker.setCurrent(cruisingSpeedValueDecimal);

			alert.setView(ll);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int whichButton) {
					// tot is used only for the zero and cap checks. Distance code 2 clamps
					// anything above 107,9 to 107 and 9, so picking 150 and 0 shows "107,9 kts";
					// code 3 caps at 124,2 mph; code 1 has no cap. For all three codes, 0,0
					// becomes 0,1. In-range values are stored as picked.
					float tot = mWholePicker.getCurrent()+mTenthsPicker.getCurrent()/(float)10;
					switch (distanceUnitValue) {

					case 1: 
						if(tot==0) { cruisLabel.setText("0,1 km/h"); cruisingSpeedValue=0;cruisingSpeedValueDecimal=1;}
						else  {
							cruisLabel.setText(mWholePicker.getCurrent()+","+mTenthsPicker.getCurrent()+" km/h"); 
							cruisingSpeedValue = mWholePicker.getCurrent();
							cruisingSpeedValueDecimal = mTenthsPicker.getCurrent(); 
						}break;
					case 2:
						if (tot>107.9){
							cruisLabel.setText("107,9 kts"); 
							cruisingSpeedValue=107; 
							cruisingSpeedValueDecimal=9;
						}else{
							if(tot==0) { cruisLabel.setText("0,1 kts"); 
							cruisingSpeedValue=0;
							cruisingSpeedValueDecimal=1;
							}
							else  {
								cruisLabel.setText(mWholePicker.getCurrent()+","+mTenthsPicker.getCurrent()+" kts"); 
								cruisingSpeedValue = mWholePicker.getCurrent();
								cruisingSpeedValueDecimal = mTenthsPicker.getCurrent(); 
							}
						}
						break;
					case 3:
						if (tot>124.2){
							cruisLabel.setText("124,2 mph"); 
							cruisingSpeedValue=124; 
							cruisingSpeedValueDecimal=2;
						}else{
							if(tot==0) 
							{ 
								cruisLabel.setText("0,1 mph"); 
								cruisingSpeedValue=0;
								cruisingSpeedValueDecimal=1;
							}
							else  {
								cruisLabel.setText(mWholePicker.getCurrent()+","+mTenthsPicker.getCurrent()+" mph");
								cruisingSpeedValue = mWholePicker.getCurrent();
								cruisingSpeedValueDecimal = mTenthsPicker.getCurrent(); 
							}
						}
						break;
					}
					// A new dialog is built on every click, so nothing of this one is reused.
					dialog.cancel();
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}
		break;
		case FUELCONSUMPTION:
		{
			// The whole picker offers 0 to 999 and the tenths picker 0 to 9, with labels equal to
			// the indices.
			int cap1 = 1000;
			int cap2 = 10;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.fuel_cons));

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.numberpickerforsettings2, null);

			mWholePicker = (NumberPicker)ll.findViewById(R.id.numberPicker);
			mTenthsPicker = (NumberPicker)ll.findViewById(R.id.numberPicker2);

			String[] values = new String[cap1];
			String[] values2 = new String[cap2];
			for(int i=0;i<values.length;i++)
				values[i]=i+"";
			for(int i=0;i<values2.length;i++)
				values2[i]=i+"";

			mWholePicker.setRange(0, values.length-1, values);
			mTenthsPicker.setRange(0, values2.length-1, values2);
			mWholePicker.setCurrent(fuelConsumptionValue);
			mTenthsPicker.setCurrent(fuelConsumptionValueDecimal);

			alert.setView(ll);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Fuel code 1 has no upper cap. Code 2 clamps anything above 264,2 to 264 and
					// 2, so 300,0 shows "264,2 G/h". Both codes turn 0,0 into 0,1.
					float tot = mWholePicker.getCurrent()+mTenthsPicker.getCurrent()/(float)10;

					switch (fuelUnitValue){

					case 1: 
						if(tot==0) {fuelLabel.setText("0,1 L/h");
						fuelConsumptionValue = 0;
						fuelConsumptionValueDecimal=1;
						}
						else{
							fuelLabel.setText(mWholePicker.getCurrent()+","+mTenthsPicker.getCurrent()+" L/h");
							fuelConsumptionValue = mWholePicker.getCurrent();
							fuelConsumptionValueDecimal = mTenthsPicker.getCurrent();
						}break;
					case 2:
						if (tot>264.2f) {
							fuelLabel.setText("264,2 G/h");
							fuelConsumptionValue=264;
							fuelConsumptionValueDecimal =2;
						}else{
							if(tot==0) 
							{
								fuelLabel.setText("0,1 G/h");
								fuelConsumptionValue = 0;
								fuelConsumptionValueDecimal=1;
							}else{
								fuelLabel.setText(mWholePicker.getCurrent()+","+mTenthsPicker.getCurrent()+" G/h");
								fuelConsumptionValue = mWholePicker.getCurrent();
								fuelConsumptionValueDecimal = mTenthsPicker.getCurrent();

							}
						}break;

					}
					dialog.cancel();
				}
			});
			alert.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}
		break;


		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When a configuration change is delivered here, the adapter is told to rebuild its row
		// views.
		adapter.notifyDataSetChanged(); //invalidate the views
	}

	/**
	 * Converts the working cruising speed from one distance code to another and rewrites its
	 * label. The value is rebuilt as a float and multiplied or divided by the factor for that
	 * pair. It is then split back into a whole part and rounded tenths. Example: 10,0 km/h to kts
	 * is 10 × 0.53988 = 5.3988, giving 5 and round(3.988) = 4, so "5,4 kts".
	 */
	private void updateSpeed(int from, int to)
	{
		float speed = cruisingSpeedValue + cruisingSpeedValueDecimal/(float)10;
		double nm = 0.5398780945933315;
		double km = 0.6215022866597162;
		double mi = 1.1511900425;
		String unit = "";

		switch(from)
		{
		case 1: 
			switch(to) {
			case 2: speed *= nm; unit = " kts";break;
			case 3: speed *= km; unit = " mph";break;
			}
			break;
		case 2:
			switch(to) {
			case 1: speed *= 1.8522700032; unit = " km/h";break;
			case 3: speed *= mi; unit = " mph";break;
			}
			break;
		case 3: 
			switch(to) {
			case 1: speed /= km; unit = " km/h";break;
			case 2: speed /=mi; unit = " kts";break;
			}
			break;

		}

		cruisingSpeedValue  = (int)speed;
		if(cruisingSpeedValue<(int)speed)
			cruisingSpeedValue=(int)speed - 1;
		else 
			cruisingSpeedValue=(int)speed;

		cruisingSpeedValueDecimal = Math.round((speed - cruisingSpeedValue)*10);
		// Keeps the tenths a single digit: 4.97 gives 4 and round(9.7) = 10, which is shown as 4,9
		// rather than 5,0.
		if(cruisingSpeedValueDecimal>=10)cruisingSpeedValueDecimal=9;
		cruisLabel.setText(cruisingSpeedValue+","+cruisingSpeedValueDecimal+unit);
	}
	/**
	 * Converts the working fuel consumption between code 1 and code 2, dividing or multiplying by
	 * 3.78501 and not going below 0.1. It then splits and rounds like updateSpeed. Example: 10,0
	 * L/h to G/h is 10 / 3.78501 = 2.642, giving 2 and round(6.42) = 6, so "2,6 G/h".
	 */
	private void updateFuel(int from, int to)
	{
		float fuel = fuelConsumptionValue + fuelConsumptionValueDecimal/(float) 10;
		String unit = "";

		switch(from)
		{
		case 1: 
			switch(to) {
			case 2: fuel =(float)( fuel/3.78501); 	if( Float.compare(fuel,(float)0.1)<0)	 fuel = (float) 0.1;
			unit = " G/h";break;
			}
			break;
		case 2:
			switch(to) {
			case 1: fuel =(float)( fuel*3.78501); if( Float.compare(fuel,(float)0.1)<0)	 fuel = (float) 0.1; unit = " L/h";break;

			}
			break;

		}

		fuelConsumptionValue  = (int)fuel;
		if(fuelConsumptionValue<(int)fuel)
			fuelConsumptionValue=(int)fuel - 1;
		else 
			fuelConsumptionValue=(int)fuel;

		fuelConsumptionValueDecimal = Math.round((fuel - fuelConsumptionValue)*10);
		// A rounded tenths of exactly 10, as from 3.97, becomes 9.
		if(fuelConsumptionValueDecimal==10)fuelConsumptionValueDecimal=9;
		fuelLabel.setText(fuelConsumptionValue+","+fuelConsumptionValueDecimal+unit);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Facebook results are handed to the active Session so the login started by facebookLogin
		// can complete.
		if (requestCode == FACEBOOK_REQUEST_CODE) {
			if (Session.getActiveSession()!=null) Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	    // Request 1010 returning 11010 is passed on to this activity's caller and closes settings,
	    // which also saves through finish().
	    if(requestCode == 1010 && resultCode == 11010){
	        setResult(resultCode, data);
	        finish();
	    }
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		Log.i(TAG, "RadioGroup.onCheckedChanged() - id: "+ checkedId);

		if (group.equals(mOverlayController)){

		}

		// Order matters: updateSpeed gets the old code still held in distanceUnitValue before it
		// is overwritten, so the speed converts from the previous unit. The local map shadows the
		// distance field only inside this block, after the group comparison.
		if(group.equals(distance))
		{	

			HashMap<String, String> distance = new HashMap <String, String>(1);
			String key = "Distance";

			switch(checkedId)
			{


			case R.id.kmetersSel: 	
				distance.put(key, "km");
				updateSpeed(distanceUnitValue, 1);
				distanceUnitValue = 1;
				break;
			case R.id.nauticaMsSel: 
				distance.put(key, "nm");
				updateSpeed(distanceUnitValue, 2);
				distanceUnitValue = 2;
				break; 
			case R.id.MilesSel: 

				distance.put(key, "mi");
				updateSpeed(distanceUnitValue, 3);
				distanceUnitValue = 3;
				break;
			}
			FlurryAgent.logEvent("Settings - Distance Units", distance);
		}else if(group.equals(fuel))
		{

			// Same order for fuel: convert from the old fuel code first, then store the new one.
			switch(checkedId)
			{
			case R.id.litersSel: 	updateFuel(fuelUnitValue, 1);
			fuelUnitValue = 1;break;
			case R.id.gallonsSel: updateFuel(fuelUnitValue, 2);
			fuelUnitValue = 2;break;                           
			}
			FlurryAgent.logEvent("Settings - Fuel Units"+", "+SettingsData.getFuelUnits(fuelUnitValue));
		}else if(group.equals(depth))
		{
			// A depth change only records the code; no working value is converted.
			switch(checkedId)
			{
			case R.id.meterSel: depthUnitValue = 1;
			break;
			case R.id.feetSel: depthUnitValue = 2;
			break;
			case R.id.fathomSel: depthUnitValue = 3;
			break;


			}
			FlurryAgent.logEvent("Settings - Distance Units"+", "+ set.getDepthUnits());
		}


	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Routes checkbox toggles by the view id of the box.
		int id = buttonView.getId();
		Log.i(TAG, "CompoundButton.onCheckedChanged() - id: "+ id);
		switch (id) {
		case R.id.ugcCheckBox:
			if (!isChecked)
				FlurryAgent.logEvent("Settings - Community layer OFF");
			else 
				FlurryAgent.logEvent("Settings - Community layer ON");
			// Without a purchase in an empty single app, or in S57 mode, the box is forced back
			// off and an alert is shown instead of storing UGC_ON. If the box was on, that
			// setChecked(false) re-enters this method with isChecked false.
			if (ApplicationCommonCostants.isEmptySingleApp()){
				if (!InAppProductsManager.getInstance().hasPurchasedProduct()) {
					mUgcCheckBox.setChecked(false);
					alertCreationForUGC();
					break;
				}
			}
			if (SettingsData.getInstance(this).selectedMap.isS57Mode()) {
				mUgcCheckBox.setChecked(false);
				alertCreationForUGCS57();
				break;
			}
			// The choice is committed to UGC_ON only when neither gate applies.
			Editor editor = mPreferences.edit();
			editor.putBoolean(UGC_ON, isChecked);
			editor.commit();
			break;
		case R.id.screenSaverCheckBox:
			// Applied to the application at once and also persisted under SCREEN_OFF.
			BrinotorApplication.setScreenSaver(isChecked);
			SharedPreferences.Editor editor1 = mPreferences.edit();
			editor1.putBoolean(SCREEN_OFF, isChecked);
			editor1.commit();
			break;
		case R.id.udsCheckBox:
			udsSettingsManager(isChecked);
			break;
			
		case R.id.anonymousTrackCheckBox:
			SharedPreferences.Editor editor2 = mPreferences.edit();
			editor2.putBoolean(ANONYMOUS_TRACK_SYNC, isChecked);
			editor2.commit();
			break;
		}
		
	}

	private void alertCreationForUGC(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.alert_text_for_ugc_checkbox));
		alert.setPositiveButton(getString(R.string.get_brinotor_plus),	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int whichButton) {
				dialog.cancel();
				FlurryAgent.logEvent("SA ugc getachart");
				Intent intent = new Intent(BrinotorApplication.getAppContext(), SeeAllListActivity.class);
				intent.putExtra("TYPE", CHART_TYPE);
				intent.putExtra("LINE", 0);
				intent.putExtra("UPPER_BUTTON", 0);
				startActivityForResult(intent, 1000);
			}
		});
		alert.setNegativeButton(getString(R.string.cancel),	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Explains the S57 restriction; only a cancel button is offered.
	 */
	private void alertCreationForUGCS57(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getString(R.string.alert_text_for_ugc_s57_checkbox));
		alert.setNegativeButton(getString(R.string.cancel),	new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any item finishes the activity and so saves.
		finish();
		return true;
	}
	@Override
	public void finish() {
		// save() runs before super.finish(), so every finish() call persists the working values.
		save();
		super.finish();
	}
	
	@Override
	public void onClick(View v) {
		// Both social buttons first require a connection, and checkConnection shows its own alert
		// when offline. The list stays disabled until the flow's callback re-enables it.
		int id = v.getId();
		Log.i(TAG, "onClick - id: "+ id);
		if (id == R.id.facebookConnectButton) {
			if (checkConnection()) {
				adapter.setItemsEnabled(false);
				FacebookManager fb = FacebookManager.get();
				// If already logged in, the button is swapped for the progress bar and the
				// Runnable restores it with the login image after logout. Otherwise facebookLogin
				// starts the session flow.
				if (fb.isLoggedIn()) {
					this.mFacebookCell.removeView(loginFacebook);
					if (mFacebookProgress.getParent()==null) mFacebookCell.addView(mFacebookProgress);
					fb.logout(this, new Runnable() {
						
						@Override
						public void run() {
							mFacebookCell.removeView(mFacebookProgress);
							mFacebookCell.addView(loginFacebook);
							loginFacebook.setBackgroundResource(R.drawable.fblogin);
							adapter.setItemsEnabled(true);
						}
					});
				} else {
					facebookLogin();
				}
			}
		} else if (id == R.id.twitterConnectButton) {
			if (checkConnection()) {
				adapter.setItemsEnabled(false);
				// A new Twitter client with the consumer credentials is built for each login
				// attempt and kept in the volatile field for the later access-token exchange.
				if (!isTwitterAlreadyLoggedIn()) {
					mTwitterCell.removeView(loginTwitter);
					if (mTwitterProgress.getParent()==null) mTwitterCell.addView(mTwitterProgress);
					
					ConfigurationBuilder builder = new ConfigurationBuilder();
					builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
					builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
					twitter4j.conf.Configuration configuration = builder.build();
					TwitterFactory factory = new TwitterFactory(configuration);
					twitter = factory.getInstance();
					
					// Fetching the request token is network I/O, which Android forbids on the main
					// thread, so it runs on a new thread. The dialog is then built on the UI
					// thread through mHandler, and shown only if the activity is still alive. Its
					// result comes back through onAccessTokenReceived or onCancel.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							try {
								requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
								final String uri = Uri.parse(requestToken.getAuthenticationURL()).toString();
								mHandler.post(new Runnable() {
									public void run() {
										TwitterDialog twd = new TwitterDialog(SettingsActivity.this, uri);
										twd.setTwitterDialogListener(SettingsActivity.this);
										twd.setCanceledOnTouchOutside(false);
										if (!SettingsActivity.this.isFinishing()) twd.show();
									}
								});
							} catch (Exception e) {
								// This runs on the worker thread, so the button and the list
								// are restored through mHandler on the UI thread.
								e.printStackTrace();
								mHandler.post(new Runnable() {
									public void run() {
										restoreTwitterButton();
									}
								});
							}
						}
					}).start();
				} else {
					// Logging out only removes the stored token, secret and flag and drops the
					// client; no request is sent.
					SharedPreferences.Editor editor = mPreferences.edit();
					editor.remove(TWITTER_ACCESS_TOKEN);
					editor.remove(TWITTER_ACCESS_SECRET);
					editor.remove(TWITTER_LOGIN_KEY);
					editor.commit();
					loginTwitter.setBackgroundResource(R.drawable.twitter_connect_button);
					twitter = null;
					adapter.setItemsEnabled(true);
				}
			}
		} 
	}
	
	/**
	 * Shows progress in place of the button and starts the login; sessionStatusCallback puts the
	 * button back.
	 */
	private void facebookLogin() {
		mFacebookCell.removeView(loginFacebook);
		if (mFacebookProgress.getParent()==null) mFacebookCell.addView(mFacebookProgress);
		FacebookManager.get().login(this, sessionStatusCallback);
	}
	
	/**
	 * Turns UDS on or off and records the outcome in UDS_STATE: 2 enabled, 1 turned off by a
	 * registered user, 0 turned off otherwise. Turning off disables UdsManager at once. Turning on
	 * needs a registered account with a nickname and a confirmed e-mail. A confirmed user is
	 * enabled directly; an unconfirmed one is logged in again to re-check; anyone else gets the
	 * account dialog, and the box is checked only from the login result.
	 */
	private void udsSettingsManager(boolean isChecked) {
		final boolean isRegistered = AccountRequests.isUserRegistered();
		Log.i(TAG, "udsSettingsManager() - user registered: " + isRegistered);
		final Editor editor = mPreferences.edit();
		if (!isChecked) {
			if (isRegistered) {
				editor.putInt("UDS_STATE", 1);
				editor.commit();
				UdsManager.getInstance().disable();
				Log.i(TAG, "UDS silent");
			}
			else {
				editor.putInt("UDS_STATE", 0);
				editor.commit();
				UdsManager.getInstance().disable();
			}
		}
		else {
			setUdsCheckbox(false);		//Uncheck it until login is successful
			
			final String nickname = AccountConstants.getNickname();
			// A null or empty nickname counts as missing and sends the user to the account dialog.
			final boolean hasNickname = !(nickname == null || nickname.equals(""));
			if (isRegistered && hasNickname) {
				if (!AccountConstants.getEmailConfirmed()) {
					/* 	If the user enabled UDS checkbox but has not confirmed e-mail do a login again to check if he did it now */
					Handler checkMailResult = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// The Handler was created on the UI thread, so this runs there
							// whatever thread reports the login. msg.what carries the login
							// status; status 0 with a registered account and a confirmed e-mail
							// enables UDS, and anything else stores 0 and leaves the box off.
							int status = msg.what;
							Log.w(TAG, "Got callback with status: " + status);
							if (AccountRequests.isUserRegistered() && status == 0 && (AccountConstants.getEmailConfirmed() == true)) {
								if (nickname != null && !nickname.equals("")) {
									editor.putInt("UDS_STATE", 2);
									editor.commit();
									setUdsCheckbox(true);
									UdsManager.getInstance().activate(true);
									Log.i(TAG, "Mail confirmed: UDS enabled");
								} else {
									udsSettingsManager(isChecked);
								}
							} else {
								editor.putInt("UDS_STATE", 0);
								editor.commit();
								setUdsCheckbox(false);
								Log.i(TAG, "Mail not confirmed: UDS NOT enabled");
							}
						}
					};
					AccountRequests.LoginResultListenerInterface mList = new AccountRequests.LoginResultListenerInterface() {
						@Override
						public void getLoginResult(int status) {
							// sendEmptyMessage puts the status into msg.what and hands it to
							// checkMailResult.
							checkMailResult.sendEmptyMessage(status);
						}
					};
					mAccountRequests.setResultListener(mList);
					// Logs in again with the stored credentials to re-check the account; the
					// result arrives through the listener set just before.
					mAccountRequests.doLoginSync(AccountConstants.getUsername(), AccountConstants.getPassword(), true);
				}
				else {
					// If items were synced before, the user chooses: Delete calls activate(false)
					// and the other button calls activate(true). The dialog can't be cancelled, so
					// one of the two runs. UDS_STATE and the checkbox are set to enabled right
					// away, before the user answers.
					if (UdsManager.getInstance().countPastSynchedItems() > 0) {
						AlertDialog.Builder alert = new AlertDialog.Builder(this);
						alert.setTitle(getString(R.string.uds_settings));
						alert.setMessage(getString(R.string.uds_keep_changes));
						alert.setCancelable(false);
						alert.setNegativeButton(getString(R.string.del), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
								UdsManager.getInstance().activate(false);
								Log.w(TAG, "UDS enabled - Deleting local changes!!!");
							}
						});
						alert.setPositiveButton(getString(R.string.dontdelete), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								UdsManager.getInstance().activate(true);
								Log.i(TAG, "UDS enabled - Keeping local changes");
							}
						});
						alert.show();
					} else {
						UdsManager.getInstance().activate(true);
					}
					editor.putInt("UDS_STATE", 2);
					editor.commit();
					setUdsCheckbox(true);
					Log.i(TAG, "UDS enabled");
				}
			}
			else {
				Handler loginResult = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Enables UDS only for a registered account with a confirmed e-mail and
						// status 0; any other result stores 0 and leaves the box off. resetLayout
						// runs in either case.
						int status = msg.what;
						Log.i(TAG, "Got UDS login callback with status: " + status);
						if (AccountRequests.isUserRegistered() && AccountConstants.getEmailConfirmed() && status == 0) {
							editor.putInt("UDS_STATE", 2);
							editor.commit();
							setUdsCheckbox(true);
							hideLoginButton();
							UdsManager manager = UdsManager.getInstance();
							// activate is skipped if no UdsManager instance is returned.
							if (manager != null) {
								manager.activate(true);
							}
							Log.i(TAG, "UDS enabled");
						}
						else {
							editor.putInt("UDS_STATE", 0);
							editor.commit();
							setUdsCheckbox(false);
							Log.i(TAG, "UDS NOT enabled, email not confirmed?");
						}
						resetLayout();
					}
				};

                AccountRequests.LoginResultListenerInterface mList =  new AccountRequests.LoginResultListenerInterface() {

                    @Override
                    public void getLoginResult(int status) {
                        loginResult.sendEmptyMessage(status);
                    }

                };
				mAccountRequests.setResultListener(mList);
                Log.d(TAG, "Call showLoginDialog()");
                // The account dialog is sized to the translucent screen size minus the decor
                // view's padding.
                int screenWidth  = calculateWidthWithPadding();
                int screenHeight = calculateHeightWithPadding();
                mAccountRequests.showBrinotorAccountDialogWithSize(screenWidth, screenHeight);
			}
		}
	}
	
	/**
	 * Changes the box without running onCheckedChanged by detaching the listener around
	 * setChecked; otherwise each programmatic change would call udsSettingsManager again.
	 */
	private void setUdsCheckbox(boolean checked) {
		mUdsCheckBox.setOnCheckedChangeListener(null);
		mUdsCheckBox.setChecked(checked);
		mUdsCheckBox.setOnCheckedChangeListener(this);
	}
	
	/**
	 * Puts the window's soft-input mode to adjust-pan after an account login attempt.
	 */
	private void resetLayout() {
		Log.d(TAG, "Resetting soft keyboard from Settings layout");
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}
	


	/**
	 * Returns the current connection state; when offline it also shows an error alert, unless the
	 * activity is finishing.
	 */
	boolean checkConnection() {
		boolean isConnected = ConnectionBroadcastReceiver.isConnectionEnabled(this);
		if (!isConnected && !this.isFinishing()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.alert_connection_err));
			alert.setMessage(getString(R.string.alert_no_internet_connection));
			alert.show();
		}
		return isConnected;
	}
	
	/**
	 * Reads only the login flag, not whether a token is actually stored.
	 */
	private boolean isTwitterAlreadyLoggedIn(){
		return mPreferences.getBoolean(TWITTER_LOGIN_KEY, false);
	}

	/**
	 * Puts the Twitter button back in place of the progress bar and re-enables the list, leaving
	 * the button's image unchanged.
	 */
	private void restoreTwitterButton() {
		mTwitterCell.removeView(mTwitterProgress);
		if (loginTwitter.getParent() == null) mTwitterCell.addView(loginTwitter);
		adapter.setItemsEnabled(true);
	}

	@Override
	public void onAccessTokenReceived(String accessToken, String accessVerifier) {
		// Called with the token and verifier from the Twitter authentication; both must be
		// non-null to continue.
		if (accessToken != null && accessVerifier != null) {
			final String access_verifier = accessVerifier;
			// Exchanging the verifier for an access token is another network call, so it runs on a
			// worker thread using the client and request token that onClick stored.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						final AccessToken oAuthAccessToken = twitter.getOAuthAccessToken(requestToken, access_verifier);
						
						mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								SharedPreferences.Editor editor = mPreferences.edit();
								// A non-null token stores token, secret and the login flag; a null
								// one clears all three. The button shows logout only if a token
								// string came back.
								if (oAuthAccessToken != null) {
									editor.putString(TWITTER_ACCESS_TOKEN, oAuthAccessToken.getToken());
									editor.putString(TWITTER_ACCESS_SECRET, oAuthAccessToken.getTokenSecret());
									editor.putBoolean(TWITTER_LOGIN_KEY, true);
								} else {
									editor.remove(TWITTER_ACCESS_TOKEN);
									editor.remove(TWITTER_ACCESS_SECRET);
									editor.remove(TWITTER_LOGIN_KEY);
								}
								editor.commit();
								mTwitterCell.removeView(mTwitterProgress);
								if (loginTwitter.getParent() == null) mTwitterCell.addView(loginTwitter);
								if (oAuthAccessToken != null && oAuthAccessToken.getToken() != null) {
									loginTwitter.setBackgroundResource(R.drawable.twitter_logout_button);
									FlurryAgent.logEvent("Settings - Twitter Login done");
								}
								adapter.setItemsEnabled(true);
							}
						});
					} catch (TwitterException e) {
						// A Twitter error restores the button through the UI thread.
						e.printStackTrace();
						mHandler.post(new Runnable() {
							public void run() {
								restoreTwitterButton();
							}
						});
					}
				}
			}).start();
		} else {
			// Without both the token and the verifier, the login button comes back and the list
			// is enabled again.
			restoreTwitterButton();
		}
		
	}

	@Override
	public void onCancel() {
		// Cancelling the dialog removes any stored Twitter credentials and shows the connect image
		// again.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(TWITTER_ACCESS_TOKEN);
		editor.remove(TWITTER_ACCESS_SECRET);
		editor.remove(TWITTER_LOGIN_KEY);
		editor.commit();
		
		mTwitterCell.removeView(mTwitterProgress);
		if (loginTwitter.getParent()==null) mTwitterCell.addView(loginTwitter);
		loginTwitter.setBackgroundResource(R.drawable.twitter_connect_button);
		adapter.setItemsEnabled(true);
	}
	/**
	 * Opens MapOptionsActivity with CLEAR_TOP, which drops activities above an existing instance
	 * in the task, then finishes this screen and so saves.
	 */
	public void onOpenMapOptionsClick(View view) {
		Log.i(TAG, "onOpenMapOptionsClick() = ");

		FlurryAgent.logEvent("Settings - Map Options button pressed");

		Intent i1 = new Intent(this, MapOptionsActivity.class);
		i1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i1);

		finish();		
	}
	/**
	 * Opens the account dialog for an unregistered user; for a registered one it only hides the
	 * login button.
	 */
	public void onBrinotorLoginClick(View view) {
		Log.i(TAG, "onBrinotorLoginClick() = ");

		if (!AccountRequests.isUserRegistered()) {
			Handler loginResult = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Log.w(TAG, "Got callback with msg: " + msg);
					hideLoginButton();
					// This setChecked goes through the attached listener, not setUdsCheckbox. If
					// the box was off, it runs udsSettingsManager(true) and enables UDS by the
					// usual rules.
					mUdsCheckBox.setChecked(true);
				};
			};


			AccountRequests.LoginResultListenerInterface mList=  new AccountRequests.LoginResultListenerInterface() {
				@Override
				public void getLoginResult(int status) {
					Log.i(TAG, "Login Result Status: " + status);
					// Only status 0 reaches the handler; other results leave the screen as it is.
					if (status == 0) {
						loginResult.sendEmptyMessage(status);
					}
				}
			};
			mAccountRequests.setResultListener(mList);

            int screenWidth  = calculateWidthWithPadding();
            int screenHeight = calculateHeightWithPadding();
            mAccountRequests.showBrinotorAccountDialogWithSize(screenWidth, screenHeight);

		} else {
			hideLoginButton();
		}

	}
	
	/**
	 * @return width of screen without using padding of window's decor view
	 */
	private int calculateWidthWithPadding() {
		// A zero width leads to constructing a TranslucentContentManager before the width is read.
		// Example: width 800 with 16 px left and right padding gives 768.
		if (TranslucentContentManager.getTranslucentWidth() == 0) {
		    new TranslucentContentManager(this, true);
		}
		int screenWidth = TranslucentContentManager.getTranslucentWidth();
		
		View decorView = getWindow().getDecorView();
        int paddingLeft = decorView.getPaddingLeft();
        int paddindRight = decorView.getPaddingRight();
        return screenWidth - (paddindRight + paddingLeft);
	}
	
	/**
     * @return height of screen without using padding of window's decor view
     */
	private int calculateHeightWithPadding() {
		// Same rule for height: 1280 with 24 px top and 0 bottom padding gives 1256.
		if ( TranslucentContentManager.getTranslucentHeight() == 0 ) {
            new TranslucentContentManager(this, true);
        }
        int screenHeight = TranslucentContentManager.getTranslucentHeight();
        
        View decorView = getWindow().getDecorView();
        int paddingTop = decorView.getPaddingTop();
        int paddingBottom = decorView.getPaddingBottom();
        return screenHeight - (paddingTop + paddingBottom);
	}

	/**
	 * Writes only once per preferences file. The first call finds the flag missing, which counts
	 * as true, and in one commit sets UGC_ON true and stores the flag false; later calls change
	 * nothing. That first call overwrites any UGC_ON already stored.
	 */
	public static void resetUGCIfNeeded(SharedPreferences prefs){
		boolean isResetNeeded = prefs.getBoolean(UGC_RESET_NEEDED, true);
		if(isResetNeeded){
			prefs.edit().putBoolean(UGC_RESET_NEEDED, false).putBoolean(UGC_ON, true).commit();
		}
	}
}
