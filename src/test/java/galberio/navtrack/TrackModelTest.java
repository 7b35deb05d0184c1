/*
 * Exercises TrackPoint and Track against the native engine, loaded before each test, and a
 * temporary folder removed after it. It covers point time rounding, ordering and serialization; a
 * track stored to a file and reopened, where a pause starts a new segment; opening a missing file;
 * and the per-segment query of points inside a rectangle.
 */
package galberio.navtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import galberio.EngineLibrary;

/** The recorded track model: its points, the segments a pause makes, and the points shown in a view. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TrackModelTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void loadEngine() throws Exception {
		EngineLibrary.load();
	}

	/** A fix at second s of the recording, with s seconds of recording behind it. */
	private static TrackPoint fix(int x, int y, long start, int s, long elapsed) {
		// Time is start plus s seconds; the speed of 2.5 and GPS error of 5 are the values the
		// assertions read back.
		return new TrackPoint(x, y, 0, start + s * 1000L, 0, 2.5, 90, 5, TrackPoint.DEFAULT_FLAGS, elapsed);
	}

	@Test
	public void pointsKeepWholeSecondsAndOrderByTimeThenPosition() throws Exception {
		TrackPoint p = new TrackPoint(5, 6, 7, 1234567L);
		// Time is cut down to whole seconds: 1234567 ms becomes 1234000.
		assertEquals(1234000L, p.getTime());
		assertTrue(new TrackPoint(9, 9, 0, 1000).compareTo(new TrackPoint(1, 1, 0, 2000)) < 0);
		// Both times cut down to 1000, so position decides: y 2 against y 1 orders this point
		// later.
		assertTrue(new TrackPoint(1, 2, 0, 1000).compareTo(new TrackPoint(1, 1, 0, 1500)) > 0);
		// Against a plain Point3D, position alone orders (1, 2) before (1, 3).
		assertTrue(new TrackPoint(1, 2, 0, 1000).compareTo(new Point3D(1, 3, 0)) < 0);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(fix(10, 20, 3000, 0, 4));
		}
		TrackPoint read = (TrackPoint) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(0, read.compareTo(fix(10, 20, 3000, 0, 4)));
		assertEquals(2.5, read.getSpeed(), 0);
		assertEquals(5, read.getGpsError());
		assertEquals(TrackPoint.DEFAULT_FLAGS, read.getValidationFlags());
		assertEquals(4, read.getElapsedSeconds());
		// the bearing is not kept
		assertEquals(0, read.getBearing(), 0);
	}

	@Test
	public void aStoredTrackIsReadBackWithItsPauseAsANewSegment() throws Exception {
		File file = new File(folder.getRoot(), "navtrack.dat");
		// This constructor creates the file at once.
		Track track = new Track(file.getPath(), 5, false);
		assertTrue(file.exists());
		long start = 1700000000000L;
		// two fixes, a 60 s pause, two more
		assertTrue(track.insertPoint(fix(100, 100, start, 0, 0), true));
		assertTrue(track.insertPoint(fix(110, 100, start, 2, 2), true));
		// Wall time jumps from second 2 to second 64 while elapsed seconds go only from 2 to 4;
		// that gap is the pause expected to open the second segment.
		assertTrue(track.insertPoint(fix(200, 100, start, 64, 4), true));
		assertTrue(track.insertPoint(fix(210, 100, start, 66, 6), true));

		// The one-argument constructor reopens the stored file, so every count below comes from
		// storage.
		Track read = new Track(file.getPath());
		assertEquals(4, read.getPointCount());
		assertEquals(2, read.getSegmentCount());
		assertEquals(4000, read.getElapsedTime());
		Vector<TrackSegment> segments = new Vector<TrackSegment>();
		read.retrieveTrack(segments);
		assertEquals(2, segments.size());
		// The second segment's first point carries the after-pause mark and the stored speed.
		TrackPoint resumed = segments.get(1).getPointsInsideSegment().get(0);
		assertTrue(resumed.isAfterPause());
		assertEquals(200, resumed.getX());
		assertEquals(2.5, resumed.getSpeed(), 0);
		TrackPoint first = new TrackPoint(0, 0, 0, 0), last = new TrackPoint(0, 0, 0, 0);
		read.getFirstAndLast(first, last);
		assertEquals(start, first.getTime());
		assertEquals(210, last.getX());
	}

	@Test
	public void aTrackNotOnStorageCannotBeOpened() {
		try {
			new Track(new File(folder.getRoot(), "gone.dat").getPath());
			throw new AssertionError("opened");
		} catch (Track.TrackCreateException expected) {
			assertFalse(new File(folder.getRoot(), "gone.dat").exists());
		}
	}

	@Test
	public void pointsInsideAViewComeAsLinesPerSegmentWithTheirNeighbours() throws Exception {
		Track track = new Track(new File(folder.getRoot(), "t.dat").getPath(), 5, false);
		long start = 1700000000000L;
		int[] xs = {0, 10, 20, 30, 40};
		// Five points two seconds apart at x 0 to 40, then x 15 at second 100 with only two more
		// elapsed seconds, which starts a second segment.
		for (int i = 0; i < xs.length; i++)
			track.insertPoint(fix(xs[i], 0, start, 2 * i, 2 * i), false);
		track.insertPoint(fix(15, 0, start, 100, 10), false);
		Vector<Vector<Vector<Point3D>>> inside = new Vector<Vector<Vector<Point3D>>>();
		// corners in either order
		track.getPointsInsideRect(new Point3D(33, 5, 0), new Point3D(12, -5, 0), 0, inside);
		// One entry per segment. The corners span x 12 to 33, which holds 20 and 30; the line adds
		// one neighbour on each side, giving 10, 20, 30, 40. The second segment's single point at
		// 15 comes as a line of one.
		assertEquals(2, inside.size());
		Vector<Point3D> line = inside.get(0).get(0);
		assertEquals(4, line.size());
		assertEquals(10, line.get(0).getX());
		assertEquals(40, line.get(3).getX());
		assertEquals(1, inside.get(1).get(0).size());
	}
}
