package galberio.navinterface;

import galberio.NativeObject;
import galberio.NavGeoPoint;

/**
 * This class creates a geographical rectangle, using two NavGeoPoint objects.
 */
public class NavGeoRect extends NativeObject {

	/**
	 * Empty constructor
	 */
	public NavGeoRect() { init(null, null); }
	@Override protected native void free();

	/**
	 * Creates a rectangle from the given corners
	 * 
	 * @param bottomleft
	 * @param topright
	 */
	public NavGeoRect(NavGeoPoint bottomleft, NavGeoPoint topright) { init(bottomleft, topright); }
	/**
	 * Both constructors go through this, and the empty constructor passes null for both corners.
	 */
	private native void init(NavGeoPoint bottomleft, NavGeoPoint topright);

	/**
	 * Returns the left border
	 * @return left border
	 */
	public native float getLeft();

	/**
	 * Returns the right border
	 * @return  right border
	 */
	public native float getRight();

	/**
	 * Returns the lower border
	 * @return lower border
	 */
	public native float getLower();

	/**
	 * Returns the upper border
	 * @return upper border
	 */
	public native float getUpper();

	/**
	 * Assigns to the instance the given pair of GeoPoints
	 * 
	 * @param lowerLeft
	 * @param upperRight
	 * @return {@code true} if both points are valid, {@code false} otherwise
	 */
	public native boolean set(NavGeoPoint lowerLeft, NavGeoPoint upperRight);
	/**
	 * The argument order is left, right, lower, upper, unlike intersect, which takes left, lower,
	 * right, upper.
	 */
	public native boolean set(float left, float right, float lower, float upper);

	/**
	 * Returns the coordinates of its lower left corner
	 * @return NavGeoPoint representing its lower left corner
	 */
	public NavGeoPoint getLowerLetf() { return new NavGeoPoint(getLowerLeftHandle()); }
	/**
	 * The handle refers to a native point, which a new NavGeoPoint wraps on every call.
	 */
	private native long getLowerLeftHandle();

	/**
	 * Returns the coordinates of its upper right corner
	 * @return NavGeoPoint representing its upper right corner
	 */
	public NavGeoPoint getUpperRight() { return new NavGeoPoint(getUpperRightHandle()); }
	private native long getUpperRightHandle();

	/**
	 * Makes a square centered in x,y
	 * 
	 * @param x
	 * @param y
	 */
	public void Make(float x, float y) {
		// Every geometry helper below throws at runtime, so callers must not use them.
		throw new RuntimeException("Not yet implemented");
	}

	/**
	 * Checks if there is an intersection between the NavGeoRect and the rectangle
	 * specified by the parameters
	 * 
	 * @param left
	 * @param lower
	 * @param right
	 * @param upper
	 * 
	 * @return <b>true</b> if there is an intersection <br/>
	 * 			<b>false</b> otherwise
	 */
	public boolean intersect(float left, float lower, float right, float upper) {
		throw new RuntimeException("Not yet implemented");
	}

	public boolean intersect(NavGeoRect rect) {
		throw new RuntimeException("Not yet implemented");
	}

	/**
	 * Creates the intersection between rect1 and rect2 and saves the result in
	 * the caller instance
	 * 
	 * @param rect1
	 * @param rect2
	 * 
	 * @return <b>true</b> if there is an intersection <br/>
	 * 			<b>false</b> otherwise
	 */
	public boolean intersect(NavGeoRect rect1, NavGeoRect rect2) {
		throw new RuntimeException("Not yet implemented");
	}

	/**
	 * Checks if the NavGeoRect contains the given point
	 * 
	 * @param x
	 * @param y
	 * @return <b>true</b> if containment is verified <br/>
	 * 			<b>false</b> otherwise
	 */
	public boolean contains(float x, float y) {
		// Argument order is x then y, matching left/right then lower/upper.
		throw new RuntimeException("Not yet implemented");
	}


	/**
	 * Checks if this NavGeoRect contains the specified point
	 * 
	 * @param rect
	 * @return <b>true</b> if containment is verified <br/>
	 * 			<b>false</b> otherwise
	 */
	public boolean contains(NavGeoPoint rect) {
		throw new RuntimeException("Not yet implemented");
	}

}
