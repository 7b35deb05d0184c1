package it.brinotor.myinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import it.brinotor.AppHost;
import it.brinotor.infos.InfoActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MyInfoPlaceTest {

	static View tagged(View v, Object tag) {
		if (tag.equals(v.getTag()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = tagged(((ViewGroup) v).getChildAt(i), tag);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void placeAddedBySight() throws Exception {
		Activity map = AppHost.startMap();
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		tagged(menu.getWindow().getDecorView(), MenuActivity.WEATHER_ID).performClick();
		InfoActivity info = AppHost.follow(InfoActivity.class);
		AppHost.idleFor(500);
		Activity sight = info.getLocalActivityManager().getCurrentActivity();
		System.out.println("SIGHT " + sight);
		sight.findViewById(R.id.confirmButton).performClick();
		Activity edit = AppHost.follow(MyInfoEditActivity.class);
		System.out.println("EDIT " + edit);
	}
}
