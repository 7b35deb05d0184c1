package it.brinotor.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import it.brinotor.AppHost;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.Steps;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.MapInfos;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/**
 * The wind widget keeps its place's forecast in the file the location list deletes with the place
 * (named by the place's map position): a current forecast there is shown without fetching it
 * again, and deleting the place in the list deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class PlaceWindForecastTest {

	@Test
	public void forecastKeptPerPlaceIsReusedAndDeletedWithThePlace() throws Exception {
		Activity map = AppHost.startMap();
		MapInfos shown = ReflectionHelpers.getStaticField(CommonBase.class, "extents");
		int x = shown.getCenterX(), y = shown.getCenterY();
		Vector<MyInfoItem> items = new Vector<>();
		items.add(new MyInfoItem(MyInfoItem.INFO_WIND, null, 0));
		new MyInfosManager(map).addItem(new MyInfoDescriptor(x, y, "Portofino", items));
		File forecast = new File(ApplicationCommonPaths.appPath + "/gribdata/singlegrib", x + "_" + y);
		forecast.getParentFile().mkdirs();
		Files.write(forecast.toPath(), new byte[] {'G', 'R', 'I', 'B'});

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		Steps.tagged(Steps.root(menu), MenuActivity.WEATHER_ID).performClick();
		InfoActivity info = AppHost.follow(InfoActivity.class);
		assertEquals(MyInfoGalleryActivity.class, info.getLocalActivityManager().getCurrentActivity().getClass());
		AppHost.idleFor(1000);
		assertTrue(ShadowLog.getLogsForTag("WidgetFrameLayout").isEmpty());

		info.findViewById(R.id.titleRightButton).performClick();
		MyInfoListItemsActivity list = AppHost.follow(MyInfoListItemsActivity.class);
		View row = list.getListView().getChildAt(0);
		row.findViewById(R.id.deleteGrabbableItem).performClick();
		row.findViewById(R.id.confirmDeleteItem).performClick();
		assertFalse(forecast.exists());
	}
}
