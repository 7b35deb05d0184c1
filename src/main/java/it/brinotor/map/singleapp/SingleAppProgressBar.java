/*
 * A ProgressBar subclass that holds a text string, a max label and a Paint whose colour can be
 * changed. Its progress, max and drawing methods are synchronized and pass straight to the base
 * class, so calls from different threads are serialized on the view instance.
 */
package it.brinotor.map.singleapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SingleAppProgressBar extends ProgressBar {

	private String text = " 0 ";
	private String max  = " / ";
	private Paint textPaint ;
	
	public SingleAppProgressBar(Context context) {
		
		super(context);
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(20);
	}

	public SingleAppProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(20);

	}

	public SingleAppProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textPaint = new Paint();
		textPaint.setColor(Color.BLACK);
	}
		
	synchronized public void setProgress(int progress) {
		super.setProgress(progress);
	}

	protected synchronized void onDraw(Canvas c) {
		super.onDraw(c);
	}

	/**
	 * Stores the string, then calls drawableStateChanged on the base class so the bar refreshes
	 * its drawable state.
	 */
	synchronized public void setText( String srtTextToSet ){
			text = srtTextToSet;
			super.drawableStateChanged();
	}
	
	@Override
	synchronized public void setMax(int max) {
		super.setMax(max);
		
		
	}

	public void setTextColoro(int color) {
		textPaint.setColor(color);
		super.drawableStateChanged();
	}

	public void resetMax() {
		max= " / ";
	}
}
