/*
 * Supplies thumbnail views for an adapter-backed list from a list of file names, keeping
 * ThumbImageView objects in two pools: views assigned to positions (visible) and spare recycled
 * views (invisible). Each getView call works out an index window around the requested position,
 * recycles assigned views that fall outside it, gives every uncovered index a spare or new view,
 * and then loads the bitmap for the requested view only. A bitmap comes from a "_thumb.png" file
 * under the articles path; if decoding that fails, raw CMYK data from native code is converted
 * with cymkToRgbBitmap.
 */
package it.brinotor.newsstand.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.SplashActivity;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NativeUtils;
import it.brinotor.resources.R;

import java.util.ArrayList;

public class NDFThumbsAdapter extends BaseAdapter {
	
    private Context mContext;
    private ArrayList<String> mThumbList; //nomi file thumb per id
    private ArrayList<ThumbImageView> visible;
    private ArrayList<ThumbImageView> invisible;
    /**
     * Fixed to the list size at construction and used in getView as the half-width of the index
     * window; it does not follow later changes to the list, unlike getCount.
     */
    private int length;
    private int firstIndex, lastIndex;
    
    public NDFThumbsAdapter(Context c, ArrayList<String> ndfThumbList) {
        mContext = c;
        mThumbList = ndfThumbList;
        visible = new ArrayList<ThumbImageView>();
        invisible = new ArrayList<ThumbImageView>();
        length = mThumbList.size();
        firstIndex = 0;
        lastIndex = 0;
    }
    
    public int getCount() {
    	return mThumbList.size();
    }

    public Object getItem(int position) {
		return position;
    }

    public long getItemId(int position) {
		return position;
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		// Worked example: with 10 names and position 3, firstIndex = max(3-11, 0) = 0 and
		// lastIndex = min(11+3, 10) = 10. While the list keeps its constructed size, the window
		// spans the whole list.
		firstIndex = Math.max(position - (length + 1), 0);
		lastIndex = Math.min(length + 1 + position, mThumbList.size());
		int i;
		//controllo se o imageview vanno aggiunte o rimosse
		for (i = 0; i < visible.size(); i++) {
			ThumbImageView imgview = visible.get(i);
			// The fill loop below treats lastIndex as exclusive, but this test keeps a view whose
			// position equals lastIndex.
			if ((imgview.getPosition() < firstIndex) || (imgview.getPosition() > lastIndex)) {
				imgview.recycle();
				invisible.add(imgview);
			}
		}
		// Removal happens after the loop because removing from visible while indexing through it
		// would skip the element after each removal.
		visible.removeAll(invisible);
		//aggiungo quelle necessarie
		for (i = firstIndex; i < lastIndex; i++) {
			if (imageIsDisplayed(i) == false) {
				// A spare view is reused before a new one is allocated.
				ThumbImageView imgview = dequeueInvisibleImage();
				if (imgview == null) {
					imgview = new ThumbImageView(mContext, i);
				}
				imgview.setPosition(i);
				visible.add(imgview);
			}
		}
		// Yields null if no assigned view has this position.
		return getCurrentImageView(position);
	}
    
	private boolean imageIsDisplayed(int index) {
		boolean ret = false;
		for (int k = 0; k < visible.size(); k++) {
			ThumbImageView current = visible.get(k);
			if (current.getPosition() == index) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	private ThumbImageView getCurrentImageView(int position) {
		ThumbImageView res = null;
		for (int i = 0; i < visible.size(); i++) {
			ThumbImageView current = visible.get(i);
			if (current.getPosition() == position) {
				res = current;
				setupThumbImageView(current, position);
				break;
			}
		}
		return res;
	}
	
	private ThumbImageView dequeueInvisibleImage() {
		ThumbImageView res = null;
		for (int j = 0; j < invisible.size(); j++) {
			// The loop runs at most once: it takes the spare at index 0, or leaves null when there
			// are no spares.
			res = invisible.remove(j);
			break;
		}
		return res;
	}
	
	private void setupThumbImageView(ThumbImageView imgview, int position) {
		// The file is read only while the view holds no bitmap.
		if (imgview.getBitmap() == null) {
			//sostituisco l'estensione (4 caratteri) con "_thumb.png"
			String bmpName = mThumbList.get(position).substring(0, mThumbList.get(position).length() - 4) + "_thumb.png";
			String bmpPath = ApplicationCommonPaths.articlesPath + "/" + bmpName;
			Bitmap bm = BitmapFactory.decodeFile(bmpPath);
			if (bm == null) {
	    		int[] newsize = new int[2];
	    		try {
	    			// The native call writes width and height into newsize, and these become the
	    			// bitmap size.
	    			byte[] bData = NativeUtils.getRawData(bmpPath, newsize, 600, 600);
	    			bm = cymkToRgbBitmap(bData, newsize[0], newsize[1]);
	    		}
	    		catch (UnsatisfiedLinkError ex) {
	    			BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(ex));
	    			// mContext must be an Activity here; the early return leaves this view without
	    			// an image.
	    			SplashActivity.errorDialogBuilder((Activity) mContext, mContext.getString(R.string.nullex));
					return;
	    		}
			}
			imgview.setImageBitmap(bm);
			imgview.setScaleType(ImageView.ScaleType.CENTER);
			imgview.setLayoutParams(new ViewGroup.LayoutParams(
					bm.getWidth(), 
					bm.getHeight()));
		}
	}
	
	//conversione CMYK in RGB
	public static Bitmap cymkToRgbBitmap (byte[] data, int w, int h) {
		// data holds four bytes per pixel (C, M, Y, K) in row-major order, so a pixel's offset is
		// (w*i + j)*4; for w=100, row 2, column 3 that is 812.
		Bitmap returnBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		int row = 0, col = 0;
		rows:
		for (int i = 0; i < h; i++) {
			col = 0;
			for (int j = 0; j < w; j++) {
				int k = (w*i*4) + (j*4);
				// When data is too short, conversion stops and the remaining pixels keep their
				// initial value.
				if(k+3 >= data.length) {
					break rows;
				}
				int c = data[k];
				int m = data[k+1];
				int y = data[k+2];
				int keyBlack = data[k+3];
				// Java bytes are signed, so adding 256 maps a value such as -1 to 255.
				if (c < 0) c+=256;
				if (m < 0) m+=256;
				if (y < 0) y+=256;
				if (keyBlack < 0) keyBlack+=256;
				float C = (float)c/255;
				float M = (float)m/255;
				float Y = (float)y/255;
				float K = (float)keyBlack/255;
				// Black is added to each ink and the sum is capped at 1.0.
				double fC = Math.min(1.0, C+K);
				double fM = Math.min(1.0, M+K);
				double fY = Math.min(1.0, Y+K);
				// Each weight is the share of one ink-overlap combination, and all eight shares
				// add up to 1. The share with all three inks is not computed, so it adds nothing
				// to any channel. For example, all-zero inks give aw=1 and white (255,255,255),
				// and K=255 gives every listed weight 0 and black.
				double aw = (1-fC)*(1-fM)*(1-fY);
				double ac = fC*(1-fM)*(1-fY);
				double am = (1-fC)*fM*(1-fY);
				double ay = (1-fC)*(1-fM)*fY;
				double ar = (1-fC)*fM*fY;
				double ag = fC*(1-fM)*fY;
				double ab = fC*fM*(1-fY);
				
				//console r
				float rc = (float) (0.9137 * am + aw + 0.9961 * ay + 0.9882 * ar);
				//console g
				float gc = (float) (0.6196 * ac + aw + ay + 0.5176 * ag);
				//console b
				float bc = (float) (0.7804 * ac + aw + 0.5412 * am + 0.0667 * ar + 0.2118 * ag + 0.4863 * ab);	
				
				// col and row advance in step with j and i, wrapping to the next row when col
				// reaches w.
				returnBitmap.setPixel(col, row, Color.rgb((int) (rc*255), (int) (gc*255), (int) (bc*255))); //colonna, riga
				col++;
				if (col == w) {
					row++;
					col = 0;
				}
			}
		}
		return returnBitmap;
	}
}
