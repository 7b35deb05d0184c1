package it.brinotor.map;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;

import it.brinotor.AppHost;
import it.brinotor.MainActivity;
import it.brinotor.resources.R;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class MapPanZoomTest {

	@Test
	public void zoomButtons() throws Exception {
		Activity map = AppHost.startMap();
		AppHost.idleFor(500);
		NMainView main = ((MainActivity) map).getBase().getMainView();
		TextView scale = (TextView) map.findViewById(R.id.scaleText);
		System.out.println("JOBA mpp " + main.getMapInfos().metersPerPixel + " scale " + scale.getText() + " w=" + main.getMapInfos().getWest() + " e=" + main.getMapInfos().getEast());
		map.findViewById(R.id.zoomup).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		AppHost.idleFor(500);
		System.out.println("JOBA mpp " + main.getMapInfos().metersPerPixel + " scale " + scale.getText() + " w=" + main.getMapInfos().getWest() + " e=" + main.getMapInfos().getEast());
		map.findViewById(R.id.zoomdown).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		AppHost.idleFor(500);
		System.out.println("JOBA mpp " + main.getMapInfos().metersPerPixel + " scale " + scale.getText() + " w=" + main.getMapInfos().getWest() + " e=" + main.getMapInfos().getEast());
	}
}
