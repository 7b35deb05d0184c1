/*
 * Supplies the rows of a quick-info list built from a Vector of GeoItems shared with the caller,
 * either as a plain list with rounded first and last rows or, in favourite mode, with checkboxes
 * wired to a FavouriteSearch responder. getView reuses or creates a CellView and calls its set
 * method, which picks the icon, title style, counter, arrow and detail button according to the
 * item's exact class. A single Canvas and Paint held by the adapter are reused by every cell to
 * draw composed NavItem icons. Tapping a cell's detail button launches a details activity chosen
 * by the item's class, passing coordinates, the map scale and the database id.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.ArticleItem;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavCategory;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.nativelib.NavManager;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter of the Quickinfo list, it works in two way, depending on the presence of a responder
 * if the responder is null it simply shows the list of items, other way it shows every cell with a
 * checkbox and is able to respond to the changes done by the user
 */
public class QuickInfoAdapter extends BaseAdapter {

	private final static String TAG = "QUICKINFOADAPTER";
	/**
	 * Pressed rows show white text and unpressed rows show black; the negated attribute in the
	 * static block means "not pressed".
	 */
	private final static ColorStateList TEXT_COLOR_HOVER;
	/**
	 * Shared by all cells; set points it at a fresh bitmap with setBitmap before each icon is
	 * drawn, so every draw lands in the current item's bitmap.
	 */
	private final Canvas mCanvas =  new Canvas();
	private final Paint mPaint = new Paint();
	public QuickInfoAdapter adapter;

	/**
	 * Pixels per dp, used to turn every dp size in this class into pixels.
	 */
	private float density;	// screen density
	private int densityDpi;
	private int mTopPadding; 
	private int mBottomPadding; 
	private int mLeftPadding; 
	private int mRightPadding;
	private float defaultIconSize;
	/**
	 * When true, markers and categories get checkboxes too; otherwise set hides the checkbox for
	 * GeoIcon and NavCategory rows.
	 */
	protected boolean allEditable = false; 
	protected boolean isFavourite;
	protected Activity activity;
	protected Vector<GeoItems> items;
	/**
	 * Only assigned in favourite mode; set casts it to FavouriteSearch, so a non-null responder
	 * must be one.
	 */
	protected CompoundButton.OnCheckedChangeListener resp;
	/**
	 * Map scale forwarded in every bundle built by onClick; it stays null when the four-argument
	 * constructor is used.
	 */
	protected String scale;
	/**
	 * Read once at construction and defaults to true; it controls both the UGC badge on icons and
	 * the flag passed to detailed-info lookups.
	 */
	private boolean isUgcOn;
	
 	static {
		TEXT_COLOR_HOVER = new ColorStateList(
				new int[][] {
						new int[] { android.R.attr.state_pressed },
						new int[] { -android.R.attr.state_pressed }
				},
				new int[] {
						0xFFFFFFFF,
						0xFF000000
				});
	}
	public QuickInfoAdapter(Vector<GeoItems> infos, boolean isFavourite,
							CompoundButton.OnCheckedChangeListener responder,
							Activity parent) {
		this.isFavourite = isFavourite;
		this.activity = parent;
		if (this.isFavourite)	this.resp = responder;
		this.items = infos;
		
		// Later changes to the stored preference do not reach an existing adapter.
		isUgcOn = activity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean("UGC_ON", true);
		
		Resources res = parent.getResources();
		density = res.getDisplayMetrics().density;
		densityDpi = res.getDisplayMetrics().densityDpi;
		
		mTopPadding = res.getDimensionPixelSize(R.dimen.list_top_padding);
		mBottomPadding = res.getDimensionPixelSize(R.dimen.list_bottom_padding);
		mLeftPadding = res.getDimensionPixelSize(R.dimen.list_lateral_padding);
		// The right padding is 5 dp wider than the left: with density 2.0 and a left padding of 16
		// px, it becomes 26 px.
		mRightPadding = mLeftPadding + (int)(5*density); //to add space for text.

		// At density 2.0 this gives 44 px, the side of the square bitmap that NavItem icons are
		// composed into.
		defaultIconSize = 22*density; // The default icon size
	}

	public QuickInfoAdapter(Vector<GeoItems> infos, boolean isFavourite,
							CompoundButton.OnCheckedChangeListener responder,
							Activity parent, String mapScale) {
		// Delegates everything else to the main constructor, which keeps the responder only when
		// isFavourite is true.
		this(infos,isFavourite,responder,parent);
		this.scale = mapScale;
	}
	
	/**
	 * Must be called before rows are built, because set reads the flag only while composing a
	 * cell.
	 */
	public void setAllEditable() {
		allEditable = true;
	}
	
	/**
	 * Replaces in place every entry whose dbId matches; with no match the list is unchanged. The
	 * vector is the caller's own, and the list redraws only once the caller calls
	 * notifyDataSetChanged.
	 */
	public void substituteItem(GeoItems newItem){
		for(int i = 0; i < items.size(); i++){
			if(items.elementAt(i).dbId == newItem.dbId){
				items.setElementAt(newItem, i);
			}
		}
	}
	
	/**
	 * Drops entries with the given dbId from the shared vector; as with substituteItem, refreshing
	 * the list is left to the caller.
	 */
	public void removeItemWithId(int id){
		for(int i = 0; i < items.size(); i++){
			if(items.elementAt(i).dbId == id){
				items.remove(i);
			}
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Decides whether a row can be selected, going by the exact runtime class, so subclasses of
	 * the listed types fall through to disabled.
	 */
	public boolean isEnabled(int i){

		boolean enabled = false;
		Class<? extends GeoItems> itemClass = items.elementAt(i).getClass();
		if(itemClass.equals(GeoIcon.class)	||
				itemClass.equals(Route.class)		||
				itemClass.equals(ArticleItem.class)	||
				itemClass.equals(GeoPhoto.class)	||
				itemClass.equals(TrackItem.class)	||
				itemClass.equals(ArticleItem.class))
		{
			enabled = true;
		} else {
			if (itemClass.equals(NavCategory.class)){
				// A category is enabled only when the count last stored by CellView.set is above
				// zero.
				if (((NavCategory)items.elementAt(i)).getCategoryCount() > 0)
					enabled = true;
			} else 
			{
				if (itemClass.equals(NavItem.class)){
					int catId = 0;
					catId = ((NavItem) items.elementAt(i)).getCategoryId();
					// A NavItem is enabled when it has more info, or when its category id is 256
					// or 257. Any other class stays disabled.
					if(((NavItem) items.elementAt(i)).hasMoreInfo() ||
							catId == 257 ||catId == 256){
						enabled = true;
					}else
					{
						enabled = false;
					}
				}
			}
		}

		return enabled;
	}


	public Object getItem(int position) {
		return items.elementAt(position);
	}

	/**
	 * The id is the position itself, so ids shift whenever items are removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are always CellViews, because this method is the only place rows are made.
		CellView item = (CellView) convertView;
		GeoItems g = items.elementAt(position);

		// In favourite mode the first four rows are built with isCategory true, which only
		// enlarges a NavCategory title to 20 sp. Favourite rows keep their background and padding
		// unchanged.
		if (this.isFavourite && position<4 ) {

			if (item != null) {
				item.set(parent.getContext(), items.elementAt(position), parent.getWidth(),true);
			} else {
				item = new CellView(parent.getContext(), g, parent.getWidth(),true);
			}

		} else {
			if (this.isFavourite) {

				if (item != null)
					item.set(parent.getContext(), g, parent.getWidth(),false);
				else
					item = new CellView(parent.getContext(), g, parent.getWidth(),false);

			} else {

				if (item == null)
					item = new CellView(parent.getContext(), g, parent.getWidth());
				else
					item.set(parent.getContext(), g, parent.getWidth(),false);

				// Plain mode shapes the rows as one rounded block. For example, with three items,
				// position 0 gets the rounded top, position 1 the plain middle background and
				// position 2 the rounded bottom. A single item gets rounded corners on every side.
				if (this.items.size() == 1)
				{
					item.setBackgroundResource(R.drawable.listview_item_bg_rounded);
					item.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
				}
				else
				{
					// if not first nor last set the background and padding to the default.
					if (position == 0)
					{
						item.setBackgroundResource(R.drawable.listview_item_bg_rounded_top);
						item.setPadding(mLeftPadding, mTopPadding, mRightPadding, 0);
					}
					else if (position == (this.items.size()-1))
					{
						item.setBackgroundResource(R.drawable.listview_item_bg_rounded_bottom);
						item.setPadding(mLeftPadding, 0, mRightPadding, mBottomPadding);
					}
					else
					{
						item.setBackgroundResource(R.drawable.listview_item_bg); //default ListItem background.
						item.setPadding(mLeftPadding, 0, mRightPadding, 0);
					}
				}

			}

		}
		return item;
	}

	/**
	 * An item in the list
	 */
	public class CellView extends LinearLayout implements View.OnClickListener
	{
		/**
		 * The item last bound by set; the click handler reads the detail button's tag instead.
		 */
		private GeoItems item;
		/**
		 * Gates onClick; set clears it first and raises it only when the row offers navigation.
		 */
		private boolean isActive;
		private CheckBox checkBox;
		private ImageView icon;
		private TextView title;
		private ImageButton detailButton;
		private TextView counter;
		private ImageView arrow;

		public CellView(Context context, GeoItems i, int width) {
			this(context, i, width,false);
		}

		/**
		 * Instantiate a new CellView.
		 *
		 * @param context
		 * @param  i the object to be showed in an item
		 * @param  width the max width available
		 * @param  isCategory True if the cell shows a category header
		 */
		public CellView(Context context, GeoItems i, int width,boolean isCategory) {
			super(context);

			item = i;
			isActive = false;
			// The order of addView calls fixes the children left to right: checkbox, icon, title,
			// detail button, counter and arrow.
			this.setOrientation(LinearLayout.HORIZONTAL);

			setGravity(Gravity.CENTER_VERTICAL);

			// Add the checkbox to its place
			LinearLayout.LayoutParams params;
			checkBox = new CheckBox(context);
			checkBox.setGravity(Gravity.CENTER_VERTICAL);
			addView(checkBox);

			// Add the text view to no place
			title = new TextView(context);

			// Add the  icon view to no place
			icon = new ImageView(context);

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

			params.gravity = Gravity.CENTER;
			icon.setLayoutParams(params);

			icon.setScaleType(ImageView.ScaleType.CENTER);
			icon.setPadding((int)(4*density), (int)(2*density), (int)(4*density), (int)(2*density));
			addView(icon,params);

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// Only the title has a weight, so it takes the free width and pushes the later
			// children to the right edge.
			params.weight = 2;
			params.gravity = Gravity.CENTER_VERTICAL|Gravity.LEFT;

			addView(title, params);

			detailButton = new ImageButton(context);
			// Keeping the button unfocusable lets the list row still receive its own item clicks.
			detailButton.setFocusable(false);
			// A zero colour is fully transparent, so only the arrow drawable shows.
			detailButton.setBackgroundColor(0);
			detailButton.setImageDrawable(context.getResources().getDrawable(R.drawable.detail_arrow));

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			params.rightMargin = (int)(10*density);
			detailButton.setLayoutParams(params);
			detailButton.setScaleType(ImageView.ScaleType.CENTER);
			int padding = (int)(10*density);
			detailButton.setPadding(padding, padding, padding, padding);
			// The cell itself handles the click and reads the item from the button's tag, which
			// set refreshes on every rebind.
			detailButton.setOnClickListener(this);

			addView(detailButton);

			counter = new TextView(context);
			counter.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			counter.setTextColor(Color.BLACK);
			counter.setTypeface(Typeface.DEFAULT_BOLD);

			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER;

			counter.setLayoutParams(params);
			// The 30 dp right padding keeps the category count clear of the arrow that follows it.
			counter.setPadding(0, 0, (int)(30 * density), 0);
			addView(counter);

			arrow = new ImageView(context);
			arrow.setFocusable(false);
			arrow.setImageDrawable(context.getResources().getDrawable(R.drawable.listitem_selector_arrow));
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL|Gravity.RIGHT;
			arrow.setLayoutParams(params);
			arrow.setPadding(0, 0, (int)(6 * density), 0);
			addView(arrow);
			set(context,i,width,isCategory);

		}

		/**
		 * Compose the view of the item
		 * @param context
		 * @param i the object to be showed in an item
		 * @param width the max width available
		 * @param isCategory True if the cell shows a category header
		 */
		public void set(Context context, GeoItems i, int width, boolean isCategory) {

			// Rows are recycled, so visibility, text colour and the active flag are reset first to
			// clear any leftovers from the previous item.
			item = i;
			detailButton.setTag(i);
			arrow.setVisibility(View.GONE);
			counter.setVisibility(View.GONE);
			counter.setTextColor(Color.BLACK);
			Class<?> iClass = i.getClass();
			this.isActive = false;

			if (resp != null ) {
				if(allEditable)
					Log.i(TAG, "ALL EDITABLE TRUE");
				else
					Log.i(TAG, "ALL EDITABLE FALSE");
				if (!allEditable && (iClass.equals(GeoIcon.class) || iClass.equals(NavCategory.class))) {
					checkBox.setVisibility(View.GONE);
				}else{
					checkBox.setTag(i);
					// The checked state comes from the responder, not from the item, so recycled
					// rows show the right state.
					boolean isChecked = ((FavouriteSearch)resp).isItemChecked(i);
					checkBox.setChecked(isChecked);
					// The listener is attached after setChecked, so restoring the state does not
					// fire the responder.
					checkBox.setOnCheckedChangeListener(resp);
					checkBox.setFocusable(false);
					checkBox.setVisibility(View.VISIBLE);
				}
			} else {
				checkBox.setVisibility(View.GONE);
			}

			int imgId = i.getIconId();

			// A non-positive icon id falls back to nil_icon. The generic icon_ is swapped for
			// pin_new2, and photos always show the camera icon.
			if (imgId > 0){
				if( imgId == R.drawable.icon_)
					imgId = R.drawable.pin_new2;
				if(iClass.equals(GeoPhoto.class))
					icon.setImageDrawable(context.getResources().getDrawable(R.drawable.camera_white_));
				else
					icon.setImageDrawable(context.getResources().getDrawable(imgId));
				icon.setMinimumHeight((int)defaultIconSize);
				// The minimum width is the icon size plus 6 px, e.g. 44 by 50 px at density 2.0.
				icon.setMinimumWidth((int)(defaultIconSize + 6));
			}
			else
			{
				icon.setImageDrawable(context.getResources().getDrawable(R.drawable.nil_icon));
			}

			// code for displaying the icons of NavItems
			if (i!= null){
				if (i instanceof NavItem){
					if (((NavItem)i).getUrls() != null){
						NavItem navitem = ((NavItem) i);

						// Only the first URL is used for icon lookup and UGC data; with no URLs it
						// is the empty string.
						String url =(((NavItem)i).getUrls().size()>0)?navitem.getUrls().elementAt(0):"";
						Log.i(TAG, "GettingIconFor "+ navitem.getName() +" ("+navitem.getCategoryId()+")");
						Bitmap mapIcon = Bitmap.createBitmap((int)defaultIconSize, (int)defaultIconSize, Bitmap.Config.ARGB_8888);
														
						// show fallback icons in list views
						int navId = navitem.getIconId();

						// A missing or nil icon id is replaced by one derived from the category
						// and the code in the URL.
						if (navId == R.drawable.nil_icon || navId == -1) navId = Utils.findIconIdForCat(navitem.getCategoryId(),navitem.getCategory(),Utils.getCodeFromURL(url));

						mCanvas.setBitmap(mapIcon);
						Bitmap bitmap= null;

						// Icon sources are tried in order until one gives a bitmap: the resource
						// id, the item's own fetched bitmap, then the native manager's icon for
						// the quick-info index.
						if (navId != R.drawable.nil_icon && navId != -1){
							Log.i(TAG, "The iconId is not nil_icon: "+navId); // For debug only.
							bitmap= BitmapFactory.decodeResource(activity.getResources(), navId); //Let's try to getIcon from the resources
						}

						if (bitmap== null){
							bitmap= navitem.fetchAndGetBitmap();
						}

						if(bitmap == null) {
							Log.i(TAG, "Trying to get the Geocore's icon");
							bitmap = BrinotorApplication.getAppConfig().getNavManager().getIconForItem(((NavItem)i).getQIIndex());
							if(bitmap != null) Log.i(TAG, "Not null bitmap from geocore");
						}
						if (bitmap != null) {
							// mCanvas draws the icon into mapIcon
							Utils.checkIconDimensionAndDrawBitmapInSquare(bitmap, (int) defaultIconSize, mCanvas, density, densityDpi, true);
						} else if (navitem.getIconId() ==  R.drawable.nil_icon){
							bitmap= BitmapFactory.decodeResource(activity.getResources(), R.drawable.nil_icon); //Use default nullIcon
							mCanvas.drawBitmap(bitmap, 0, 0, mPaint);
						}
						// The source bitmap is no longer needed once drawn into mapIcon, so it is
						// recycled here.
						if (bitmap != null) bitmap.recycle();

						if(isUgcOn){
							//TODO: check if these calls are heavy
							JSONObject ugcMetaJ;
							try {
								// The metainfo for the URL is parsed as JSON; a parse failure
								// leaves the icon without a badge.
								ugcMetaJ = new JSONObject(NavManager.syncUgcGetMetainfoForURL(url));
								Bitmap ugcStatus = Utils.getBitmapForUGC(ugcMetaJ, activity);
								if(ugcStatus!= null){
									// The badge sits at the top-right corner: with a 44 px icon
									// and a 16 px badge it is drawn at x = 28.
									mCanvas.drawBitmap(ugcStatus, defaultIconSize-ugcStatus.getWidth(), 0.0f, mPaint);
									ugcStatus.recycle();
								}
							} catch (JSONException e) {}
						}
						icon.setImageBitmap(mapIcon);
					}
				}
			}

			String string = i.getName();
			title.setText(string);
			float size = getResources().getDimension(R.dimen.quickinfo_cell_text);
			getResources();

			// Only category rows built as headers get the larger 20 sp title; all others use the
			// dimension in pixels.
			if ( isCategory && iClass.equals(NavCategory.class)){
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
			} else {
				title.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
			}

			title.setTextColor(TEXT_COLOR_HOVER);

			title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			title.setPadding((int)(2*density), (int)(12*density), 0, (int)(12*density));
			title.setHorizontallyScrolling(false);
			title.setSingleLine();
			title.setEllipsize(TextUtils.TruncateAt.END);

			int base = 100;
			if (isFavourite)
				base = 150;

			// Leaves room for the side controls: with width 720, favourite mode and density 2.0,
			// the limit is 720 - 150*2 = 420 px.
			title.setMaxWidth((int) (width - base*density));

			// Only these classes get a navigation control; a NavItem qualifies only when it has
			// more info.
			if ( iClass.equals(Route.class)	||
					iClass.equals(TrackItem.class)||
					iClass.equals(GeoIcon.class)	||
					iClass.equals(GeoPhoto.class)	||
					(iClass.equals(NavItem.class) && ((NavItem) i).hasMoreInfo()) ||
					iClass.equals(NavCategory.class) ||
					iClass.equals(ArticleItem.class))
			{
				// Outside favourite mode, and for categories or NavItems with category id 264, the
				// row navigates through the arrow instead of the detail button.
				if( !isFavourite || item.getClass().equals(NavCategory.class) 
						|| (item.getClass().equals(NavItem.class) && ((NavItem)item).getCategoryId()==264)){
					detailButton.setVisibility(View.GONE);

					if( item instanceof NavCategory)
					{

						// Stored on the category so that isEnabled can read it when the list asks.
						int count = getCategoryCount();

						((NavCategory)item).setCategoryCount(count);

						title.setTypeface(Typeface.DEFAULT_BOLD);
						counter.setVisibility(View.VISIBLE);
						counter.setText(""+count);

						// An empty category is greyed out, title and counter alike.
						if( count == 0)
						{
							this.isActive = false;
							title.setTextColor(Color.GRAY);
							counter.setTextColor(Color.GRAY);
						}
					}

					NavItem tmpNav = null;
					String[] detInfos = null;
					if(item.getClass().equals(NavItem.class))
					{
						tmpNav = ((NavItem)item);
					}
					
					if(tmpNav != null){
						detInfos = new String[tmpNav.getUrls().size()];
						// The detailed info for the first URL is fetched synchronously while the
						// row is built. A NavItem without URLs returns here with the arrow hidden
						// and isActive still false.
						if(detInfos.length>0)
							detInfos[0] = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(tmpNav.getUrls().elementAt(0), tmpNav.getName(), tmpNav.geoPoint.x, tmpNav.geoPoint.y,isUgcOn);
						else
							return;

						// An "error" reply ends set early, so the arrow stays hidden and the row
						// stays inactive.
						if(detInfos != null &&detInfos[0].equalsIgnoreCase("error")){
							Log.i(TAG, "No data");
							return;
						}
					}

					boolean hide = true;

					if(tmpNav != null && detInfos != null &&detInfos[0].equalsIgnoreCase("error"))
						hide = false;


					if(hide)
					{
						isActive = true;
						arrow.setVisibility(View.VISIBLE);
					}
					else 
					{
						arrow.setVisibility(View.GONE);
					}
				}
				else
				{
					// Favourite rows for other items use the visible detail button as their entry
					// point.
					isActive = true;
					counter.setVisibility(View.GONE);
					detailButton.setVisibility(View.VISIBLE);
				}
			} else {
				arrow.setVisibility(View.GONE);
				detailButton.setVisibility(View.GONE);
			}
		}

		/**
		 * Maps the category title to a database category code, markers 0, photos 1, routes 2 and
		 * tracks 3, and counts its rows with Utils.getItemCountOnDb.
		 */
		private int getCategoryCount() {
			int category = 0;
			if( item != null)
			{
				if( item.getName().equals(getResources().getString(R.string.routes)))
				{
					category = 2;
				} else {
					if( item.getName().equals(getResources().getString(R.string.tracks)))
					{
						category = 3;
					}else {
						if( item.getName().equals(getResources().getString(R.string.markers)))
						{
							category = 0;
						}else {
							if( item.getName().equals(getResources().getString(R.string.photos)))
							{
								category = 1;
							}else
							{
								// Titles matching none of the four strings count as zero without
								// touching the database.
								return 0;
							}
						}
					}
				}
			} else {
				return 0;
			}

			return Utils.getItemCountOnDb(activity, category);
		}

		public boolean isActive()
		{
			return this.isActive;
		}

		@Override
		public void onClick(View v) {
			// The item comes from the clicked button's tag, which set keeps in step with the bound
			// item.
			if(isActive) {
				GeoItems tmp = (GeoItems) v.getTag();

				if (tmp.getClass().equals(NavItem.class)) {
					NavItem tmpNav = (NavItem) tmp;
					
					boolean hasUrls = !tmpNav.getUrls().isEmpty();
					String url = hasUrls? tmpNav.getUrls().elementAt(0):"";
					
					// Category id 259 opens TideActivity and 260 opens CurrentActivity, each given
					// the coordinates, scale and first URL.
					if(tmpNav.getCategoryId()== 259){
						Intent intent = new Intent(activity, TideActivity.class);
						Bundle qiBundle = new Bundle();

						qiBundle.putInt("X",	tmp.getX());
						qiBundle.putInt("Y",	tmp.getY());
						qiBundle.putString("scale", scale);

						qiBundle.putString("TideURL", url);
						intent.putExtras(qiBundle);
						activity.startActivity(intent);
					} else if(tmpNav.getCategoryId()==260){
						Intent intent = new Intent(activity, CurrentActivity.class);
						Bundle qiBundle = new Bundle();

						qiBundle.putInt("X",	tmp.getX());
						qiBundle.putInt("Y",	tmp.getY());
						qiBundle.putString("scale", scale);
						qiBundle.putString("CurrentURL", url);
						intent.putExtras(qiBundle);
						activity.startActivity(intent);							
					} else {
						Intent intent = new Intent(activity, QuickInfoDetails.class);
						Bundle qiBundle = new Bundle();

						String[] detInfos = new String[tmpNav.getUrls().size()];
						// Unlike set, which fetches only the first URL, this fetches detailed info
						// for every URL before the details screen opens.
						for(int x=0;x<detInfos.length;x++)
							detInfos[x] = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(tmpNav.getUrls().elementAt(x), tmpNav.getName(), tmpNav.geoPoint.x, tmpNav.geoPoint.y,isUgcOn);

						// If the NavItem has no URLs, detInfos is empty and nothing is opened.
						if(detInfos.length == 0 || detInfos[0].equalsIgnoreCase("error")){
							Log.i(TAG, "No data");
						}else
						{
							qiBundle.putString("url",	url);
							qiBundle.putStringArray("detInfos", detInfos);
							qiBundle.putInt("x", tmpNav.getX());
							qiBundle.putInt("y", tmpNav.getY());
							// indexOf returns -1 when the item is no longer in the shared vector.
							qiBundle.putInt("Position",items.indexOf(tmpNav));
							qiBundle.putString("scale", scale);
							if(tmpNav.getIconId()>0)
								qiBundle.putInt("iconId", tmpNav.getIconId());
							else
								qiBundle.putInt("iconId", R.drawable.nil_icon);

							qiBundle.putInt("subtype", tmpNav.getSubType());
							qiBundle.putString("category", tmpNav.getCategory());
							qiBundle.putInt("categoryId", tmpNav.getCategoryId());
							qiBundle.putInt("qiIndex", tmpNav.getQIIndex());
							qiBundle.putString("name", tmpNav.getName());
							qiBundle.putInt("dbId", ((NavItem)tmp).dbId);
							// The icon goes through a static setter on QuickInfoDetails rather
							// than the bundle, and is reset to null when missing so an earlier
							// icon is not shown.
							Bitmap icon = tmpNav.fetchAndGetBitmap();
							if(icon != null)
								QuickInfoDetails.setIconBitmap(icon);
							else
								QuickInfoDetails.setIconBitmap(null);
							intent.putExtras(qiBundle);
							// Request codes tell the results apart in the host activity: 3 for
							// details, 1 for markers, 4 for photos, 5 for routes and 6 for tracks.
							activity.startActivityForResult(intent, 3);
						}
					}
				} else {
					if(tmp.getClass().equals(GeoIcon.class)){
						Intent intent = new Intent(activity, AddMarkerActivity.class);
						GeoIcon gi = (GeoIcon) tmp;
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("dbId", gi.dbId);
						qiBundle.putInt("XCoord", gi.getX());
						qiBundle.putInt("YCoord", gi.getY());
						qiBundle.putString("scale", scale);
						intent.putExtras(qiBundle);
						activity.startActivityForResult(intent,1);
					} else if (tmp.getClass().equals(GeoPhoto.class)){
						Intent intent = new Intent(activity, PhotoActivity.class);
						Bundle qiBundle = new Bundle();
						GeoPhoto photo = (GeoPhoto)tmp;
						qiBundle.putInt("dbId", tmp.dbId);
						qiBundle.putInt("XCoord", tmp.getX());
						qiBundle.putInt("YCoord", tmp.getY());
						qiBundle.putDouble("altitude", photo.getAltitude());
						qiBundle.putString("path", photo.getPhotoPath());
						qiBundle.putString("Name", photo.getName());
						qiBundle.putString("descr", photo.getDescr());
						// The photo date is formatted to match the device's 24-hour setting.
						final boolean is24HourFormat = DateFormat.is24HourFormat(activity);
						qiBundle.putString("Date", photo.getDate(is24HourFormat));
						qiBundle.putString("scale", scale);
						intent.putExtras(qiBundle);
						activity.startActivityForResult(intent,4);
					} else if (tmp.getClass().equals(Route.class)){
						Intent intent = new Intent(activity, RouteDetailsActivity.class);
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("dbId", tmp.dbId);
						qiBundle.putString("scale", scale);
						intent.putExtras(qiBundle);
						activity.startActivityForResult(intent,5);
					} else if (tmp.getClass().equals(TrackItem.class)){
						Intent intent = new Intent(activity, TrackDetailsActivity.class);
						Bundle qiBundle = new Bundle();
						qiBundle.putInt("dbId", tmp.dbId);
						qiBundle.putString("scale", scale);
						intent.putExtras(qiBundle);
						activity.startActivityForResult(intent,6);
					}
				}
			}
		}
	}

}
