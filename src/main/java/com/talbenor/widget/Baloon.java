package com.talbenor.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Balloon variant that keeps its frame within the screen edges and flips below the anchor when
 * there is no room above.
 */
public class Baloon extends BaloonBase {
	private static final String TAG = "Baloon";


	public Baloon(Context context) {
		super(context);
	}
	@Override
	protected void initDrawable() {
		framePaint = new Paint();
		
		if(frame == null) {
			frame = getResources().getDrawable(R.drawable.baloon_x);
		}
		
		WindowManager myWinMan = (WindowManager) getContext().
		                  getSystemService(Context.WINDOW_SERVICE);
		        // Getting display objects
		        Display myDisp = myWinMan.getDefaultDisplay(); 
		        // Getting the metrics of the display
		        DisplayMetrics myDispMetr = new DisplayMetrics();
		        myDisp.getMetrics(myDispMetr);
		        // Getting the pixel per inch value from DisplayMetrics
		        int myDPI = myDispMetr.densityDpi;

		        BitmapFactory.Options opt = new BitmapFactory.Options();
		        // Decodes arrow bitmaps against the display density.
		        opt.inScreenDensity = myDPI;

		if(arrowdown == null) {
			arrowdown = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.down_baloon,opt);
			// When both arrows are loaded, the up arrow's size below wins; the two are assumed the
			// same size.
			arrowWidth = arrowdown.getWidth();
			arrowHeigth = arrowdown.getHeight();
		}
		if(arrowup == null) {
			arrowup = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.up,opt);
			arrowWidth = arrowup.getWidth();
			arrowHeigth = arrowup.getHeight();
		}

		setWillNotDraw(false);
	}
	

	@Override
	public void setBaloonInPosition(int x,int y) {
		int frameR,frameL,frameB,frameT;
		// x and y are the anchor point in this view's coordinates; unlike the base class, the
		// anchor point is not stored.
		Log.d(TAG,"screenX "+x+" screenY "+y);
		//set the horizontal coordinates
		//Contrains:
		// -Try to center  the arrow with the Baloon.
		frameR = x + finalWidth/2;
		frameL = x - finalWidth/2;
		//the frame will be centered with the screenX
		//but we will move it to the right or left depending on the screeenX
		
		frameB = y - arrowHeigth;
		frameT = frameB - finalHeight;
		arrowX = x - arrowWidth/2;
		//check the border constraints horizontally
		if(x > RIGHT_BOUND){
			//check whether the arrow will be in the right corner
			if(x >= RIGHT_X) {
				frameR = x + padding + arrowWidth/2;
			}
			else
			{
				frameR = mWidth;
			}
			frameL = frameR - finalWidth;
		}
		else if(x < LEFT_BOUND) {
			//check whether the arrow will be in the left corner
			if(x <= LEFT_X) {
				frameL = x - padding - arrowWidth/2;
			}
			else
			{
				frameL = 0;
			}
			frameR = frameL + finalWidth;
		}

		// No room above the anchor: the arrow points up from y and the frame sits below it.
		if(frameT < 0 && frameB > 0){
			//The baloon must be in the down side
			upOrDown = 0;
			//the arrow starts at the desired Y coord. and the frame goes below it
			arrowY = y;
			frameT = arrowY + arrowHeigth;
			frameB = frameT + finalHeight;
		}
		else if(frameT > 0 && frameB > 0) {
			arrowY = y - arrowHeigth;
			upOrDown = 1;
		}
		else if(frameT < 0 && frameB < 0) {
			//The baloon must be in the down side
			upOrDown = 0;
			//the arrow starts at the desired Y coord. and the frame goes below it
			arrowY = y;
			frameT = arrowY + arrowHeigth;
			frameB = frameT + finalHeight;

		}
		frame.setBounds(frameL, frameT, frameR, frameB);
		setChildInPosition(frameL, frameT, frameR, frameB);
		invalidate();
	}
}
