/*
 * Builds the whole app start inside one JVM. startApplication prepares name lookup, the network
 * route, storage and the Robolectric shadows, then creates the Application. startMap sets up
 * SplashActivity and keeps idling the main looper and running started services until an activity
 * intent appears, which it then sets up. Services are kept one controller per class in sServices,
 * created on first start or bind and reused afterwards.
 */
package it.brinotor;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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

	/**
	 * Real time, not looper time: waitForStartedActivity gives up after this many wall-clock
	 * milliseconds.
	 */
	private static final long START_TIMEOUT_MS = 60000;
	/** The wind forecast's host (WindModel, MyInfoWindUtils). */
	private static final String FORECAST_HOST = "nomads.ncep.noaa.gov";

	/** The services the host runs, one instance per class, as the system keeps them. */
	private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
	/**
	 * Start ids passed to onStartCommand, counting up from 1 across all services.
	 */
	private static int sStartId;
	/** The services the app binds, each with a plain intent naming its class. */
	private static final Class<?>[] BOUND_SERVICES = {StoreService.class, TrackService.class};

	private AppHost() {
	}

	public static StubServer server() throws Exception {
		return StubServer.shared();
	}

	/**
	 * Host names resolve from a hosts file naming only this machine, so no run reaches an outside
	 * host the code names: the lookup fails as on a device offline. The server stand-in is
	 * addressed by number; the wind forecast's host is named at this machine, for the network's
	 * route to it (routeForecastHost). Set before the JVM's first name lookup.
	 */
	private static void onlyThisMachine() throws IOException {
		// An existing setting, from an earlier call or the command line, is kept as it is.
		if (System.getProperty("jdk.net.hosts.file") != null)
			return;
		File hosts = File.createTempFile("hosts", "");
		hosts.deleteOnExit();
		Files.write(hosts.toPath(), ("127.0.0.1 localhost\n127.0.0.1 " + FORECAST_HOST + "\n").getBytes(StandardCharsets.US_ASCII));
		System.setProperty("jdk.net.hosts.file", hosts.getPath());
	}

	/**
	 * The network's route to the wind forecast's host, as a device's network with a proxy for it
	 * would: the JVM's proxy selector sends that host's connections (and only those) to a SOCKS
	 * relay, which passes them on to the server stand-in, whose GfsFilter answers the requests.
	 * SOCKS because the app's Apache HttpClient opens plain sockets and takes no HTTP proxy from
	 * the JVM; its sockets, as every socket, ask the proxy selector.
	 */
	private static synchronized void routeForecastHost() throws Exception {
		ProxySelector previous = ProxySelector.getDefault();
		// Installs once: a second call finds its own selector and returns, so one relay serves the
		// whole JVM.
		if (previous instanceof ForecastRoute)
			return;
		// Port 0 takes any free port, bound to loopback only; the selector learns that port from
		// getLocalSocketAddress.
		ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Every relayed connection goes to StubServer's port, whatever port the app asked for.
		int target = URI.create(server().baseUrl()).getPort();
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = relay.accept();
					Thread t = new Thread(() -> socks(client, target), "ForecastRoute");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// The loop ends when accept throws, as when the relay socket closes.
					return;
				}
			}
		}, "ForecastRoute");
		// Daemon threads let the JVM exit while the relay is still listening.
		accept.setDaemon(true);
		accept.start();
		ProxySelector.setDefault(new ForecastRoute(previous, new Proxy(Proxy.Type.SOCKS, relay.getLocalSocketAddress())));
	}

	private static final class ForecastRoute extends ProxySelector {
		private final ProxySelector previous;
		private final Proxy socks;

		ForecastRoute(ProxySelector previous, Proxy socks) {
			this.previous = previous;
			this.socks = socks;
		}

		@Override
		public List<Proxy> select(URI uri) {
			if (FORECAST_HOST.equalsIgnoreCase(uri.getHost()))
				return List.of(socks);
			// Other hosts go to the previous selector, or go direct when there was none.
			return previous != null ? previous.select(uri) : List.of(Proxy.NO_PROXY);
		}

		/**
		 * Failures are not passed on to the previous selector.
		 */
		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException e) {
		}
	}

	/** One SOCKS 5 connection (RFC 1928, no authentication, CONNECT), joined to the server stand-in. */
	private static void socks(Socket client, int target) {
		// Both sockets close when the method returns, which happens only after both directions of
		// the copy have ended.
		try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), target)) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			// The greeting is a version byte, a count and that many method bytes; all are read and
			// ignored before the fixed reply.
			in.readUnsignedByte();
			in.skipNBytes(in.readUnsignedByte()); // the methods offered
			out.write(new byte[] {5, 0});
			in.skipNBytes(3); // version, CONNECT, reserved
			int type = in.readUnsignedByte();
			// Address type 1 has 4 bytes, type 4 has 16, and any other is length-prefixed; two
			// port bytes follow. The requested address is skipped, so the target is always
			// StubServer.
			in.skipNBytes((type == 1 ? 4 : type == 4 ? 16 : in.readUnsignedByte()) + 2); // address, port
			out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
			// Server-to-client copying runs on its own thread and client-to-server on this one.
			// Each half-closes its output at end of stream, so the far side sees the end.
			Thread back = new Thread(() -> {
				try {
					server.getInputStream().transferTo(out);
					c.shutdownOutput();
				} catch (IOException e) {
					// the connection closed
				}
			}, "ForecastRoute");
			back.setDaemon(true);
			back.start();
			in.transferTo(server.getOutputStream());
			server.shutdownOutput();
			// Joining keeps the sockets open until the reply has been copied in full.
			back.join();
		} catch (IOException | InterruptedException e) {
			// the connection closed
		}
	}

	/** Points the app at the server stand-in and builds the Application (onCreate runs). */
	public static Application startApplication() throws Exception {
		// Name lookup and the proxy route are set before anything in the app can resolve a host,
		// and the SAX factory before it parses any XML.
		onlyThisMachine();
		routeForecastHost();
		AndroidSaxParserFactory.install();
		File appDir = new File(Environment.getExternalStorageDirectory(), "Brinotor/Marine_EuropeHD");
		appDir.mkdirs();
		// the shared storage's Android folder, which a device has (the trial counters file is in it)
		new File(Environment.getExternalStorageDirectory(), "Android").mkdirs();
		// a device's shared storage is mounted (Robolectric's default state is "removed")
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The directory exists before writeTargetConstants is given it.
		server().writeTargetConstants(appDir);
		// Controllers from an earlier start in this JVM are dropped.
		sServices.clear();
		// the platform's handler of uncaught exceptions, which the app's crash reporter (ACRA)
		// hands each crash on to once reported; a JVM has none, and ACRA would report its own NPE
		if (Thread.getDefaultUncaughtExceptionHandler() == null)
			Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
				System.err.print("Exception in thread \"" + t.getName() + "\" ");
				e.printStackTrace();
			});
		// With the application loaded lazily, this is where it is created and its onCreate runs,
		// after the settings above.
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's android.os.Build carries an instance field, on which the build constants'
		// collector of the app's crash reporter (ACRA 4.5) fails and the report loses its later
		// fields (version name, model, date): the host leaves that one field out of the report
		List<ReportField> fields = new ArrayList<>(Arrays.asList(ACRAConstants.DEFAULT_REPORT_FIELDS));
		fields.remove(ReportField.BUILD);
		ACRA.getConfig().setCustomReportContent(fields.toArray(new ReportField[0]));
		allowEmbeddedActivities();
		// as on a device, unbinding a service does not call the connection's onServiceDisconnected
		Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Each bound service is created now and its onBind binder registered for the plain intent,
		// so the app's bindService gets that component and binder without a real bind.
		for (Class<?> cls : BOUND_SERVICES) {
			Intent bind = new Intent(app, cls);
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName(app, cls), service(bind).get().onBind(bind));
		}
		return app;
	}

	/**
	 * LocalActivityManager (ActivityGroup tabs) starts its children through
	 * ActivityThread.startActivityNow, which on SDK 35 asks the system context (null under
	 * Robolectric) whether the intent is an SDK-sandbox one; no app intent is, so the flag of that
	 * check is turned off, as on a device without the sandbox feature.
	 */
	private static void allowEmbeddedActivities() throws ReflectiveOperationException {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// The static FEATURE_FLAGS field is replaced through reflection; setAccessible opens it
		// first.
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		field.set(null, flags);
	}

	/** Runs onStartCommand for each service the app started since the last call. */
	public static void runStartedServices(Application app) throws ClassNotFoundException {
		Intent started;
		// Drains the queue of started-service intents. Each goes to the one controller for its
		// class, created on first use, with the next start id and flags 0.
		while ((started = Shadows.shadowOf(app).getNextStartedService()) != null) {
			service(started).withIntent(started).startCommand(0, ++sStartId);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> cls) {
		// Null for a class not started or bound since the last startApplication.
		return sServices.containsKey(cls) ? (T) sServices.get(cls).get() : null;
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> service(Intent intent) throws ClassNotFoundException {
		// The intent must name its component explicitly; the class is loaded from that name.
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
		// setup takes SplashActivity through create, start and resume; its initialisation then
		// runs while waitForStartedActivity idles.
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		Intent next = waitForStartedActivity(app);
		return Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	/** Brings up the activity the app starts next (as the system would), checking its class. */
	public static <T extends Activity> T follow(Class<T> expected) throws Exception {
		Intent next = waitForStartedActivity(RuntimeEnvironment.getApplication());
		// A mismatch fails with both class names rather than bringing up the wrong activity.
		if (!expected.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("started " + next.getComponent().getClassName() + ", expected " + expected.getName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** Idles the main looper until an activity is started, while the background work runs. */
	public static Intent waitForStartedActivity(Application app) throws Exception {
		long end = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (System.currentTimeMillis() < end) {
			// Each round runs the main looper's due tasks, then the services started meanwhile,
			// then checks for an activity. The 20 ms sleep lets background threads post work for
			// the next round.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			runStartedServices(app);
			Intent next = Shadows.shadowOf(app).getNextStartedActivity();
			// Only the next started activity is taken; any later ones stay queued for follow.
			if (next != null)
				return next;
			Thread.sleep(20);
		}
		throw new AssertionError("no activity started within " + START_TIMEOUT_MS + " ms");
	}

	/** Idles the main looper for the given time, letting background threads post their results. */
	public static void idleFor(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The do-while runs at least one round, even for 0 ms.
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
