/*
 * Shows one in-app product, looked up by the STORE_ID extra, with its icon, status, price and a
 * pager of screenshots and video, and runs its purchase or trial. onCreate resolves the product
 * and, for a chart, its linked NavPlus subscription, merges their screenshot lists and calls
 * initUI. initUI wires the buttons and posts setUpData, which builds the media adapters once the
 * views exist. A buy tap goes to GPurchaseProduct; onGPurchase forwards a successful store
 * purchase to NPurchaseProduct, and onNPurchase marks the product bought and, through
 * handlePurchase, sets a result code for the caller and finishes. A try tap registers
 * trialReceiver before showing a dialog, and a local broadcast with the matching action starts the
 * trial counter and removes the try button.
 */
package it.brinotor.navinapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.viewpagerindicator.CirclePageIndicator;

import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.media.MediaItem;
import it.brinotor.media.Screenshot;
import it.brinotor.media.Video;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.ui.adapters.MediaAdapter;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;
import it.brinotor.widgets.TitleBarHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class ProductDetailsActivity extends TranslucentActivity implements GooglePlayProductsManager.OnPurchase, NavInAppProductPurchased {

    /**
     * The upper-cased simple class name, used as the tag for every log line of this activity.
     */
    private final String TAG = ProductDetailsActivity.class.getSimpleName().toUpperCase(Locale.getDefault());

    private RelativeLayout mProductDetailsLayout;
    private ImageView mProductIcon;
    private ImageView mProductStatus;
    private TextView mProductNameView;
    private TextView mProductDescriptionView;
    private TextView txtProductExpired;
    private Button mBuyProductButton;
    private Button mTryProductButton;
    private Button mPurchasedProductButton;
    private Button mBuyPrerequisiteButton;
    private ScrollView mScrollView;
    private RadioButton mDescriptionButton;
    private RadioButton mCoverageButton;

    private LinearLayout mInnerCoverageLayout;

    /**
     * Resolved from mProductStoreID in onCreate. If no product matches, the activity finishes
     * before any other field is set.
     */
    private InAppBillingProduct mInAppBillingProduct;
    private String mProductStoreID;

    private WebView mWebView = null;
    private ViewPager mViewPager = null;
    private ProgressBar mActivityIndicator = null;

    /**
     * For a chart, this is the product's list with the NavPlus entries it lacks appended. The
     * appends go into the same vector the getter returned, not into a new list. setUpData reads it
     * and treats its first entry specially for charts.
     */
    private Vector<String> mScreenshotURLs = null;

    /**
     * Shared by the buy and try buttons, so a tap on either within 1000 ms of the last accepted
     * tap on either is ignored.
     */
    private long mLastClickTime = 0;

    /**
     * Only used in onCreate, to hide the spinner when there are no screenshots.
     */
    private int mNumScreenShots = 0;

    /**
     * For charts, true makes the pager show the coverage adapter and false shows the media
     * adapter. It starts true, matching the coverage radio button that initUI checks, and the two
     * radio listeners toggle it.
     */
    private boolean coverageScreen = true;

    /**
     * The NavPlus subscription linked to this product. onCreate finishes for a chart without one,
     * so it can be null only for non-chart products.
     */
    private InAppBillingProduct mNavPlus;

    /**
     * Boolean extras, set to true on the intent that reopens the map activity after a map-options
     * or ENM trial starts.
     */
    public static final String MO_TRIAL_STARTED = "MO_TRIAL_STARTED";
    public static final String ENM_TRIAL_STARTED = "ENM_TRIAL_STARTED";

    /**
     * Holds only the first screenshot. It is built only for charts and rebuilt on each setUpData
     * call.
     */
    private MediaAdapter coverageAdapter;

    /**
     * Holds the screenshots after the coverage one, plus the video when there is one. It stays
     * null until setUpData runs with at least one screenshot, which is why onKeyDown and
     * onConfigurationChanged check it.
     */
    private MediaAdapter mediaAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate " + savedInstanceState);
        // Called ahead of super.onCreate and setContentView, because Android window features must
        // be requested before content is added.
        setNoTitleFeature();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_details_layout);
        // Registered first, so the media-ready broadcast is caught from the start. The receiver
        // unregisters itself on its first broadcast, and onDestroy unregisters it again for the
        // early-finish paths below.
        registerReceivers(downloadReceiver, "hande_media");

        //get store ID
        mProductStoreID = getIntent().getExtras().getString("STORE_ID");

        // get product -- return if not available
        mInAppBillingProduct = InAppProductsManager.getInstance().getProductByStoreID(mProductStoreID);
        // The return keeps the rest of onCreate from using a null product; finish alone does not
        // stop the method.
        if (mInAppBillingProduct == null) {
            Log.e(TAG, "No product available for: " + mProductStoreID);
            finish();
            return;
        }


        mNavPlus = InAppProductsManager.getInstance().getNavPlusForChart(mInAppBillingProduct);
        // A non-chart product goes on with mNavPlus null, while a chart without a NavPlus closes
        // the screen.
        if (mNavPlus == null) {
            if (mInAppBillingProduct.isChart()) {
                Log.e(TAG, "Nav plus not available for: " + mInAppBillingProduct.getmProduct_Name());
                finish();
                return;
            }
        }

        //Configure Title Bar
        TextView title = (TextView) findViewById(R.id.titleText);
        title.setVisibility(View.VISIBLE);
        title.setText(mInAppBillingProduct.getmProduct_Name());

        Button button = (Button) findViewById(R.id.titleBackButton);
        // The back button records a dismissal, which matters only for NavPlus, and then closes
        // without setting a result.
        button.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          dismissWithoutPurchase();
                                          finish();
                                      }
                                  }
        );
        button.setText(R.string.back);
        button.setVisibility(View.VISIBLE);

        LinearLayout tb = (LinearLayout) findViewById(R.id.inflited_titlebar);
        // Posted so the title bar handler runs after the bar has been laid out.
        tb.post(new TitleBarHandler.OnPostRunnable((ViewGroup) findViewById(R.id.inflited_titlebar)));

        //Collect screenshot Urls
        // coverage
        mScreenshotURLs = mInAppBillingProduct.getmScreenshot_Urls_Vector();

        // Merge example: product [a, b] and NavPlus [b, c] give [a, b, c]. contains() skips
        // duplicates and keeps the product's own first entry first, which setUpData later uses as
        // the coverage page.
        if (mInAppBillingProduct.isChart() && mNavPlus != null) {
            Vector<String> navPlusScreenshots = mNavPlus.getmScreenshot_Urls_Vector();
            for (String screenshot : navPlusScreenshots) {
                if (!mScreenshotURLs.contains(screenshot))
                    mScreenshotURLs.add(screenshot);
            }
        }

        // initUI must run before the count check below, because it is what assigns
        // mActivityIndicator.
        initUI();

        if (mScreenshotURLs != null) {

            mNumScreenShots = mScreenshotURLs.size();

            // With no screenshots the spinner is hidden here. Otherwise it stays visible until
            // downloadReceiver hides it.
            if (mNumScreenShots <= 0) {
                Log.i(TAG, "No screenshots");
                mActivityIndicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Runs once after initUI's post and again on every Description or Coverage tap. Each run
     * rebuilds both adapters from mScreenshotURLs. The video comes from the NavPlus when there is
     * one, otherwise from the product.
     */
    private void setUpData() {
        //Referenze strings
        Vector<String> screenshotURLs = mScreenshotURLs;
        String videoURL;
        if (mNavPlus != null)
            videoURL = mNavPlus.getmVideo_Url();
        else
            videoURL = mInAppBillingProduct.getmVideo_Url();


        //Collect and show video and screenshots

        //prepare for media urls/paths
        ArrayList<MediaItem> mediaArrayList = new ArrayList<MediaItem>();

        //add screenshots
        if (screenshotURLs.size() == 0) {
            // With an empty list the pager is hidden, no adapter is built and no video is added,
            // so mediaAdapter stays null.
            mViewPager.setVisibility(View.GONE);
        } else {

            //create screenshot objects
            Iterator<String> iterator = screenshotURLs.iterator();
            // For a chart, the first URL is taken off the iterator for the coverage adapter alone,
            // and the loop below gets only the rest. For example, [a, b, c] gives coverage [a] and
            // media [b, c]. For other products every URL goes to the media adapter.
            if (mInAppBillingProduct.isChart()) {
                String currentItem = iterator.next();
                Screenshot newScreenshot = new Screenshot(currentItem);
                ArrayList<MediaItem> coverageList = new ArrayList<>();
                coverageList.add(newScreenshot);
                coverageAdapter = new MediaAdapter(coverageList, this, mInAppBillingProduct, true);
            }
            while (iterator.hasNext()) {
                String currentItem = iterator.next();
                Screenshot newScreenshot = new Screenshot(currentItem);
                mediaArrayList.add(newScreenshot);
            }

            //Check availability and create video object
            if (Build.VERSION.SDK_INT >= 12 && videoURL != null && videoURL.length() > 0) {
                String parametersURL = videoURL + "?showinfo=0&rel=0&allownetworking=internal&iv_load_policy=3";
                Video newVideo = new Video(parametersURL);
                mediaArrayList.add(newVideo);
            }

            //create adapter to the media objects
            mediaAdapter = new MediaAdapter(mediaArrayList, this, mNavPlus != null ? mNavPlus : mInAppBillingProduct, false);

            //set adapter to viewpager
            if (mInAppBillingProduct.isChart() && coverageScreen) {
                mViewPager.setAdapter(coverageAdapter);
            } else {
                mViewPager.setAdapter(mediaAdapter);
            }

            //Pager Indicator
            CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
            // The indicator is re-bound on every call so it follows whichever adapter was just
            // set.
            circleIndicator.setViewPager(mViewPager);
        }
    }

    /**
     * For a chart, the text is the expiry date when both chart and NavPlus are bought and the
     * NavPlus is not expired, and the yearly-subscription text otherwise. An active trial on
     * feature 1 then overrides either text. Every other product gets the single-purchase text.
     */
    private void handleProductDetailText() {
        if (mInAppBillingProduct.isChart() && mNavPlus != null) {
            if (mInAppBillingProduct.ismBought() && mNavPlus.ismBought() && !mNavPlus.ismExpired()) {
                // mNavPlus is known non-null inside this branch, so the NavPlus expiry date is the
                // one shown.
                String expiredDate = mNavPlus != null ? mNavPlus.provideFormattedExpiredDate(getApplicationContext()) : mInAppBillingProduct.provideFormattedExpiredDate(getApplicationContext());
                mProductDescriptionView.setText(getString(R.string.nav_plus_expire, expiredDate));
            } else {
                mProductDescriptionView.setText(R.string.year_subscription_nav_plus);
            }

            txtProductExpired.setVisibility(mNavPlus.ismExpired() ? View.VISIBLE : View.INVISIBLE);
            if (BackedupCountersManager.getInstance().isTrialActiveForProduct(mNavPlus, 1)) {
                // Remaining days are MAX_TRIAL_UNITS minus the feature-1 counter. For example,
                // with a maximum of 7 and a counter of 3, it shows 4. This call comes last, so it
                // replaces the text set above.
                mProductDescriptionView.setText( getString(R.string.trial_days_remaining, BackedupCountersManager.MAX_TRIAL_UNITS - BackedupCountersManager.getInstance().getBackedupTrialCounter(1).getmCounter()));
            }
        } else {
            mProductDescriptionView.setText(R.string.single_purchase);
        }
    }

    /**
     * Finds and configures every view. mProductNameView must be assigned before
     * setTryProductButton, whose layout helper reads its layout params. mViewPager and
     * mActivityIndicator are assigned here before setUpData and onCreate use them.
     */
    void initUI() {
        mProductDetailsLayout = (RelativeLayout) findViewById(R.id.productDetailsLayout);

        mProductIcon = (ImageView) findViewById(R.id.productIcon);
        if (mInAppBillingProduct.isChart()) {
            Utils.setViewVisibility(ProductDetailsActivity.this, R.id.navplusStatusImage, View.VISIBLE);
        }
        // icon

        Bitmap bm = BitmapFactory.decodeFile(mInAppBillingProduct.getmIcon_Local_Path());
        if (bm != null) {
            Bitmap productBitmap = Bitmap.createScaledBitmap(bm, Utils.convertDiptoPix(200), Utils.convertDiptoPix(200), false);
            if (bm != productBitmap) {
                bm.recycle();
            }
            mProductIcon.setImageBitmap(productBitmap);
        }

        mProductStatus = (ImageView) findViewById(R.id.statusImage);
        if (mInAppBillingProduct.ismLocked()) {
            mProductStatus.setVisibility(View.VISIBLE);
            mProductStatus.setImageResource(R.drawable.locked);
        }

        boolean isBoughtFlagShowable = mInAppBillingProduct.isBoughtFlagShowable();
        // When a product is both locked and shows the bought flag, the bought drawable wins
        // because it is set last.
        if (isBoughtFlagShowable) {
            mProductStatus.setVisibility(View.VISIBLE);
            mProductStatus.setImageResource(R.drawable.bought);

        }

        mProductNameView = (TextView) findViewById(R.id.productName);
        mProductNameView.setText(mInAppBillingProduct.getmProduct_Name());

        txtProductExpired = (TextView) findViewById(R.id.productExpired);
        txtProductExpired.setVisibility(View.INVISIBLE);

        mProductDescriptionView = (TextView) findViewById(R.id.productDetail);
        handleProductDetailText();

        mScrollView = (ScrollView) findViewById(R.id.scrollContainer);
        if (mInAppBillingProduct.isChart() && !coverageScreen) {
            // Returning true consumes every touch, so the scroll view cannot scroll.
            mScrollView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        //Configure ui elements
        //Nav Plus button
        mBuyPrerequisiteButton = (Button) findViewById(R.id.buyPrerequisiteButton);
        Vector<String> neededProducts = mInAppBillingProduct.getmNeeds_Product_Vector();
        // The prerequisite button is offered only for locked products that list needed products or
        // are fake. For a fake product with an empty list, the loop finds nothing and the button
        // is shown.
        if (mInAppBillingProduct.ismLocked() && (neededProducts.size() > 0 || mInAppBillingProduct.ismFake())) {

            boolean firstBuyPrerequisite = true;
            //check if one of the needed product is paid
            for (Iterator<String> iterator = neededProducts.iterator(); iterator.hasNext(); ) {
                String neededProductStoreID = iterator.next();
                InAppBillingProduct product = InAppProductsManager.getInstance().getProductByStoreID(neededProductStoreID);
                if (product != null && product.isSatisfyingPrerequisite()) {
                    firstBuyPrerequisite = false;
                    break;
                }
            }

            if (firstBuyPrerequisite) {
                mBuyPrerequisiteButton.setVisibility(View.VISIBLE);
                mBuyPrerequisiteButton.setText(R.string.get_brinotor_plus);
                mBuyPrerequisiteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a real product with an upgrade extension, this opens the details of
                        // the chart whose store ID has the extension replaced by "chart". For
                        // example, "eu.mo" with extension "mo" gives "eu.chart". String.replace
                        // changes every occurrence of the extension, not just the suffix.
                        String productExtension = InAppProductsManager.getUpgradeProductExtension(mInAppBillingProduct.getmStore_ID());

                        if (productExtension != null && !mInAppBillingProduct.ismFake()) {
                            //Replace the extension with the one of the chart
                            Intent intent = new Intent(ProductDetailsActivity.this, ProductDetailsActivity.class);
                            intent.putExtra("TYPE", "CHART");
                            String chartStoreId = mInAppBillingProduct.getmStore_ID().replace(productExtension, "chart");
                            intent.putExtra("STORE_ID", chartStoreId);
                            // With FORWARD_RESULT, whatever result the new details screen sets
                            // goes to this activity's caller, which is needed because this
                            // activity finishes right after.
                            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);

                            dismissWithoutPurchase();
                            finish();
                        } else {
                            Intent intent = new Intent(ProductDetailsActivity.this, SeeAllListActivity.class);
                            intent.putExtra("TYPE", "CHART");
                            intent.putExtra("LINE", 0);
                            // The chart list is opened for a result with request 1000.
                            // onActivityResult copies its result code and finishes on any of the
                            // four purchase codes, passing it on to the caller.
                            startActivityForResult(intent, 1000);
                        }
                    }
                });
            }
        }

        mInnerCoverageLayout = (LinearLayout) findViewById(R.id.innerCoverageLayout);

        mDescriptionButton = (RadioButton) findViewById(R.id.selectDescriptionButton);

        mCoverageButton = (RadioButton) findViewById(R.id.selectCovarageButton);

        mViewPager = (ViewPager) findViewById(R.id.productScreenshotViewPager);

        mActivityIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
        mActivityIndicator.setVisibility(View.VISIBLE);

        mWebView = (WebView) findViewById(R.id.productDescription);
        String description;
        if (mNavPlus != null)
            description = mNavPlus.getmDescription();
        else
            description = mInAppBillingProduct.getmDescription();
        if (description == null || description.length() == 0) {
            description = "No description available";
        }

        // The description is loaded as HTML. For charts the web view stays hidden until the
        // Description button is chosen.
        mWebView.loadData(description, "text/html; charset=UTF-8", null);
        if (mInAppBillingProduct.isChart())
            mWebView.setVisibility(View.GONE);

        mPurchasedProductButton = (Button) findViewById(R.id.purchasedProductButton);

        mBuyProductButton = (Button) findViewById(R.id.buyProductButton);
        mBuyProductButton.setText(mInAppBillingProduct.getmPrice());
        // Locked hides both buttons. A showable bought flag shows the bought text in place of the
        // price. Otherwise only the price button shows.
        if (mInAppBillingProduct.ismLocked()) {
            //hide both
            mPurchasedProductButton.setVisibility(View.INVISIBLE);
            mBuyProductButton.setVisibility(View.INVISIBLE);
        } else {
            if (isBoughtFlagShowable) {
                //The purchase button is replaced by the bought status text.
                mPurchasedProductButton.setVisibility(View.VISIBLE);
                mPurchasedProductButton.setText(mNavPlus == null ? mInAppBillingProduct.provideBoughtText() : mNavPlus.provideBoughtText());
                mBuyProductButton.setVisibility(View.INVISIBLE);

            } else {
                //Show only the buy button
                mPurchasedProductButton.setVisibility(View.INVISIBLE);
                mBuyProductButton.setVisibility(View.VISIBLE);
            }
        }
        setTryProductButton();

        // Evaluated only for charts, where onCreate guarantees mNavPlus is set. It is final
        // because the buy listener below captures it.
        final boolean isNavPlusExpired = mInAppBillingProduct.isChart() && mInAppBillingProduct.ismBought() && mNavPlus.ismExpired();
        //Set button state if an expired subscription exists.
        if (isNavPlusExpired) {
            mPurchasedProductButton.setVisibility(View.INVISIBLE);
            mBuyProductButton.setText(getString(R.string.renew));
            mBuyProductButton.setVisibility(View.VISIBLE);
        }

        mBuyProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                FlurryAgent.logEvent("Product Details Price");
                InAppBillingProduct toBuyProduct = null;
                // What is bought: an unbought, unlocked product buys itself; an expired NavPlus on
                // a bought chart buys the NavPlus; a bought, unlocked product with an active
                // feature-1 trial buys itself. Every other case buys nothing.
                if (mInAppBillingProduct.ismBought() || mInAppBillingProduct.ismLocked()) {
                    if (isNavPlusExpired)
                        toBuyProduct = mNavPlus;
                    else if (!mInAppBillingProduct.ismLocked()) {
                        if (BackedupCountersManager.getInstance().isTrialActiveForProduct(mNavPlus, 1))
                            toBuyProduct = mInAppBillingProduct;
                    }
                } else {
                    toBuyProduct = mInAppBillingProduct;
                }

                if (toBuyProduct != null) {
                    // The activity is passed as both the launching activity and the callback, so
                    // the result comes back through onGPurchase.
                    InAppProductsManager.getInstance().GPurchaseProduct(ProductDetailsActivity.this, toBuyProduct.getmStore_ID(), ProductDetailsActivity.this);
                }

            }
        });

        // post queues setUpData on the main thread, so it runs after onCreate has returned, with
        // the pager and spinner fields already set.
        mProductDetailsLayout.post(new Runnable() {
            @Override
            public void run() {
                //things that can be done synchronously can be called here
                if (Looper.myLooper() != Looper.getMainLooper())
                    Log.i(TAG, "This is not main thread!!!");
                Log.i(TAG, "Layout done, wow!");
                setUpData();
            }
        });

        // Only charts use the Description and Coverage toggle. Checking coverage matches the
        // initial coverageScreen value of true.
        if (mInAppBillingProduct.isChart()) {
            mDescriptionButton.setOnClickListener(descriptionButtonListener);
            mCoverageButton.setChecked(true);
            mCoverageButton.setOnClickListener(coverageButtonListener);
        }
    }

    /**
     * Each of the three trial checks can only set the flag and none clears it, so one match is
     * enough to show the button. The NavPlus trial needs feature 1 not started and no chart
     * bought. ENM needs the product unbought and feature 2 not started. Map options needs the
     * product unbought and feature 0 not started.
     */
    private void setTryProductButton() {
        mTryProductButton = (Button) findViewById(R.id.tryProductButton);
        boolean isAnyChartPurchased = InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("chart");
        boolean isTryButtonShowable = false;

        //** NavPlus based trial
        if (mNavPlus != null && mNavPlus.isNavPlus())  {
            boolean isTrialStarted = BackedupCountersManager.getInstance().isTrialStartedForFeature(1);
            if (isTrialStarted == false && isAnyChartPurchased == false)
                isTryButtonShowable = true;
        }

        //** ENM trial
        if (mInAppBillingProduct != null && mInAppBillingProduct.isENM()) {
            boolean isENMTrialStarted = BackedupCountersManager.getInstance().isTrialStartedForFeature(2);
            if (mInAppBillingProduct.ismBought() == false && isENMTrialStarted == false)
                isTryButtonShowable = true;
        }

        //** Map Options Advanced trial
        if (mInAppBillingProduct != null && mInAppBillingProduct.isMapOptions()) {
            boolean isAdvancedMapOptionsStarted = BackedupCountersManager.getInstance().isTrialStartedForFeature(0);
            if (mInAppBillingProduct.ismBought() == false && isAdvancedMapOptionsStarted == false)
                isTryButtonShowable = true;
        }
        if (isTryButtonShowable) {
            mTryProductButton.setVisibility(View.VISIBLE);
            setLayoutShowingTryButton();

            //set listener
            mTryProductButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This uses the same 1000 ms guard and shared timestamp as the buy button.
                    if (SystemClock.elapsedRealtime() - mLastClickTime >= 1000L) {
                        mLastClickTime = SystemClock.elapsedRealtime();
                        //open dialog
                        Intent intent = new Intent();
                        // Every matching block registers trialReceiver for its own action and
                        // builds a dialog. If more than one block matches, the last dialog built
                        // is shown, with the shared intent holding the extras from all of them.
                        MultiDialog newDialog = null;
                        //nav plus
                        if (mNavPlus != null && mNavPlus.isNavPlus()) {
                            //set receiver in this activity
                            registerReceivers(trialReceiver, "navplus_trial_notification");
                            intent.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_START);
                            newDialog = MultiDialog.newInstance(MultiDialog.DialogType.TrialNotification, intent);
                        }
                        //enm
                        if (mInAppBillingProduct != null && mInAppBillingProduct.isENM()) {
                            //set receiver in this activity
                            registerReceivers(trialReceiver, "start_enm_trial");
                            intent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_START);
                            intent.putExtra("STORE_ID", mInAppBillingProduct.getmStore_ID());
                            newDialog = MultiDialog.newInstance(MultiDialog.DialogType.ProductRenewOrPurchase, intent);
                        }

                        //map options
                        if (mInAppBillingProduct != null && mInAppBillingProduct.isMapOptions()) {
                            //set receiver in this activity
                            registerReceivers(trialReceiver, "start_mo_trial");
                            intent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.MO_TRIAL);
                            intent.putExtra("STORE_ID", mInAppBillingProduct.getmStore_ID());
                            newDialog = MultiDialog.newInstance(MultiDialog.DialogType.ProductRenewOrPurchase, intent);
                        }

                        newDialog.show(ProductDetailsActivity.this, "MultiDialog");
                    }
                }
            });
        } else {
            setLayoutHidingTryButton();
        }
    }

    private void setLayoutHidingTryButton() {
        // Without a try button, the purchase frame is pinned to the parent's bottom.
        FrameLayout elementFrameLayout = (FrameLayout) findViewById(R.id.purchaseFrameLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) elementFrameLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        elementFrameLayout.setLayoutParams(layoutParams);
    }

    private void setLayoutShowingTryButton() {
        //Arrange the buy button layout above the try button.
        FrameLayout elementFrameLayout = (FrameLayout) findViewById(R.id.purchaseFrameLayout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) elementFrameLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.tryProductButton);
        // setMargins takes pixels, so the gap above the try button is 5 px rather than 5 dp.
        layoutParams.setMargins(0, 0, 0, 5);
        elementFrameLayout.setLayoutParams(layoutParams);

        //Align product tittle left to try button
        RelativeLayout.LayoutParams nameLayoutParams = (RelativeLayout.LayoutParams) mProductNameView.getLayoutParams();
        nameLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.tryProductButton);
        mProductNameView.setLayoutParams(nameLayoutParams);
    }

    /**
     * Dispatches on the internal type with equals, so the type must not be null. Types other than
     * UPGRADE, CHART and APP do nothing and leave the screen open.
     */
    private void handlePurchase(InAppBillingProduct product) {
        if (product.getmProductInternalType().equals("UPGRADE")) {
            handleUpgrades(product);
        } else {
            if (product.getmProductInternalType().equals("CHART")) {
                // finish does not end this method, so the trial update below still runs after the
                // result is set.
                handleChart(product);
                BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
                if (bcManager.isTrialActiveForFeature(1)) {
                    BackedupCounter counter = bcManager.getBackedupTrialCounter(1);
                    // An active feature-1 trial is rewritten with an end time of now, a unit count
                    // one past MAX_TRIAL_UNITS, and its original start and store ID.
                    bcManager.backupTrialCounter(1, System.currentTimeMillis(), counter.getmStart(), true, BackedupCountersManager.MAX_TRIAL_UNITS + 1, counter.getmProductStoreID());
                }
            } else if (product.getmProductInternalType().equals("APP")) {
                handleApp(product);
            }
        }
    }

    private void handleChart(InAppBillingProduct product) {
        // A chart with a region code returns it under result 11010. Without one, no result is set,
        // but the screen still closes.
        if (product.getmRegion_Code() != null) {
            Intent data = new Intent();
            data.putExtra("PRODUCT_STORE_ID", product.getmRegion_Code());
            setResult(11010, data);
        }
        finish();
    }

    private void handleApp(InAppBillingProduct product) {
        finish();
    }

    private void handleUpgrades(InAppBillingProduct product) {
        String storeID = product.getmStore_ID();

        // Dispatch is by store-ID suffix: "mo" gives 11000 and "enm" gives 11040, each with the
        // store ID, while "npl" gives 11020 with the region code. Any other suffix sets no result,
        // but the screen still finishes.
        if (storeID.endsWith("mo")) {
            Intent data = new Intent();
            data.putExtra("PRODUCT_STORE_ID", product.getmStore_ID());
            setResult(11000, data);
        } else {

            if (storeID.endsWith("npl")) {
                SharedPreferences sp = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
                String preferenceKey = "didShowProductRenewPrompt" + storeID;
                SharedPreferences.Editor editor = sp.edit();
                // Clears the renew-prompt flag for this store ID. commit writes synchronously,
                // before the activity finishes.
                editor.putBoolean(preferenceKey, false);
                editor.commit();
                Intent data = new Intent();
                data.putExtra("PRODUCT_STORE_ID", product.getmRegion_Code());
                setResult(11020, data);
            } else if (storeID.endsWith("enm")) {
                Intent data = new Intent();
                data.putExtra("PRODUCT_STORE_ID", product.getmStore_ID());
                setResult(11040, data);
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult1: time is " + System.currentTimeMillis());
        // The billing manager sees every result first. Only a result it does not handle is copied
        // to this activity's result, and the four purchase codes then close the screen so the
        // caller receives them.
        if (!BillingManager.get().onActivityResult(requestCode, resultCode, data)) {
            Log.i(TAG, "onActivityResult2: time is " + System.currentTimeMillis());
            super.onActivityResult(requestCode, resultCode, data);
            this.setResult(resultCode, data);
            switch (resultCode) {
                case 11010:
                case 11000:
                case 11020:
                case 11040:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onGPurchase(int reqID, String sku, boolean success, String purchaseReceipt, Purchase purchase) {
        // sku is expected to be a known store ID, because the product lookup below is not
        // null-checked.
        if (success) {
            //start buying procedure
            Log.i(TAG, "GP Purchased " + sku + " with receipt " + purchaseReceipt);
            Log.i(TAG, "onPurchase: time is " + System.currentTimeMillis());
            InAppProductsManager iapManager = InAppProductsManager.getInstance();
            InAppBillingProduct product = iapManager.getProductByStoreID(sku);
            String transactionID = "";
            // A NavPlus purchase sends along the transaction ID of the first product in its needs
            // list, so that list must be non-empty. Every other product sends an empty string.
            if (product.isNavPlus()) {
                InAppBillingProduct chart = iapManager.getProductByStoreID(product.getmNeeds_Product_Vector().get(0));
                transactionID = chart.getmTransaction_ID();
            }

            iapManager.NPurchaseProduct(sku, purchaseReceipt, this, purchase, product.isConsumable(), transactionID);

        } else {
            Log.i(TAG, "GP Purchase of " + sku + " failed");
        }
    }


    @Override
    public void onNPurchase(String productStoreId) {
        Log.i(TAG, "onProductPurchased: time is " + System.currentTimeMillis());
        if (productStoreId != null) {
            Log.i(TAG, "NV Purchased " + productStoreId);
            // The product is marked bought and the product list refreshed before handlePurchase,
            // which may finish the screen.
            InAppBillingProduct product = InAppProductsManager.getInstance().getProductByStoreID(productStoreId);
            InAppProductsManager.getInstance().setProductPurchaseStatus(product, true);
            InAppProductsManager.getInstance().GetProducts(null, true, null);

            handlePurchase(product);
        } else {
            Log.i(TAG, "NV Purchase failure");
        }
    }

    @Override
    public void onNPurchaseDeleted(String productStoreId) {
        Log.i(TAG, "Product purchase deleted " + productStoreId);
        // Any deleted purchase with a store ID closes the screen, whichever product it was.
        if (productStoreId != null) {
            finish();
        }
    }

    /**
     * Runs on both the title back button and hardware Back. It sets SONAR_BUTTON_GONE only when
     * the shown product is NavPlus and no "npl" product has been bought.
     */
    private void dismissWithoutPurchase() {
        if (mInAppBillingProduct.isNavPlus() && !InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl")) {
            SharedPreferences sp = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("SONAR_BUTTON_GONE", true);
            editor.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves full-screen video and locks the screen to portrait, and returns
            // without closing the screen. When the media adapter was never built, Back closes the
            // screen as usual.
            if (mediaAdapter != null && mediaAdapter.isVideoFullScreen()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (mediaAdapter != null)
                    mediaAdapter.onBackPressed();
                return result;
            }
            dismissWithoutPurchase();
        }
        // Keys other than Back, and Back outside full-screen video, get the default handling,
        // which for Back closes the activity.
        result = super.onKeyDown(keyCode, event);
        return result;
    }

    private View.OnClickListener descriptionButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Switches a chart to the media pager with the indicator and description showing. Any
            // NullPointerException from these steps is caught and dropped, leaving the screen as
            // far as it got.
            try {
                coverageScreen = false;
                findViewById(R.id.pageIndicatorLayout).setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.VISIBLE);
                setUpData();
            } catch (NullPointerException e) {
            }
        }
    };

    private View.OnClickListener coverageButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Switches back to the coverage pager and hides the description. setUpData rebuilds
            // both adapters on every switch.
            try {
                coverageScreen = true;
                mWebView.setVisibility(View.GONE);
                setUpData();
            } catch (NullPointerException e) {
            }
        }
    };

    /**
     * Registration is with LocalBroadcastManager, so only broadcasts sent through it inside this
     * app reach the receiver. The same receiver can be registered for several actions.
     */
    private void registerReceivers(BroadcastReceiver receiver, String action) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter mDownloadFilter = new IntentFilter(action);
        lbm.registerReceiver(receiver, mDownloadFilter);
    }

    /**
     * LocalBroadcastManager drops every filter registered for the receiver, and returns quietly if
     * the receiver is not registered. This is why onDestroy can call it on both receivers.
     */
    private void unregisterReceivers(BroadcastReceiver receiver) {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.unregisterReceiver(receiver);
    }


    final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // Only the first media-ready broadcast is handled, because the receiver
                // unregisters itself below.
                if (action != null && action.equals("hande_media")) {

                    mActivityIndicator.setVisibility(View.INVISIBLE);

                    if (mInAppBillingProduct.isChart()) {
                        mInnerCoverageLayout.setVisibility(View.VISIBLE);
                    }

                    //Short delay before re-laying out the pager
                    Handler hand = new Handler();
                    // The 50 ms delay lets the pager lay out again before it moves, with
                    // animation, to its first page.
                    hand.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mViewPager.requestLayout();
                            mViewPager.setCurrentItem(0, true);
                        }
                    }, 50);
                    unregisterReceivers(downloadReceiver);
                }
            }
        }
    };

    //Trial notification setup
    final BroadcastReceiver trialReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("navplus_trial_notification")) {
                    // The NavPlus trial counter for feature 1 starts now with a start of 0 and 0
                    // units. handleChart then sets the chart result and finishes, yet the rest of
                    // this method still runs.
                    BackedupCountersManager.getInstance().backupTrialCounter(1, System.currentTimeMillis(), 0L, true, 0, mNavPlus.getmStore_ID());
                    handleChart(mInAppBillingProduct);
                    InAppProductsManager.getInstance().GetProducts(null, true, null);
                }

                if (action != null && action.equals("start_enm_trial")) {
                    // ENM and map-options trials write feature 2 or 0, respectively, with start
                    // and end both now. Each then reopens the Google or default map activity,
                    // chosen by the overlay setting, with CLEAR_TOP and its trial extra.
                    BackedupCountersManager.getInstance().backupTrialCounter(2, System.currentTimeMillis(), System.currentTimeMillis(), true, 0, mInAppBillingProduct.getmStore_ID());
                    //open map activity in trial mode
                    SettingsData settings = SettingsData.getInstance(context);
                    Intent intentMap;
                    if (settings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE) {
                        intentMap = new Intent(context, GoogleMapsMainActivity.class);
                    } else {
                        intentMap = new Intent(context, MainActivity.class);
                    }
                    intentMap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentMap.putExtra(ENM_TRIAL_STARTED, true);
                    startActivity(intentMap);
                }

                if (action != null && action.equals("start_mo_trial")) {
                    BackedupCountersManager.getInstance().backupTrialCounter(0, System.currentTimeMillis(), System.currentTimeMillis(), true, 0, mInAppBillingProduct.getmStore_ID());
                    //open map activity in trial mode
                    SettingsData settings = SettingsData.getInstance(context);
                    Intent intentMap;
                    if (settings.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE) {
                        intentMap = new Intent(context, GoogleMapsMainActivity.class);
                    } else {
                        intentMap = new Intent(context, MainActivity.class);
                    }
                    intentMap.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentMap.putExtra(MO_TRIAL_STARTED, true);
                    startActivity(intentMap);
                }

                //remove try button
                mTryProductButton.setVisibility(View.GONE);
                setLayoutHidingTryButton();
                try {
                    // The receiver was registered with LocalBroadcastManager, so it is
                    // unregistered there.
                    unregisterReceivers(trialReceiver);
                } catch (IllegalArgumentException exception) {
                    exception.printStackTrace();
                }

            }
        }
    };

    /////////////////////////////////////////////
    /////////////////////////////////////////////
    // Activity Lifecycle
    @Override
    protected void onResume() {
        // The lifecycle methods below only log and call through, except onDestroy.
        Log.d(TAG, "onResume");
        super.onResume();
    }

    // Called as part of the activity lifecycle when an activity is going into
    // the background, but has not (yet) been killed.  The counterpart to onResume().
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // onCreate can finish early after downloadReceiver is registered, so both receivers are
        // unregistered here regardless. mViewPager is null on those early paths, hence the check.
        unregisterReceivers(downloadReceiver);
        unregisterReceivers(trialReceiver);
        if (mViewPager != null) {
            mViewPager.setAdapter(null); //to avoid leak
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();

    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rotation is passed only to the media adapter, since the coverage adapter is not told of
        // it.
        if (mediaAdapter != null)
            mediaAdapter.onConfigurationChanged();
    }

}
