/*
 * Starts the app up to its map activity, then blocks the test thread, which is the main thread, by
 * polling StubServer for crash logs every 200 ms for up to 25 s. It then checks that there is
 * exactly one report, checks its fields, and checks the stored setting that the report sender
 * changes.
 */
package it.brinotor;

import android.content.Context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.List;
import java.util.Map;

/**
 * The main thread stops answering; the app's ANR watchdog (10 s) raises the ANR, ACRA catches
 * it and the app's report sender posts it to crash_log.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class AnrCrashReportTest {

	@Test
	public void blockedMainThreadIsReportedToTheCrashLog() throws Exception {
		AppHost.startMap();
		AppHost.idleFor(1000);
		// the main thread (this one) blocks; the watchdog reports within two of its periods (or has
		// already, if a step of the start kept the main thread busy that long)
		long end = System.currentTimeMillis() + 25000;
		List<Map<String, String>> logs = AppHost.server().crashLogs();
		while (logs.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			logs = AppHost.server().crashLogs();
		}
		// Idling after the first report gives a second one time to arrive, so a count of one shows
		// the watchdog reported only once.
		AppHost.idleFor(500);
		assertEquals(1, AppHost.server().crashLogs().size());
		Map<String, String> log = logs.get(0);
		assertEquals("Android", log.get("platform"));
		assertEquals("it.brinotor.singleAppEuropeHD", log.get("PACKAGE_NAME"));
		assertEquals("1.0", log.get("APP_VERSION_NAME"));
		String trace = log.get("STACK_TRACE");
		// The trace is passed as the failure message, so a failed check shows the whole trace.
		assertTrue(trace, trace.startsWith("com.github.anrwatchdog.ANRError: Application Not Responding"));
		assertTrue(trace, trace.contains("Main Thread"));
		// the report sender also turns the route button off for the next start
		assertFalse(BrinotorApplication.getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE)
				.getBoolean("route_button_enable", true));
	}
}
