/*
 * Builds one list from three bundle extras, in this order: user items loaded by id, articles, and
 * chart object records parsed from the engine's string. The title bar shows the tapped position,
 * and the footer holds the add buttons. A row tap opens an article screen, goes back to the map
 * for a trail or lift, or goes to the cell's own handler. onActivityResult either updates the list
 * in place after an item's screen edits or deletes it, or closes this screen and passes the result
 * to the map. The account request thread runs only between onResume and onPause.
 */
package it.brinotor.quickInfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.ArticleItem;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.map.ArticleInfo;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.ArticleDetailsActivity;
import it.brinotor.photoManagement.PhotoDetailsActivity;
import it.brinotor.quickInfo.ugc.UgcPreferences;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * What lies under a tap on the map: the user's own items hit there (OverInfo, their database ids
 * separated by '|'), the news stand articles near the point (articles) and the chart objects the
 * engine found (QuickInfo, records separated by '|' with the fields name:::MD:::x:::y:::catId:::
 * category[:::url], the url only when the second field is "MD"). A row opens the item's own
 * screen (see QuickInfoAdapter); the footer adds a marker or a UGC object at the point.
 *
 * Results for the map (request 1 of CommonBase): 4 distance from the GPS (X, Y), 12/13 the news
 * stand library, 21 a trail or lift to show (pointsJson), 41 to 45 and 16724 the UGC actions,
 * 1225342 the deleted track (ID), RESULT_OK a new marker. The map redraws its markers after any
 * result, so changes made here from the items' own screens show there too.
 */
public class QuickInfoActivity extends TranslucentListActivity {

	private static final String TAG = "QuickInfoActivity";

	private static final String FLURRY_ADD_MARKER = "Quick Info - Add marker button pressed";
	private static final String FLURRY_ADD_UGC = "Quick Info - Add UGC button pressed";

	/** Request codes of the screens QuickInfoAdapter opens. */
	private static final int MARKER_REQUEST = 1;
	private static final int DETAILS_REQUEST = 3;
	private static final int PHOTO_REQUEST = 4;
	private static final int ROUTE_REQUEST = 5;
	private static final int TRACK_REQUEST = 6;
	/** Request codes of the screens this activity opens itself. */
	private static final int ARTICLE_REQUEST = 7;
	private static final int NEW_MARKER_REQUEST = 8;
	private static final int UGC_REQUEST = 9;

	/**
	 * Chart object categories that are sent back to the map as points instead of opening a details
	 * screen.
	 */
	private static final int TRAIL_CATEGORY = 256;
	private static final int LIFT_CATEGORY = 257;

	private QuickInfoAdapter mAdapter;
	/**
	 * Map coordinates of the tap. New markers and UGC objects are placed here, and the header
	 * falls back to them.
	 */
	private int mX;
	private int mY;
	private String mScale;
	private AccountRequests mAccountRequests;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		mX = b.getInt("XCoord");
		mY = b.getInt("YCoord");
		mScale = b.getString("scale");

		Vector<GeoItems> items = new Vector<GeoItems>();
		addUserItems(items, b.getString("OverInfo"));
		addArticles(items, b.getSerializable("articles"));
		addChartObjects(items, b.getString("QuickInfo"));

		ListView lv = getListView();
		// A cache colour hint of 0 keeps the list from painting a solid background while it
		// scrolls over the translucent window.
		lv.setCacheColorHint(0);
		setContentView(lv);

		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			if (hasMapBelow())
				handler.setLeftButton(R.string.map, new QuickInfoDoneListener(this));
			else
				handler.setBackButton(R.string.back, new QuickInfoDoneListener(this));
			handler.setTitle(getHeaderView(b.getString("location")));
			handler.closeHandler();
		}

		// The footer is added before setListAdapter, which older platform versions require. false
		// makes it unselectable, and since its view is not a CellView, onListItemClick ignores it.
		getListView().addFooterView(getFooterView(), null, false);
		mAdapter = new QuickInfoAdapter(items, false, null, this, mScale);
		setListAdapter(mAdapter);

		mAccountRequests = new AccountRequests(this, TAG);
		mAccountRequests.setResultListener(new QuickInfoLoginListener(this));
	}

	/**
	 * The ids end with -1; -2 is a track still being recorded, which has no details to show.
	 */
	private void addUserItems(Vector<GeoItems> items, String overInfo) {
		// A missing extra adds nothing.
		if (overInfo == null)
			return;
		StringTokenizer st = new StringTokenizer(overInfo, "|");
		while (st.hasMoreTokens()) {
			try {
				// Example: "12| 7|-1" gives 12 and 7. trim removes the space, and -1 and -2 are
				// dropped as ids of 0 or below.
				int dbId = Integer.parseInt(st.nextToken().trim());
				if (dbId <= 0)
					continue;
				GeoItems item = Utils.buildGenericItemFromId(this, dbId);
				// A null from buildGenericItemFromId leaves that id out.
				if (item != null)
					items.add(item);
			} catch (NumberFormatException e) {
				// A non-numeric token is logged and skipped, and the rest still load.
				Log.e(TAG, "Bad item id in " + overInfo, e);
			}
		}
	}

	private void addArticles(Vector<GeoItems> items, Object articles) {
		// Anything but an object array, null included, adds no articles; elements of other types
		// are ignored.
		if (!(articles instanceof Object[]))
			return;
		for (Object o : (Object[]) articles) {
			if (o instanceof ArticleInfo)
				items.add(new ArticleItem((ArticleInfo) o));
		}
	}

	/**
	 * Each record keeps its index in the engine's reply, by which the engine gives its icon.
	 */
	private void addChartObjects(Vector<GeoItems> items, String quickInfo) {
		if (quickInfo == null)
			return;
		StringTokenizer st = new StringTokenizer(quickInfo, "|");
		int qiIndex = 0;
		while (st.hasMoreTokens()) {
			String record = st.nextToken();
			try {
				// Example: "Buoy:::MD:::100:::200:::5:::Marks:::u" gives a NavItem with details
				// and url "u"; with "-" in place of "MD", any url field is ignored. split drops
				// trailing empty fields, so a record ending in ":::" can fall below six fields and
				// be skipped.
				String[] data = record.split(":::");
				if (data.length >= 6) {
					String name = data[0];
					boolean moreDetails = data[1].equals("MD");
					int x = Integer.parseInt(data[2]);
					int y = Integer.parseInt(data[3]);
					int catId = Integer.parseInt(data[4]);
					String category = data[5];
					String url = (moreDetails && data.length > 6) ? data[6] : "";
					int iconId = Utils.findIconIdForCat(catId, category, Utils.getCodeFromURL(url));
					NavItem item = moreDetails ? new NavItem(x, y, -1, name, category, catId, url, iconId)
							: new NavItem(x, y, -1, name, category, catId, iconId);
					item.setQIIndex(qiIndex);
					items.add(item);
				} else {
					Log.e(TAG, "Skipping quick info record: " + record);
				}
			} catch (NumberFormatException e) {
				Log.e(TAG, "Skipping quick info record: " + record, e);
			}
			// The index also advances for skipped records, so each kept item keeps its position in
			// the engine's reply.
			qiIndex++;
		}
	}

	private View getHeaderView(String location) {
		ViewGroup header = (ViewGroup) getLayoutInflater().inflate(R.layout.quickinfo_header_latlon, null);
		Location latLon = null;
		// A position typed as latitude and longitude is shown as typed.
		if (location != null) {
			try {
				NavLatLon navLatLon = NavLatLon.fromString(location);
				// The empty provider string is fine because this Location only carries latitude
				// and longitude.
				latLon = new Location("");
				latLon.setLatitude(navLatLon.latitudeAsDouble());
				latLon.setLongitude(navLatLon.longitudeAsDouble());
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Bad location " + location, e);
			}
		}
		// A missing or unparseable location falls back to converting mX, mY.
		if (latLon == null)
			latLon = NavManager.mMtoLatLong(new Point(mX, mY));
		Vector<String> latLonStrings = Utils.LatLongRep(latLon);
		((TextView) header.findViewById(R.id.quickInfoLatitude)).setText(latLonStrings.elementAt(0));
		((TextView) header.findViewById(R.id.quickInfoLongitude)).setText(latLonStrings.elementAt(1));
		return header;
	}

	/**
	 * "Add marker" always; "Add UGC object" only while UGC is shown on the map (UGC_ON).
	 */
	private View getFooterView() {
		LinearLayout footer = new LinearLayout(this);
		footer.setOrientation(LinearLayout.HORIZONTAL);
		int padding = (int) (10 * getResources().getDisplayMetrics().density);
		footer.setPadding(padding, padding, padding, padding);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

		Button addMarker = new Button(this);
		addMarker.setText(R.string.add_marker);
		addMarker.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent(FLURRY_ADD_MARKER);
				Intent intent = new Intent(QuickInfoActivity.this, AddMarkerActivity.class);
				Bundle bundle = new Bundle();
				// dbId -1 makes AddMarkerActivity create a new marker at mX, mY.
				bundle.putInt("dbId", -1);
				bundle.putInt("XCoord", mX);
				bundle.putInt("YCoord", mY);
				bundle.putString("scale", mScale);
				intent.putExtras(bundle);
				startActivityForResult(intent, NEW_MARKER_REQUEST);
			}
		});
		footer.addView(addMarker, params);

		// A missing UGC_ON counts as on, so the UGC button shows by default.
		if (getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean("UGC_ON", true)) {
			Button addUgc = new Button(this);
			addUgc.setText(R.string.add_ugc_object);
			addUgc.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					FlurryAgent.logEvent(FLURRY_ADD_UGC);
					onAddUgcClicked();
				}
			});
			footer.addView(addUgc, params);
		}
		return footer;
	}

	/**
	 * Adding to the UGC needs, in order, a registered user, a confirmed e-mail (otherwise a login
	 * is started first) and a nickname.
	 */
	private void onAddUgcClicked() {
		// Each failing check starts its own dialog or login and returns, so nothing goes on to the
		// UGC screen from this tap.
		if (!AccountRequests.isUserRegistered()) {
			mAccountRequests.showBrinotorAccountDialog();
			return;
		}
		if (!AccountConstants.getEmailConfirmed()) {
			mAccountRequests.doLoginSync(AccountConstants.getUsername(), AccountConstants.getPassword(), true);
			return;
		}
		if (AccountConstants.getNickname() != null && AccountConstants.getNickname().equals("")) {
			mAccountRequests.showUpdateDialog(AccountConstants.getId());
			return;
		}
		Intent intent = new Intent(this, UgcPreferences.class);
		Bundle bundle = new Bundle();
		bundle.putInt("XCoord", mX);
		bundle.putInt("YCoord", mY);
		intent.putExtras(bundle);
		startActivityForResult(intent, UGC_REQUEST);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows whose view is not a CellView, such as the footer, do nothing.
		if (!(v instanceof QuickInfoAdapter.CellView))
			return;
		GeoItems item = (GeoItems) l.getItemAtPosition(position);
		// Articles, trails and lifts are handled before the active check, so they open even from
		// an inactive cell.
		if (item instanceof ArticleItem) {
			Intent intent = new Intent(this, ArticleDetailsActivity.class);
			intent.putExtra("articleId", ((ArticleItem) item).getArticleId());
			startActivityForResult(intent, ARTICLE_REQUEST);
			return;
		}
		if (item instanceof NavItem) {
			int catId = ((NavItem) item).getCategoryId();
			if (catId == TRAIL_CATEGORY || catId == LIFT_CATEGORY) {
				showTrailOrLift((NavItem) item, catId);
				return;
			}
		}
		QuickInfoAdapter.CellView cell = (QuickInfoAdapter.CellView) v;
		if (!cell.isActive())
			return;
		// The cell opens the screen of the item its clicked view is tagged with.
		v.setTag(item);
		cell.onClick(v);
	}

	/**
	 * A trail or lift goes back to the map, which draws it from its points.
	 */
	private void showTrailOrLift(NavItem item, int catId) {
		// The name, position and category identify the object to the engine; a null reply leaves
		// this screen open.
		String pointsJson = BrinotorApplication.getAppConfig().getNavManager()
				.syncgetPointsForTrailOrLift(item.getName(), item.getX(), item.getY(), catId);
		if (pointsJson == null) {
			Log.e(TAG, "No points for " + item.getName());
			return;
		}
		Intent data = new Intent();
		data.putExtra("pointsJson", pointsJson);
		// Result 21 with the points goes to the map, which draws them.
		setResult(21, data);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results not listed below, cancels included, leave the screen open and the list as it is.
		switch (requestCode) {
		case DETAILS_REQUEST:
			// Distance from the GPS and the UGC actions are the map's to carry out.
			switch (resultCode) {
			case 4:
			case 41:
			case 42:
			case 44:
			case 45:
			case 16724:
				finishWithResult(resultCode, data);
				break;
			}
			break;
		case UGC_REQUEST:
			if (resultCode == 43)
				finishWithResult(43, data);
			break;
		case ARTICLE_REQUEST:
			if (resultCode == ArticleDetailsActivity.DOWNLOAD_ARTICLE_RESULT_CODE
					|| resultCode == ArticleDetailsActivity.BACK_TO_MY_LIBRARY_RESULT_CODE)
				finishWithResult(resultCode, data);
			break;
		case NEW_MARKER_REQUEST:
			if (resultCode == RESULT_OK)
				finishWithResult(RESULT_OK, data);
			break;
		// Marker, photo, route and track screens edit in place. The changed item is reloaded by id
		// and swapped into the list, or a deleted one is removed, and this screen stays open.
		case MARKER_REQUEST:
			if (resultCode == RESULT_OK) {
				replaceItem(Utils.buildGeoIconFromId(this, data.getExtras().getInt("markerId")));
			} else if (resultCode == AddMarkerActivity.MARKERDELETED) {
				removeItem(data.getExtras().getInt("markerId"));
			}
			break;
		case PHOTO_REQUEST:
			if (resultCode == PhotoDetailsActivity.PHOTOMODIFIED) {
				replaceItem(Utils.buildGeoIconFromId(this, data.getExtras().getInt("markerId")));
			} else if (resultCode == PhotoDetailsActivity.ICONDELETED) {
				removeItem(data.getExtras().getInt("MarkerId"));
			}
			break;
		case ROUTE_REQUEST:
			if (resultCode == RouteDetailsActivity.ROUTEMODIFIED) {
				replaceItem(Utils.buildGenericItemFromId(this, data.getExtras().getInt("routeId")));
			} else if (resultCode == RouteDetailsActivity.ROUTEDELETED) {
				removeItem(data.getExtras().getInt("routeId"));
			}
			break;
		case TRACK_REQUEST:
			if (resultCode == TrackDetailsActivity.TRACKMODIFIED) {
				replaceItem(Utils.buildGenericItemFromId(this, data.getExtras().getInt("markerId")));
			} else if (resultCode == TrackDetailsActivity.TRACKDELETED) {
				// The map drops the deleted track if it is the one it shows.
				finishWithResult(resultCode, data);
			}
			break;
		}
	}

	private void replaceItem(GeoItems item) {
		// A null item, as when the id no longer loads, leaves the list unchanged.
		if (item == null)
			return;
		mAdapter.substituteItem(item);
		// notifyDataSetChanged after each change makes the list redraw with the new items.
		mAdapter.notifyDataSetChanged();
	}

	private void removeItem(int dbId) {
		mAdapter.removeItemWithId(dbId);
		mAdapter.notifyDataSetChanged();
	}

	private void finishWithResult(int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set in onCreate and cleared in onDestroy, hence the null check.
		if (mAccountRequests != null)
			mAccountRequests.startRequestsThread();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The request thread runs only while the screen is in front; onResume starts it again.
		if (mAccountRequests != null)
			mAccountRequests.stopRequestsThread();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the reference ends this screen's use of the requests object.
		mAccountRequests = null;
	}
}
