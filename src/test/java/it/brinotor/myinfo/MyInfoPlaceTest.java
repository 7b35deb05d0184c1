package it.brinotor.myinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import it.brinotor.AppHost;
import it.brinotor.Steps;
import it.brinotor.infos.InfoActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/**
 * From the map's menu, Weather and Tides opens the sight on the map (no place saved yet); the
 * user confirms the sighted point, names the place and saves it, and the gallery shows it with its
 * default widgets: sunrise and sunset, and the wind, whose forecast host is out of reach here.
 * Edited again from the list, the sun's widget is removed with its close button.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MyInfoPlaceTest {

	@Test
	public void placeAddedBySightShowsInTheGallery() throws Exception {
		Activity map = AppHost.startMap();
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		Steps.tagged(Steps.root(menu), MenuActivity.WEATHER_ID).performClick();
		InfoActivity info = AppHost.follow(InfoActivity.class);
		Activity sight = info.getLocalActivityManager().getCurrentActivity();
		assertEquals("it.brinotor.myinfo.SIGTH_ACTION", sight.getIntent().getAction());

		sight.findViewById(R.id.confirmButton).performClick();
		Instrumentation system = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		system.callActivityOnPause(info);
		MyInfoEditActivity edit = AppHost.follow(MyInfoEditActivity.class);
		EditText name = edit.findViewById(R.id.NameEditText);
		assertEquals("Location 1", name.getText().toString());
		name.setText("Portofino");
		edit.findViewById(R.id.SaveButton).performClick();
		Steps.returnResult(edit, info);
		system.callActivityOnResume(info);
		AppHost.idleFor(1000);

		Activity gallery = info.getLocalActivityManager().getCurrentActivity();
		assertEquals(MyInfoGalleryActivity.class, gallery.getClass());
		assertEquals("Portofino", ((TextView) gallery.findViewById(R.id.location)).getText().toString());
		assertEquals("1/1", ((TextView) gallery.findViewById(R.id.number)).getText().toString());
		MyInfoDescriptor place = new MyInfosManager(map).getLastLocation();
		Point sighted = place.getPosition();
		assertTrue(sighted.x != 0 || sighted.y != 0);
		assertEquals(2, place.getItemsNo());

		List<WidgetFrameLayout> widgets = new ArrayList<>();
		collect(Steps.root(gallery), widgets);
		assertEquals(2, widgets.size());
		for (WidgetFrameLayout w : widgets) {
			boolean noData = w.findViewById(R.id.noDataAvailableTextView).getVisibility() == View.VISIBLE;
			// the sun's times are reckoned on the device; the wind forecast is fetched for the place
			assertFalse(noData);
		}

		// editing the place from the list: a long press lifts a widget and, once released, the
		// slots show their close buttons; the one on the sun's slot removes the sun
		info.findViewById(R.id.titleRightButton).performClick();
		MyInfoListItemsActivity list = AppHost.follow(MyInfoListItemsActivity.class);
		Steps.tapRow(list.getListView(), 0);
		MyInfoEditActivity again = AppHost.follow(MyInfoEditActivity.class);
		MyInfoContainer tiles = Steps.first(Steps.root(again), MyInfoContainer.class);
		// both slots are taken, so a row of two empty slots is added, inside the container
		Vector<View> slots = ReflectionHelpers.getField(tiles, "backgrounds");
		assertEquals(4, slots.size());
		for (View slot : slots)
			assertTrue(slot.getBottom() <= tiles.getHeight());
		WidgetFrameLayout sun = Steps.first(tiles, WidgetFrameLayout.class);
		int left = sun.getLeft(), top = sun.getTop();
		touch(tiles, left + sun.getWidth() / 2, top + sun.getHeight() / 2, 800);
		Vector<View> close = ReflectionHelpers.getField(tiles, "closeB");
		assertEquals(View.VISIBLE, close.get(sun.getItem().getPosition()).getVisibility());
		touch(tiles, left + 2, top + 2, 50);
		again.findViewById(R.id.SaveButton).performClick();
		assertEquals(1, new MyInfosManager(map).getLastLocation().getItemsNo());
	}

	private static void touch(View v, int x, int y, long hold) {
		long down = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(hold, TimeUnit.MILLISECONDS);
		v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	private static void collect(View v, List<WidgetFrameLayout> out) {
		if (v instanceof WidgetFrameLayout)
			out.add((WidgetFrameLayout) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}
}
