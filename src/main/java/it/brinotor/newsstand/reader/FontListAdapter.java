/*
 * Fills a list with four font choices, each row previewed in the bold variant of its face.
 * Clicking a row that is not yet checked restyles the reading view's text children in the chosen
 * face and records the pick. The pick goes into NewsreaderActivity's static mFontPos and
 * current-font setters. The static value then sets the checked state of every row drawn later. The
 * eight typefaces are loaded once in the constructor and shared by row rendering and clicks.
 */
package it.brinotor.newsstand.reader;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.resources.R;

public class FontListAdapter extends BaseAdapter {
    protected static final String TAG = "FONT";

    private Context mContext;

    /**
     * Each of the four faces has a regular and a bold variant, all loaded from assets once and
     * reused by every row and click.
     */
    private final Typeface mArialFont;
    private final Typeface mGeorgiaFont;
    private final Typeface mVerdanaFont;
    private final Typeface mTimesFont;
    private final Typeface mArialBoldFont;
    private final Typeface mGeorgiaBoldFont;
    private final Typeface mVerdanaBoldFont;
    private final Typeface mTimesBoldFont;
    
    /**
     * Positions 0 to 3 double as font ids: row tags, NewsreaderActivity.mFontPos and both switch
     * statements compare against these values.
     */
    private static final int FONT_ARIAL = 0;
    private static final int FONT_GEORGIA = 1;
    private static final int FONT_VERDANA = 2;
    private static final int FONT_TIMES = 3;
    
    public FontListAdapter(Context c) {
        mContext = c;
        
        mArialFont = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.fontfile_arial));
        mGeorgiaFont = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.fontfile_georgia));
        mVerdanaFont = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.fontfile_verdana));
        mTimesFont = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.fontfile_times));
        
        mArialBoldFont = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.fontfile_arial_bold));
        mGeorgiaBoldFont = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.fontfile_georgia_bold));
        mVerdanaBoldFont = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.fontfile_verdana_bold));
        mTimesBoldFont = Typeface.createFromAsset(mContext.getAssets(), mContext.getString(R.string.fontfile_times_bold));
    }

    /**
     * One row per FONT_ constant; a position outside 0 to 3 would match no switch case and leave
     * the row's text and face unset.
     */
    public int getCount() {
        return 4;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Reuses convertView when the list supplies one; only fresh inflations get colours and the
        // click listener, which recycled rows already carry.
        CheckedTextView b = (CheckedTextView) convertView;
        
        if (b == null) {
        	LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	b = (CheckedTextView)li.inflate(R.layout.font_item, null);
        	b.setTextColor(Color.BLACK);
        	b.setBackgroundColor(Color.TRANSPARENT);

        	b.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A click on the row that is already checked does nothing.
					if(!((CheckedTextView) v).isChecked()) {
						// Requires the adapter's context to be a NewsreaderActivity, whose scroll
						// view holds the text to restyle.
						LinearLayout ll = ((NewsreaderActivity)mContext).getScrollView();						
						for(int index = 0; index < ll.getChildCount(); index++)
						{
							View child = ll.getChildAt(index);
							// Buttons are skipped because Button extends TextView; every other
							// TextView child must carry an Integer tag, where 0 or 3 selects the
							// bold variant and anything else the regular one.
							if((child instanceof TextView) && ((child instanceof Button) == false)) {
								int targetPos = (Integer) v.getTag();
								int boldPos = (Integer) child.getTag();

								switch (targetPos) {
									case FONT_ARIAL: 
										if((boldPos == 0)||(boldPos == 3)) {
											((TextView) child).setTypeface(mArialBoldFont);
											// Only the first child updates the activity's stored
											// font, and only the bold or regular slot that matches
											// that child's own tag.
											if(index == 0)
												NewsreaderActivity.setCurrentBoldFont(mArialBoldFont);
										} else {
											((TextView) child).setTypeface(mArialFont);
											if(index == 0)
												NewsreaderActivity.setCurrentFont(mArialFont);
										}
										break;
									case FONT_GEORGIA: 
										if((boldPos == 0)||(boldPos == 3)) {
											((TextView) child).setTypeface(mGeorgiaBoldFont);
											if(index == 0)
												NewsreaderActivity.setCurrentBoldFont(mGeorgiaBoldFont);
										} else { 
											((TextView) child).setTypeface(mGeorgiaFont);
											if(index == 0)
												NewsreaderActivity.setCurrentFont(mGeorgiaFont);
										}
										break;
									case FONT_VERDANA: 
										if((boldPos == 0)||(boldPos == 3)){
											((TextView) child).setTypeface(mVerdanaBoldFont);
											if(index == 0)
												NewsreaderActivity.setCurrentBoldFont(mVerdanaBoldFont);
										} else {
											((TextView) child).setTypeface(mVerdanaFont);
											if(index == 0)
												NewsreaderActivity.setCurrentFont(mVerdanaFont);
										}
										break;
									case FONT_TIMES: 
										if((boldPos == 0)||(boldPos == 3)) { 
											((TextView) child).setTypeface(mTimesBoldFont);
											if(index == 0)
												NewsreaderActivity.setCurrentBoldFont(mTimesBoldFont);
										} else {
											((TextView) child).setTypeface(mTimesFont);
											if(index == 0)
												NewsreaderActivity.setCurrentFont(mTimesFont);
										}
										break;
								}								
							}
						}
						
						// Recording the pick first lets the loop below uncheck every row whose tag
						// differs; picking Verdana (2) unchecks rows 0, 1 and 3.
						NewsreaderActivity.mFontPos = (Integer) v.getTag();
						((CheckedTextView)v).setChecked(true);
						for(int i = 0; i < parent.getChildCount(); i++)
							if(parent.getChildAt(i) instanceof CheckedTextView) {
								CheckedTextView tmp = (CheckedTextView) parent.getChildAt(i);
								int pos = (Integer) tmp.getTag();
								if(pos != NewsreaderActivity.mFontPos)
									tmp.setChecked(false);
							}
					}
				}
    		});
        }
        // Set on every call, recycled rows included, so the shared click listener reads the
        // position the row now shows.
        b.setTag(position);
    	
        switch (position) {
			case FONT_ARIAL:
				b.setTypeface(mArialBoldFont);
				b.setText(mContext.getString(R.string.font_arial));
				break;
			case FONT_GEORGIA:
				b.setTypeface(mGeorgiaBoldFont);
				b.setText(mContext.getString(R.string.font_georgia));
				break;
			case FONT_VERDANA:
				b.setTypeface(mVerdanaBoldFont);
				b.setText(mContext.getString(R.string.font_verdana));
				break;
			case FONT_TIMES:
				b.setTypeface(mTimesBoldFont);
				b.setText(mContext.getString(R.string.font_times));
				break;
		}

        // Checked state comes from the static pick, so rows redrawn after scrolling or on a new
        // adapter match the last choice.
        if (NewsreaderActivity.mFontPos == position) {
            b.setChecked(true);
        } else {
            b.setChecked(false);
        }
        
        return b;
    }    
}
