package it.brinotor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import it.brinotor.newsstand.store.StoreService;
import it.brinotor.track.TrackService;

import stubs.server.StubServer;

/**
 * The host's part of the program's start under Robolectric: the server stand-in is started and the
 * app pointed at it (targetconstants.prop), the Application is built from the manifest, the
 * launcher SplashActivity is launched and the main looper idled while its initialisation runs, and
 * the activity it opens is brought up. The app keeps its state in statics, as in a process, so a
 * JVM holds one start: surefire runs each test class in a JVM of its own, and a test class that
 * starts the app holds one test. As the system would, it runs the services the app starts
 * and creates the ones it binds (BOUND_SERVICES). Test classes using it carry
 * {@code @LazyApplication(LazyLoad.ON)}, so the setting is written before the app starts.
 */
public final class AppHost {

	private static final long START_TIMEOUT_MS = 60000;

	/** The services the host runs, one instance per class, as the system keeps them. */
	private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
	private static int sStartId;
	/** The services the app binds, each with a plain intent naming its class. */
	private static final Class<?>[] BOUND_SERVICES = {StoreService.class, TrackService.class};

	private AppHost() {
	}

	public static StubServer server() throws Exception {
		return StubServer.shared();
	}

	/** Points the app at the server stand-in and builds the Application (onCreate runs). */
	public static Application startApplication() throws Exception {
		File appDir = new File(Environment.getExternalStorageDirectory(), "Brinotor/Marine_EuropeHD");
		appDir.mkdirs();
		server().writeTargetConstants(appDir);
		sServices.clear();
		Application app = RuntimeEnvironment.getApplication();
		for (Class<?> cls : BOUND_SERVICES) {
			Intent bind = new Intent(app, cls);
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(app, cls), service(bind).get().onBind(bind));
		}
		return app;
	}

	/** Runs onStartCommand for each service the app started since the last call. */
	public static void runStartedServices(Application app) throws ClassNotFoundException {
		Intent started;
		while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
			service(started).withIntent(started).startCommand(0, ++sStartId);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		return sServices.containsKey(cls) ? (T) sServices.get(cls).get() : null;
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(Intent intent) throws ClassNotFoundException {
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		ServiceController<? extends Service> controller = sServices.get(cls);
		if (controller == null) {
			controller = Robolectric.buildService(cls, intent).create();
			sServices.put(cls, controller);
		}
		return controller;
	}

	/** Runs the start as a user's tap on the launcher would, and returns the map activity it opens. */
	public static Activity startMap() throws Exception {
		Application app = startApplication();
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = waitForStartedActivity(app);
		return Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	/** Brings up the activity the app starts next (as the system would), checking its class. */
	public static <T extends Activity> T follow(Class<T> expected) throws Exception {
		Intent next = waitForStartedActivity(RuntimeEnvironment.getApplication());
		if (!expected.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("started " + next.getComponent().getClassName() + ", expected " + expected.getName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Idles the main looper until an activity is started, while the background work runs. */
	public static Intent waitForStartedActivity(Application app) throws Exception {
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			runStartedServices(app);
			Intent next = Shadows.shadowOf(app).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(20);
		}
		throw new AssertionError("no activity started within " + START_TIMEOUT_MS + " ms");
	}

	/** Idles the main looper for the given time, letting background threads post their results. */
	public static void idleFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			runStartedServices(RuntimeEnvironment.getApplication());
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}
}
