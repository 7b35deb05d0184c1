package it.brinotor;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import com.androidplot.xy.XYStepMode;
import com.flurry.android.FlurryAgent;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.widgets.TitleBarHandler;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavRegionsFilter;
import galberio.navtrack.TrackPoint;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener,
GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener,
NavBasemapsDownloader.onDownloadBasemapListener {

	protected NMainView mNMainView;
	protected NMapView mapview;
	protected NOverlayView overlayView;

	private TitleBarHandler handler;
	private ChartSelectorHandler chartSelectorHandler;	
	static protected MapInfos extents;	//extents of the map in the visualized area
	private boolean playbackMode = false; 
	private boolean MYINFO_SIGHT = false;
	int t;


	private String mLatestRegionPurchased; //to track the specific last region we just started downloading/purchasing
	public SettingsData settingsData;

	protected Activity mActivity;
	private boolean mIsBasemapDownloading;
	private boolean isDownloadBasemapErrorPresent;
	private UploadUgcData uploadUgcDataCallback;

	private SkiTrack skiTrack;
	private EditText trackNameET;
	private TrackItem mActiveTrackItem;
	private TextView.OnEditorActionListener al;
	private boolean touchedAtLeast = false;

	@Override
	public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status) {

		final String classTag = "CommonBase";
		if(status == 6){
			mIsBasemapDownloading = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(classTag, "Showing basemap download progress bar");
					mNMainView.showNewProgressBar();
				}
			});
		}else if(status == 8){
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE || 
							mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					
					//special hack for region's download in SELECT_DOWNLOAD_AREA mode
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {			
						mNMainView.showMapDownloadButtons();
					}
				}
			});
		}else if(status == 7 || status == 5){
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE || 
							mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					
					//special hack for region's download in SELECT_DOWNLOAD_AREA mode
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {			
						mNMainView.showMapDownloadButtons();
					}
					
					if (!isDownloadBasemapErrorPresent) {
						//if we should move the map to a specific given region center
						if(mLatestRegionPurchased.compareTo("") != 0 ){	
							MercatorPoint currentPoint = new MercatorPoint(extents.getCenterX(), extents.getCenterY());
							final NavRegionsFilter tmpRegionFilter = BrinotorApplication.getNavRegionsFilter();
							if(tmpRegionFilter != null && !tmpRegionFilter.doesRegionContainPoint(mLatestRegionPurchased, currentPoint)){
								MercatorPoint point = BrinotorApplication.getNavRegionsFilter().getCenterForRegion(mLatestRegionPurchased);
								Point regionPoint = new Point(point.x, point.y);
								if(mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode()){
									mNMainView.setCenter(regionPoint, (float)extents.metersPerPixel);
								}
							}
						}
						
						if(mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode()){
							// refresh the view by resetting the tile mode
							if(mLatestRegionPurchased.compareTo("") != 0 ){
								setDownloadInstallTileMode(false);
							}
						}
						mLatestRegionPurchased="";
					}else {
						isDownloadBasemapErrorPresent = false;
						generalAlertConnectionFailed();
					}
					
				}
			});
		}
	}

	@Override
	public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask) {
		isDownloadBasemapErrorPresent = true;
		if (errorMask == 7 || errorMask == 5) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE || 
							mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					
					//special hack for region's download in SELECT_DOWNLOAD_AREA mode
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {			
						mNMainView.showMapDownloadButtons();
					}
				}
			});
		}
	}
	
	@Override
	public void basemapInstalled() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNMainView.refreshMap();
			}
		});
	}

	@Override
	public void onGetTokenSucceed() {
		InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
		if(inAppProductManager != null) {
			if(!InAppProductsManager.isConfigured()) {
				String app_version = BrinotorApplication.APP_VERSION;
				Locale locale = Locale.getDefault();
				String language_Id = locale.getLanguage().toUpperCase(locale);
				if(!language_Id.equals("IT") && !language_Id.equals("FR") && !language_Id.equals("ES") && !language_Id.equals("DE")) language_Id = "EN";
				Vector<String> oldBundleRegionsCodes=BrinotorApplication.getNavRegionsFilter().getRegionCodesForOldBundle();
				String user_token = GetToken.GETTOKENINSTANCE.getToken();
				String regId = AccountConstants.getUserToken();
				if(regId == null)
					regId = "";
				inAppProductManager.Configure("Marine_EuropeHD", app_version, language_Id, user_token, regId, ApplicationCommonPaths.appPath + "/products_dwl/", ApplicationCommonPaths.appPath + "/products_cache/", TargetCostants.BASE_URL, 1, oldBundleRegionsCodes);
			}
			//get the list of products
			InAppProductsManager.getInstance().GetProducts(null, true, null);
		}
	}

	@Override
	public void onGetTokenError() {
	}

	private class MyTranslateAnimation extends TranslateAnimation implements Cloneable {

		public MyTranslateAnimation(float fromXDelta, float toXDelta,
				float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}

		@Override
		protected Animation clone() throws CloneNotSupportedException {
			return (Animation) super.clone();
		}

	}

	public void updateAllMapsPlus(){
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startUpdateTilesThread();
	}
	public void updateAllMaps(){
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startGetTilesThread();
	}
	public void selectDownloadArea(){ //Activates SELECT_DOWNLOAD_AREA mode
		mNMainView.setSelectDownloadAreaMode(false);
	}

	UploadUgcData getUploadUgcDataCallback() {
		return uploadUgcDataCallback;
	}
	
	public void dismissChartSelectorPopup(){
		if(chartSelectorHandler!=null){
			chartSelectorHandler.dismissPopup();
		}
	}

	private void setUploadUgcDataCallback(
			UploadUgcData uploadUgcDataCallback) {
		this.uploadUgcDataCallback = uploadUgcDataCallback;
	}

	private static class UpdateReceiver extends BroadcastReceiver {

		private WeakReference<CommonBase> commonBaseRef;

		public UpdateReceiver(CommonBase cb) {
			super();
			commonBaseRef = new WeakReference<CommonBase>(cb);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String actionString = intent.getAction();
				CommonBase commonBase = commonBaseRef.get();
				if (commonBase != null) {
					if (actionString.equalsIgnoreCase("update_data")) {
						commonBase.updateGeneralInfos(intent);
					}

				}
			}
		}
	}


	private class CenterTrackRunnable implements Runnable {

		private Point p;
		public void setPoint(Point po) {
			this.p = po;
		}

		@Override
		public void run() {
			if (touchedAtLeast){
				mNMainView.setCenter(new Point(p.x, p.y), false, false, true);
				overlayView.getTrackPinView().setPoint(p);
			}
		}
	}

	private class PlaybackTrackLoader extends Thread {

		@Override
		public void run() {
			Intent globalInfo = new Intent();
			Intent plotInfo = new Intent();

			TrackPoint first = new TrackPoint(0, 0, 0 , 0L);
			TrackPoint last = new TrackPoint(0, 0, 0 , 0L);
			mActiveTrackItem.getTrack().getFirstAndLast(first, last);
			long startTrackTime = first.getTime();

			XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
			XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

			altitudePlot.setIsPlayback(true);
			speedPlot.setIsPlayback(true);

			speedPlot.setListener(CommonBase.this);
			altitudePlot.setListener(CommonBase.this);
			altitudePlot.setIsSpeed(false);

			speedPlot.setDomainLabel("");
			altitudePlot.setDomainLabel("");

			Number[] labels = {0, 1, 2, 3};
			Number[] slabels = {0, 1, 2};

			final float scale = mActivity.getResources().getDisplayMetrics().density;
			speedPlot.setGridPadding(0, 5 * scale, 5 * scale, 0);//left, top, right, bottom
			speedPlot.getGraphWidget().setMarginRight(22 * scale);
			speedPlot.setRangeStep(XYStepMode.SUBDIVIDE, slabels.length);
			speedPlot.setDomainStep(XYStepMode.SUBDIVIDE, labels.length);

			altitudePlot.getGraphWidget().setMarginRight(22 * scale);
			altitudePlot.setGridPadding(0, 5 * scale, 5 * scale, 0);
			altitudePlot.setRangeStep(XYStepMode.SUBDIVIDE, slabels.length);
			altitudePlot.setDomainStep(XYStepMode.SUBDIVIDE, labels.length);

			altitudePlot.setRangeValueFormat(new DecimalFormat("0"));


			setupPlot(speedPlot, startTrackTime);

			SettingsData settings = SettingsData.getInstance(mActivity);
			int distanceUnits = settings.distanceUnits;

			String s = mActivity.getResources().getString(
					R.string.ski_speed);
			speedPlot.setRangeLabel(s.concat(" (" + Utils.getSpeedLabelNoSpace(distanceUnits) + ")"));
			altitudePlot.setRangeLabel(mActivity.getResources().getString(R.string.altitude) 
					.concat(" (").concat(Utils.getSKIDistanceLabel(distanceUnits)).concat(")"));




			skiTrack = new SkiTrack(mActiveTrackItem, globalInfo, plotInfo); 
			skiTrack.buildDataSourceAtRuntime();

			final Intent pinfo = plotInfo;
			final long startTTime = skiTrack.getTrackStartTime();

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					float scale = mActivity.getResources().getDisplayMetrics().density; 
					handler = TitleBarHandler.createHandler(mActivity);
					if(handler!=null){
						handler.setBackButton(mActivity.getString(R.string.back),
								new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mActivity.finish();
								FlurryAgent.logEvent("61. Playback - Back button pressed");
							}
						});
						View mview = mActivity.getLayoutInflater().inflate(
								R.layout.track_name, null);
						trackNameET = (EditText) mview.findViewById(R.id.TrackNameEditText);
						trackNameET.setText(mActiveTrackItem.getName());
						trackNameET.setSingleLine();
						trackNameET.setOnEditorActionListener(al);

						handler.setTitle(mview);
						handler.closeHandler();
					}
					XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
					XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);
					speedPlot.getGraphWidget().setPaddingRight(2);
					altitudePlot.getGraphWidget().setMarginRight(22 * scale);
					altitudePlot.setGridPadding(0, 5 * scale, 5 * scale, 0);
					altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
					setupPlot(altitudePlot, startTrackTime);
					altitudePlot.setDomainLabel("");
					boolean is24 = DateFormat.is24HourFormat(mActivity);
					SkiTrackActivity.setupPlot(speedPlot, mActivity, startTTime, is24);
					SkiTrackActivity.setupPlot(altitudePlot, mActivity, startTTime, is24);

					mNMainView.disableMainUIComponents();

					mNMainView.setTrack(mActiveTrackItem);
					mapview.setTrack(mActiveTrackItem);
					overlayView.setTrack(mActiveTrackItem, true);
					altitudePlot.setShouldShowPunctualValue(true);
					speedPlot.setShouldShowPunctualValue(true);
					altitudePlot.setColor(Color.rgb(2, 115, 225));
					speedPlot.setColor(Color.rgb(200, 6, 9));
					updatePlotInfos(pinfo, true, settingsData, speedPlot, altitudePlot, startTrackTime);

					AutoZoomInfo fazi = findAutoZoomForTrack(mActiveTrackItem.getTrack());
					mActivity.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					altitudePlot.setVisibility(View.VISIBLE);
					mNMainView.setCenterForAutozoom(fazi, false, 
							(int)mActivity.getResources().getDimension(R.dimen.track_playback_y_offset));
				}
			});

		}

	}
	public static class ExifInterfaceWrapper {
		/**
		 * Wrapper around android.media.ExifInterface; loading this class
		 * fails if ExifInterface is not available. Call checkAvailable()
		 * to trigger that check.
		 */
		private ExifInterface mInstance;
		static {//to check if class is available
			try {
				Class.forName("android.media.ExifInterface");
			} catch (Exception e) {    
				throw new RuntimeException(e);
			}
		}
		public static void checkAvailable() {}
		public ExifInterfaceWrapper(String filename) throws IOException {
			mInstance = new ExifInterface(filename);
		}
		public int getAttributeInt(String tag, int defaultValue) {
			return mInstance.getAttributeInt(tag, defaultValue);
		}
	}

	private static class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier{

		private WeakReference<CommonBase> mWeakBase;
		private LicenseChecker mChecker;

		public ConnectionNotifier(CommonBase commonBase) {
			mWeakBase = new WeakReference<CommonBase>(commonBase);
		}

		@Override
		public void onConnectionActive(int type) {

			Log.i("CommonBase", " connection alive.... ");
			ApplicationCommonCostants.isConnectionAlive = true;
			CommonBase base = mWeakBase.get();
			if(base != null) {

				if(mChecker == null) {
					mChecker = new LicenseChecker(base.mActivity.getApplicationContext(),
							new ServerManagedPolicy(base.mActivity.getApplicationContext(), 
									new AESObfuscator(SplashActivity.SALT, base.mActivity.getApplicationContext().getPackageName(), "AAAandroid_idCCC")),
									"YOUR_BASE64_PUBLIC_KEY");
				}
				mChecker.checkAccess(new LicenseCheckerCallback() {

					@Override
					public void dontAllow(int reason) {
					}

					@Override
					public void applicationError(int errorCode) {
					}

					@Override
					public void allow(int reason) {
					}
				});

				UgcNetManager instance = UgcNetManager.getInstance();
				instance.startUGCThread();
				instance.uploadAllData(base.uploadUgcDataCallback);
				if(!base.MYINFO_SIGHT && !base.playbackMode)
					base.startDownloadService();

				GetToken t = GetToken.GETTOKENINSTANCE;
				t.refreshToken(base);
			}
		}

		@Override
		public void onConnectionGone() {

			Log.i("CommonBase", " oops.. no connection");
			ApplicationCommonCostants.isConnectionAlive = false;

		}		
	}

	private static class BannerRunnable implements Runnable {

		private WeakReference<GetBanner> banner;
		private WeakReference<Location> location;

		BannerRunnable(GetBanner banner, Location location) {
			this.banner = new WeakReference<GetBanner>(banner);
			this.location = new WeakReference<Location>(location);
		}
		@Override
		public void run() {
			GetBanner banner = this.banner.get();
			Location location = this.location.get();
			if(banner != null && location != null)
				banner.getBanner(location);
		}

	}

	public enum Mode {
		NORMAL_MODE,
		INSTALL_MODE,
		UNINSTALL_MODE,
	}
}
