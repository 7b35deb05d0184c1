/*
 * Java handle for a native map point. Both constructors give it a native peer, either created
 * through init or adopted from a handle, and all reads, writes and distances go through native
 * methods.
 */
package galberio;

/**
 * A point in map coordinates (x, y), kept on the native side so it can be handed to the engine.
 */
public class NavGeoPoint extends NativeObject {

	public NavGeoPoint(float x, float y) { init(x, y); }

	/**
	 * Wraps a native point handed out by the engine (NavGeoRect corners, great circle points);
	 * the new object takes it over and releases it.
	 */
	public NavGeoPoint(long handle) { mPeer = handle; }

	private native void init(float x, float y);
	@Override protected native void free();

	public native float getX();
	public native float getY();
	public native void setCoords(float x, float y);

	/**
	 * Distance to the given point in nautical miles.
	 */
	public native float distanceTo(NavGeoPoint point);
}
