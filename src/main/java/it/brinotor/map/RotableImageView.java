/*
 * Image view that draws its content rotated around the view center by a whole number of degrees.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotableImageView extends ImageView {
	private int rot;

	public RotableImageView(Context context) {
		super(context);
	}
	public RotableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	// used when inflating a RotableImageView from an xml layout
	public RotableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Takes an int, so it overloads rather than overrides the framework's float setRotation and
	 * only affects onDraw here.
	 */
	public void setRotation(int i) {
		this.rot = i;
	}
	@Override
	public void onDraw(Canvas c) {
		c.save();
		// Moves to the center, rotates, then moves back, so the rotation pivots on the view center
		// instead of the top-left corner.
		c.translate(getWidth()/2, getHeight()/2);
		c.rotate(rot);
		c.translate(-getWidth()/2, -getHeight()/2);
		super.onDraw(c);
		c.restore();
	}
}
