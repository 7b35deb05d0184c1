package it.brinotor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Class to manage bitmap scaling
 * 
 *
 */
public class BitmapHelper {
	/**
	 * Static method that decodes the file at the given path and returns it scaled to the given width,
	 * keeping the aspect ratio; null if the file can't be decoded
	 * @param URL path of the image file
	 * @param sidePixel target width in pixels
	 * @return the scaled bitmap, or null
	 */
	public static Bitmap scaleBitmap(String URL, int sidePixel){
		Bitmap currentBitmap = BitmapFactory.decodeFile(URL);
		Bitmap scaledBitmap = null;
		
		if(currentBitmap!=null){
			scaledBitmap = scaleToWidth(currentBitmap, sidePixel);
			// Recycle the decoded original only when a new bitmap was made, so the returned one
			// stays usable.
			if(scaledBitmap!=currentBitmap){
				currentBitmap.recycle();
			}
		}
		
		return scaledBitmap;
	}
	
	private static Bitmap scaleToWidth(Bitmap bm, int pixelWidth){
		int width = bm.getWidth();
		int height = bm.getHeight();
		
		// Non-positive sizes return the bitmap unchanged instead of failing in createScaledBitmap.
		if(pixelWidth>0 && width>0 && height>0){
			// Height keeps the aspect ratio with integer division, e.g. 800x600 scaled to width
			// 200 gives 200x150.
			return Bitmap.createScaledBitmap(bm, pixelWidth, pixelWidth*height/width, false);
		}else{
			return bm;
		}
	}
	

}
