package it.brinotor.track;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import it.brinotor.AppHost;
import it.brinotor.resources.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TrackRecordingTest {

	static void clickAction(Activity a, int textId) {
		Dialog d = ShadowDialog.getLatestDialog();
		ViewGroup actions = d.findViewById(R.id.actions);
		String text = a.getString(textId);
		for (int i = 0; i < actions.getChildCount(); i++)
			if (text.equals(((Button) actions.getChildAt(i)).getText().toString())) {
				actions.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no action " + text);
	}

	static void fix(LocationManager lm, double lat, double lon, long t) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setSpeed(2);
		l.setTime(t);
		shadowOf(lm).simulateLocation(l);
	}

	@Test
	public void trackRecordedAndSaved() throws Exception {
		Activity map = AppHost.startMap();
		LocationManager lm = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
		long t = System.currentTimeMillis();
		fix(lm, 45.0, 13.0, t);
		AppHost.idleFor(300);
		map.findViewById(R.id.trackButton).performClick();
		AppHost.idleFor(300);
		clickAction(map, R.string.new_track);
		AppHost.idleFor(300);
		for (int i = 1; i <= 4; i++) {
			fix(lm, 45.0 + i * 0.0001, 13.0, t + i * 2000);
			AppHost.idleFor(100);
		}
		TrackService service = AppHost.service(TrackService.class);
		System.out.println("POINTS " + service.getSkiTrack().getTrack().getTrack().getPointCount());
		map.findViewById(R.id.trackButton).performClick();
		AppHost.idleFor(300);
		clickAction(map, R.string.save_track);
		AppHost.idleFor(500);
	}
}
