/*
 * Exposes a HistoryEntry through the SerializableSearch interface. Each getter forwards to a field
 * of the wrapped entry. The writeObject and readObject methods have empty bodies, and
 * createFullObject returns null.
 */
package it.brinotor.digitalSearch;

import android.graphics.Bitmap;

import it.brinotor.nativelib.NavFeatureInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class HistoryPeer implements SerializableSearch
{

	/**
	 * The getters read this entry at call time, so later changes to its fields show through.
	 */
	private HistoryEntry entry;
	public HistoryPeer(HistoryEntry entry) {
		this.entry = entry;
	}
	private static final long serialVersionUID = 8969922931446884898L;

	public String getName() {return entry.name;}
	public String getUrl() {return entry.url;}
	public String getCategory() {return entry.category;}
	public int getCategoryID() {return entry.categoryID;}
	public int getPositionX() {return entry.x;}
	public int getPositionY() {return entry.y;}
	public boolean hasMoreDetails() {return entry.hasMoreDetails;}
	public float getDistance() {return entry.distance;}
	public int getUgcStatus() {return entry.ugcStatus;}
	public void writeObject(ObjectOutputStream out) throws IOException {}
	public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {}
	public NavFeatureInfo createFullObject() {return null;}
	/**
	 * Decodes the entry's PNG buffer on each call, and returns null when the entry has no buffer.
	 */
	public Bitmap getIcon() {return entry.getBitmap();}

}
