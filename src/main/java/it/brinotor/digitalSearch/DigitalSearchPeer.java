/*
 * Exposes one search result held in native memory through the SerializableSearch interface. It
 * stores only the pointer given to the constructor, and every accessor forwards that pointer to
 * the matching static NavFeatureInfo call. Values are therefore read from the native side at call
 * time rather than copied into Java fields.
 */
package it.brinotor.digitalSearch;

import android.graphics.Bitmap;

import it.brinotor.nativelib.NavFeatureInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Peer abstraction for accessing data owned by a native feature info object
 */
public class DigitalSearchPeer implements SerializableSearch {
    
    /**
     * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 200788015835554552L;
    
    private final long nativePointer;
    
    public DigitalSearchPeer(long pointer) {
        super();
        nativePointer = pointer;
    }
    
    @Override
    public String getName() {
        return NavFeatureInfo.getName(nativePointer);
    }
    
    @Override
    public String getUrl() {
        return NavFeatureInfo.getUrl(nativePointer);
    }

    @Override
    public String getCategory() {
        return NavFeatureInfo.getCategory(nativePointer);
    }

    @Override
    public int getCategoryID() {
        return NavFeatureInfo.getCategoryID(nativePointer);
    }

    @Override
    public int getPositionX() {
        return NavFeatureInfo.getPositionX(nativePointer);
    }

    @Override
    public int getPositionY() {
        return NavFeatureInfo.getPositionY(nativePointer);
    }

    @Override
    public boolean hasMoreDetails() {
        return NavFeatureInfo.hasMoreDetails(nativePointer);
    }

    @Override
    public float getDistance() {
        return NavFeatureInfo.getDistance(nativePointer);
    }

    @Override
    public int getUgcStatus() {
        return NavFeatureInfo.getUgcStatus(nativePointer);
    }

    @Override
    public Bitmap getIcon() {
        return NavFeatureInfo.getIcon(nativePointer);
    }

    /**
     * Unlike the single-field getters, this asks NavFeatureInfo to build a whole NavFeatureInfo
     * from the same pointer.
     */
    @Override
    public NavFeatureInfo createFullObject() {
        return NavFeatureInfo.createFullObject(nativePointer);
    }

    @Override
    public void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException {}

    @Override
    public void writeObject(ObjectOutputStream os) throws IOException {}
}
