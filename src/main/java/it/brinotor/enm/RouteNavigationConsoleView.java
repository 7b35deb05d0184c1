/*
 * Shows live route navigation values in a console that inflates itself into this RelativeLayout
 * and picks a tablet or handset layout strategy when constructed. New values arrive through
 * onDataChanged: they are stored, passed on to any open dialog, and then the strategy reformats
 * every text view from the stored values. The handset strategy decides what each text slot shows
 * from a position-to-type map. That map is loaded from stored preferences and merged with changes
 * from the dialogs, and when all four bottom slots are hidden the bottom row collapses. The tablet
 * strategy uses a fixed layout and ignores the map. Tapping a box opens a speed/COG or
 * GPS-to-point dialog; only one is tracked at a time, and onPopupDismissed clears it.
 */
package it.brinotor.enm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.enm.ENMDefines.ROUTE_DATA_TYPE;
import it.brinotor.enm.dialogs.ENMDialog;
import it.brinotor.enm.dialogs.GPSToPointDialog;
import it.brinotor.enm.dialogs.SpeedCogDialog;
import it.brinotor.formatter.DegreeFormatter;
import it.brinotor.formatter.LenghtLimitingFormatter;
import it.brinotor.formatter.LengthFormatter;
import it.brinotor.formatter.ShortDurationFormatter;
import it.brinotor.formatter.TimeFormatter;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;

import java.util.HashMap;
import java.util.Map;

public class RouteNavigationConsoleView extends RelativeLayout implements NavigationDataDialogsListener, OnRouteNavigationDataChanged {
	
	/**
	 * Slots in the handset console: GPS_TO_POINT values go in the left box, GPS_TO_END values in
	 * the right box and MIDDLE_BOX in the centre. Each slot is mapped to the ROUTE_DATA_TYPE it
	 * displays.
	 */
	public enum DATA_POSITION {
		GPS_TO_POINT_TOP_LEFT,
		GPS_TO_POINT_BOTTOM_LEFT,
		GPS_TO_POINT_BOTTOM_RIGHT,
		GPS_TO_END_TOP_RIGHT,
		GPS_TO_END_BOTTOM_LEFT,
		GPS_TO_END_BOTTOM_RIGHT,
		MIDDLE_BOX;
	}

    /**
     * Chosen and initialised by initUI, which every constructor calls, so it is set before any
     * measure, visibility or data callback reaches this view.
     */
    private ConsoleManager manager;
    
    /**
     * Starts as an empty instance so the first setTextViews during construction has something to
     * format. onDataChanged and setmDataValues replace it by reference.
     */
    private RouteNavigationData mDataValues = new RouteNavigationData();
    
    /**
     * Kept so the tablet strategy can cast it to Activity and find the main screen's map buttons.
     */
    private Context mContext;
    /**
     * Handed to each dialog when it is created; stays 0 until setCurrentRouteId is called.
     */
    private int currentRouteId;

    public RouteNavigationConsoleView(Context context) {
        super(context);
        mContext = context;
        initUI();
    }

    public RouteNavigationConsoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initUI();
    }

    public RouteNavigationConsoleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initUI();
    }

    /**
     * Height of the inflated layout, which is this view itself; it reads 0 before the first layout
     * pass.
     */
    public int getConsoleHeight() {
    	return manager.getConsoleHeight();
    }

    /**
     * The field must be assigned before manager.initUI runs, because initUI ends in setTextViews,
     * which on handsets reaches setWayPointNumber, and that method reads manager.
     */
    private void initUI() {
        if (Utils.isHDonTablet(getContext())) {
        	manager = new TabletConsole();
        }
        else {
        	manager = new HandsetConsole();
        }
        manager.initUI();
    }

    public RouteNavigationData getmDataValues() {
		return mDataValues;
	}

	/**
	 * Replaces the values without refreshing any view or open dialog; they appear on the next
	 * setTextViews or onDataChanged.
	 */
	public void setmDataValues(RouteNavigationData mDataValues) {
		this.mDataValues = mDataValues;
	}

	/**
	 * After each measure the handset strategy rechecks whether the bottom row should collapse;
	 * that step reads the middle box's current height.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        manager.checkLastRowVisibility();    			
    }

	/**
	 * Called when a dialog changes which data type a slot shows; the handset merges the new map
	 * and the tablet ignores it.
	 */
	@Override
	public void onConfigurationChanged(HashMap<DATA_POSITION, ROUTE_DATA_TYPE> dataMap) {
		manager.updateDataMap(dataMap);
	}
	
	/**
	 * The values are stored first so that setTextViews below formats the new data rather than the
	 * old.
	 */
	@Override
	public void onDataChanged(RouteNavigationData dataValues) {
		mDataValues = dataValues;
		if (manager.activeDialog != null)
			manager.activeDialog.onDataChanged(dataValues);
		manager.setTextViews();
	}
	
    /**
     * Refreshes the handset waypoint label from the stored values; a null active waypoint leaves
     * the previous number showing.
     */
    private void setWayPointNumbert() {
    	Integer wp = mDataValues.getActiveWaypoint();
		setWayPointNumber(wp);
    }

	/**
	 * Does nothing when the number, the strategy or the label is null; otherwise it shows the
	 * number in decimal, e.g. 7 becomes "7".
	 */
	public void setWayPointNumber(Integer wp) {
		if (wp != null && manager != null && manager.mWayPointNumberLabel != null) {
			manager.mWayPointNumberLabel.setText(wp + "");
		}
	}

    /**
     * Forwarded only after construction has set manager; the tablet strategy moves the map buttons
     * and the handset ignores it.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
    	super.onVisibilityChanged(changedView, visibility);
    	if (manager != null) {
    		manager.onRouteConsoleVisibilityChanged(changedView, visibility);
    	}
    }
    
    public boolean isVisible() {
    	return getVisibility() == View.VISIBLE;
    }
    
    /**
     * Template for both layouts. initUI inflates the subclass layout into the outer view and finds
     * the three boxes by the subclass ids. It wires their taps, then calls initConsoleUI so the
     * subclass can find its own views, and only then calls setTextViews.
     */
    private abstract class ConsoleManager {
    	
    	protected RelativeLayout mRouteNavigationConsoleLayout;
        protected RelativeLayout mLeftBoxLayout;
        protected RelativeLayout mRightBoxLayout;
        protected RelativeLayout mMiddleBoxLayout;
        protected Button mWayPointNumberLabel;
        
        /**
         * The one dialog this console tracks; it is replaced on every box tap and set to null by
         * onPopupDismissed.
         */
        protected ENMDialog activeDialog;
        
    	private void initUI() {
            // With a non-null root, inflate attaches the layout to that root and returns the root.
            // So this field is the outer console view itself, and the cast holds because that view
            // is a RelativeLayout.
            mRouteNavigationConsoleLayout = (RelativeLayout)View.inflate(getContext(), getConsoleLayoutId(), RouteNavigationConsoleView.this);
            mLeftBoxLayout = (RelativeLayout) mRouteNavigationConsoleLayout.findViewById(getLeftBoxLayoutId());
            mRightBoxLayout = (RelativeLayout) mRouteNavigationConsoleLayout.findViewById(getRightBoxLayoutId());
            mMiddleBoxLayout = (RelativeLayout) mRouteNavigationConsoleLayout.findViewById(getMiddleBoxLayoutId());
            
            OnClickListener boxClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A dialog that is still showing is closed before the new one replaces the
                    // reference, so it is not left orphaned.
                    if (activeDialog != null && activeDialog.isShowing())
                        activeDialog.dismiss();
                    // The listener is attached only to these three boxes, so one branch always
                    // assigns a dialog. The middle box opens speed/COG; a side box opens
                    // GPS-to-point, with true meaning the right, end-of-route box.
                    if (v == mMiddleBoxLayout) {
                    	activeDialog = new SpeedCogDialog(mDataValues, getContext(), RouteNavigationConsoleView.this);
                    }
                    else if (v == mLeftBoxLayout || v == mRightBoxLayout) {
                    	activeDialog = new GPSToPointDialog(v == mRightBoxLayout, mDataValues, getContext(), RouteNavigationConsoleView.this);
                    }
                    // The route id is set before show so the dialog has it from the start.
                    activeDialog.setCurrentRouteId(currentRouteId);
                    activeDialog.show();
                }
            };
            
            mMiddleBoxLayout.setOnClickListener(boxClickListener);
            mLeftBoxLayout.setOnClickListener(boxClickListener);
            mRightBoxLayout.setOnClickListener(boxClickListener);

            // Looked up in both layouts; if the inflated layout has no view with this id the field
            // stays null, which setWayPointNumber tolerates.
            mWayPointNumberLabel = (Button)mRouteNavigationConsoleLayout.findViewById(R.id.gps_to_waypoint_image_left_waypoint);
            
            initConsoleUI();
            
        	setTextViews();
    	}
    	public int getConsoleHeight() {
    		return mRouteNavigationConsoleLayout.getHeight();
    	}
    	
    	/**
    	 * A no-op by default; only the handset strategy collapses a row.
    	 */
    	protected void checkLastRowVisibility() {
    	}
    	
    	protected abstract int getConsoleLayoutId();
    	protected abstract int getMiddleBoxLayoutId();
    	protected abstract int getRightBoxLayoutId();
    	protected abstract int getLeftBoxLayoutId();
    	protected abstract void initConsoleUI();
    	protected abstract void setTextViews();
    	public abstract void updateDataMap(HashMap<DATA_POSITION, ROUTE_DATA_TYPE> dataMap);
		
		protected abstract void onRouteConsoleVisibilityChanged(View changedView, int visibility);
    } 
    
    /**
     * Handset layout with seven formatted text slots driven by mDataMap, a button that collapses
     * the whole console, and a bottom row that hides when all four of its slots are
     * ROUTE_DONT_SHOW.
     */
    private class HandsetConsole extends ConsoleManager {
    	private RelativeLayout mLastRowLeftBox;
		private RelativeLayout mLastRowRightBox;
		private ImageView mConsoleButton;
		private RelativeLayout mNavigationConsole;
		private TextView mLeftBoxTopTextView;
    	private TextView mLeftBoxBottomLeftTextView;		
    	private TextView mLeftBoxBottomRightTextView;		
    	private TextView mRightBoxTopTextView;
    	private TextView mRightBoxBottomLeftTextView;
    	private TextView mRightBoxBottomRightTextView;
    	private TextView mMiddleBoxTextView;
    	private TextView mMiddleBoxSpeedUnitTextView;
		
		/**
		 * Formatters bundled together and passed to ROUTE_DATA_TYPE.formatValue, so each data type
		 * picks the formatter it needs.
		 */
		private final ENMDefines.FormatHelper formatHelper = new ENMDefines.FormatHelper(
				new ShortDurationFormatter(),
				new TimeFormatter(getContext()),
				new DegreeFormatter(true, 0.33f),
				new LenghtLimitingFormatter(9999.9f));

		/**
		 * Every slot setter below calls formatValue on the value it gets from this map, so each
		 * DATA_POSITION used must have an entry.
		 */
		private Map<DATA_POSITION, ROUTE_DATA_TYPE> mDataMap;

    	
    	@Override
    	protected int getConsoleLayoutId() {
    		return R.layout.route_navigation_console_view;
    	}
    	
    	/**
    	 * The button shows the down image while the console is hidden and the up image while it is
    	 * shown.
    	 */
    	private void setNavigationConsoleVisibility(int visibility) {
			mNavigationConsole.setVisibility(visibility);
    		if (visibility == View.GONE) {
				mConsoleButton.setBackgroundResource(R.drawable.route_navigation_console_down_button);
			}
			else {
				mConsoleButton.setBackgroundResource(R.drawable.route_navigation_console_up_button);
			}
		}
    	
		@Override
		protected int getMiddleBoxLayoutId() {
			return R.id.route_console_middle_box;
		}

		@Override
		protected int getRightBoxLayoutId() {
			return R.id.right_console_box;
		}

		@Override
		protected int getLeftBoxLayoutId() {
			return R.id.left_console_box;
		}

		@Override
		protected void initConsoleUI() {
			// Loaded here because initUI calls initConsoleUI before setTextViews, which needs the
			// map.
			mDataMap = new NavigationDataStorage(getContext()).loadConsolePreferences();
            
            ImageView leftGpsView = (ImageView) mRouteNavigationConsoleLayout.findViewById(R.id.gps_to_waypoint_image_left_gps);
            ImageView rightGpsView = (ImageView) mRouteNavigationConsoleLayout.findViewById(R.id.gps_to_end_image_right_gps);
            // Both GPS icons are decoded separately and each is rotated by the same 45 degrees.
            int rotation = 45;
            leftGpsView.setImageBitmap(Utils.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.gps), rotation));
            rightGpsView.setImageBitmap(Utils.rotateImage(BitmapFactory.decodeResource(getResources(), R.drawable.gps), rotation));
            
            mLastRowLeftBox = (RelativeLayout) mRouteNavigationConsoleLayout.findViewById(R.id.last_row_left_box_container);
			mLastRowRightBox = (RelativeLayout) mRouteNavigationConsoleLayout.findViewById(R.id.last_row_right_box_container);
			mConsoleButton = (ImageView) mRouteNavigationConsoleLayout.findViewById(R.id.console_button);
            
			mNavigationConsole = (RelativeLayout) mRouteNavigationConsoleLayout.findViewById(R.id.route_navigation_console);
            
            mConsoleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap toggles the console between GONE and VISIBLE and swaps the button
					// image to match.
					if (mNavigationConsole.getVisibility() == View.GONE) {
						setNavigationConsoleVisibility(View.VISIBLE);
					}
					else {
						setNavigationConsoleVisibility(View.GONE);
					}
				}
			});

            mLeftBoxTopTextView = (TextView) mRouteNavigationConsoleLayout.findViewById(R.id.left_box_first_row_textview);
			mLeftBoxBottomLeftTextView = (TextView) mRouteNavigationConsoleLayout.findViewById(R.id.left_box_second_row_left_side_textview);
			mLeftBoxBottomRightTextView = (TextView) mRouteNavigationConsoleLayout.findViewById(R.id.left_box_second_row_right_side_textview);
			mRightBoxTopTextView = (TextView) mRouteNavigationConsoleLayout.findViewById(R.id.right_box_first_row_textview);
			mRightBoxBottomLeftTextView = (TextView) mRouteNavigationConsoleLayout.findViewById(R.id.right_box_second_row_left_side_textview);
			mRightBoxBottomRightTextView = (TextView) mRouteNavigationConsoleLayout.findViewById(R.id.right_box_second_row_right_side_textview);
			mMiddleBoxTextView = (TextView) mRouteNavigationConsoleLayout.findViewById(R.id.middle_box_textview);
			mMiddleBoxSpeedUnitTextView = (TextView) mRouteNavigationConsoleLayout.findViewById(R.id.middle_box_speed_unit_textview);
		}
		
		/**
		 * When hidden, the side boxes take the middle box's current height; if that is still 0
		 * because layout has not run, they use the minimum console height dimension instead. When
		 * shown, they go back to WRAP_CONTENT. The left box's params object is set on both side
		 * boxes, so they always share one height.
		 */
		private void setLastRowVisibility(int visibility) {
			mLastRowLeftBox.setVisibility(visibility);
			mLastRowRightBox.setVisibility(visibility);
			
			LinearLayout.LayoutParams linearLayoutParams;
			linearLayoutParams = (LinearLayout.LayoutParams) mLeftBoxLayout.getLayoutParams();
			if (visibility == View.GONE) {
				// Without the last row the side boxes match the middle box height
				linearLayoutParams.height = mMiddleBoxLayout.getHeight();
				if (linearLayoutParams.height == 0)
					linearLayoutParams.height = (int)getContext().getResources().getDimension(R.dimen.navigation_console_min_height);
			}
			else {
				linearLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			mLeftBoxLayout.setLayoutParams(linearLayoutParams);
			mRightBoxLayout.setLayoutParams(linearLayoutParams);
		}
		
		/**
		 * Each call refreshes all seven slots, then the waypoint number label through the outer
		 * view.
		 */
		@Override
		protected void setTextViews() {
			setLeftTopTextView();
			setLeftBottomLeftTextView();
			setLeftBottoRightTextView();
			setMiddleTextView();
			setRightTopTextView();
			setRightBottoLeftTextView();
			setRightBottomRightTextView();
			setWayPointNumbert();
		}

		private void setRightBottomRightTextView() {
			// Each slot setter gets its slot's data type from the map and lets that type format
			// the current values.
			ROUTE_DATA_TYPE rbrDataType = mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_END_BOTTOM_RIGHT);
			mRightBoxBottomRightTextView.setText(rbrDataType.formatValue(mDataValues, formatHelper));
		}

		private void setRightBottoLeftTextView() {
			ROUTE_DATA_TYPE rblDataType = mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_END_BOTTOM_LEFT);
			mRightBoxBottomLeftTextView.setText(rblDataType.formatValue(mDataValues, formatHelper));
		}

		private void setRightTopTextView() {
			ROUTE_DATA_TYPE rtDataType = mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_END_TOP_RIGHT);
			mRightBoxTopTextView.setText(rtDataType.formatValue(mDataValues, formatHelper));
		}

		/**
		 * Only ROUTE_SPEED with a non-null speed switches to the speed text size and shows the
		 * unit. A null speed hides the unit and leaves the text size as it was. Any other type
		 * uses the COG text size and hides the unit.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void setMiddleTextView() {
			ROUTE_DATA_TYPE middleDataType = mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.MIDDLE_BOX);
			mMiddleBoxTextView.setText(middleDataType.formatValue(mDataValues, formatHelper));
			if (Build.VERSION.SDK_INT >= 11) {
			}
			if (middleDataType == ROUTE_DATA_TYPE.ROUTE_SPEED) {
				Float speed = mDataValues.getSpeed();
				if (speed != null) {
					// setTextSize(float) takes scaled pixels, so the pixel dimension is converted
					// back before it is passed in.
					mMiddleBoxTextView.setTextSize(Utils.convertPixtoDip((int)getResources().getDimension(R.dimen.navigation_console_middle_box_speed_text_size)));
					mMiddleBoxSpeedUnitTextView.setText(mDataValues.getSpeedUnits());
					mMiddleBoxSpeedUnitTextView.setVisibility(View.VISIBLE);
				}
				else {
					mMiddleBoxSpeedUnitTextView.setVisibility(View.GONE);
				}
			}
			else {
				mMiddleBoxTextView.setTextSize(Utils.convertPixtoDip((int)getResources().getDimension(R.dimen.navigation_console_middle_box_cog_text_size)));
				mMiddleBoxSpeedUnitTextView.setVisibility(View.GONE);
			}
		}

		private void setLeftBottoRightTextView() {
			ROUTE_DATA_TYPE lbrDataType = mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_POINT_BOTTOM_RIGHT);
			mLeftBoxBottomRightTextView.setText(lbrDataType.formatValue(mDataValues, formatHelper));
		}

		private void setLeftTopTextView() {
			ROUTE_DATA_TYPE ltDataType = mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_POINT_TOP_LEFT);
			mLeftBoxTopTextView.setText(ltDataType.formatValue(mDataValues, formatHelper));
		}

		private void setLeftBottomLeftTextView() {
			ROUTE_DATA_TYPE lblDataType = mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_POINT_BOTTOM_LEFT);
			mLeftBoxBottomLeftTextView.setText(lblDataType.formatValue(mDataValues, formatHelper));
		}
		
		/**
		 * Runs from onMeasure and after every map update. For example, if only
		 * GPS_TO_END_BOTTOM_RIGHT shows something other than ROUTE_DONT_SHOW, the row stays
		 * visible.
		 */
		@Override
		protected void checkLastRowVisibility() {
			if (mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_POINT_BOTTOM_LEFT) == ROUTE_DATA_TYPE.ROUTE_DONT_SHOW
					&& mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_POINT_BOTTOM_RIGHT) == ROUTE_DATA_TYPE.ROUTE_DONT_SHOW
					&& mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_END_BOTTOM_LEFT) == ROUTE_DATA_TYPE.ROUTE_DONT_SHOW
					&& mDataMap.get(RouteNavigationConsoleView.DATA_POSITION.GPS_TO_END_BOTTOM_RIGHT) == ROUTE_DATA_TYPE.ROUTE_DONT_SHOW) {
				setLastRowVisibility(View.GONE);
			}
			else {
				setLastRowVisibility(View.VISIBLE);
			}
		}

		/**
		 * putAll merges the new map, so slots missing from dataMap keep their previous type; the
		 * text is refreshed before the row check so the values and layout match.
		 */
		@Override
		public void updateDataMap(HashMap<DATA_POSITION, ROUTE_DATA_TYPE> dataMap) {
			mDataMap.putAll(dataMap);
			setTextViews();
			checkLastRowVisibility();
		}

		@Override
		protected void onRouteConsoleVisibilityChanged(View changedView, int visibility) {
		}
    }
    
    /**
     * Tablet layout: speed, unit and COG in the middle box, and two PointManagers for the waypoint
     * and end-of-route boxes. It ignores the data map and pushes the map buttons below the console
     * while it is visible.
     */
    private class TabletConsole extends ConsoleManager {
    	private TextView mSpeedCogTextView;
		private TextView mSpeedTextView;
		private TextView mSpeedUnitTextView;
		private PointManager mWaypointManager;
		private PointManager mEndpointManager;
		/**
		 * Shared by both PointManagers; duration and degree values appear in both boxes.
		 */
		private final ShortDurationFormatter durationFormatter = new ShortDurationFormatter(false, false, 0, 0.80f, 0.55f);
		private final TimeFormatter timeFormatter = new TimeFormatter(getContext());
		private final DegreeFormatter degreeFormatter = new DegreeFormatter(false, 0.67f);
		private final LengthFormatter lengthFormatter = new LenghtLimitingFormatter(9999.9f, 100, 0.67f);

    	@Override
    	protected int getConsoleLayoutId() {
    		return R.layout.route_navigation_hdconsole_view;
    	}
    	@Override
		protected int getMiddleBoxLayoutId() {
			return R.id.routeHdVelocity;
		}

		@Override
		protected int getRightBoxLayoutId() {
			return R.id.routeHdEndPoint;
		}

		@Override
		protected int getLeftBoxLayoutId() {
			return R.id.routeHdWayPoint;
		}
		@Override
		protected void initConsoleUI() {
			// The same view ids are reused in each box, so every lookup is scoped to its box: here
			// the middle box, and in PointManager the box it is given.
			mSpeedTextView = (TextView) mMiddleBoxLayout.findViewById(R.id.hdconsole_large);
			mSpeedUnitTextView = (TextView) mMiddleBoxLayout.findViewById(R.id.hdconsole_unit);
			mSpeedCogTextView = (TextView) mMiddleBoxLayout.findViewById(R.id.hdconsole_tiny1);
			
            // The left box shows the waypoint number button, the right box the end flag.
            mWaypointManager = new PointManager(false, mLeftBoxLayout);
            mEndpointManager = new PointManager(true, mRightBoxLayout);
		}
		
		@Override
		protected void setTextViews() {
			mSpeedTextView.setText(NavigationDataValuesFormatter.formatSpeed(mDataValues.getSpeed()));
    		mSpeedUnitTextView.setText(valOrEmpty(mDataValues.getSpeedUnits()));
    		mSpeedCogTextView.setText(degreeFormatter.formatDegrees(mDataValues.getCog()));
    		
    		// Each box must be filled with its own method; swapping them would show end-of-route
    		// values under the waypoint icon and the reverse.
    		mWaypointManager.setWaypointValues();
    		mEndpointManager.setEndppointValues();
		}
		
		private CharSequence valOrEmpty(String val) {
			return (val == null) ? "" : val;
		}

		/**
		 * Uses the outer view's current visibility, not the visibility argument. It returns
		 * without changes if the main screen lookup throws NullPointerException.
		 */
		@Override
		protected void onRouteConsoleVisibilityChanged(View changedView, int visibility) {
			ViewGroup mainScreen;
			try {
				mainScreen = (ViewGroup)((Activity)mContext).findViewById(R.id.mainscreen);
			}
			catch (NullPointerException e) {
				return;
			}
			ImageButton searchButton = (ImageButton)mainScreen.findViewById(R.id.searchButton);
			ImageButton zoomButton = (ImageButton)mainScreen.findViewById(R.id.zoomup);
			// A 5dp margin converted to pixels for the current screen density.
			int margin = Utils.convertDiptoPix(5);
			// While visible, search gets left 5dp / top 115dp margins and zoom gets top 115dp /
			// right 5dp, clearing the boxes. While hidden, both get top 5dp / right 5dp.
			if (isVisible()) {
				// Push the map buttons below the console boxes
				int boxesHeight = Utils.convertDiptoPix(115);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
				layoutParams.setMargins(margin, boxesHeight, 0, 0);
				searchButton.setLayoutParams(layoutParams);

				layoutParams = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
				layoutParams.setMargins(0, boxesHeight, margin, 0) ;
				zoomButton.setLayoutParams(layoutParams);
			}
			else {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
				layoutParams.setMargins(0, margin, margin, 0) ;
				searchButton.setLayoutParams(layoutParams);

				layoutParams = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
				layoutParams.setMargins(0, margin, margin, 0) ;
				zoomButton.setLayoutParams(layoutParams);
			}
		}

		/**
		 * The tablet layout is fixed, so slot changes from dialogs have nothing to update.
		 */
		@Override
		public void updateDataMap(HashMap<DATA_POSITION, ROUTE_DATA_TYPE> dataMap) {
		}

		private CharSequence formatLength(Float value, String unit) {
			return lengthFormatter.formatLength(value, unit);
		}
		
		/**
		 * Fills one side box's large value and two small values, and switches between the waypoint
		 * number button and the end flag.
		 */
		private class PointManager {

			private RelativeLayout mRootView;
			private TextView mLargeTextView;
			private TextView mTiny1TextView;
			private TextView mTiny2TextView;
			private Button mTargetWaypoint;
			private View mTargetFlag;
			private boolean isToTheEnd;

			public PointManager(boolean isToTheEnd, RelativeLayout rootView) {
				mRootView = rootView;
				mLargeTextView = (TextView) mRootView.findViewById(R.id.hdconsole_large);
				mTiny1TextView = (TextView) mRootView.findViewById(R.id.hdconsole_tiny1);
				mTiny2TextView = (TextView) mRootView.findViewById(R.id.hdconsole_tiny2);
				mTargetWaypoint = (Button) mRootView.findViewById(R.id.hdconsole_target_waypoint);
				mTargetFlag = mRootView.findViewById(R.id.hdconsole_target_flag);

				setToTheEnd(isToTheEnd);
			}
			
			/**
			 * Only swaps the icons; which values appear depends on whether setWaypointValues or
			 * setEndppointValues is called.
			 */
			public void setToTheEnd(boolean isToTheEnd) {
				this.isToTheEnd = isToTheEnd;
				if (this.isToTheEnd) {
					mTargetWaypoint.setVisibility(View.GONE);
					mTargetFlag.setVisibility(View.VISIBLE);
				}
				else {
                    mTargetWaypoint.setVisibility(View.VISIBLE);
                    mTargetFlag.setVisibility(View.GONE);
				}
			}
			
			/**
			 * Large is the time to the waypoint, small ones are bearing and distance; a null
			 * active waypoint clears the button text so a stale number does not remain.
			 */
			private void setWaypointValues() {
				mLargeTextView.setText(durationFormatter.getFormattedShortTimeString(mDataValues.getTimeToWaypointSeconds()));
				mTiny1TextView.setText(degreeFormatter.formatDegrees(mDataValues.getBrg()));
                mTiny2TextView.setText(formatLength(mDataValues.getDistanceToWaypoint(), mDataValues.getDistanceUnits()));
                
                Integer wp = mDataValues.getActiveWaypoint();
                if (wp != null) {
                	mTargetWaypoint.setText(wp + "");
                }
                else {
                	mTargetWaypoint.setText("");
                }
			}
			
			/**
			 * Large is the route ETA, small ones are the time and distance to the end; the
			 * waypoint button is left alone because it stays hidden in this box.
			 */
			private void setEndppointValues() {
				mLargeTextView.setText(timeFormatter.formatTime(mDataValues.getRouteETA()));
                mTiny1TextView.setText(durationFormatter.getFormattedShortTimeString(mDataValues.getTimeToEndSeconds()));
                mTiny2TextView.setText(formatLength(mDataValues.getDistanceToEnd(), mDataValues.getDistanceUnits()));
			}
			
				
		}
    }
    
	/**
	 * Clearing the reference stops onDataChanged forwarding to a closed dialog, and the next tap
	 * does not try to dismiss it.
	 */
	@Override
	public void onPopupDismissed() {
		manager.activeDialog = null;
	}
	/**
	 * Only dialogs created after this call get the new id; an open dialog keeps the one it was
	 * given.
	 */
	public void setCurrentRouteId(int dbId) {
		currentRouteId = dbId;
	}
}
