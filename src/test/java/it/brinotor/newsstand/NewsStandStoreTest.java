package it.brinotor.newsstand;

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
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/** J22: the news stand store reached from the map's menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NewsStandStoreTest {

	static View findTagged(View v, Object tag) {
		if (tag.equals(v.getTag()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findTagged(((ViewGroup) v).getChildAt(i), tag);
				if (f != null)
					return f;
			}
		return null;
	}

	@Test
	public void storeFromTheMenu() throws Exception {
		Activity map = AppHost.startMap();
		AppHost.idleFor(3000);
		Object at = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
		java.lang.reflect.Field f = at.getClass().getDeclaredField("mSystemContext");
		f.setAccessible(true);
		if (f.get(at) == null) f.set(at, ((android.content.ContextWrapper) map.getApplication()).getBaseContext());
		map.findViewById(R.id.settingsButton).performClick();
		MenuActivity menu = AppHost.follow(MenuActivity.class);
		findTagged(menu.getWindow().getDecorView(), MenuActivity.NEWSSTAND_ID).performClick();
		NewsStandActivity ns = AppHost.follow(NewsStandActivity.class);
		LibraryActivity lib = AppHost.follow(LibraryActivity.class);
		System.out.println("LIB " + lib);
		AppHost.idleFor(2000);
	}
}
