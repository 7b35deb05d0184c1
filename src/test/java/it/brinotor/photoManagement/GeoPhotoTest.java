/*
 * Drives the map's camera flow end to end. With a GPS fix set, the camera intent is answered by
 * writing a real JPEG to the Uri the app supplied, and the stored photo is then reached through
 * the settings menu, the archive and the photos search. The test renames and describes the photo,
 * checks that leaving the details with Back keeps an edited description, and finally deletes it,
 * checking the store and the list after each step. Each screen's result is handed back explicitly
 * with Steps.returnResult, from the top of the stack down.
 */
package it.brinotor.photoManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import it.brinotor.AppHost;
import it.brinotor.Steps;
import it.brinotor.SystemMediaProvider;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.digitalSearch.PhotosSearch;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/** A photo taken with the map's camera button, then edited and deleted from the archive. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class GeoPhotoTest {

	@Test
	public void photoTakenEditedAndDeleted() throws Exception {
		Activity map = AppHost.startMap();
		// Registered before the camera tap so that the app's MediaStore calls during it reach
		// SystemMediaProvider.
		Robolectric.setupContentProvider(SystemMediaProvider.class, MediaStore.AUTHORITY);
		// These coordinates are the ones the photo's position is checked against below.
		Steps.fix(map, 44.05, 9.84);
		map.findViewById(R.id.camera).performClick();
		// the camera app takes the picture into the place it was given
		Intent camera = shadowOf(map).getNextStartedActivityForResult().intent;
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The file behind EXTRA_OUTPUT must hold a picture before RESULT_OK arrives. A 640x480 RGB
		// image encoded as JPEG is enough for the non-empty file checks below.
		ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", SystemMediaProvider.file(output));
		// The result intent is empty, since the picture was delivered through the output Uri.
		shadowOf(map).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(1, Steps.stored(map, 1).size());

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		Steps.tagged(Steps.root(menu), MenuActivity.ARCHIVE_ID).performClick();
		// Row 3 is chosen by position, so reordering the favourite searches changes which search
		// opens.
		Steps.tapRow(AppHost.follow(FavouriteSearch.class), 3);
		PhotosSearch photos = AppHost.follow(PhotosSearch.class);
		GeoPhoto taken = (GeoPhoto) photos.getListView().getItemAtPosition(0);
		// placed at the boat's position, its picture and thumbnail in the photos folder
		Location boat = new Location("");
		boat.setLatitude(44.05);
		boat.setLongitude(9.84);
		// The expected point is what latLongToMm gives for the fix's coordinates. The comparison
		// is exact, with no tolerance.
		assertEquals(NavManager.latLongToMm(boat), new Point(taken.getX(), taken.getY()));
		// getPhotoPath has no extension. The full picture and the thumbnail are that path plus
		// ".jpg" and "_small.jpg", and both must be non-empty.
		assertTrue(new File(taken.getPhotoPath() + ".jpg").length() > 0);
		assertTrue(new File(taken.getPhotoPath() + "_small.jpg").length() > 0);

		((ViewGroup) photos.getListView().getChildAt(0)).getChildAt(3).performClick();
		PhotoActivity photo = AppHost.follow(PhotoActivity.class);
		photo.findViewById(R.id.titleRightButton).performClick();
		PhotoDetailsActivity details = AppHost.follow(PhotoDetailsActivity.class);
		((EditText) details.findViewById(R.id.phEditText01)).setText("Cove");
		((EditText) details.findViewById(R.id.phDescr)).setText("Clear water");
		details.findViewById(R.id.saveButton).performClick();
		// Results go down one screen at a time in stacking order: details to photo, then photo to
		// the photos search.
		Steps.returnResult(details, photo);
		Steps.returnResult(photo, photos);
		// The title "Cove" is now the only stored entry. The description is read back from storage
		// through buildGeoIconFromId with the photo's dbId.
		assertEquals(Arrays.asList("Cove"), Steps.stored(map, 1));
		assertEquals("Clear water", ((GeoPhoto) Utils.buildGeoIconFromId(map, taken.dbId)).getDescr());

		// Back keeps an edited description, as Save does
		((ViewGroup) photos.getListView().getChildAt(0)).getChildAt(3).performClick();
		photo = AppHost.follow(PhotoActivity.class);
		photo.findViewById(R.id.titleRightButton).performClick();
		details = AppHost.follow(PhotoDetailsActivity.class);
		((EditText) details.findViewById(R.id.phDescr)).setText("Sandy bottom");
		// There is no Save tap here, so pressBack alone must keep the new description, which is
		// checked from storage below.
		Steps.pressBack(details);
		Steps.returnResult(details, photo);
		assertEquals("Sandy bottom", ((GeoPhoto) Utils.buildGeoIconFromId(map, taken.dbId)).getDescr());

		((ViewGroup) photos.getListView().getChildAt(0)).getChildAt(3).performClick();
		photo = AppHost.follow(PhotoActivity.class);
		photo.findViewById(R.id.titleRightButton).performClick();
		details = AppHost.follow(PhotoDetailsActivity.class);
		details.findViewById(R.id.deleteButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the dialog's positive button posts, before the results are
		// handed back.
		shadowOf(Looper.getMainLooper()).idle();
		Steps.returnResult(details, photo);
		Steps.returnResult(photo, photos);
		assertEquals(Collections.emptyList(), Steps.stored(map, 1));
		// getCount includes footer views, so they are subtracted to count only photo rows.
		assertEquals(0, photos.getListView().getCount() - photos.getListView().getFooterViewsCount());
	}
}
