/*
 * Runs a Flurry analytics session for as long as this service is alive, and offers static helpers
 * that log errors, product-list views and app-tab events. startServiceIfEnabled and
 * stopServiceIfEnabled start and stop the service only when TargetCostants.FLURRY_ENABLED is set.
 * onCreate configures the agent and opens the session, and onDestroy closes it with the same
 * context. The static loggers call FlurryAgent directly and do not check whether the service is
 * running. The product logger gets its event name from ProductListType and looks the product up in
 * InAppProductsManager's map.
 */
package it.brinotor.flurry;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.target.TargetCostants;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Service that keeps a Flurry analytics session open while it is running.
 */
public class FlurryService extends Service {

    private static final String API_KEY 			= "YOUR_FLURRY_API_KEY";
    private static final String API_KEY_HD 			= "YOUR_FLURRY_API_KEY_HD";
    private static final String API_KEY_BOATING     = "YOUR_FLURRY_API_KEY_BOATING";
    private static final String API_KEY_BOATING_HD  = "YOUR_FLURRY_API_KEY_BOATING_HD";
    private static final String API_KEY_SKI         = "YOUR_FLURRY_API_KEY_SKI";

    /**
     * Passed to setContinueSessionMillis in onCreate; 10000 ms is ten seconds.
     */
    private static final long SESSION_TIMEOUT 	= 10000; // ms
    private static final boolean USE_HTTPS 		= false; // use https for sending reports
    private static final boolean SEND_LOCATION 	= true; // send location data

    private static final String TAG = "FlurryService";

    private final String BOATING_APP = "Boating";
    private final String BOATING_APP_HD = "BoatingHD";

    @Override
    public void onCreate() {
        Log.w(TAG, "onCreate()");
        super.onCreate();
        // Configure Flurry
        FlurryAgent.setUseHttps(USE_HTTPS);
        FlurryAgent.setReportLocation(SEND_LOCATION);
        // These agent options are set before onStartSession below, so they already apply to the
        // session it opens.
        FlurryAgent.setContinueSessionMillis(SESSION_TIMEOUT);
        Log.i(TAG, "Flurry Agent version: "+FlurryAgent.getAgentVersion());

        // compareTo returning 0 means equal strings. Here bundleName is "Marine_EuropeHD", which
        // equals neither BOATING_APP nor BOATING_APP_HD, so neither branch runs and the HD key is
        // used.
        String apiKey = API_KEY_HD;
        String bundleName = "Marine_EuropeHD";
        if (bundleName.compareTo(BOATING_APP)==0) {
            apiKey = API_KEY_BOATING;
        } else if (bundleName.compareTo(BOATING_APP_HD)==0) {
            apiKey = API_KEY_BOATING_HD;
        }
        // This service is the session context, and onDestroy ends the session with the same
        // object.
        FlurryAgent.onStartSession(this, apiKey);

        FlurryAgent.logEvent("Bundle name - Boating Europe HD");
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy()");
        // Ends the Flurry session started in onCreate()
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");
        // With START_NOT_STICKY, a killed process does not get this service recreated until
        // startService is called again, so no Flurry session resumes on its own.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Service does not support binding
        return null;
    }

    /**
     * Builds the text from toString plus only the top stack frame, e.g. "java.io.IOException:
     * closed\n at: Foo.read(Foo.java:12)". It reports this with the exception's class name as the
     * error id, and logs nothing if either argument is null.
     */
    public static void logException(String className, Exception exception) {
        if (className != null && exception != null) {
            String longDescription = exception.toString();
            StackTraceElement[] tracks = exception.getStackTrace();
            if (tracks != null && tracks.length > 0) {
                longDescription += "\n at: " + tracks[0].toString();
            }

            FlurryAgent.onError(exception.getClass().getName(), longDescription, className);
        }
    }

    /**
     * plType must be non-null. A productType other than "CHART" or "UPGRADE" gives a null event
     * name, which the overload below treats as nothing to log.
     */
    public static void logProductEvent(final ProductListType plType, final String productType, final int productIndex) {
        String flurryEvent = plType.getFlurryEvent(productType);
        logProductEvent(flurryEvent, productType, productIndex);
    }

    public static void logProductEvent(String flurryEvent, final String productType, final int productIndex) {
        // Logs only when Flurry is enabled, an event name exists and the products map has an entry
        // for productType.
        if (TargetCostants.FLURRY_ENABLED && (flurryEvent != null) && (InAppProductsManager.getProductsMap() != null) && InAppProductsManager.getProductsMap().containsKey(productType)) {
            Vector<InAppBillingProduct> allChart = InAppProductsManager.getProductsMap().get(productType);
            // productIndex must lie in 0..size-1 of that product's vector, or Vector.get throws
            // ArrayIndexOutOfBoundsException.
            InAppBillingProduct chart = allChart.get(productIndex);
            Map<String, String> params = new HashMap<String, String>(2);

            // Concatenating with "" turns a null product name into the text "null" rather than a
            // null map value.
            params.put("product", "" + chart.getmProduct_Name());
            params.put("position", "" + productIndex);
            FlurryAgent.logEvent(flurryEvent, params);
        }
    }

    public static void logAppEvent(final ProductListType plType, final String applicationId, boolean alwaysLogged) {
        if (TargetCostants.FLURRY_ENABLED) {
            String flurryEvent = plType.getAppFlurryEvent(alwaysLogged);
            Map<String, String> params = new HashMap<String, String>(1);
            params.put("application", applicationId);
            FlurryAgent.logEvent(flurryEvent, params);
        }
    }

    public static void startServiceIfEnabled(final Context context) {
        if(TargetCostants.FLURRY_ENABLED) {
            // Start Flurry service
            Intent startFlurryIntent = new Intent(context, FlurryService.class);
            context.startService(startFlurryIntent);
        }
    }

    public static void stopServiceIfEnabled(final Context context) {
        if(TargetCostants.FLURRY_ENABLED) {
            // Stop Flurry service
            Intent stopFlurryIntent = new Intent(context, FlurryService.class);
            context.stopService(stopFlurryIntent);
        }
    }

    public static enum ProductListType {
        HORIZONTAL {

            @Override
            public String getFlurryEvent(final String productType) {
                String flurryEvent = null;
                if ("CHART".equals(productType))
                    flurryEvent = FlurryStrings.FLURRY_SA_PRODUCTLIST_CHARTS;
                else if ("UPGRADE".equals(productType))
                    flurryEvent = FlurryStrings.FLURRY_SA_PRODUCTLIST_UPGRADES;
                return flurryEvent;
            }

        },
        VERTICAL {

            @Override
            public String getFlurryEvent(final String productType) {
                String flurryEvent = null;
                if ("CHART".equals(productType))
                    flurryEvent = FlurryStrings.FLURRY_SA_PRODUCTLIST_VERTICALCHARTS;
                else if ("UPGRADE".equals(productType))
                    flurryEvent = FlurryStrings.FLURRY_SA_PRODUCTLIST_VERTICALUPGRADES;
                return flurryEvent;
            }

        };

        public abstract String getFlurryEvent(String productType);

        /**
         * Shared by both constants, so the list orientation never changes which app or shop event
         * name is returned.
         */
        public String getAppFlurryEvent(final boolean alwaysLogged) {
            return alwaysLogged ? FlurryStrings.FLURRY_SA_PRODUCT_APP : FlurryStrings.FLURRY_SA_PRODUCT_SHOP;
        }

    }
}
