/*
 * Records one search history entry so that default Java serialization can store it. The icon is
 * kept as PNG bytes rather than as a Bitmap and is decoded again on request. Two entries are equal
 * when their name, category, x and y match.
 */
package it.brinotor.digitalSearch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class HistoryEntry implements Serializable{
	/**
	 * Uses the same value as HistoryEntryOld.
	 */
	private static final long serialVersionUID = -2118526723320834447L;
	public int x,y,categoryID, ugcStatus ;
	public float distance;
	public String name, category, url;
	public boolean hasMoreDetails;
	public byte[] buffer;
	
	/**
	 * A null bitmap, or a compression that fails, leaves buffer null, so getBitmap returns null.
	 */
	public void setBitmap(Bitmap bitmap)
	{
		buffer = null;
		if (bitmap != null)
		{	
			Bitmap serbitmap = bitmap;
			Bitmap.Config config = serbitmap.getConfig();
			if (config == null)
			{
				config = Bitmap.Config.ARGB_8888;
				bitmap.copy(config, false);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			boolean done = bitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
			if (done)
				buffer = stream.toByteArray();
		}		
	}
	
	public Bitmap getBitmap()
	{
		
		// Each call decodes a new Bitmap from the stored bytes.
		return buffer == null ? null:BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
	}

	@Override
	public boolean equals(Object o) {
		// Passing null, or an object of another class, returns false.
		try{
		HistoryEntry tmpEntry = (HistoryEntry)o;
		if (tmpEntry==null) return false;
		boolean nametest = tmpEntry.name.equals(name);
		boolean categoryTest = tmpEntry.category.equals(category);
		boolean positiontest = (tmpEntry.x==x && tmpEntry.y==y);
		return (nametest && categoryTest && positiontest);
		}catch (ClassCastException e) {
			return false;
		}
	}

	public String toString() {
		// Null strings are printed as empty. A nonzero ugcStatus is shown as true.
		return "name: "+(name!=null?name:"")+" category "+(category!=null?category:"")+" x "+x+" y "+y+" isUgc: "+(ugcStatus!=0);
	}
}
