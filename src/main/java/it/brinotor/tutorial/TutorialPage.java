/*
 * Builds the tutorial panel from a layout resource, sizing it to the inner area left by the
 * margins the activity computed and painting the activity's bitmap behind it. The two get-charts
 * buttons are padded on both sides by a quarter of the panel width. The three buttons share one
 * click listener, which the activity dispatches by view id.
 */
package it.brinotor.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.brinotor.resources.R;

public class TutorialPage extends RelativeLayout {

	private Context mContext = null;
	private RelativeLayout pageLayout = null;
	private ImageButton btnCloseTutorial = null;

	private Button btnGetCharts = null;
	private Button btnGetChartsLater = null;

	private Bitmap mBackGroudBitmap = null;

	private int mWidth = 0;
	private int mHeight = 0;

	private int mXMargin = 0;
	private int mYMargin = 0;

	public TutorialPage(Context context, Bitmap layoutImageBitmap, int widht, int height, int marginX, int marginY) {
		super(context);
		mContext = context;
		mBackGroudBitmap = layoutImageBitmap;
		mWidth = widht;
		mHeight = height;
		mXMargin = marginX;
		mYMargin = marginY;
		initUI();

	}

	private void initUI() {

		// Inflate View.
		View.inflate(mContext, R.layout.tutorial_page_layout, this);

		// pageLayout
		pageLayout = (RelativeLayout) findViewById(R.id.tutorialPageLayout);
		// Set Close Button
		btnCloseTutorial = (ImageButton) findViewById(R.id.btnTutorialClose);
		// Get Charts button
		btnGetCharts = (Button) findViewById(R.id.btnTutorialGetCharts);
		// Get Charts Later Button
		btnGetChartsLater = (Button) findViewById(R.id.btnTutorialGetChartsLater);

		LinearLayout.LayoutParams getChartsLayout = null;
		LinearLayout.LayoutParams getChartsLaterLayout = null;
		// The buttons are expected in a LinearLayout; if either is missing, margin setup is
		// skipped.
		if (btnGetCharts != null && btnGetChartsLater != null) {
			getChartsLayout = (LinearLayout.LayoutParams) btnGetCharts.getLayoutParams();
			getChartsLaterLayout = (LinearLayout.LayoutParams) btnGetChartsLater.getLayoutParams();
		}

		if (getChartsLayout != null && getChartsLaterLayout != null) {
			// set value to leftMargin and rightMargin.
			int margin = (mWidth - mXMargin * 2) / 4;
			// Check if margin > 0
			if (margin > 0) {
				// set margin values
				// buttons must start in leftmargin.
				getChartsLayout.leftMargin = margin;
				getChartsLayout.rightMargin = margin;
				getChartsLaterLayout.leftMargin = margin;
				getChartsLaterLayout.rightMargin = margin;
				// Set layout params
				btnGetCharts.setLayoutParams(getChartsLayout);
				btnGetChartsLater.setLayoutParams(getChartsLaterLayout);

			}
		}
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pageLayout.getLayoutParams();

		if (layoutParams != null) {
			layoutParams.width = mWidth - mXMargin * 2;
			// Height here is already without the status bar, e.g. 1845 - 2*461 = 923.
			layoutParams.height = mHeight - mYMargin * 2;
			// The page takes the inner size, and the outer margins place it inside its parent.
			layoutParams.setMargins(mXMargin, mYMargin, mXMargin, mYMargin);
			pageLayout.setLayoutParams(layoutParams);
		}
		// Set Background of pageLayout
		pageLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), mBackGroudBitmap));

	}

	/**
	 * All three buttons must have been found by initUI, or these calls fail; a single listener
	 * serves them all and tells them apart by id.
	 */
	public void setOnclickListenerForButtons(View.OnClickListener clickListener) {
		btnCloseTutorial.setOnClickListener(clickListener);
		btnGetCharts.setOnClickListener(clickListener);
		btnGetChartsLater.setOnClickListener(clickListener);

	}

}
