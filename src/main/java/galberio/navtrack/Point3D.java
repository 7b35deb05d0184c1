/*
 * Immutable integer point with lexicographic ordering, fit for sorted collections.
 */
package galberio.navtrack;

import java.io.Serializable;

/**
 * A point in map coordinates with a height; points are ordered by x, then y, then z.
 */
public class Point3D implements Comparable<Point3D>, Serializable {

	private int x;
	private int y;
	private int z;

	public Point3D(int aX, int aY, int aZ) {
		x = aX;
		y = aY;
		z = aZ;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getZ() {
		return z;
	}

	@Override
	public int compareTo(Point3D another) {
		// Example: (1,5,0) sorts before (2,0,0) because x decides first; y and z only break ties.
		if (x != another.x)
			return Integer.compare(x, another.x);
		if (y != another.y)
			return Integer.compare(y, another.y);
		return Integer.compare(z, another.z);
	}
}
