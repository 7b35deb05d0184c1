/*
 * setImage fits a bitmap into the display and sets the zoom bounds: minScale fits the whole
 * picture, maxScale is the most the gallery may zoom, and currentScale starts at the fit. After
 * the gallery changes matrix from a gesture it calls centerImage, which centres the short sides
 * and leaves the bounce distances for the long ones.
 */
package it.brinotor.newsstand.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.widget.ImageView;

/**
 * A picture of the full-screen gallery, drawn through matrix. NewsStandGallery moves and scales it
 * with the touch state kept here (savedMatrix, start, mid, oldDist); centerImage() keeps it on
 * screen.
 */
public class TouchImageView extends ImageView {

	/** How far beyond the fitting scale a picture may be zoomed. */
	private static final float MAX_ZOOM = 3f;

	int mPosition;
	/**
	 * How many pixels of the picture one bitmap pixel stands for: a sampled-down bitmap may be
	 * zoomed that much further.
	 */
	private final int mSampleSize;

	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	float mDisplayWidth, mDisplayHeight;
	float mBitmapWidth, mBitmapHeight;
	float minScale = 1f, maxScale = MAX_ZOOM, currentScale = 1f;

	/** Set by centerImage when an edge was dragged into the view; bouncePosX/Y move it back. */
	boolean bounce = false;
	float bouncePosX, bouncePosY;

	String caption = "";

	public TouchImageView(Context context, int position, int sampleSize) {
		super(context);
		mPosition = position;
		mSampleSize = sampleSize;
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap fitted into a display of the given size, centred.
	 */
	public void setImage(Bitmap bm, int displayWidth, int displayHeight) {
		mDisplayWidth = displayWidth;
		mDisplayHeight = displayHeight;
		setImageBitmap(bm);
		if (bm == null)
			return;
		mBitmapWidth = bm.getWidth();
		mBitmapHeight = bm.getHeight();
		// The smaller ratio fits the whole picture: a 1000x500 bitmap on a 480x800 display gives
		// min(0.48, 1.6) = 0.48.
		minScale = Math.min(mDisplayWidth / mBitmapWidth, mDisplayHeight / mBitmapHeight);
		// Continuing the example with sample size 2: 0.48 * 3 * 2 = 2.88.
		maxScale = minScale * MAX_ZOOM * mSampleSize;
		currentScale = minScale;
		matrix.setScale(minScale, minScale);
		centerImage();
		// savedMatrix starts as the fitted matrix, so a gesture begun now is measured from the
		// fitted position.
		savedMatrix.set(matrix);
	}

	/**
	 * Centres the picture on each side where it is smaller than the display. Where it is larger
	 * and an edge has come inside the display, the distance back is left in bouncePosX/Y (and
	 * bounce set) for the gallery to animate.
	 */
	public void centerImage() {
		// Nothing to place until setImage has had a non-null bitmap.
		if (mBitmapWidth <= 0 || mBitmapHeight <= 0)
			return;
		float[] values = new float[9];
		matrix.getValues(values);
		// Displayed size of the picture, from the scale held in the matrix.
		float width = mBitmapWidth * values[Matrix.MSCALE_X];
		float height = mBitmapHeight * values[Matrix.MSCALE_Y];
		float x = values[Matrix.MTRANS_X];
		float y = values[Matrix.MTRANS_Y];

		float dx = 0, dy = 0;
		float bounceX = 0, bounceY = 0;
		// Example: a 480 px display and a picture drawn 400 px wide at x = 10 give dx = 40 - 10 =
		// 30, which centres it. A wider picture is not moved here; only the gap is recorded, e.g.
		// x = 25 gives bounceX = -25.
		if (width <= mDisplayWidth)
			dx = (mDisplayWidth - width) / 2 - x;
		else if (x > 0)
			bounceX = -x;
		else if (x + width < mDisplayWidth)
			bounceX = mDisplayWidth - (x + width);

		if (height <= mDisplayHeight)
			dy = (mDisplayHeight - height) / 2 - y;
		else if (y > 0)
			bounceY = -y;
		else if (y + height < mDisplayHeight)
			bounceY = mDisplayHeight - (y + height);

		// Only the centring shift is applied; the bounce distances are left for the gallery.
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
		bouncePosX = bounceX;
		bouncePosY = bounceY;
		bounce = (bounceX != 0 || bounceY != 0);
	}
}
