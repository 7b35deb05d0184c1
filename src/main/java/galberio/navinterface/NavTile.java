/*
 * Wraps a native tile whose public operations take a TilesType and pass its string form to native
 * code, both to uninstall tiles and to flush the coverage database.
 */
package galberio.navinterface;

import android.graphics.RectF;

import java.util.Vector;

import galberio.NativeObject;
import galberio.NavGeoPoint;

public class NavTile extends NativeObject {

	public enum TilesType {
		T08, T32, BOTH;

		@Override public String toString() {
			String ret = "";
			// BOTH matches no case, so it yields the initial string rather than a type name.
			switch (this) {
				case T08: ret = "T08"; break;
				case T32: ret = "T32"; break;
			}
			return ret;
		}
	};

	public NavTile(int width, int height) { create(width, height); }
	/**
	 * Wraps an existing peer and clears mTakeCare, as NavContext does when destruction must be
	 * called explicitly.
	 */
	NavTile(long peer) { mPeer = peer; mTakeCare = false; }

	private native void create(int width, int height);
	private native boolean uninstall(NavContext context, String type, NavGeoPoint downLeft, NavGeoPoint upRight);
	@Override protected native void free();
	public native static void setFlushCoverageDB(boolean flush);
	private native static boolean flushCoverageDB(String type);

	public static boolean flushCoverageDB(TilesType type) {
		return flushCoverageDB(type.toString());
	}

	public boolean uninstall(NavContext context, TilesType type, NavGeoPoint downLeft, NavGeoPoint upRight) {
		return uninstall(context, type.toString(), downLeft, upRight);
	}

	public native int coverage(NavGeoPoint downLeft, NavGeoPoint upRight, Vector<RectF> areas);
	
}
