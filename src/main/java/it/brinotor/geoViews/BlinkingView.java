/*
 * Draws a pulsing marker bitmap that grows from 20% to full size while fading out, repeating each
 * second either forever or for a set number of cycles. start picks the bitmap, makes the view
 * visible and stamps the start time; onDraw then redraws itself about every 40 ms through
 * postInvalidateDelayed, with getTime advancing the cycle phase from the time of the last frame.
 * stop hides the view and sets time to -1, which makes onDraw skip drawing and stop scheduling
 * frames.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import it.brinotor.common.GeoItems;
import it.brinotor.resources.R;

public class BlinkingView extends GeoItemView {
    public enum BlinkColor {
        GREEN,
        BLUE,
        RED,
    }

    private static final float MAX_SCALE = 1f;
    private static final float MIN_SCALE = 0.2f;
    private static final int FRAMES = 25;
    private static final long ANIM_DURATION = 1000;
    /**
     * -1 means not running; otherwise it holds the wall-clock time of the last drawn frame.
     */
    private long time = -1;
    /**
     * Milliseconds elapsed inside the current cycle, always kept below ANIM_DURATION by getTime.
     */
    private long abstime = 0;
    private Paint paint;
    /**
     * Remaining cycles; a negative value, as set by start(BlinkColor), means repeat without end.
     */
    private long cycles;
    private Bitmap currentBitmap;

    public BlinkingView(Context context, GeoItems item) {
        super(context, item);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        setVisibility(View.INVISIBLE);
        currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blinker_green);
    }

    private void setColor(BlinkColor c) {
        // The previous bitmap is recycled before the new one is decoded, so nothing may keep a
        // reference to it after a color change.
        currentBitmap.recycle();
        switch(c) {
            case BLUE:
                currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blinker_blue);
                break;
            case RED:
                currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blinker_red);
                break;
            default:
                currentBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blinker_green);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (time >= 0) {
            long ctime = System.currentTimeMillis();
            float t = getTime(ctime);

            // getTime has already subtracted finished cycles, so on the frame where the count
            // reaches 0 nothing is drawn and no further frame is posted; the view stays visible
            // but blank. For start(2, RED), the count drops to 1 after 1000 ms and to 0 after 2000
            // ms.
            if (cycles != 0) {
                float scale = getScaleFactor(t);
                float alpha = getAlpha(t);

                canvas.save();
                // Alpha 1 - t² maps t=0.5 to 0.75, giving a paint alpha of 191.
                paint.setAlpha((int)(255*alpha));
                canvas.scale(scale, scale, getWidth()/2, getHeight()/2);
                canvas.drawBitmap(currentBitmap,0f,0f,paint);
                canvas.restore();
                time = ctime;
                postInvalidateDelayed(1000/FRAMES);
            }
        }
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return currentBitmap.getHeight();
    }

    @Override
    public int getSuggestedMinimumWidth() {
        return currentBitmap.getWidth();
    }

    public void start(BlinkColor c) {
        // A cycle count of -1 never satisfies cycles > 0 in getTime, so it is never decremented
        // and the blink repeats until stop is called.
        start(-1, c);
    }

    public void start(int cycles, BlinkColor c) {
        setColor(c);
        setVisibility(View.VISIBLE);
        this.cycles = cycles;
        time = System.currentTimeMillis();
        abstime = 0;

        postInvalidate();
    }

    public void stop() {
        setVisibility(View.INVISIBLE);
        time = -1;
        abstime = 0;
    }

    // Returns the position within the current animation cycle (0..1) and counts down finished cycles
    private float getTime(long ctime) {
        long deltatms = ctime - time;
        long ntime = abstime + deltatms;
        // A long gap between frames can finish several cycles at once: 2500 ms elapsed subtracts
        // 2, and the result is clamped at 0. Unbounded runs are skipped because their count is
        // negative.
        if (ntime/ANIM_DURATION > 0 && cycles > 0) {
            cycles-=(ntime/ANIM_DURATION);
            cycles = (cycles > 0)?cycles:0;
        }
        abstime = ntime % ANIM_DURATION;
        float t = (float)abstime/ANIM_DURATION;
        return t;
    }

    private float getScaleFactor(float t) {
       // Linear from MIN_SCALE to MAX_SCALE: t=0 gives 0.2, t=0.5 gives 0.6, t=1 gives 1.
       float a = (MAX_SCALE-MIN_SCALE) * t;
       return a + MIN_SCALE;
    }

    private float getAlpha(float t) {
        return 1 - t*t;
    }
}
