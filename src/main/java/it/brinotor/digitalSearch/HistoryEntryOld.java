/*
 * Holds the same fields as HistoryEntry but keeps the icon as a live Bitmap. Because of that, it
 * uses private writeObject and readObject with a fixed field order and raw pixel data. The two
 * methods must read and write in exactly the same sequence.
 */
package it.brinotor.digitalSearch;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class HistoryEntryOld implements Serializable{
	private static final long serialVersionUID = -2118526723320834447L;
	public int x,y,categoryID, ugcStatus ;
	public float distance;
	public String name, category, url;
	public boolean hasMoreDetails;
	public Bitmap icon;

	@Override
	public boolean equals(Object o) {
		try{
		HistoryEntryOld tmpEntry = (HistoryEntryOld)o;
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
		return "name: "+(name!=null?name:"")+" category "+(category!=null?category:"")+" x "+x+" y "+y+" isUgc: "+(ugcStatus!=0);
	}
	
	
	/**
	 * The write order is x, y, name, distance, category, categoryID, hasMoreDetails, ugcStatus and
	 * url. Then come width, height, the config name and the pixel bytes, or a single -1 instead of
	 * width when there is no icon.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	 {
		out.writeInt(x);
		out.writeInt(y);
		out.writeObject(name);
		out.writeFloat(distance);
		out.writeObject(category);
		out.writeInt(categoryID);
		out.writeBoolean(hasMoreDetails);
		out.writeInt(ugcStatus);
		out.writeObject(url);
		if (icon != null)
		{
			Bitmap serbitmap = icon;
			Bitmap.Config config = serbitmap.getConfig();
			// A null config is copied to ARGB_8888 so that both the format name and the pixel
			// layout are defined.
			if (config == null)
			{
				config = Bitmap.Config.ARGB_8888;
				serbitmap = icon.copy(config, false);
			}
			int width = serbitmap.getWidth();
			int height = serbitmap.getHeight();
			String formatName = config.name();
			// The buffer holds rowBytes times height. For example, a 16x16 ARGB_8888 icon has 64
			// bytes per row, giving 1024 bytes.
			ByteBuffer bbuf = ByteBuffer.allocate(serbitmap.getRowBytes() * height);
	        serbitmap.copyPixelsToBuffer(bbuf);
	        out.writeInt(width);
			out.writeInt(height);
			out.writeObject(formatName);
			out.write(bbuf.array());		
		}
		else out.writeInt(-1);
	 }

	 private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	 {
	   x = in.readInt();y=in.readInt();
	   name = (String) in.readObject();
	   distance = in.readFloat();
	   category = (String) in.readObject();
	   categoryID = in.readInt();
	   hasMoreDetails = in.readBoolean();
	   ugcStatus = in.readInt();
	   url = (String)in.readObject();
	   // A negative width marks that no icon follows. In that case nothing more is read.
	   int width = in.readInt();
	   if (width<0) icon = null;
	   else {
		   int height = in.readInt();
		   String formatName = (String)in.readObject();
		   // Recreates a bitmap of the saved size and config. readFully then fills rowBytes times
		   // height bytes, and throws if the stream ends before that.
		   icon = Bitmap.createBitmap(width, height, Bitmap.Config.valueOf(formatName));
		   ByteBuffer bbuf = ByteBuffer.allocate(icon.getRowBytes() * height);
		   byte[] array = bbuf.array();
		   in.readFully(array);
		   icon.copyPixelsFromBuffer(bbuf);
	   }
	 }

}
