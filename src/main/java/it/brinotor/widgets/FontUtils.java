/*
 * Loads each style's font file from assets the first time that style is asked for and keeps it in
 * a static field. Later calls reuse that same Typeface for any context.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontUtils {
	
	private FontUtils(){}

	private static Typeface mHelvetica = null;
	private static Typeface mHelveticaItalic = null;
	private static Typeface mHelveticaBold = null;
	private static Typeface mHelveticaBoldItalic = null;

	
	public static Typeface getHelveticaFont(Context context,int typeface){
		AssetManager assets = context.getAssets();
		Typeface ret;
		// Maps the Typeface style constants to one of four files; NORMAL and any other value fall
		// back to the regular file.
		switch (typeface){
		case Typeface.BOLD:
			if (mHelveticaBold == null)
		        mHelveticaBold = Typeface.createFromAsset(assets, "fonts/HelveticaBold.ttf");
			ret = mHelveticaBold;
			break;
		case Typeface.ITALIC:
			if (mHelveticaItalic == null)	
		       mHelveticaItalic = Typeface.createFromAsset(assets, "fonts/HelveticaItalic.ttf");
			ret = mHelveticaItalic;
			break;
		case Typeface.BOLD_ITALIC:
			if (mHelveticaBoldItalic == null)	
			    mHelveticaBoldItalic = Typeface.createFromAsset(assets, "fonts/HelveticaBoldItalic.ttf");
			ret = mHelveticaBoldItalic;
			break;
		default:
			if (mHelvetica == null)	
			      mHelvetica = Typeface.createFromAsset(assets, "fonts/Helvetica.ttf");
			ret = mHelvetica;
			break;
		}	
		return ret;
	}
	
	public static Typeface getHelveticaFont(Context context){
		return getHelveticaFont(context, Typeface.NORMAL);
	}
	 
}
