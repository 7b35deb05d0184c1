/*
 * A FrameLayout overlay that shows a bouncing arrow image pointing at a reference view.
 * setDirection decodes the arrow bitmap and turns it for the chosen Direction. It also starts an
 * endlessly reversing TranslateAnimation that moves the arrow by one arrow length.
 * refreshArrowViewLayout places the arrow beside the reference view, using both views' screen
 * positions. Placement is redone when the direction or reference view is set, when this layer's
 * bounds change, and on scroll events from the listener that getScrollListener returns, once the
 * caller registers it on a NotifingScrollView.
 */
package com.talbenor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ArrowLayer extends FrameLayout {
	public enum Direction { UP, RIGHT, DOWN, LEFT };
	private Direction mDirection;

	private ImageView mArrowView;
	private View mRefView;
	private int mArrowWidth;
	private int mArrowHeight;

	public ArrowLayer(Context context) {
		super(context);

		// A bounds-only decode reads the arrow size without allocating pixels; the size sets both
		// the arrow's placement and its animation distance.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.bouncing_green_arrow, options);
		mArrowWidth = options.outWidth;
		mArrowHeight = options.outHeight;
		
		mRefView = null;
		
		mArrowView = new ImageView(context);
		addView(mArrowView, mArrowWidth, mArrowHeight);
		// Hidden until a non-null reference view is set.
		mArrowView.setVisibility(View.GONE);

		setDirection(Direction.DOWN);
	}

	public void setDirection(Direction direction) {
		mDirection = direction;
		Bitmap baseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bouncing_green_arrow);
		
		Matrix matrix = new Matrix();
		TranslateAnimation anim = null;
		// DOWN applies an identity matrix, so the drawable counts as pointing down; UP flips it
		// vertically, and RIGHT and LEFT rotate it about its centre. Each animation moves away
		// from the tip and back, so DOWN rises by mArrowHeight.
		switch (mDirection) {
		case UP:
			matrix.setScale(1, -1);
			anim = new TranslateAnimation(0, 0, 0, mArrowHeight);
			break;
		case RIGHT:
			matrix.setRotate(-90, baseBitmap.getWidth()/2, baseBitmap.getHeight()/2);
			anim = new TranslateAnimation(0, -mArrowWidth, 0, 0);
			break;
		case LEFT:
			matrix.setRotate(90, baseBitmap.getWidth()/2, baseBitmap.getHeight()/2);
			anim = new TranslateAnimation(0, mArrowWidth, 0, 0);
			break;
		default:
			anim = new TranslateAnimation(0, 0, 0, -mArrowHeight);
			break;
		}

		Bitmap transformedBitmap = Bitmap.createBitmap(baseBitmap, 0, 0, baseBitmap.getWidth(), baseBitmap.getHeight(), matrix, true);
		mArrowView.setImageBitmap(transformedBitmap);
		
		anim.setDuration(500);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		
		// Any running animation from an earlier direction is cleared before the new one starts.
		mArrowView.clearAnimation();
		mArrowView.startAnimation(anim);

		refreshArrowViewLayout();
	}

	public void setReferenceView(View view) {
		// Setting the same non-null view again does nothing; null always hides the arrow.
		if (view == null || view != mRefView) {
			mRefView = view;
			if (mRefView != null) {
				mArrowView.setVisibility(View.VISIBLE);
				refreshArrowViewLayout();
			} else {
				mArrowView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Position is recomputed when this layer's bounds change, and when the reference view or
		// the direction is set; scrolling uses the listener below.
		if (changed) {
			refreshArrowViewLayout();				
		}
	}

	private void refreshArrowViewLayout() {
		if (mRefView == null) {
			return;
		}
		int ref_loc[] = new int[2];
		int arrow_loc[] = new int[2];
		
		mRefView.getLocationOnScreen(ref_loc);
		this.getLocationOnScreen(arrow_loc);
		// The reference view's screen position minus this layer's gives the reference position in
		// this layer's coordinates.
		int offsetX = ref_loc[0] - arrow_loc[0];
		int offsetY = ref_loc[1] - arrow_loc[1];
		
		int posX = offsetX;
		int posY = offsetY;
		// The arrow tip lands on the reference view's centre. For DOWN, a 100x40 view at offset
		// (50,200) with a 20x30 arrow gives posX 50+40=90 and posY 200+20-30=190, so the arrow's
		// bottom edge sits at y 220, the view's vertical centre.
		switch (mDirection) {
		case UP:
			posX += (mRefView.getWidth() - mArrowWidth) / 2;
			posY += mRefView.getHeight() / 2;
			break;
		case RIGHT:
			posX += mRefView.getWidth() / 2 - mArrowWidth;
			posY += (mRefView.getHeight() - mArrowHeight) / 2;
			break;
		case LEFT:
			posX += mRefView.getWidth() / 2;
			posY += (mRefView.getHeight() - mArrowHeight) / 2;
			break;
		case DOWN:
		default :
			posX += (mRefView.getWidth() - mArrowWidth) / 2;
			posY += mRefView.getHeight() / 2 - mArrowHeight;
			break;
		}
		// Lays the child out directly, so it moves without waiting for a new measure and layout
		// pass.
		mArrowView.layout(posX, posY, posX + mArrowWidth,
				posY + mArrowHeight);
	}
	
	/**
	 * Each call returns a new listener tied to this layer.
	 */
	public NotifingScrollView.OnScrollChangedListener getScrollListener() {
		return new MyOnScrollChangedListener();
	}
	
	private class MyOnScrollChangedListener implements NotifingScrollView.OnScrollChangedListener {
		@Override
		public void onScrollChanged(NotifingScrollView sView, int x, int y,
				int oldx, int oldy) {
			refreshArrowViewLayout();	
		} 
	}
}
