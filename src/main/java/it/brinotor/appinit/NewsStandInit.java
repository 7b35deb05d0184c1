package it.brinotor.appinit;

import android.content.Context;
import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.net.IConnectionAvailabilityListener;
import it.brinotor.net.IConnectionManager;
import it.brinotor.newsstand.store.NewsStandInitializer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class initializes NewsStand National articles.<br>
 *
 * <p>To initialize a NewsStand National instance, simply instantiates this class and then
 * forget about it. The work will be done asynchronously in background, regardless
 * you're ready or not for the result. If you want to be notified, and maybe do something,
 * provide this class a {@link Listener}.</p>
 *
 * <p>The working thread will wake up immediately. A {@link IConnectionAvailabilityListener}
 * is registered to start it again whenever a connection becomes available, and on errors
 * the installation is retried after one minute if the network is connected.</p>
 *
 */
public class NewsStandInit {

    private static final String TAG = NewsStandInit.class.getSimpleName();

    private Context context;
    @SuppressWarnings("FieldCanBeLocal")
    private NewsStandInitializer.OnInitDoneListener listener = null;

    /**
     * True while an initialization is in progress.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * This listener will be notified about connection availability.
     */
    private final IConnectionAvailabilityListener connectivityListener = new IConnectionAvailabilityListener() {
        @Override
        public void onConnectionLost() {
        }

        @Override
        public void onConnectionAvailable() {
            checkAndStart();
        }
    };

    /**
     * This runnable is actually the worker in charge
     * of making calls to {@link NewsStandInitializer} to complete initialization.
     *
     */
    private final Runnable initializer = new Runnable() {
        @Override
        public void run() {
            // Each run makes a new initializer. checkAndStart lets only one run at a time.
            new NewsStandInitializer(context, initializerListener);
        }
    };

    /**
     * This one is the listener that the {@link #initializer}
     * uses to notify about progress.
     */
    private final NewsStandInitializer.OnInitDoneListener initializerListener = new NewsStandInitializer.OnInitDoneListener() {
        @Override
        public void onInitDone() {
            running.set(false);
            // After success it stops listening, so later reconnects don't start the install again.
            connectionManager.removeConnectionAvailabilityListener(connectivityListener);
            if (listener != null) {
                listener.onInitDone();
            }
        }

        @Override
        public void onArticleDownloaded(final int number, final int size) {
            Log.i(TAG, "Article " + number + " downloaded");
            if (listener != null) {
                listener.onArticleDownloaded(number, size);
            }
        }

        @Override
        public void onError() {
            // It retries only while connected. A retry while offline is left to
            // onConnectionAvailable.
            running.set(false);
            if (connectionManager.isActiveNetworkConnected()) {
                final Timer timer = new Timer("NewsStand initialization timer", true);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        checkAndStart();
                        timer.cancel();
                    }
                };
                // 60,000 ms is one minute. Each error makes a new daemon Timer thread that is
                // cancelled after its task runs.
                timer.schedule(timerTask, 1000 * 60);
            }
            if (listener != null) {
                listener.onError();
            }
        }
    };

    /**
     * This is set at field initialization, before the constructor body runs, so the constructors
     * can use it.
     */
    private IConnectionManager connectionManager = BrinotorApplication.getConnectionManager();

    /**
     * Creates a {@link NewsStandInit} object and immediately
     * starts the installation.<br>
     *
     * @param context context of the application.
     */
    public NewsStandInit(Context context) {
        connectionManager.addConnectionAvailabilityListener(connectivityListener);
        // Only the application context is kept, so the background threads don't hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        checkAndStart();
    }

    /**
     * Creates a {@link NewsStandInit} object and immediately
     * starts the installation.<br/>
     * The specified {@link NewsStandInitializer.OnInitDoneListener} will be notified about
     * downloaded articles and installation finished. In case of errors, its onError()
     * callback method will be invoked.
     *
     * @param context  context of the application.
     * @param listener listener for {@link NewsStandInit} actions.
     */
    public NewsStandInit(Context context, NewsStandInitializer.OnInitDoneListener listener) {
        connectionManager.addConnectionAvailabilityListener(connectivityListener);
        this.context = context.getApplicationContext();
        this.listener = listener;
        checkAndStart();
    }

    private void checkAndStart() {

        // The same flag NewsStandAsyncTask checks. Once it is set, neither the start nor the
        // reconnect handler spawns a worker.
        boolean preinstalledArticle = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean("preinstalled_article", false);
        if (!preinstalledArticle && running.compareAndSet(false, true)) {
            Thread t = new Thread(initializer, "NewsStandInitializer thread");
            t.start();
        }
    }

    /**
     * This interface is used by {@link NewsStandInit} to give callbacks about
     * installation.
     *
     */
    public interface Listener extends NewsStandInitializer.OnInitDoneListener {
        /**
         * called when {@link NewsStandInit} object starts installing articles.<br/>
         */
        void onInitStart();
    }
}
