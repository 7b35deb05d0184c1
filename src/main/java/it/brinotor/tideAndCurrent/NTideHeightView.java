/*
 * Draws a square tide gauge showing the height, trend and fill level of the sample most recently
 * passed to onSampleChanged. The callback stores the values and invalidates the view. onLayout
 * builds the border rectangles, the fill area and the two arrow paths; onDraw reads them, so a
 * changed layout must happen before the first draw. onDraw paints two rounded frames, then a
 * vertical gradient whose stops move with the fill fraction. It then draws an up or down triangle
 * for the trend, and the height converted to the unit chosen in the settings.
 */
package it.brinotor.tideAndCurrent;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.Locale;

public class NTideHeightView extends View implements NTideView.OnSampleChanged {
	private RectF outer_border;
	private RectF inner_border;
	private final float border_radius = 20.0f;
	private RectF area;
	private float area_top;
	private float area_left;
	private float area_right;
	private float area_bottom;
	/**
	 * The first two colours are equal, so the area stays solid light down to the middle stop and
	 * then blends into dark blue.
	 */
	private int []gradient_colors = { Color.argb(255,230,229,254),Color.argb(255,230,229,254),Color.argb(255,17,51,158)};
	private Paint paint;
	private Path triangle_up;
	private Path triangle_down;
	private float percent;
	private int direction;
	private float tide_height;
	private int text_max_size;
	private int text_min_size;
	private Typeface font_bold;;
	private Typeface font_normal;;
	private SettingsData settings;
	
	public NTideHeightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		triangle_up = new Path();
		triangle_down = new Path();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		font_bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		font_normal = Typeface.SANS_SERIF;
	    settings = SettingsData.getInstance(null);
	}
	/**
	 * Called by NTideView; the time argument is not used. invalidate() schedules onDraw with the
	 * new values.
	 */
	public void onSampleChanged(Calendar time, float height, float percent, int direction) {
		tide_height = height;
		this.percent = percent;
		this.direction = direction;
		invalidate();
	}
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float new_size;
        // Keeps the smaller of the two offered sizes so the view is square; the measure modes are
        // ignored.
        if( width<height)
        	new_size = width; 
        else
        	new_size = height;
        setMeasuredDimension((int)new_size, (int)new_size);
    }
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if(changed){
			float size = right - left;
			float outer_border_size = 0.03f * size;	
			float inner_border_size = 0.05f * size;
			// A width under about 34 px makes 3% less than 1 px, so both borders are clamped: with
			// size 20 they become 1 and 2, and the area spans 3 to 17.
			if(outer_border_size<1){
				outer_border_size = 1;
				inner_border_size = 2;
			}
			area_top = area_left = outer_border_size+inner_border_size;
			// The width is used for both axes, which relies on onMeasure having made the view
			// square.
			area_bottom= area_right= size-area_top;
			area = new RectF(area_left,area_top,area_right,area_bottom);
			inner_border = new RectF(outer_border_size,outer_border_size,(float)getWidth()-outer_border_size,(float)getHeight()-outer_border_size);
			outer_border = new RectF(0.0f, 0.0f, getWidth(), getHeight());
			text_max_size = getWidth()/4;
			text_min_size = getWidth()/6;
			
			float t_middle = getWidth()/2.0f;
			float t_left = getWidth()/3.0f;
			float t_right = 2.0f*getWidth()/3.0f;
			// For size 200: outer 6, inner 10, area_bottom 184, t_bottom 168, t_top 118, and the
			// base runs from x 66.7 to 133.3.
			float t_bottom = area_bottom - inner_border_size - outer_border_size;
			float t_top = t_bottom-getHeight()*0.25f;
			
			triangle_up.reset();
			triangle_up.moveTo(t_left, t_bottom);
			triangle_up.lineTo(t_right, t_bottom);
			triangle_up.lineTo(t_middle, t_top);
			triangle_up.lineTo(t_left, t_bottom);
			
			triangle_down.reset();
			// The down arrow has its apex at the bottom centre, mirroring triangle_up inside the
			// same box.
			triangle_down.moveTo(t_middle, t_bottom);
			triangle_down.lineTo(t_right, t_top);
			triangle_down.lineTo(t_left, t_top);
			triangle_down.lineTo(t_middle, t_bottom);
		}	
	}
	public void onDraw(Canvas canvas) {
		paint.setStrokeWidth(5);
		paint.setARGB(255, 34, 71, 126);
		canvas.drawRoundRect(outer_border, border_radius, border_radius, paint);
		paint.setStrokeWidth(10);
		paint.setARGB(255, 65, 150, 207);
		canvas.drawRoundRect(inner_border, border_radius, border_radius, paint);
		
		LinearGradient gradient;
		// Stops are 0, 0.9-percent and 1.0-percent. With percent 0.4 the light band ends at half
		// the area height and full dark is reached at 0.6, so a higher tide raises the dark water
		// line.
		gradient = new LinearGradient(area_left, area_top, area_left, area_bottom, gradient_colors, new float[] {0.0f,0.9f-percent,1.0f-percent}, Shader.TileMode.CLAMP);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(gradient);
		canvas.drawRoundRect(area, border_radius, border_radius, paint);
		// Clears the shader so the triangle and text use plain colours.
		paint.setShader(null);
		// 1 = rising tide
		if(direction==1){
			paint.setARGB(255, 127,198,240);
			canvas.drawPath(triangle_up, paint);
		}
		else{
			paint.setARGB(255, 181, 29, 28);
			canvas.drawPath(triangle_down, paint);
		}
		paint.setARGB(255, 0, 0, 0);
		paint.setTextSize(text_max_size);
		paint.setTypeface(font_bold);
		double tide_value;
		String unit;
		// depthUnits 2 selects feet, 3 selects "fa", and any other value keeps metres.
		switch (settings.depthUnits) {
		case 2:
			tide_value = tide_height * 3.280839895;
			unit = "ft";
			break;
		case 3:
			tide_value = tide_height * 0.54701999;
			unit = "fa";
			break;
		default:
			tide_value = tide_height;
			unit = "m";
			break;
		}
		// Locale.US forces a dot decimal separator, so 1.5 becomes "1.50".
		String ts = String.format(Locale.US, "%4.2f",tide_value);
		canvas.drawText(ts, getWidth()/2.0f,text_max_size + 10 , paint);
		paint.setTextSize(text_min_size);
		paint.setTypeface(font_normal);
		// The unit baseline sits text_min_size + 5 px below the value baseline.
		canvas.drawText(unit, getWidth()/2.0f,text_max_size + 15 + text_min_size, paint);
	}

}
