/*
 * Extends the platform's link handling so that each tap released on a link is also sent to Flurry
 * as a "Link pressed" event carrying the link's URL. The superclass then opens the link as usual.
 * One shared instance is created on first use.
 */
package it.brinotor.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * A LinkMovementMethod that logs to Flurry every link the user opens, with the link's URL, before
 * the link is followed as usual.
 */
public class FlurryLinkMovementMethod extends LinkMovementMethod {

	private static final String FLURRY_LINK_PRESSED = "Link pressed";

	private static FlurryLinkMovementMethod sInstance;

	/**
	 * Creates the instance lazily on the first call; every later call returns that same object.
	 */
	public static MovementMethod getInstance() {
		if (sInstance == null)
			sInstance = new FlurryLinkMovementMethod();
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		// Only the lifting of the finger is logged, which is when LinkMovementMethod follows a
		// link; down and move events pass straight through.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Same hit test LinkMovementMethod uses to find the link under the finger.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			// Touch coordinates are moved into layout space; for example, y = 120 with top padding
			// 20 and scroll 300 becomes layout y 400.
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			// Before the text is laid out there is no layout, so nothing is logged, but the event
			// still reaches the superclass.
			if (layout != null) {
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
				// When spans overlap, only the first span at the offset is logged.
				if (links.length != 0) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("url", links[0].getURL());
					FlurryAgent.logEvent(FLURRY_LINK_PRESSED, params);
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
