/*
 * Shows a location's info widgets in a two-column grid of slots and lets the user open, add, drag
 * and remove them. setDescriptor builds the children in three layers: one tiled EmptyWidget per
 * slot, one WidgetFrameLayout per MyInfoItem on top, and one close button per slot drawn last.
 * onMeasure and onLayout size the rows from the container width; each widget is placed in the slot
 * given by its item's position. Touches pass through dispatchTouchEvent to a GestureDetector: taps
 * open detail screens or the add dialog. In edit mode a long press shrinks every widget and starts
 * a drag that swaps slot positions in the shared descriptor.
 */
package it.brinotor.myinfo;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.infos.InfoActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.WeatherDetails;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.util.Vector;

public class MyInfoContainer extends FrameLayout implements GestureDetector.OnGestureListener, View.OnClickListener {
	/**
	 * Alpha given to an add-dialog icon whose service cannot be added.
	 */
	private static final int BUTTONS_ALPHA = 80;
	private MyInfoDescriptor _descriptor;
	/**
	 * Slot height as a fraction of slot width; onMeasure and onLayout both reset it to 0.75 before
	 * use.
	 */
	private float WIDGET_PROPORTION = 0.75f;
	/**
	 * Factor by which every widget shrinks while edit dragging is active; onSingleTapUp grows them
	 * back by its inverse.
	 */
	private static final float SCALE_RATE = 0.9f;
	private Handler mHandler = new Handler();
	/**
	 * Row count written by setDescriptor and read by onMeasure to derive the container height.
	 */
	private int numRows = 0;
	private MyInfosManager _manager;
	/**
	 * Widgets in no particular order; each one's item position names the index in backgrounds it
	 * occupies.
	 */
	private Vector<MyInfoWidget> widgets;
	/**
	 * Empty slot views, where the index is the slot number.
	 */
	private Vector<View> backgrounds;
	/**
	 * Close buttons, one per slot and at the same index as backgrounds, so a button's index is the
	 * slot whose widget it removes.
	 */
	private Vector<ImageView> closeB;
	private boolean editMode = false;
	/**
	 * True from the long press that shrinks the widgets until a tap or a layout pass restores full
	 * size.
	 */
	private boolean scaled = false;
	/**
	 * Widget being dragged, set by onLongPress and cleared on ACTION_UP or ACTION_CANCEL.
	 */
	private MyInfoWidget heldWidget;
	/**
	 * Last touch point of the drag, set in onDown and moved on every ACTION_MOVE.
	 */
	private PointF old;
	private GestureDetector gd;
	/**
	 * Reused for hit tests so touch handling allocates no Rect or Point.
	 */
	private Rect tmpRext;
	private Point tmpPoint;
	private ProgressDialog mProgressDialog;
	private NaviItemAppSkiResort currentResort;

	private BitmapDrawable mBitmapDrawable;

	public MyInfoContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		_manager = new MyInfosManager(getContext());
		widgets = new Vector<MyInfoWidget>();
		backgrounds = new Vector<View>();
		closeB = new Vector<ImageView>();
		gd = new GestureDetector(this);
		tmpRext = new Rect();
		tmpPoint = new Point();
		// Lets child animations draw outside the child's own bounds.
		setClipChildren(false);
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(context.getResources().getString(R.string.loading));
		mProgressDialog.setCancelable(false);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.container_bg_img);
		// One tiled drawable is shared as the background of every empty slot.
		mBitmapDrawable = new BitmapDrawable(bmp);
		mBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	}

	public void setEditable(){
		editMode = true;
	}
	public void dismissProgressDialog() {
		if (mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		WIDGET_PROPORTION = 0.75f;
		int measWi = View.MeasureSpec.getSize(widthMeasureSpec);
		// Example: width 720 and padding 10 with two rows gives the starting height plus (360 -
		// 10) * 0.75 * 2 = 525 pixels.
		float height = getResources().getDimension(R.dimen.myinfo_container_startingheight) + (((float)measWi)/2 - getResources().getDimension(R.dimen.myinfo_container_padding)) * WIDGET_PROPORTION * numRows;
		setMeasuredDimension(measWi, (int)height);
				
	}
	/**
	 * Rebuilds every child from the descriptor. Slots that hold no item still get an empty
	 * background, and the grid always ends on a full row.
	 */
	public void setDescriptor(MyInfoDescriptor d,boolean edit) {
		_descriptor = d;
		editMode = edit;
		widgets.removeAllElements();
		backgrounds.removeAllElements();
		closeB.removeAllElements();
		removeAllViews();
		// Starts at 1 so even an empty descriptor gets one row of two slots.
		int maxIndex = 1;
		for (int i = 0; i < _descriptor.getItemsNo(); i++) {
			MyInfoItem item = _descriptor.getItemAt(i);
			if (item.getPosition() > maxIndex)
				maxIndex = item.getPosition();
			widgets.add(new WidgetFrameLayout(getContext(), item.getType(), item.getUrl(), _descriptor.getPosition().x, _descriptor.getPosition().y,item));
		}
		// Rounds the highest position up to an odd number so the slot count (maxIndex + 1) is
		// even. Example: positions 0, 2 and 4 give maxIndex 5, six slots and three rows.
		if (maxIndex % 2 != 1) {
			maxIndex++;
		}
		
		numRows = (maxIndex+1)/2;
		// Backgrounds are added before widgets so the widgets draw above them.
		for (int i = 0; i <= maxIndex; i++) {
			EmptyWidget fl = new EmptyWidget(getContext());
			fl.setOnClickListener(this);
			fl.setBackgroundDrawable(mBitmapDrawable);
			if (editMode){
				View da = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.addcenterlayout, fl, false);
				fl.addView(da);
			}
			backgrounds.add(fl);
			addView(fl);
		}
 
		for (int i = 0; i < widgets.size(); i++) {
			widgets.elementAt(i).setOnClickListener(this);
			addView((View) widgets.elementAt(i));
		}
		
		if (edit) {
			/* all slots are taken: add an extra row of empty slots */
			if (widgets.size() == backgrounds.size() && backgrounds.size() < 16) {
				for (int i = 0; i < 2; i++) {
					EmptyWidget fl = new EmptyWidget(getContext());
					fl.setOnClickListener(this);
					fl.setBackgroundDrawable(mBitmapDrawable);
					if (editMode){
						View da = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.addcenterlayout, fl, false);
						fl.addView(da);
					}
					backgrounds.add(fl);
					addView(fl);
				}
				numRows++;
			}
		}
		// Close buttons are added last so they sit on top, and findViewAtPosition, scanning from
		// the last child, reaches them first.
		for (int i = 0; i < backgrounds.size(); i++) {
			ImageView iv = new ImageView(getContext());
			iv.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			iv.setImageResource(R.drawable.red_close_button);
			addView(iv);
			closeB.add(iv);
		}
		
		requestLayout();
	}

	public void setSkiResort(NaviItemAppSkiResort resort) {
		currentResort = resort;
	}


	/**
	 * An index past the end falls back to the last descriptor; with no descriptors nothing
	 * changes.
	 */
	public void setDescriptor(int idx,boolean edit) {
		if (_manager.getItems().size() > idx)
		setDescriptor(_manager.getItems().elementAt(idx),edit);
		else if (!_manager.getItems().isEmpty())
		setDescriptor(_manager.getItems().lastElement(),edit);
	}


	/**
	 * Moves the child to the top of the drawing order without the layout pass that Android 4.4
	 * added to it, since a layout here unscales the widgets and hides the close buttons.
	 */
	@Override
	public void bringChildToFront(View child) {
		detachViewFromParent(child);
		attachViewToParent(child, -1, child.getLayoutParams());
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
		p.setColor(Color.RED);
		canvas.drawLine(100, 0, 110, 500, p);
	}

	/**
	 * Lays every widget back out at full slot size, which undoes any shrinking, so scaled is reset
	 * here.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		WIDGET_PROPORTION = 0.75f;
		scaled = false;
		super.onLayout(changed, left, top, right, bottom);


		// Example: 720 pixels wide gives slots 360 wide and round(360 * 0.75) = 270 high.
		int width = (right - left) / 2;
		int height = Math.round(width * WIDGET_PROPORTION);
		int padding = getContext().getResources().getDimensionPixelSize(R.dimen.myinfo_container_padding);
		int currentHeight = getContext().getResources().getDimensionPixelSize(R.dimen.myinfo_container_startingheight);
		int backgroundSize = backgrounds.size();
		for (int i = 0; i < backgroundSize; i++) {
			View w = backgrounds.elementAt(i);
			w.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

			// Even slots form the left column from padding to the slot width. The next odd slot
			// takes the right column on the same row, and only then does currentHeight advance by
			// the slot height less padding.
			if (i % 2 == 0){
				int left_ = padding;
				int top_ = currentHeight;
				int right_ = w.getMeasuredWidth();
				int bottom_ = w.getMeasuredHeight() + currentHeight - padding;
				w.layout(left_,top_, right_, bottom_);
			}
				
			else {
				int left_ = w.getMeasuredWidth();
				int top_ = currentHeight;
				int right_ = w.getMeasuredWidth() * 2 - padding;
				int bottom_ = w.getMeasuredHeight() + currentHeight - padding;
				w.layout(left_,top_, right_, bottom_);
				currentHeight += w.getMeasuredHeight() - padding;
			}
				

		}
		
		int size = widgets.size();
		for (int i = 0; i < size; i++) {

			MyInfoWidget w = widgets.elementAt(i);
			// The item position must be below backgrounds.size(), since it is used as the slot
			// index.
			int pos = w.getItem().getPosition();
			View back = backgrounds.elementAt(pos);

			int top_ = back.getTop();
			int right_ = back.getRight();
			int left_ = back.getLeft();
			int bottom_ = back.getBottom();
			int width_ = right_ - left_;
			int height_ = bottom_ - top_;
			w.measure(MeasureSpec.makeMeasureSpec(width_, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height_, MeasureSpec.EXACTLY));
			w.layout(left_, top_, right_, bottom_);
		}

		// Close buttons are placed at the top-left corner of their slot and hidden on every layout
		// pass; dispatchTouchEvent shows them again once the widgets are shrunk.
		for (int i = 0; i < closeB.size(); i++) {
			View iv = closeB.elementAt(i);
			iv.measure(MeasureSpec.makeMeasureSpec(backgrounds.elementAt(i).getWidth(), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(backgrounds.elementAt(i).getHeight(), MeasureSpec.AT_MOST));
			View back = backgrounds.elementAt(i);
			iv.layout(back.getLeft(), back.getTop(), back.getLeft()+iv.getWidth(), back.getTop()+iv.getHeight());
			iv.setVisibility(INVISIBLE);
		}

	}


	@Override
	public void onClick(View v) {
		// Compares exact classes, so subclasses of WidgetFrameLayout or EmptyWidget are ignored
		// here.
		if (v.getClass().equals(WidgetFrameLayout.class)) {
			WidgetFrameLayout l = (WidgetFrameLayout) v;
			switch(l.item.getType()){
			case 1: // wind
				FlurryAgent.logEvent("My Info - Wind widget selected");
				Intent i = new Intent(getContext(),InfoActivity.class);
				i.setAction("it.brinotor.myinfo.WIND_ACTION");
				Bundle value = new Bundle();
				value.putInt("x", _descriptor.getPosition().x);
				value.putInt("y", _descriptor.getPosition().y);
				value.putString("name", _descriptor.getName());
				i.putExtra("xy",value);
				i.putExtra("noTitle", true);
				((Activity)getContext()).startActivity(i);
				break;
			case 3: // current
				// A widget showing its no-data text opens nothing.
				if (l.findViewById(R.id.noDataAvailableTextView).getVisibility() == View.VISIBLE)
					break;
				Intent tide = new Intent(getContext(), CurrentActivity.class);
				Bundle e = new Bundle();
				Point pCurrent = null;
				Vector<MyInfoDescriptor.StationInfo> currents = _descriptor.getCurrents();
				// Finds the current station whose url matches the widget's. If none matches, mi
				// ends equal to the list size, so pCurrent stays null.
				int mi = 0;
				for (MyInfoDescriptor.StationInfo tmp : currents) {
					if (tmp.url.equals(l.item.getUrl()))
						break;
					mi++;
				}
				if (mi < currents.size() && mi >= 0)
					pCurrent = currents.get(mi).position;
				// A missing station or one at (0,0) falls back to the descriptor's own position.
				if (pCurrent == null || (pCurrent.x == 0 && pCurrent.y == 0)) {
					pCurrent = new Point();
					pCurrent.x  = _descriptor.getPosition().x;
					pCurrent.y  = _descriptor.getPosition().y;
				}
				e.putInt("X", pCurrent.x);
				e.putInt("Y", pCurrent.y);
				e.putString("CurrentURL", l.item.getUrl());
				tide.putExtras(e);
				getContext().startActivity(tide);
				break;
			case 2: // tide
				if (l.findViewById(R.id.noDataAvailableTextView).getVisibility() == View.VISIBLE)
					break;
				Intent tideI = new Intent(getContext(), TideActivity.class);
				Bundle e2 = new Bundle();
				// Same url lookup and position fallback as for currents, over the tide stations.
				mi = 0;
				Vector<MyInfoDescriptor.StationInfo> tideVector = _descriptor.getTides();
				for (MyInfoDescriptor.StationInfo tmp : tideVector) {
					if (tmp.url.equals(l.item.getUrl()))
						break;
					mi++;
				}
				Point pTide = null;
 				if (mi < tideVector.size() && mi >= 0)
					pTide = tideVector.get(mi).position;
				if (pTide == null || (pTide.x == 0 && pTide.y == 0)) {
					pTide = new Point();
					pTide.x  = _descriptor.getPosition().x;
					pTide.y  = _descriptor.getPosition().y;
				}
				e2.putInt("X", pTide.x);
				e2.putInt("Y", pTide.y);
				e2.putString("TideURL", l.item.getUrl());
				tideI.putExtras(e2);
				getContext().startActivity(tideI);
				break;
			case 6: // resort weather

				// The resort comes from the widget's view tag, not from currentResort.
				NaviItemAppSkiResort obj = (NaviItemAppSkiResort) l.getTag();
 				Intent in = new Intent(getContext(), WeatherDetails.class);
				in.putExtra("resort", obj);
				getContext().startActivity(in);
				FlurryAgent.logEvent("Snow Report - Weather widget selected");
				break;
			default:;
			}

		}
		else if (v.getClass().equals(EmptyWidget.class) && editMode) {
			int p = backgrounds.indexOf(v);
			createAndShowAddDialog(p);
			
		}
		
	}

	/**
	 * Each of the four service icons becomes clickable only when its has-method returns true;
	 * otherwise it is dimmed to BUTTONS_ALPHA and given no listener.
	 */
	private void createAndShowAddDialog(int position) {
		final int p = position;
		final Dialog dialog = new Dialog(getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(R.layout.add_widget_dialog);
		Button cancelButton = (Button)dialog.findViewById(R.id.AddWidgetDialogCancelButton);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ImageView tidesButton = (ImageView)dialog.findViewById(R.id.AddWidgetDialogTidesIcon);
		if (hasTides()) {
			tidesButton.setClickable(true);
	    	tidesButton.setImageResource(R.drawable.myinfo_service_select_inactive_tide);
	    	TextView tv = (TextView)dialog.findViewById(R.id.AddWidgetDialogTidesText);
	    	tv.setTextColor(Color.WHITE);
	    	tidesButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Tides and currents open a picker activity through addItem, so a blocking
					// progress dialog stays up until dismissProgressDialog is called.
					if (mProgressDialog != null && !mProgressDialog.isShowing()){
						mProgressDialog.show();
					}
					addItem(2,p);
				}
			});
	    	
	    }
		else {
	    	tidesButton.setAlpha(BUTTONS_ALPHA);
	    }
		ImageView currentsButton = (ImageView)dialog.findViewById(R.id.AddWidgetDialogCurrentsIcon);
		if (hasCurrents()) {
	    	currentsButton.setClickable(true);
	    	currentsButton.setImageResource(R.drawable.myinfo_service_select_inactive_current);
	    	TextView tv  = (TextView)dialog.findViewById(R.id.AddWidgetDialogCurrentsText);
	    	tv.setTextColor(Color.WHITE);
	    	currentsButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (mProgressDialog != null && !mProgressDialog.isShowing()){
						mProgressDialog.show();
					}
					addItem(3, p);
				}
			});
	    }
		else {
			currentsButton.setAlpha(BUTTONS_ALPHA);
	    }
		ImageView windButton = (ImageView)dialog.findViewById(R.id.AddWidgetDialogWindIcon);
		if (hasWind()) {
	    	windButton.setClickable(true);
	    	windButton.setImageResource(R.drawable.myinfo_service_select_inactive_wind);
	    	TextView tv = (TextView)dialog.findViewById(R.id.AddWidgetDialogWindText);
	    	tv.setTextColor(Color.WHITE);
	    	windButton.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
						addItem(1, p);
				}
			});
	    }
		else {
			windButton.setAlpha(BUTTONS_ALPHA);
		}

		ImageView sunMoonButton = (ImageView)dialog.findViewById(R.id.AddWidgetDialogSunMoonIcon);
		if (hasSunMoon()) {
			sunMoonButton.setClickable(true);
			sunMoonButton.setImageResource(R.drawable.myinfo_service_select_inactive_sun_moon);
			TextView tv = (TextView)dialog.findViewById(R.id.AddWidgetDialogSunMoonText);
			tv.setTextColor(Color.WHITE);
			sunMoonButton.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					addItem(0, p);
				}
			});
		} else {
			sunMoonButton.setAlpha(BUTTONS_ALPHA);
		}
		dialog.show();
	}

	/**
	 * Returns true only while no widget of type 0 exists, which limits the grid to one such
	 * widget.
	 */
	private boolean hasSunMoon() {
		for (int i = 0; i < widgets.size(); i++) {
			if (widgets.elementAt(i).getItem().getType() == 0)
				return false;
		}
		return true;
	}

	/**
	 * Returns true only while no widget of type 1 exists, as hasSunMoon does for type 0.
	 */
	private boolean hasWind() {
		for (int i = 0; i < widgets.size(); i++) {
			if (widgets.elementAt(i).getItem().getType() == 1)
				return false;
		}
		return true;
	}

	/**
	 * Types 0 and 1 need no station, so the item is created with a null url and the whole grid is
	 * rebuilt in edit mode. Types 2 and 3 first need a station chosen in another activity.
	 */
	protected void addItem(int type,int position) {
		switch(type){
		case 0:
		case 1:	
			MyInfoItem i = new MyInfoItem(type,null,position);
			_descriptor.addItem(i);
			setDescriptor(_descriptor,true);
			break;
		case 2:
		case 3:
			addTideOrCurrentPins(type,position);
			break;
		default:;
		}

	}

	private void addTideOrCurrentPins(int t,int p) {
		Intent i = new Intent(getContext(),InfoActivity.class);
		i.setAction("it.brinotor.myinfo.PIN_ACTION");
		i.putExtra("type", t);
		i.putExtra("position",p);
		i.putExtra("x",_descriptor.getPosition().x);
		i.putExtra("y", _descriptor.getPosition().y);
		((Activity)getContext()).startActivityForResult(i,14);
	}

	private boolean hasCurrents() {
		return _descriptor.hasCurrents();
	}

	private boolean hasTides() {
		return _descriptor.hasTides();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Outside edit mode the detector sees events first. Because onDown returns true,
		// ACTION_DOWN is always consumed here, so taps reach children only through onSingleTapUp
		// calling onClick.
		if (!editMode) {
			boolean res = gd.onTouchEvent(event);
			if (!res) {
				return super.dispatchTouchEvent(event);
			}
			else return true;
			}
		// On release the held widget snaps to the centre of the slot its item now names, and the
		// close buttons of occupied slots reappear if the widgets are shrunk. The event still
		// falls through to the detector below, so a tap can follow.
		if (event.getAction() == MotionEvent.ACTION_UP|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			
			if (heldWidget != null) {
				try {
				heldWidget.findViewById(R.id.EditFrame).setVisibility(INVISIBLE);
				}
				catch (NullPointerException e) {} 
				setViewInSlot(heldWidget, heldWidget.getItem().getPosition());
			}
			heldWidget = null;
			old = null;
			((MyInfoScrollView) getParent().getParent()).setEditmode(false);
			if (scaled)
				for (int i = 0; i < widgets.size(); i++) {
					View v = closeB.elementAt(widgets.elementAt(i).getItem().getPosition());
					v.bringToFront();
					v.setVisibility(VISIBLE);
				}
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && heldWidget != null && old != null) {
		
			// Example: old (100,200) and event (130,190) give distanceX -30 and distanceY 10, so
			// the widget moves 30 right and 10 up.
			int distanceX = Math.round(old.x - event.getX());
			int distanceY = Math.round(old.y - event.getY());
			old.set(event.getX(), event.getY());
			// Moves the widget by calling layout directly instead of requesting a layout, which
			// would snap every widget back to its slot.
			heldWidget.layout(heldWidget.getLeft() - distanceX, heldWidget.getTop() - distanceY, heldWidget.getRight() - distanceX, heldWidget.getBottom() - distanceY);
			controlSlot(heldWidget);
			return true;
		}

		boolean res = gd.onTouchEvent(event);
		if (!res) {
			return super.dispatchTouchEvent(event);
		}
		else return true;

	}

	/**
	 * When the held widget's centre enters another slot, the widget already in that slot (if any)
	 * moves into the held widget's old slot, and the held item takes the new slot. The held view
	 * itself moves only on release.
	 */
	private void controlSlot(MyInfoWidget held) {
		int currPos = held.getItem().getPosition();
		for (int i = 0; i < backgrounds.size(); i++) {
			backgrounds.elementAt(i).getHitRect(tmpRext);
			if (tmpRext.contains(held.getLeft()+held.getWidth()/2, held.getTop()+held.getHeight()/2)) {
				if (i != currPos) {
					moveItemFromTo(i,currPos);
					held.getItem().setPosition(i);
				}
			}
		}
	}

	private void setViewInSlot(View v, int slot) {
		final View theView = v;
		int to = slot;
		// Animates the view's centre onto the slot's centre. Example: slot centre (540,135) and
		// view centre (500,150) give deltas 40 and -15.
		int centerX = backgrounds.elementAt(to).getLeft() + (backgrounds.elementAt(to).getRight() - backgrounds.elementAt(to).getLeft())/2;
		int centerY = backgrounds.elementAt(to).getTop() + (backgrounds.elementAt(to).getBottom() - backgrounds.elementAt(to).getTop())/2;
		int vCx = theView.getLeft() + (theView.getRight() - theView.getLeft())/2;
		int vCy = theView.getTop() + (theView.getBottom() - theView.getTop())/2;
		final int deltaX =  centerX - vCx;
		final int deltaY = centerY - vCy;
		TranslateAnimation a = new TranslateAnimation(0,deltaX,0,deltaY);
		a.setDuration(100);
		a.setFillAfter(true);
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Applies the translation to the real bounds once the 100 ms animation ends, then
				// clears the animation so the offset is not applied twice.
				theView.layout(theView.getLeft()+deltaX, theView.getTop()+deltaY, theView.getRight()+deltaX, theView.getBottom()+deltaY);
				theView.clearAnimation();
				
			}
		});
		theView.startAnimation(a);
		_descriptor.forceChanged();
		
	}
	/**
	 * Moves the widget whose item sits at from into currPos; if from is empty, nothing moves.
	 */
	private void moveItemFromTo(int from, int currPos) {
		View v = null;
		for (int i = 0; i < widgets.size(); i++) {
			if (widgets.elementAt(i).getItem().getPosition() == from) {
				v = widgets.elementAt(i);
				widgets.elementAt(i).getItem().setPosition(currPos);
			}
		}
		if (v != null)
			setViewInSlot(v, currPos);

	}


	

	@Override
	public boolean onDown(MotionEvent e) {
		// Always returns true so the detector goes on to report long presses and taps.
		old = new PointF(e.getX(),e.getY());
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.e("LONG", "PRESS");
		// The cast throws for an empty slot or a close button. The exception is swallowed, so
		// heldWidget and the close buttons stay as they were; a press on no child sets heldWidget
		// to null.
		if (editMode) {
			try {
				heldWidget = (WidgetFrameLayout) findViewAtPosition(e.getX(),e.getY());
				for (int i = 0; i < closeB.size(); i++) {
					closeB.elementAt(i).setVisibility(INVISIBLE);
				}
			} catch (Exception e2) {
				
			}
			if (heldWidget != null) {
				View view = heldWidget.findViewById(R.id.EditFrame);
				if (view != null) {
				view.setVisibility(VISIBLE);
				}
			}

			

			// Only the first long press shrinks the widgets. Each shrinks to 90% around its
			// centre, then is re-measured and laid out at that size so hit tests match what is
			// drawn. Example: 360x270 becomes 2*162 by 2*121, that is 324x242.
			if (!scaled){
				scaled = true;
				for (int i = 0; i < widgets.size(); i++) {
					final View v = (View)widgets.elementAt(i);
					ScaleAnimation s = new ScaleAnimation(1, SCALE_RATE, 1,SCALE_RATE,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
					s.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
							
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							int vCx = v.getLeft() + (v.getRight() - v.getLeft())/2;
							int vCy = v.getTop() + (v.getBottom() - v.getTop())/2;
							int newW = (int)(((float)v.getWidth()/2)*SCALE_RATE);
							int newH = (int)(((float)v.getHeight()/2)*SCALE_RATE);
							v.measure(MeasureSpec.makeMeasureSpec(newW*2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newH*2, MeasureSpec.EXACTLY));
							v.clearAnimation();
							v.layout(vCx - newW, vCy - newH, vCx + newW, vCy + newH);
						}
					});
					s.setFillAfter(true);
					s.setDuration(100);
					v.startAnimation(s);
				}
			}
			if (heldWidget != null) {
				// Uses the overridden bringChildToFront, which skips the layout pass that would
				// undo the shrinking.
				heldWidget.bringToFront();
				((MyInfoScrollView) getParent().getParent()).setEditmode(true);
			}

		}
	}


	private View findViewAtPosition(float x,
			float y) {
		// Searches from the last child down, so the view drawn on top wins; hidden close buttons
		// are skipped.
		for (int i = getChildCount() - 1; i >= 0; i--) {

			if (getChildAt(i).getVisibility() == View.VISIBLE) {
				getChildAt(i).getHitRect(tmpRext);
				tmpPoint.set((int) x, (int) y);
				if (tmpRext.contains((int) x, (int) y))
					return getChildAt(i);
			}

		}
		return null;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		View v = findViewAtPosition(e.getX(),e.getY());
		// Close buttons are found only while visible, since findViewAtPosition skips hidden
		// children.
		if (closeB.contains(v)) {
			int pos = closeB.indexOf(v);
			v.setVisibility(INVISIBLE);
			for (int i = 0; i < widgets.size(); i++) {
				if (widgets.elementAt(i).getItem().getPosition() == pos) {
					// The item leaves the descriptor at once, but the view stays in widgets until
					// its collapse animation ends.
					_descriptor.removeItem(widgets.elementAt(i).getItem());
					final View view = widgets.elementAt(i);
					ScaleAnimation s = new ScaleAnimation(1, 0, 1, 0,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
					s.setDuration(100);
					s.setFillAfter(true);
					s.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							
							// Removal is posted to run on a later message loop pass rather than
							// inside the animation callback.
							mHandler.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									widgets.remove(view);
									view.setVisibility(INVISIBLE);									
								}
							}, 0);
						}
					});
					view.startAnimation(s);
				}
			}
		}
		else if (scaled) {
			scaled = false;
			for (int i = 0; i < widgets.size(); i++) {
				final View view = (View)widgets.elementAt(i);
				ScaleAnimation s = new ScaleAnimation(1, 1/SCALE_RATE, 1,1/SCALE_RATE,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
				s.setFillAfter(true);
				s.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {

					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						requestLayout();
						view.clearAnimation();
					}
				});
				s.setDuration(100);
				view.startAnimation(s);
			}
			return true;
		}
		// Otherwise the tapped child is handled as a click: a widget opens its detail screen, and
		// in edit mode an empty slot opens the add dialog.
		if (v != null) {
			onClick(v);
		}
		Log.w("MyInfoContainer", "Single tap");
		return true;
	}

}
