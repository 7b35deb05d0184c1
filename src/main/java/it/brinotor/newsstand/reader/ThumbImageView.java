/*
 * Every bitmap passed to setImageBitmap is also kept in mBitmap, and that bitmap is the one
 * recycle() frees. A picture set another way, such as through setImageDrawable, is not tracked.
 */
package it.brinotor.newsstand.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A thumbnail of the reader's picture strip. It remembers its position in the strip and the bitmap
 * it shows, so the adapter can fill it once and free it when it leaves the window.
 */
public class ThumbImageView extends ImageView {

	private int mPosition;
	private Bitmap mBitmap;

	public ThumbImageView(Context context, int position) {
		super(context);
		mPosition = position;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
	}

	/**
	 * Frees the bitmap; the view is then empty until it is filled again.
	 */
	public void recycle() {
		// The drawable is detached before recycling, so the view never draws a recycled bitmap.
		setImageDrawable(null);
		// The isRecycled check lets recycle() run again on the same bitmap without error.
		if (mBitmap != null && !mBitmap.isRecycled())
			mBitmap.recycle();
		mBitmap = null;
	}
}
