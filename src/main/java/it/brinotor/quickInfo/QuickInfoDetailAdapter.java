/*
 * Turns an array of pipe-delimited info strings into a flat list of name/value entries and renders
 * each entry as one row of a detail list. The constructor runs buildData once, which splits each
 * string into name and value tokens and expands some names into a header entry with an empty value
 * followed by one entry per item. getView builds each row: header entries get category styling,
 * phone entries get a call icon and store their position and number in fields read back through
 * the getters, and other entries show their value. The rounding helpers check neighbouring entries
 * so that each run of rows between headers gets a rounded top and bottom.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.utils.ISO8601DateParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class QuickInfoDetailAdapter extends BaseAdapter {
	private Context mContext;
	private Vector<InfoElement> data;
	private String name;
	private Point geoPoint;
	private int subtype;
	private int iconId;
	private boolean isPsg; 
	private float density;
	private int mTopPadding;
	private int mBottomPadding;
	private int mLateralPadding;
	private int phonePosition;
	private String number;
	private final String TAG = "QUICKINFODETAILADAPTER";	
	
	/**
	 * One parsed entry: name is the tag token and value is the display text. An empty value marks
	 * a header entry for FUEL, REP, SKISERVICES, SKIRESTAURANTS, USERNAME and DATE, and getView
	 * and the rounding helpers rely on that marker.
	 */
	private class InfoElement {
		public InfoElement(String n, String v) {
			name = n;
			value = v; 
		}
		public String name;
		public String value; 
	}
	
	/**
	 * Fields are assigned before buildData runs because buildData reads this.name for the DI
	 * duplicate check, mContext for intents and date formats, and subtype for removing a leading
	 * DI entry.
	 */
	public QuickInfoDetailAdapter(String n, int iconId, String[] s, Point p,Context c, int subtype) {
		super();		
		name = n;
		geoPoint = p;
		this.iconId = iconId;
		isPsg = ((iconId == R.drawable.waterfront_restaurant_icon) || (iconId == R.drawable.shop) || (iconId == R.drawable.boat_dealer) || (iconId ==R.drawable.marine_repair)); 
		phonePosition = -1;
		mContext = c;
		this.subtype = subtype;
		data = buildData(s);	
		Resources res = c.getResources();
		density = res.getDisplayMetrics().density;
		mTopPadding = res.getDimensionPixelSize(R.dimen.list_top_padding);
		mBottomPadding = res.getDimensionPixelSize(R.dimen.list_bottom_padding);
		mLateralPadding = res.getDimensionPixelSize(R.dimen.list_lateral_padding);
	}
	
	
	/**
	 * Tokens alternate name and value, and END is skipped. For example "MAXL|12|END" yields a
	 * single MAXL entry with the value "Max length: 12". Each string in the caller's array may be
	 * rewritten in place by the USERNAME replacement.
	 */
	private Vector<InfoElement> buildData(String[] infos) {
		Vector<InfoElement> dat = new Vector<InfoElement>();
		for (int i=0;i<infos.length;i++) {
			Log.i("QUICKINFODETAILADAPTER", "INFO " +infos[i]);
			// A PANPHOTO string starts PanPhotoActivity with the whole string as the "Info" extra
			// and finishes the host, so mContext must be an Activity or the cast throws. Parsing
			// still goes on for the same string afterwards.
			if(infos[i].startsWith("PANPHOTO")){
				Intent intent = new Intent(mContext, PanPhotoActivity.class);
				intent.putExtra("Info", infos[i]);

				mContext.startActivity(intent);
				((Activity)mContext).finish();
			}
			StringTokenizer st;
			// StringTokenizer skips empty tokens, so "USERNAME||" would pair USERNAME with the
			// next name. The inserted space keeps a placeholder value, which is later shown as
			// "unknown".
			infos[i] = infos[i].replace("USERNAME||", "USERNAME| |");
			st = new StringTokenizer(infos[i], "|");

			while (st.hasMoreTokens()) {

				String name = st.nextToken();
				Log.i(TAG, "Detail: " + name);
				if (!name.equals("END")) {

					// A name of " " is dropped without consuming a value, and a name with no
					// following token is dropped.
					if(st.hasMoreTokens() && !name.equals(" ")) {
						String value = st.nextToken();

						// Example: "FUEL|diesel;petrol" gives the entries FUEL "", FUEL "diesel"
						// and FUEL "petrol". The empty first entry is the header row.
						if (name.equals("FUEL")){
							dat.add(new InfoElement(name, ""));
							StringTokenizer tokenizer = new StringTokenizer(value, ";");
							while(tokenizer.hasMoreTokens()){
								dat.add(new InfoElement(name, tokenizer.nextToken()));
							}
						}
						else if (name.equals("REP")){
							dat.add(new InfoElement(name, ""));
							StringTokenizer tokenizer = new StringTokenizer(value, ";");
							while(tokenizer.hasMoreTokens()){
								dat.add(new InfoElement(name, tokenizer.nextToken()));
							}
						}
						else if (name.equals("SKISERVICES")){
							dat.add(new InfoElement(name, ""));
							StringTokenizer tokenizer = new StringTokenizer(value, ";");
							while(tokenizer.hasMoreTokens()){
								dat.add(new InfoElement(name, tokenizer.nextToken()));
							}
						}
						else if (name.equals("SKIRESTAURANTS")){
							dat.add(new InfoElement(name, ""));
							StringTokenizer tokenizer = new StringTokenizer(value, ";");
							while(tokenizer.hasMoreTokens()){
								dat.add(new InfoElement(name, tokenizer.nextToken()));
							}
						}
						else if (name.equals("I")){
							dat.add(new InfoElement(name, "Information: \n"+value));
						}
						else if (name.equals("MAXL")){
							dat.add(new InfoElement(name, "Max length: "+value));
						}
						else if (name.equals("USERNAME")) {
							if(value.equals(" "))
								value = "unknown";
							dat.add(new InfoElement(name, ""));
							dat.add(new InfoElement(name, ""+value));
						}
						else if (name.equals("DATE")) {
							if(!value.equals("")){
								dat.add(new InfoElement(name, ""));
								Date date = null;
								// If parsing fails, date stays null and the raw string is shown
								// unchanged after the header.
								try {
									date = ISO8601DateParser.parse(value);
								} catch (ParseException e) {
									e.printStackTrace();
								}
								if(date!=null){
	
									value = DateFormat.getMediumDateFormat(mContext).format(date);
									if (DateFormat.is24HourFormat(mContext)) {
										value = value + new SimpleDateFormat(" H:mm:ss").format(date);
									} else {
										// The 12-hour pattern ends with a space so that am or pm
										// can be appended from getHours. For example, 14:05:09
										// gives " 2:05:09 pm".
										value = value + new SimpleDateFormat(" h:mm:ss ").format(date);
										if(date.getHours()<12)
											value = value + "am";
										else
											value = value + "pm";
									}
								}
								dat.add(new InfoElement(name, " "+value)); 
							}
						}
						// adding only element different as empty and not duplicated description name
						else if (!value.trim().equals("") && !(name.equals("DI") && value.toLowerCase().trim().contains(this.name.toLowerCase().trim()) && dat.size()!= 0)) {
							dat.add(new InfoElement(name, value));
						}
					}
				}
			}
		}
		
		// remove a leading DI entry for these subtypes
		if ((subtype == 0 || subtype == 214) && dat.size() > 0) {
			if (dat.get(0).name.trim().equalsIgnoreCase("di"))					
				dat.remove(0);
		}

		return dat;
	}
	
	public int getCount() {
		return data.size();
	}

	public Object getItem(int arg0) {
		return data.elementAt(arg0);
	}

	/**
	 * Every row reports id 0.
	 */
	public long getItemId(int arg0) {
		return 0;
	}

	/**
	 * Only T and WN rows can be selected in the list, which matches the rows that get the call
	 * icon.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (data.elementAt(position).name.equals("T") || data.elementAt(position).name.equals("WN"));
	}
	
    /**
     * Replaces each URLSpan with a non-underlined copy over the same range. It must run after
     * setText, because auto-link spans are created when the text is set. Any exception, such as
     * text that is not Spannable, is ignored and the underlines stay.
     */
    private void stripUnderlines(TextView textView) {
		try{
		Spannable s = (Spannable)textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span: spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			String url = span.getURL();
			span = new URLSpanNoUnderline(url);
			s.setSpan(span, start, end, 0);
		}
		}catch(Exception e){}
    }

	private class URLSpanNoUnderline extends URLSpan {
    	public URLSpanNoUnderline(String url) { super(url); }
    	@Override public void updateDrawState(TextPaint ds) {
    		super.updateDrawState(ds);
    		ds.setUnderlineText(false);
    	}
    }
	
	/**
	 * A new row layout is built on every call and target is not reused. The row holds an optional
	 * call icon followed by the title.
	 */
	public View getView(int position, View target, ViewGroup parent) {
		Resources res = mContext.getResources();
		boolean isCategory = false;
		final InfoElement element = data.elementAt(position);
		LinearLayout l = new LinearLayout(mContext);
		l.setOrientation(LinearLayout.HORIZONTAL);
		TextView title;
			title = new TextView(mContext);
			title.setTextColor(Color.BLACK);
			title.setAutoLinkMask(Linkify.EMAIL_ADDRESSES|Linkify.WEB_URLS);
			// M, T, A and WN rows use the link colour for their text, and all other rows use
			// black.
			title.setTextColor(
					element.name.equals("M") || element.name.equals("T") || element.name.equals("A") || element.name.equals("WN") ? Color.parseColor("#002ec2") : Color.BLACK);
			title.setLinkTextColor(Color.parseColor("#002ec2"));

			if (! (element.name.equals("T") || element.name.equals("WN")) ) {

				// subtitle effettivo
				if( (element.name.equals("FUEL") || element.name.equals("REP") || element.name.equals("SKISERVICES"))
						&& element.value.equals("")) {
					isCategory = true;
					if(element.name.equals("FUEL"))
						title.setText(parent.getContext().getString(R.string.fuel)+":");
					else if(element.name.equals("REP"))
						title.setText(parent.getContext().getString(R.string.repairs)+":");
					else if(element.name.equals("SKISERVICES"))
						title.setText(parent.getContext().getString(R.string.facilities)+":");
						
				}
		
				else if (element.name.equals("USERNAME")&&element.value.equals("")){
					isCategory = true;
					String modifiedBy = mContext.getString(R.string.modifiedby);
					title.setText(modifiedBy);
				}
				else if (element.name.equals("DATE")&&element.value.equals("")){
					isCategory = true;
					String when = mContext.getString(R.string.when);
					title.setText(when);
				}
				
				else {					
					final String titleText = element.value;
					title.setText(titleText);
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX,res.getDimension(R.dimen.quickinfo_cell_text));
					if (element.name.equals("A")) {
						// Tapping an address converts geoPoint to latitude and longitude through
						// NavManager and opens a geo URI with the address as the query. For
						// example, "Via Roma 1" becomes q=Via+Roma+1.
						title.setOnClickListener(new android.view.View.OnClickListener() {
							
							public void onClick(View v) {
								String address = titleText.trim();
			    				
								Location loc = NavManager.mMtoLatLong(geoPoint);
									address=address.replace(" ", "+");
									Uri uri = Uri.parse("geo:"+loc.getLatitude()+","+loc.getLongitude()+"?q="+address);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									mContext.startActivity(intent);							
							}
						});
					} else if (element.name.equals("M"))
						stripUnderlines(title);	
				}
					
	
			} else {

				// Phone rows show only the first '/'-separated part, so a value of "011 123/456"
				// is shown as "Tel: 011 123". The stored number is the full value, with spaces
				// removed only for T.
				isCategory = false;
				StringTokenizer st = new StringTokenizer(element.value, "/");
				String tmpTokenString = null;
				if(st.hasMoreTokens()){
					tmpTokenString = st.nextToken();
				}
				if(tmpTokenString!=null){
					title.setText("Tel: " + tmpTokenString);
				}
				title.setPadding((int) (10 * density), 0, 0, 0);
				title.setGravity(Gravity.CENTER_VERTICAL);
				ImageView iV = new ImageView(mContext);
				iV.setImageDrawable(res.getDrawable(android.R.drawable.sym_action_call));

				LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// These fields are written while rendering, so the getters return the last phone
				// row drawn, and phonePosition stays -1 until such a row is drawn.
				setPhonePosition(position);
				String number =element.value;
				if(element.name.equals("T")){
					number = number.replaceAll(" ","");
				}
				setNumber(number);
				lpi.gravity = Gravity.CENTER;
				lpi.leftMargin = (int) (12 * density);
				iV.setLayoutParams(lpi);
				l.addView(iV);
				// This single-argument setTextSize takes scaled pixels, unlike the pixel-based
				// size used for value rows.
				title.setTextSize(16.0f);
			}
		title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
		title.setHorizontallyScrolling(false);
		// This padding replaces the left-only padding set for phone rows, and the category branch
		// below overrides it again.
		title.setPadding((int) (10 * density),(int) (14 * density), (int) (10 * density), (int) (14 * density));	

		LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleLp.weight = (float) 2;
		titleLp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		title.setLayoutParams(titleLp);
		l.addView(title);
		
		
		int padding = mTopPadding;
		int latPadding = mLateralPadding;
		
		// Category rows get a top-border background with no vertical padding. The remaining
		// branches pick the rounded corners from the row's position and whether its neighbours are
		// headers.
		if (isCategory) {
			title.setTextSize(16.0f);
			title.setGravity(Gravity.BOTTOM);
			title.setShadowLayer(0.8f, 0.6f, 0.6f, 0xFFFFFFFF);
			title.setTextScaleX(1.1f);
			title.setTextColor(res.getColor(R.color.listitem_dark_font_gray));
			
			title.setPadding(
					(int)(5 * density),	
						(int)(10 * density),
							(int)(10 * density), 
								(int)(3 * density));
			
			l.setBackgroundResource(R.drawable.listview_item_bg_topborder);
			l.setPadding(mLateralPadding, 0, mLateralPadding, 0);
			
		}	
		else if(data.size() == 1){
			l.setBackgroundResource(R.drawable.listview_item_bg_rounded);				
			l.setPadding(mLateralPadding, mTopPadding, mLateralPadding, mBottomPadding);
		}
		else if(position == 0){
			if(shouldRoundBottom(position)){
				l.setBackgroundResource(R.drawable.listview_item_bg_rounded);	
				l.setPadding(latPadding, padding, latPadding, padding);
			}
			else{
				l.setBackgroundResource(R.drawable.listview_item_bg_rounded_top);	
				l.setPadding(latPadding, padding, latPadding, 0);
			}
		}
		else if(position == data.size()-1){
			if(shoulRoundTop(position)){
				l.setBackgroundResource(R.drawable.listview_item_bg_rounded);
				l.setPadding(latPadding, padding, latPadding, padding);
			}
			else{
				l.setBackgroundResource(R.drawable.listview_item_bg_rounded_bottom);
				l.setPadding(latPadding, 0, latPadding, padding);
			}
		}
		else if(shouldRoundTopAndBottom(position)){
			l.setBackgroundResource(R.drawable.listview_item_bg_rounded);	
			l.setPadding(latPadding, padding, latPadding, padding);
		}
		else if(shoulRoundTop(position)){
			l.setBackgroundResource(R.drawable.listview_item_bg_rounded_top);	
			l.setPadding(latPadding, padding, latPadding, 0);
		}
		else if(shouldRoundBottom(position)){
			l.setBackgroundResource(R.drawable.listview_item_bg_rounded_bottom);	
			l.setPadding(latPadding, 0, latPadding, padding);
		}
		else{
			l.setBackgroundResource(R.drawable.listview_item_bg);
			l.setPadding(latPadding, 0, latPadding, 0);
		}	
		return l;
	}

	/**
	 * Returns true at position 0 or when the previous entry is a header (one of the six tagged
	 * names with an empty value), since a header ends the rounded group above it.
	 */
	private boolean shoulRoundTop(int position){
		boolean ret = true;
		if(position==0){
			ret = true;
		}
		else{
			InfoElement element = data.elementAt(position - 1);
			if((element.name.equals("FUEL") && element.value.equals("")) || (element.name.equals("REP") && element.value.equals(""))
					|| (element.name.equals("SKIRESTAURANTS") && element.value.equals(""))|| (element.name.equals("SKISERVICES") && element.value.equals(""))
					|| (element.name.equals("DATE") && element.value.equals(""))|| (element.name.equals("USERNAME") && element.value.equals(""))){
				ret = true;
			}
			else{
				ret = false;
			}
		}
		return ret;
	}
	/**
	 * Returns true for the last entry or when the next entry is a header, so each group of rows
	 * closes with rounded bottom corners.
	 */
	private boolean shouldRoundBottom(int position){
		if(position == getCount()-1){			
			return true;
		}
		InfoElement element = data.elementAt(position+1);
		if((element.name.equals("FUEL") && element.value.equals("")) || (element.name.equals("REP") && element.value.equals(""))
				|| (element.name.equals("SKIRESTAURANTS") && element.value.equals(""))|| (element.name.equals("SKISERVICES") && element.value.equals(""))
				|| (element.name.equals("DATE") && element.value.equals(""))|| (element.name.equals("USERNAME") && element.value.equals(""))){
			return true;
		}
		else{
			return false;
		} 
	}
	/**
	 * Returns true only when both neighbours are headers, meaning the row stands alone between two
	 * headers. Both sides are always evaluated, and callers must pass a position strictly between
	 * the first and last entries.
	 */
	private boolean shouldRoundTopAndBottom(int position){
		boolean towardBottom = false;
		
		InfoElement element = data.elementAt(position+1);
		if((element.name.equals("FUEL") && element.value.equals("")) || (element.name.equals("REP") && element.value.equals(""))
				|| (element.name.equals("SKIRESTAURANTS") && element.value.equals(""))|| (element.name.equals("SKISERVICES") && element.value.equals(""))
				|| (element.name.equals("DATE") && element.value.equals(""))|| (element.name.equals("USERNAME") && element.value.equals(""))){
			towardBottom = true;
		}
		
		boolean towardTop = false;
		element = data.elementAt(position-1);
		if((element.name.equals("FUEL") && element.value.equals("")) || (element.name.equals("REP") && element.value.equals(""))
				|| (element.name.equals("SKIRESTAURANTS") && element.value.equals(""))|| (element.name.equals("SKISERVICES") && element.value.equals(""))
				|| (element.name.equals("DATE") && element.value.equals(""))|| (element.name.equals("USERNAME") && element.value.equals(""))){
			towardTop = true;
		}
		
		return  towardTop&towardBottom;
	}		
	/**
	 * Written by getView for each rendered phone row, and for T rows the value has spaces removed.
	 */
	public void setNumber(String number) {
		this.number = number;
	}
	public String getNumber() {
		return number;
	}
	public void setPhonePosition(int phonePosition) {
		this.phonePosition = phonePosition;
	}
	public int getPhonePosition() {
		return phonePosition;
	}
}
