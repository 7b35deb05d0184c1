/*
 * Shows the details of one map item passed in through the launching intent's extras: a header with
 * its name, a drawn icon and action buttons, the detail rows from QuickInfoDetailAdapter, and, for
 * editable user-contributed items, a footer of edit, move, delete and abuse buttons. onCreate
 * reads the extras, fetches UGC metadata from NavManager for a non-empty URL, and queries a
 * content provider by name and coordinates to learn whether the item is already a favorite. Those
 * two results, ugcStatus and alreadyOnFav, decide which header and footer controls appear. Most
 * actions end the activity with setResult, a result code and coordinate or url extras for the
 * caller to act on. UGC actions first pass account checks through AccountRequests, whose request
 * thread runs only between onResume and onPause.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.quickInfo.ugc.UgcConstants;
import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.ugc.UgcFinalLayout2;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickInfoDetails extends TranslucentListActivity implements OnClickListener {

	private static final String TAG = "QUICKINFODETAILS";
	/**
	 * Shared by all instances: filled by setIconBitmap, then drawn into the header icon and
	 * recycled by getHeaderView, so each bitmap handed in is shown once.
	 */
	private static Bitmap bitmap = null;

    private static final String FLURRY_BACK_PRESSED = "Object Info - Back button pressed";
    private static final String FLURRY_ADD_TO_FAVO = "Object Info - Add to Favorites button pressed" ;

    private static final String APP_VERSION = BrinotorApplication.getAppConfig().getApplicationVersionNumber();
	/**
	 * Built once at class load by appending the application version number to the fixed event
	 * prefix.
	 */
	private static final String FLURRY_DISTANCE_FROM_GPS = "ROUTE_15_ObjectInfoAccessDetail_Distance_V.".concat(APP_VERSION);

	private static final String FLURRY_UGC_EDIT = "Object Info UGC - Edit button pressed";
	private static final String FLURRY_UGC_DELETE = "Object Info UGC - Delete button pressed";
	private static final String FLURRY_UGC_MOVE = "Object Info UGC - Move button pressed";

	static final String FLURRY_PHONE_PRESSED = "Object Info - Phone number pressed";

	/**
	 * Holds -1 when the launching extras have no qiIndex, and getHeaderView then skips the native
	 * icon lookup.
	 */
	private int qiIndex;
	private String name;
	private Point geo;
	private String category;
	private int dbId, iconId;
	private QuickInfoDetailAdapter ad;
	private String url;
	private int categoryId;
	/**
	 * The launching extras, kept so onListItemClick can read x and y again; assigned only near the
	 * end of onCreate.
	 */
	private Bundle b;
	/**
	 * Area of the square where the item icon was drawn, used to pin the UGC badge to that area's
	 * top-right corner.
	 */
	private Rect bitmapRect;

	private int position;

	private TextView addToFavView;
	/**
	 * Square header bitmap; addToFav also stores it with a new favorite when iconId is -1.
	 */
	private Bitmap icon;
	private String scale;
	private JSONObject ugcStatus;
	/**
	 * True when the content provider returns a row with this exact name and these coordinates.
	 */
	private boolean alreadyOnFav;
	private AccountRequests mAccountRequests = null;

	public static final int AddToFav = 1;

	int delOperation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local shadows the field b, which gets the same extras only after the adapter is
		// set.
		Bundle b = getIntent().getExtras();

		// Phones are held in portrait; tablets keep free rotation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		url = b.getString("url");
		Log.i(TAG, "URL "+url);
		// The url extra must be present, since equals is called on it; an empty url skips the
		// lookup and leaves ugcStatus null, which hides every UGC control.
		if (!url.equals("")) {
			try {
				// On a JSON parse failure ugcStatus stays null, with the same effect as an empty
				// url.
				ugcStatus = new JSONObject(NavManager.syncUgcGetMetainfoForURL(url));
				Log.i(TAG, ugcStatus.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		String[] data = b.getStringArray("detInfos");
		dbId = b.getInt("dbId");
		iconId = b.getInt("iconId");
		category = b.getString("category");
		categoryId = b.getInt("categoryId");
		qiIndex = b.getInt("qiIndex", -1);
		geo = new Point(b.getInt("x"), b.getInt("y"));
		name = b.getString("name");
		int subtype = b.getInt("subtype");
		String[] columns = new String[] { "_id",
				"NAME", "X",
				"Y", "SUB_TYPE",
				"EXTENDED_INFOS" };
		scale = b.getString("scale");
		// Double the single quotes so the name can be used inside the SQL selection
		StringTokenizer s = new StringTokenizer(name, "'", true);

		// Each quote comes back as its own token and is doubled, so leading, trailing or repeated
		// quotes are all kept (for "a''b" this gives "a''''b"). An empty name gives an empty
		// string.
		String toSearch = "";


		while (s.hasMoreTokens()) {
			String token = s.nextToken();
			toSearch = toSearch + (token.equals("'") ? "''" : token);
		}

		Log.i(TAG, "toSearch "+toSearch);

		Uri myUri = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");

		// The selection matches the quoted name and the exact map coordinates, e.g. name O'Brien
		// at (100, 200) gives NAME='O''Brien' AND X=100 AND Y=200.
		Cursor cur = getContentResolver().query(myUri, columns,
				"NAME='" + toSearch + "' AND X="+geo.x +" AND Y="+geo.y, null, null);
    	// A null cursor throws on moveToFirst and is caught as "not a favorite"; the finally block
    	// closes any cursor that was returned.
    	try {
    		if(cur.moveToFirst()) {
    			alreadyOnFav = true;
    		} else {
    			alreadyOnFav = false;
    		}
    	} catch (NullPointerException e) {
    		e.printStackTrace();
    		alreadyOnFav = false;
    	} finally {
    		if (cur != null) {
    			cur.close();
    		}
    	}
		// Index handed back to the caller in the distance result.
		position = b.getInt("Position");

        ListView lv = getListView();
        lv.setCacheColorHint(0);
        setContentView(lv);

        int latLonId = R.layout.quickinfo_header_latlon;
		ViewGroup _header = (ViewGroup)getLayoutInflater().inflate(latLonId, null);
		// Converts the item's map coordinates to latitude and longitude text; element 0 is
		// latitude and element 1 longitude.
		Vector<String> latLonStrings = Utils.LatLongRep(NavManager.mMtoLatLong(geo));
		TextView tv = (TextView)_header.findViewById(R.id.quickInfoLatitude);
		tv.setText(latLonStrings.elementAt(0));
		tv = (TextView)_header.findViewById(R.id.quickInfoLongitude);
		tv.setText(latLonStrings.elementAt(1));

		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		// createHandler can return null, and then no title bar buttons or title are set.
		if(null != handler) {
			final Activity parent = this;
			OnClickListener doFinish = new OnClickListener() {
				public void onClick(View v) {
					FlurryAgent.logEvent(FLURRY_BACK_PRESSED);
					parent.finish();
				}
			};
			// Both labels run the same listener, which logs the event and closes the activity.
			if (hasMapBelow())
				handler.setLeftButton(R.string.map, doFinish);
			else
				handler.setBackButton(R.string.back, doFinish);

			handler.setTitle(_header);
			handler.closeHandler();
		}
		overrideListViewSettings(false);

		// The header is added before setAdapter, which older Android versions require; it also
		// takes list position 0, shifting every adapter row by one.
		getListView().addHeaderView(getHeaderView()); 
		getListView().setDividerHeight(0);
		getListView().setHeaderDividersEnabled(true);
		getListView().setFooterDividersEnabled(false);
		getListView().setBackgroundResource(R.color.newsstand_dkgray);
		getListView().setCacheColorHint(0);

		ad = new QuickInfoDetailAdapter(name, iconId, data, geo, this, subtype); 
		getListView().setAdapter(ad); 
		this.b = b;
		if(shouldShowUGC())
			getListView().addFooterView(getFooterView());

		// This first listener only logs; onClick replaces it before each UGC action.
		mAccountRequests = new AccountRequests(this, TAG);
		mAccountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {

			@Override
			public void getLoginResult(int status) {
				Log.i(TAG, "QuickInfoActivityDetalis getLoginResult "+status);
			}
		});
	}

    /**
     * Returns false for any categoryId in the fixed list, including 0, and true otherwise; when
     * false, getHeaderView hides the distance and favorites menu.
     */
    private boolean shouldShow(int categoryId) {
        return (categoryId != 116) && (categoryId != 71) && (categoryId != 73)
                && (categoryId != 72) && (categoryId != 7) && (categoryId != 14)
                && (categoryId != 11) && (categoryId != 13) && (categoryId != 15)
                && (categoryId != 16) && (categoryId != 94) && (categoryId != 6)
                && (categoryId != 5) && (categoryId != 8) && (categoryId != 9)
                && (categoryId != 43) && (categoryId != 154)
                && (categoryId != 96) && (categoryId != 97) && (categoryId != 59)
                && (categoryId != 108) && (categoryId != 62) && (categoryId != 39)
                && (categoryId != 205) && (categoryId != 218) && (categoryId != 218)
                && (categoryId != 136) && (categoryId != 157) && (categoryId != 0);
    }

	/**
	 * Returns false only when UGC metadata exists, the UGC_ON setting is on (default true) and the
	 * item was added or deleted by users; e.g. isAdded true with UGC_ON unset gives false and the
	 * favorites button is hidden. Null metadata gives true.
	 */
	private boolean shouldHaveFav(){
		if (null != ugcStatus) {
			SharedPreferences prefs = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);

			boolean isPublic = prefs.getBoolean("UGC_ON", true);

			boolean isAdded = ugcStatus.optBoolean("isAdded", false);
			boolean isDeleted = ugcStatus.optBoolean("isDeleted", false);

			boolean isUgc = (isAdded || isDeleted) ;

			return (isPublic && isUgc) ? false : true;
		}
		return true;
	}
	/**
	 * True only when metadata exists, it marks the item editable, UGC_ON is on (default true) and
	 * the item is not already a favorite; this gates both the footer and the header badge.
	 */
	private boolean shouldShowUGC() {
		if (null != ugcStatus) {
			SharedPreferences prefs = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);

			boolean isPublic = prefs.getBoolean("UGC_ON", true);
			boolean isEditable=  ugcStatus.optBoolean("isEditable", false);

			return (isEditable && isPublic && !alreadyOnFav );
		}
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Rows are told apart by view tag; an untagged row is checked against the phone row below.
		if (v.getTag() != null && v.getTag().equals("Report")) {
			    Vector<String> llS = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(b.getInt("x"), b.getInt("y"))));
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"reports@charts.example"});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.rep_point_prob));
				String customer = "Marine_EuropeHD";
				String message = getResources().getString(R.string.your_comment)+":\n\n\n\n"+getResources().getString(R.string.application_name)+": "+customer+"\n"+getResources().getString(R.string.ver)
						+" "+ApplicationCommonCostants.getAppVersion(getApplicationContext()) +"\nZoom scale: "+scale+"\n\n\n" +
								llS.elementAt(0)+"\n"+
								llS.elementAt(1)+"\n"+
								Utils.dateRepForNow()+"\n\n"+
								getResources().getString(R.string.sent_from);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
				startActivity(emailIntent);
		} else if (v.getTag() != null && v.getTag().equals("Show")) {
			// The map view opens only with a network connection; otherwise an alert with a single
			// Ok button is shown.
			if(ConnectionBroadcastReceiver.isConnectionEnabled(this)) {
				final Point pos = new Point(b.getInt("x"), b.getInt("y"));
				final Location latlon = NavManager.mMtoLatLong(pos);
				Intent qiMapsIntent = new Intent(this, NaviGoogleActivity.class);
				Bundle qiBundle = new Bundle();
				qiBundle.putInt("x", pos.x);
				// The item is sent both in map units and as latitude and longitude.
				qiBundle.putInt("y", pos.y);
				qiBundle.putDouble("itemLat", latlon.getLatitude());
				qiBundle.putDouble("itemLon", latlon.getLongitude());
				qiBundle.putInt("iconId", iconId);
				Point p=null;
				Location loc = null;
				// Any exception from the location manager is swallowed, and the GPS extras are
				// then left out.
				try {
					p = NLocationManager.getInstance().getLastGpsPoint();
					loc = NLocationManager.getInstance().getLastGpsLocation();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(p !=null && loc !=null) {
					qiBundle.putInt("gpsX", p.x);
					qiBundle.putInt("gpsY", p.y);
					qiBundle.putDouble("gpsLat", loc.getLatitude());
					qiBundle.putDouble("gpsLon", loc.getLongitude());
				}
				qiMapsIntent.putExtras(qiBundle);
				startActivity(qiMapsIntent);
				
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
		        alert.setTitle(getString(R.string.alert_connection_err));
		        alert.setMessage(getString(R.string.alert_connection_unavailable));
		        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int whichButton) { dialog.cancel(); };
		        });
				alert.show();
			}
		} else if (ad.getPhonePosition() != -1 && position == (ad.getPhonePosition() + 1)) {
			// Only the text before the first slash is dialled, e.g. "0123/456" becomes tel:0123.
			StringTokenizer st = new StringTokenizer(ad.getNumber(), "/");
			String number = "tel:" + st.nextToken();
			if (!number.equals("tel:")) {
				FlurryAgent.logEvent(FLURRY_PHONE_PRESSED);
				// ACTION_CALL places the call directly and needs the CALL_PHONE permission.
				Intent i = new Intent(Intent.ACTION_CALL);
				i.setData(Uri.parse(number + ""));
				startActivity(i);
			}
		}
	}
	/**
	 * Recycles the previously held bitmap only when a different one is passed, so passing the same
	 * instance again keeps it usable; getHeaderView reads the stored value during onCreate.
	 */
	public static void setIconBitmap(Bitmap icon) {
		if (null != bitmap && bitmap != icon) {
			bitmap.recycle();
			bitmap = null;
			System.gc();
		}
		QuickInfoDetails.bitmap = icon;
	}
	
	private View getHeaderView() {
		// A recycled bitmap can't be drawn, so it is dropped and the other icon sources are tried.
		if (null != QuickInfoDetails.bitmap && QuickInfoDetails.bitmap.isRecycled())
			QuickInfoDetails.bitmap = null;
		View v = getLayoutInflater().inflate(R.layout.detailedinfo_header, null);
		LinearLayout l = (LinearLayout)v.findViewById(R.id.detailedInfoTitleLL);
		TextView tv = (TextView)l.findViewById(R.id.detailedInfoName);
		tv.setText(name);
		ImageView iV = (ImageView)l.findViewById(R.id.detailedInfoIcon);
		float density = getResources().getDisplayMetrics().density;
		// The icon is a 36 dp square, e.g. density 2.0 gives a 72 by 72 pixel bitmap.
		float defaultIconSize = 36 * density;
		icon = Bitmap.createBitmap((int)defaultIconSize, (int)defaultIconSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(icon);
		Paint paint = new Paint();
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		
		// With no usable icon id, one is looked up from the category and the code taken from the
		// url.
		if (iconId == R.drawable.nil_icon || iconId == -1)
			iconId = Utils.findIconIdForCat(categoryId, category, Utils.getCodeFromURL(url));

		// Sources are tried in order: the static bitmap, then the native icon for qiIndex when the
		// id is still unresolved, then the resource for iconId when no bitmap was found; each
		// success draws into the square and sets bitmapRect.
		if (null != bitmap) {
            bitmapRect = Utils.checkIconDimensionAndDrawBitmapInSquare(bitmap, (int) defaultIconSize, canvas, density, densityDpi, true);
        }
		
		if((iconId == R.drawable.nil_icon || iconId == -1) && qiIndex != -1 ) {
			bitmap = BrinotorApplication.getAppConfig().getNavManager().getIconForItem(qiIndex);
			if (null != bitmap) {
                bitmapRect = Utils.checkIconDimensionAndDrawBitmapInSquare(bitmap, (int) defaultIconSize, canvas, density, densityDpi, true);
            }
		}
		if(bitmap == null && iconId != -1) {
			bitmap = BitmapFactory.decodeResource(getResources(), iconId);
			if (null != bitmap) {
                bitmapRect = Utils.checkIconDimensionAndDrawBitmapInSquare(bitmap, (int) defaultIconSize, canvas, density, densityDpi, false);
            }
		}

		// The badge is copied into icon, so its bitmap is recycled right after drawing; without an
		// item icon it goes in the square's top-right corner.
		if (shouldShowUGC()) {
			Bitmap ugcStatusB = Utils.getBitmapForUGC(ugcStatus, this);
			if(ugcStatusB!=null){
				if (null != bitmap)
					canvas.drawBitmap(ugcStatusB, bitmapRect.right - ugcStatusB.getWidth(), bitmapRect.top, paint);
				else
					canvas.drawBitmap(ugcStatusB, defaultIconSize-ugcStatusB.getWidth(), 0, paint);
				ugcStatusB.recycle();
			}
		}
		iV.setImageBitmap(icon);
		// The menu shows when there is a real icon or the item is editable UGC, and the category
		// is allowed; e.g. iconId 0 on a non-editable item hides it.
		if (!((iconId <= 0 || iconId == R.drawable.nil_icon) && (ugcStatus == null || !ugcStatus.optBoolean("isEditable", false))) && shouldShow(categoryId)) {
			v.findViewById(R.id.distFromGpsButton).setOnClickListener(this);

			addToFavView = (TextView) v.findViewById(R.id.addToFavButton);
            if (shouldHaveFav()) {
                if (alreadyOnFav) {
                    addToFavView.setText(R.string.added_fav);
                    addToFavView.setClickable(false);
                } else {
                    addToFavView.setText(R.string.add_fav);
                    addToFavView.setOnClickListener(this);
                }
            } else {
                addToFavView.setVisibility(View.GONE);
            }
        } else {
			v.findViewById(R.id.detailedInfoMenu).setVisibility(View.GONE);
		}
		// The static bitmap has been copied into icon, so it is recycled here and cleared for the
		// next launch.
		if (null != bitmap) {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
		return v;
	}
	
	/**
	 * The abuse button shows only for added or edited items; a deleted item keeps only the delete
	 * button, relabelled to undelete.
	 */
	private View getFooterView() {
		ViewGroup footer = (ViewGroup)((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.detailedinfo_ugc_footer, null);
		if (null != ugcStatus) {
			Log.i(TAG,ugcStatus.toString());
		}
		Button buttonA = (Button)footer.findViewById(R.id.reportAbuseButton);
		if ( null != ugcStatus && (ugcStatus.optBoolean("isAdded", false) || ugcStatus.optBoolean("isEdited", false))) {
			buttonA.setOnClickListener(this);
		} else {
			buttonA.setVisibility(View.GONE);
		}
		Button b = (Button)footer.findViewById(R.id.editUgcButton);
		Button deleteButton = (Button)footer.findViewById(R.id.deleteUgcButton);
		Button moveButton = (Button)footer.findViewById(R.id.moveUgcButton);
		deleteButton.setOnClickListener(this);
		moveButton.setOnClickListener(this);
		b.setOnClickListener(this);
		if(null!=ugcStatus && ugcStatus.optBoolean("isDeleted", false))
		{
			b.setVisibility(View.GONE);
			moveButton.setVisibility(View.GONE);
			deleteButton.setText(R.string.undelete);
		}
		return footer;
	}


	/**
	 * Only items with a negative dbId are written to the database; any other id only relabels the
	 * button as added.
	 */
	public void addToFav(){
		if (dbId < 0) {
			NavItem itemToAdd = new NavItem(geo.x, geo.y, dbId, name, category, categoryId, name, iconId);
			if (iconId == -1)
				itemToAdd.setIcon(icon);
			itemToAdd.commitOnDb(this);
		}
		addToFavView.setText(R.string.added_fav);
		addToFavView.setClickable(false);
	}

	/**
	 * Treats a last GPS point of (0, 0) as no fix and shows an alert; with a fix it returns result
	 * code 4 with Position, X and Y and closes. Any exception is printed and ignored.
	 */
	private void distance() {
		FlurryAgent.logEvent(FLURRY_DISTANCE_FROM_GPS);
		try {
			NLocationManager locationManager;
			locationManager = NLocationManager.getInstance();
			if(locationManager.isEnabled()) { 
				if (locationManager.getLastGpsPoint().equals(0, 0)) {
					final AlertDialog di = Utils.buildErrorForMessage(this, getString(R.string.alert_no_gps_signal), getString(R.string.alert_wait_gps_signal));
					di.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							di.dismiss();
						}
					});
					di.show();
				} else {
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putInt("Position", position);
					b.putInt("X", geo.x);
					b.putInt("Y", geo.y);
					i.putExtras(b);
					setResult(4, i);
					finish();
				}
			} else {
				final AlertDialog di = Utils.buildErrorForMessage(this, getString(R.string.alert_gps_not_enabled), getString(R.string.alert_gps_sett_ll_use));
				di.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {


					public void onClick(DialogInterface dialog, int which) {
						di.dismiss();
					}
				});
				di.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}	
	
	/**
	 * Forwards the editor's RESULT_EDITED and its data to this activity's caller and closes; every
	 * other result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == UgcConstants.RESULT_EDITED)
		{
				setResult(UgcConstants.RESULT_EDITED, data);
				finish();

		}
	}

	/**
	 * The distance and favorite buttons are matched by view id; every other view by its String
	 * tag, and a view without a tag does nothing.
	 */
	public void onClick(View v) {
		final String tag = (String)v.getTag();
        final int id = v.getId();
        if ( id == R.id.distFromGpsButton) {
			FlurryAgent.logEvent(FLURRY_DISTANCE_FROM_GPS);
			distance();	
		} else if (id == R.id.addToFavButton) {
			if(!alreadyOnFav){
				FlurryAgent.logEvent(FLURRY_ADD_TO_FAVO);
				addToFav();
			}
		} else  if(tag!=null) {
			// Replaced on each tagged click so that a later successful login (status 0) with a
			// confirmed email and non-empty nickname runs the pending action, matched here
			// case-insensitively and posted as a Runnable.
			mAccountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
				@Override
				public void getLoginResult(int status) {
					if (status == 403)
						Log.i(TAG, " status : " + status);
					else if (status == 0) {
						if (AccountConstants.getEmailConfirmed()
								&& !AccountConstants.getNickname().equals("")) {
							new android.os.Handler().post(new Runnable() {
								@Override
								public void run() {
									if (tag.equalsIgnoreCase("edit"))
										onEditClicked();
									else if (tag.equalsIgnoreCase("move"))
										onMoveClicked();
									else if (tag.equalsIgnoreCase("delete"))
										onDeleteClicked();
									else if (tag.equalsIgnoreCase("abuse"))
										onAbuseClicked();
								}
							});

						} else {
							if (AccountConstants.getEmailConfirmed()
									&& AccountConstants.getNickname() != null
									&& AccountConstants.getNickname().equals("")) {
								mAccountRequests.showUpdateDialog(AccountConstants.getId());
							}
						}
					}
				}
			});

			// These four actions need a registered user, a confirmed email and a nickname; each
			// failed check opens a dialog or starts a login and returns, leaving the listener
			// above to resume after login.
			if (tag.equals("Delete") || tag.equals("Edit") || tag.equals("Abuse") || tag.equals("Move")) {
				if (!AccountRequests.isUserRegistered()) {
					Log.i(TAG, "INFO user not logged");
					if(mAccountRequests != null)
						mAccountRequests.showBrinotorAccountDialog();
					return;
				}
				else if(!AccountConstants.getEmailConfirmed())
				{
					mAccountRequests.doLoginSync(AccountConstants.getUsername(), AccountConstants.getPassword(),true);
					return;
				}
				else
				{
					if(AccountConstants.getNickname()!=null && AccountConstants.getNickname().equals("")){
						mAccountRequests.showUpdateDialog(AccountConstants.getId());
						return;
					}
				}

			}

			// Reached only when every account check passed, or for tags outside the four actions;
			// these comparisons are case-sensitive.
			if (tag.equals("Delete"))
				onDeleteClicked();
			else if (tag.equals("Edit"))
				onEditClicked();
			else if (tag.equals("Move"))
				onMoveClicked();
			else if (tag.equals("Abuse"))
				onAbuseClicked();
		}
	}

	/**
	 * The move itself is left to the caller, which gets the coordinates, url and title with
	 * RESULT_MOVE.
	 */
	private void onMoveClicked()
	{
		Bundle res = new Bundle();
		res.putInt("CoordX", geo.x);
		res.putInt("CoordY", geo.y);
		res.putString("url", url);
		res.putString("title", name);
		Intent i = new Intent();
		i.putExtras(res);
		setResult(UgcConstants.RESULT_MOVE, i);

		finish();
		FlurryAgent.logEvent(FLURRY_UGC_MOVE);
	}

	/**
	 * Opens the UGC editor for result; onActivityResult passes its RESULT_EDITED back up.
	 */
	private void onEditClicked() {
		Bundle b = new Bundle();
		b.putString("url", url);
		b.putInt("CoordX", geo.x);
		b.putInt("CoordY", geo.y);
		b.putString("title", name);
		b.putInt("iconId", iconId);
		b.putInt("qiIndex", qiIndex);
		
		Intent i = new Intent(this, UgcFinalLayout2.class);
		i.putExtras(b);
		startActivityForResult(i, UgcConstants.REQUEST_UGC);
		
		FlurryAgent.logEvent(FLURRY_UGC_EDIT);
	}
	
	/**
	 * Asks for confirmation, then returns REPORT_ABUSE_ASKED with the url; cancelling only closes
	 * the dialog.
	 */
	private void onAbuseClicked()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.want_report_abuse);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Bundle res = new Bundle();
				res.putString("url", url);
				Intent i = new Intent();
				i.putExtras(res);
				setResult(UgcConstants.REPORT_ABUSE_ASKED, i);
				finish();

			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});		
		builder.show();
	}
	
	private void onDeleteClicked() {
		
		// An already deleted item is undeleted at once, with no confirmation dialog.
		if(ugcStatus!=null && ugcStatus.optBoolean("isDeleted", false)){
				Intent i = new Intent();
				i.putExtra("blinkX", geo.x);
				i.putExtra("blinkY", geo.y);
				i.putExtra("url", url);
				setResult(UgcConstants.RESULT_UNDELETE, i);
				finish();
		} else {
			AlertDialog b = new AlertDialog.Builder(this).create();
			b.setTitle(getText(R.string.del));
			b.setMessage(getText(R.string.alert_delete_object));
			b.setButton(getText(R.string.ok), new DialogInterface.OnClickListener() {

	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A native status of 1 turns the blink flag off in the result; any other value
					// keeps it true.
					int ugcInfo = BrinotorApplication.getAppConfig().getNavManager().ugcStatus(url);
					FlurryAgent.logEvent(FLURRY_UGC_DELETE);
					Intent i = new Intent();
					i.putExtra("blink", true);
					i.putExtra("blinkX", geo.x);
					i.putExtra("blinkY", geo.y);
					i.putExtra("url", url);
					
					if(ugcInfo==1)
						i.putExtra("blink", false);
					
					QuickInfoDetails.this.setResult(UgcConstants.RESULT_DELETE, i);
					finish();
				}
			});    
			b.setButton2(getText(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cancelling sets result code 4128 without closing the activity.
					QuickInfoDetails.this.setResult(4128);
				}
			});
			// BadTokenException, thrown when the window can no longer host a dialog, is ignored,
			// so no dialog appears.
			try {
				b.show();
			} catch (WindowManager.BadTokenException e) { }
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared on destroy; onPause and onResume check it for null before use.
		mAccountRequests = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, " onPause ");
		// The account request thread runs only while the activity is in the foreground and is
		// restarted in onResume.
		if(mAccountRequests != null)
			mAccountRequests.stopRequestsThread();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(mAccountRequests != null) {
			Log.i(TAG, "starting thread...");
			mAccountRequests.startRequestsThread();
		}
	}
}
