/*
 * Adds a saved place with a wind item at the centre of the shown map extents, turns windForecast
 * on, and opens the place's widget from the Menu's weather entry into the wind overlay. The
 * overlay's arrows are read from its draw model by reflection, so PLAY's progress shows as a
 * changed arrow string. Zoom clicks and a drag, each followed by idling the main looper, move the
 * view out of the data until an alert turns the setting off. Tide and current curves are checked
 * by recording the labels their draw calls produce.
 */
package it.brinotor.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import it.brinotor.AppHost;
import it.brinotor.CommonBase;
import it.brinotor.Steps;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.MapInfos;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoItem;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.myinfo.WidgetFrameLayout;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TCBaseView;
import it.brinotor.tideAndCurrent.TideActivity;

/**
 * The wind widget of a saved place opens the wind forecast over the map: arrows of the wind
 * the forecast host (routed to the server stand-in) sends, which PLAY steps through the hours;
 * moved far out of the forecast's data, the overlay reports that no wind data is available for
 * the area and turns the forecast setting off. A tide and a current station, found by name and
 * tapped on the map, open their screens: the curve is labelled with the day's highs and lows
 * (floods and ebbs), and a day further on with other times.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class WindTideCurrentTest {

	@Test
	public void windOverlayAndStationScreens() throws Exception {
		Activity map = AppHost.startMap();
		// CommonBase's static extents give the map's current view; the place goes at its centre,
		// inside the forecast's data.
		MapInfos shown = ReflectionHelpers.getStaticField(CommonBase.class, "extents");
		Vector<MyInfoItem> items = new Vector<>();
		items.add(new MyInfoItem(MyInfoItem.INFO_WIND, null, 0));
		new MyInfosManager(map).addItem(new MyInfoDescriptor(shown.getCenterX(), shown.getCenterY(), "Portofino", items));
		// Switched on directly, so that the later check shows the overlay turned it off.
		SettingsData.getInstance(map).windForecast = true;

		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		Steps.tagged(Steps.root(menu), MenuActivity.WEATHER_ID).performClick();
		InfoActivity info = AppHost.follow(InfoActivity.class);
		// The first WidgetFrameLayout on the info tab is the saved place's widget.
		Steps.first(Steps.root(info.getLocalActivityManager().getCurrentActivity()), WidgetFrameLayout.class).performClick();
		InfoActivity windInfo = AppHost.follow(InfoActivity.class);
		Activity windMap = windInfo.getLocalActivityManager().getCurrentActivity();
		// The opened activity's intent carries the wind action.
		assertEquals("it.brinotor.myinfo.WIND_ACTION", windMap.getIntent().getAction());
		View bar = windMap.findViewById(R.id.stc);
		SeekBar hours = (SeekBar) bar.findViewById(R.id.MyWindContainerSeekBar);
		// Up to 300 polls of 100 ms for the hour bar to appear, the sign used here that the
		// forecast has loaded.
		for (int i = 0; i < 300 && hours.getVisibility() != View.VISIBLE; i++)
			AppHost.idleFor(100);
		// dark on the light bar
		assertTrue(Color.luminance(((TextView) bar.findViewById(R.id.MyWindContainerDate)).getCurrentTextColor()) < 0.5);
		WindViewController winds = Steps.first(Steps.root(windMap), WindViewController.class);
		String first = arrows(winds);
		// At least nine arrows. Each arrow ends in one space and split drops the trailing empty
		// piece, so there is one piece per arrow.
		assertTrue(first, first.split(" ").length >= 9);
		bar.findViewById(R.id.MyWindContainerPlayButton).performClick();
		// 2.5 seconds of play between the two clicks, during which the bar must advance at least
		// two hours.
		AppHost.idleFor(2500);
		bar.findViewById(R.id.MyWindContainerPlayButton).performClick();
		assertTrue(hours.getProgress() >= 2);
		// Later hours draw different arrows.
		assertNotEquals(first, arrows(winds));

		// far east, out of the forecast's data: zoomed out, dragged, zoomed in again
		for (int i = 0; i < 3; i++) {
			// Each zoom step gets 700 ms on the main looper to settle before the next.
			bar.findViewById(R.id.zoomdown).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		}
		// One time base for the whole gesture, so event times rise by 20 ms with each move.
		long t = SystemClock.uptimeMillis();
		windMap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
		for (int i = 1; i <= 10; i++)
			windMap.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 300 - i * 28, 300, 0));
		// Ten moves of 28 px from x 300 end at 20, where the UP lands.
		windMap.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 20, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		for (int i = 0; i < 3; i++) {
			bar.findViewById(R.id.zoomup).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		}
		// Time for the forecast request to fail and the alert to appear.
		AppHost.idleFor(2000);
		AlertDialog noWind = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(noWind.isShowing());
		assertEquals(map.getString(R.string.alert_wind_no_data), shadowOf(noWind).getMessage().toString());
		// The alert came with the setting turned off.
		assertFalse(SettingsData.getInstance(map).windForecast);

		for (Class<? extends Activity> screen : List.of(TideActivity.class, CurrentActivity.class)) {
			// Each station is searched by name and picked, and then the sight overlay is tapped to
			// open its screen.
			Steps.searchAndPick(map, screen == TideActivity.class ? "Porto di Cagliari" : "Passo dei Cavoli");
			map.findViewById(R.id.sightOverlay).performClick();
			Activity station = AppHost.follow(screen);
			View curve = Steps.first(Steps.root(station), TCBaseView.class);
			List<String> today = labels(curve);
			// Labels of highs are drawn over the curve's middle and labels of lows under it; both
			// must be present.
			assertTrue(today.toString(), today.stream().anyMatch(l -> l.startsWith("over ")));
			assertTrue(today.toString(), today.stream().anyMatch(l -> l.startsWith("under ")));
			// a day's drag of the curve
			curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
			// One MOVE 480 px to the left, without an UP.
			curve.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300 - 480, 50, 0));
			List<String> nextDay = labels(curve);
			assertTrue(nextDay.toString(), nextDay.stream().anyMatch(l -> l.startsWith("over ")));
			// The labels after the drag must differ from today's.
			assertNotEquals(today, nextDay);
			// Lets posted updates run before the time view's lines are counted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// the clock's time on one line beside the date
			assertEquals(1, ((TextView) station.findViewById(R.id.tcTimeView)).getLineCount());
		}
	}

	/** The overlay's arrows (direction and speed of each), as it draws them. */
	private static String arrows(WindViewController winds) {
		StringBuilder s = new StringBuilder();
		// mDrawModel is read by reflection. Null cells are skipped, and each arrow is written as
		// angle/speed, both rounded, followed by a space.
		WindViewController.WindInfo[][] model = ReflectionHelpers.getField(winds, "mDrawModel");
		for (WindViewController.WindInfo[] row : model)
			for (WindViewController.WindInfo w : row)
				if (w != null)
					s.append(Math.round(w.angle)).append('/').append(Math.round(w.speed)).append(' ');
		return s.toString();
	}

	/** The labels the curve draws, over the wave (highs, floods) or under it (lows, ebbs). */
	private static List<String> labels(View curve) {
		List<String> drawn = new ArrayList<>();
		// Draws the curve into a throwaway bitmap of its own size. The canvas's drawText records
		// each label instead of painting it, while any other drawing goes to the bitmap.
		curve.draw(new Canvas(Bitmap.createBitmap(curve.getWidth(), curve.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// A label drawn above half the view's height gets the prefix over; every other
				// label gets under.
				drawn.add((y < curve.getHeight() / 2 ? "over " : "under ") + text);
			}
		});
		return drawn;
	}
}
