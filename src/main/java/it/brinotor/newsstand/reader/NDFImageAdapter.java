/*
 * Supplies full-screen zoomable image views for the gallery, one per file name in the list. Each
 * view shows a downscaled PNG copy stored next to the source. When a copy is missing, a single
 * background thread walks the whole list and writes every absent copy. Each copy is sized to the
 * display's longer side, with a native decoder as a fallback for files BitmapFactory cannot read.
 * After each copy is written, the thread posts to a Handler. If the finished image is the one
 * currently selected, the adapter refreshes and getView rebuilds it from the new file.
 */
package it.brinotor.newsstand.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.nativelib.NativeUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

public class NDFImageAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
	private static final String TAG="NDFImageAdapter";
    private Context mContext;
	private Display mDisplay;
	private ArrayList<String> mNdfImageList;
	private ArrayList<TouchImageView> visible, invisible;
	private Vector<Job> jobs;
	private Object sync;
	private ImageLoader imgL;
    private Handler mHandler;
    /**
     * lastIndex is the position most recently requested by getView; the loader refreshes only when
     * the image it finished is the gallery's selected one.
     */
    private int lastIndex, firstIndex;
    
    private static class Job {
    	public TouchImageView view;
    	public int position;
    }
	
    public NDFImageAdapter(Context c, ArrayList<String> ndfImageList) {
        mContext = c;
        // Bound to the constructing thread; the loader posts refreshes through it so
        // notifyDataSetChanged runs there instead of on the worker.
        mHandler = new Handler();
        sync = new Object();
        jobs = new Vector<Job>();
        mNdfImageList = ndfImageList;
        lastIndex = 0;
        firstIndex = 0;
        visible = new ArrayList<TouchImageView>();
        invisible = new ArrayList<TouchImageView>();
        // The default display's size bounds both the view layout and the loader's downscaling.
        WindowManager w = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = w.getDefaultDisplay();
    }

    public int getCount() {
        return mNdfImageList.size();
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    
    private boolean imageIsDisplayed(int index)	{
    	boolean found = false;
		for (int i = 0; i < visible.size(); i++) {
			TouchImageView current = visible.get(i);
			if (current.mPosition == index) {
				found = true;
				break;
			}
		}
		return found;
    }
    
    private TouchImageView getCurrentImageView(int position) {
    	TouchImageView view;
    	for (int i = 0; i < visible.size(); i++) {
			view = visible.get(i);
			if (view.mPosition == position) return view;
    	}
    	
    	return null;
    }
    
    private void setupTouchImageView(TouchImageView image, int position) {
    	image.mPosition = position;
    	// Example: the entry "pics/a.png" is looked up as articlesPath + "/pics/ascaled.png".
    	String outFile = ApplicationCommonPaths.articlesPath+"/"+mNdfImageList.get(position);
    	outFile = outFile.replace(".png", "scaled.png");
    	File out = new File(outFile);
    	// The loader writes under a .tmp name and renames when done, so a half-written copy never
    	// passes this check.
    	if (out.exists()) {
    		int layoutW = mDisplay.getWidth();
        	int layoutH = mDisplay.getHeight();
        	
			Bitmap b = BitmapFactory.decodeFile(out.getAbsolutePath());
			image.setImage(b, layoutW, layoutH);
    	} else {
    		// The scaled copy is missing: build all scaled copies in the background
    		if (imgL == null) {
    			// At most one loader is started per adapter, and it covers every entry, not just
    			// this position, so later misses wait for that same thread.
    			imgL = new ImageLoader();
    			imgL.start();
    		}
    	}
    }
    
    private TouchImageView dequeueInvisibleImage() {
    	TouchImageView image = null;
    	for (int i = 0; i < invisible.size(); i++) {
			image = invisible.remove(i);
			break;
    	}
    	return image;
    }
    
	public View getView(int position, View convertView, ViewGroup parent) {
		lastIndex = position;
		
		TouchImageView image = null;
		// A new view is built on every call, ignoring convertView, and sized to the full display;
		// without a scaled copy it stays empty until a refresh calls getView again.
		image = new TouchImageView(mContext, position, 1);
		int layoutW = mDisplay.getWidth();
    	int layoutH = mDisplay.getHeight();
    	ViewGroup.LayoutParams lp = new Gallery.LayoutParams(layoutW, layoutH);
    	image.setLayoutParams(lp);
    	setupTouchImageView(image, position);
    	
    	return image;
    }

    private class ImageLoader extends Thread {
    	
		private static final int PNG_QUALITY = 80;

		@Override
    	public void run() {
    		super.run();
    		
    		int position = 0;

    		// Capping both sides by the longer display side lets the scaled copy fit either
    		// orientation.
    		float maxHeight = mDisplay.getHeight();
    		float maxWidth = mDisplay.getWidth();
    		float maxSide = Math.max(maxWidth, maxHeight);
    		
    		while (position < mNdfImageList.size()) {
    			String imgPath = ApplicationCommonPaths.articlesPath+"/"+mNdfImageList.get(position);
		    	String outFile = imgPath.replace(".png", "scaled.png");
		    	File out = new File(outFile);	
		    	if (!out.exists()) {
		    		BitmapFactory.Options opt = new BitmapFactory.Options();
		    		// Reads only the dimensions; a width of 0 or less means BitmapFactory could
		    		// not parse the file.
		    		opt.inJustDecodeBounds = true;
		    		BitmapFactory.decodeFile(imgPath, opt);
		    		float imgWidth = opt.outWidth;
		    		float imgHeight = opt.outHeight;
		    		byte data[] = null;
		    		// BitmapFactory could not read the bounds: fall back to the native decoder
		    		if (imgWidth <= 0) {
		    			int[] res = new int[2];
		    			data = NativeUtils.getRawData(imgPath, res, (int)maxWidth, (int)maxHeight);
		    			imgWidth = res[0];
		    			imgHeight = res[1];
		    		}
		    		
		    		float newWidth, newHeight;
		    		float ratio = 1.0f;
		    		// Example: a 4000x3000 image on a 1280x800 display gives maxSide 1280,
		    		// newWidth 1280, delta 0.32, newHeight 960 and ratio 3.125; an image within
		    		// maxSide keeps its size and ratio 1.
		    		if (imgWidth > maxSide || imgHeight > maxSide) {
		    			float delta;
		    			if (imgWidth > imgHeight) {
		    				newWidth = maxSide;
		    				delta = newWidth / imgWidth;
		    				newHeight = delta * imgHeight;
		    			} else {
		    				newHeight = maxSide;
		    				delta = newHeight / imgHeight;
		    				newWidth = delta * imgWidth;
		    			}
		    			ratio = 1.0f / delta;
		    		} else {
		    			newWidth = imgWidth;
		    			newHeight = imgHeight;
		    		}
		
		    		BitmapFactory.Options sampleOpt = new BitmapFactory.Options();
		    		// The ratio is rounded and dropped to an even number unless it is 1: 3.125
		    		// becomes 3, then 2, so the file is decoded at 2000x1500 before the exact
		    		// scale below.
		    		int sampleSize = Math.round(ratio);
		    		if ((sampleSize != 1) && ((sampleSize % 2) != 0))
		    			sampleSize--;
		    		sampleOpt.inSampleSize = sampleSize;
		    		
		    		Bitmap tmp;
		    		if (data == null)
		    			tmp = BitmapFactory.decodeFile(imgPath, sampleOpt);
		    		else
		    			tmp = NDFThumbsAdapter.cymkToRgbBitmap(data, (int)imgWidth, (int)imgHeight);
		    		
		    		// The native route also covers a sampled decode that returns null.
		    		if (tmp == null) {
		    			int[] res = new int[2];
		    			data = NativeUtils.getRawData(imgPath, res, (int)maxWidth, (int)maxHeight);
		    			imgWidth = res[0];
		    			imgHeight = res[1];
		    			tmp = NDFThumbsAdapter.cymkToRgbBitmap(data, (int)imgWidth, (int)imgHeight);
		    		}
		    		Bitmap bm = null;
		    		if (tmp != null)
			    		{
			    			// Scaled without filtering to the computed size; the decoded source is
			    			// recycled unless createScaledBitmap returned that same bitmap.
			    			bm = Bitmap.createScaledBitmap(tmp, (int)newWidth, (int)newHeight, false);
			    			if (bm != tmp) tmp.recycle();
			    		}
		    		if (bm != null) {
		    			OutputStream os;
						try {
							File tmpOut = new File(outFile + ".tmp");
							os = new FileOutputStream(tmpOut);
							// PNG is lossless, so the quality argument does not change the output.
							bm.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, os);
							os.close();
							tmpOut.renameTo(out);
	
			    			final int pos = position; 
							mHandler.post(new Runnable() { public void run() {
				    			// Casts the context to GalleryActivity, so the adapter must be
				    			// built by one; only a finished image that is currently selected
				    			// triggers a refresh.
				    			if (pos == ((GalleryActivity) mContext).mGallery.getSelectedItemPosition())
				    				NDFImageAdapter.this.notifyDataSetChanged();
				    		}});
			    			
						} catch (FileNotFoundException e) {
							// A failed write is only logged, and the loop moves on to the next
							// entry.
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		    		}
			    }
		    	position++;
    		}
    	}
    }
}
