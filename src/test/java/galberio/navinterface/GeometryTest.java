/*
 * Checks the native-backed NavGeoPoint and NavGeoRect wrappers, with the engine library loaded
 * before each test. distanceTo returns nautical miles from map coordinates, and a rectangle stores
 * its sides, builds its corners from them and refuses a null corner.
 */
package galberio.navinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import galberio.EngineLibrary;
import galberio.NavGeoPoint;

/** Map points and rectangles as the engine keeps them. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GeometryTest {

	@Before
	public void loadEngine() throws Exception {
		EngineLibrary.load();
	}

	@Test
	public void distancesAreNauticalMiles() {
		// map units are Mercator metres: at the equator a minute of latitude is about 1852 of them
		NavGeoPoint a = new NavGeoPoint(0, 0);
		NavGeoPoint b = new NavGeoPoint(0, 1852);
		assertEquals(1.0, a.distanceTo(b), 0.01);
		b.setCoords(1852 * 60, 0);
		// 60 nautical miles along the equator is an x of 1852 × 60 map units, checked to within
		// half a mile.
		assertEquals(60.0, a.distanceTo(b), 0.5);
		assertEquals(1852 * 60, b.getX(), 0);
	}

	@Test
	public void aRectangleKeepsItsSidesAndHandsOutItsCorners() {
		NavGeoRect rect = new NavGeoRect(new NavGeoPoint(-10, -20), new NavGeoPoint(30, 40));
		assertEquals(-10, rect.getLeft(), 0);
		assertEquals(30, rect.getRight(), 0);
		assertEquals(-20, rect.getLower(), 0);
		assertEquals(40, rect.getUpper(), 0);
		// set takes left, right, lower, upper
		assertTrue(rect.set(1, 2, 3, 4));
		NavGeoPoint lowerLeft = rect.getLowerLetf(), upperRight = rect.getUpperRight();
		assertEquals(1, lowerLeft.getX(), 0);
		// The lower-left corner is (left, lower) = (1, 3), and the upper-right is (right, upper) =
		// (2, 4).
		assertEquals(3, lowerLeft.getY(), 0);
		assertEquals(2, upperRight.getX(), 0);
		assertEquals(4, upperRight.getY(), 0);
		// the corners are the wrappers' own: changing one leaves the rectangle as it is
		lowerLeft.setCoords(100, 100);
		assertEquals(1, rect.getLeft(), 0);
		// A null corner makes set return false and leaves the sides as they were.
		assertFalse(rect.set(new NavGeoPoint(0, 0), null));
		assertEquals(1, rect.getLeft(), 0);
	}
}
