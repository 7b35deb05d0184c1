/*
 * Adds a marker through the map's sight overlay, the quick info page and the add marker page, then
 * renames it and deletes it from the archive's marker list. Steps.returnResult is called page by
 * page in the reverse of the order the pages were opened. Steps.stored(map, 0) reads the stored
 * names after each step, so the list shown and the storage are checked to agree.
 */
package it.brinotor.digitalSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.Arrays;
import java.util.Collections;

import it.brinotor.AppHost;
import it.brinotor.Steps;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/** A marker added at the map's sight, then renamed and deleted from the archive's marker list. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class FavouritesArchiveTest {

	@Test
	public void markerAddedRenamedAndDeleted() throws Exception {
		Activity map = AppHost.startMap();
		map.findViewById(R.id.sightOverlay).performClick();
		QuickInfoActivity qi = AppHost.follow(QuickInfoActivity.class);
		Steps.text(Steps.root(qi), qi.getString(R.string.add_marker)).performClick();
		AddMarkerActivity add = AppHost.follow(AddMarkerActivity.class);
		Steps.first(Steps.root(add), EditText.class).setText("Anchorage");
		Steps.text(Steps.root(add), add.getString(R.string.done)).performClick();
		Steps.returnResult(add, qi);
		Steps.returnResult(qi, map);
		assertEquals(Arrays.asList("Anchorage"), Steps.stored(map, 0));

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		Steps.tagged(Steps.root(menu), MenuActivity.ARCHIVE_ID).performClick();
		// Row 2 of the archive page opens the marker list.
		Steps.tapRow(AppHost.follow(FavouriteSearch.class), 2);
		MarkersSearch markers = AppHost.follow(MarkersSearch.class);
		// The footer rows are subtracted, so only marker rows are counted.
		assertEquals(1, markers.getListView().getCount() - markers.getListView().getFooterViewsCount());
		// the row's detail arrow opens the marker
		((ViewGroup) markers.getListView().getChildAt(0)).getChildAt(3).performClick();
		add = AppHost.follow(AddMarkerActivity.class);
		Steps.first(Steps.root(add), EditText.class).setText("Anchorage West");
		Steps.text(Steps.root(add), add.getString(R.string.done)).performClick();
		Steps.returnResult(add, markers);
		assertNotNull(Steps.text(markers.getListView(), "Anchorage West"));
		assertEquals(Arrays.asList("Anchorage West"), Steps.stored(map, 0));

		// The first row's checkbox marks the marker for the delete button.
		Steps.first(markers.getListView().getChildAt(0), CheckBox.class).performClick();
		markers.findViewById(R.id.deleteFavoritesButton).performClick();
		assertEquals(0, markers.getListView().getCount() - markers.getListView().getFooterViewsCount());
		assertEquals(Collections.emptyList(), Steps.stored(map, 0));
	}
}
