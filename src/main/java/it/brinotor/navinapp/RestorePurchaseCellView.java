/*
 * Shows a restore-purchases button cell. A tap sends unregistered users through the account login
 * dialog first; that dialog is sized to the translucent content area minus the window's decor
 * padding. Registered users go straight to the product refresh. The refresh asks the product
 * manager for the product list and, once it arrives, shows one of two alert dialogs on the UI
 * thread depending on whether any purchased products were found. The account request object starts
 * its worker thread in the constructor and is kept for the later login and dialog calls, while the
 * activity is held weakly.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Vector;

public class RestorePurchaseCellView extends LinearLayout implements View.OnClickListener{

	
	private Button mRestoreButton = null;
	private Context mContext = null;
	/**
	 * Held weakly so this view does not keep the activity alive; the dialog callbacks check get()
	 * for null and isFinishing before showing anything.
	 */
	private WeakReference<Activity> mainActivity = null;
	/**
	 * Prefix for shared preference file names; the refresh callback appends a fixed suffix to it.
	 */
	public static final String BRINOTOR_SETTINGS = "BRINOTOR_SETTINGS_";
 	private final String TAG ="RestorePurchaseCellView";
 	public AccountRequests mAccountRequest = null;
	
	
	public RestorePurchaseCellView(Context context, Activity activity) {
		super(context);
		mContext = context;
		mainActivity = new WeakReference<Activity>(activity);
		// The request thread starts here, once per cell, before any click can use it.
		mAccountRequest  = new AccountRequests(mContext,TAG);
		mAccountRequest.startRequestsThread();
		
		inflate(mContext,R.layout.cellrestorepurchaselayout,this);
		initUICOmponents();
	}
	
	private void initUICOmponents() {
		mRestoreButton = (Button)findViewById(R.id.restoreButton);
		mRestoreButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.restoreButton:
			restorePurchaseAction();
			break;

		default:
			break;
		}
	}
	
	private void  restorePurchaseAction(){
		boolean isRegistered = AccountRequests.isUserRegistered();
		if (!isRegistered) {
			// The listener is set before the dialog is shown so the asynchronous login result
			// reaches it. Result 0 refreshes products only when the email is confirmed and a
			// non-empty nickname exists. Any other result with a confirmed email and an empty
			// nickname opens the update dialog for the account id.
			mAccountRequest.setResultListener(new AccountRequests.LoginResultListenerInterface() {
				@Override
				public void getLoginResult(int resultId) {
					Log.e(TAG," " + resultId);
							if(resultId == 0){
								if(AccountConstants.getEmailConfirmed() && AccountConstants.getNickname() != null && !AccountConstants.getNickname().equals(""))
									resumeNavPlusProducts();
							}else{
								if(AccountConstants.getEmailConfirmed() && AccountConstants.getNickname() != null && AccountConstants.getNickname().equals("")){
									mAccountRequest.showUpdateDialog(AccountConstants.getId());
								}
					   }
				}
			});
		int screenWidth = calculateWidthWithPadding();
		int screenHeight = calculateHeightWithPadding();
			mAccountRequest.showBrinotorAccountDialogWithSize(screenWidth ,screenHeight);	
		}else{
			resumeNavPlusProducts();
		}
	}
	
	private int calculateWidthWithPadding(){
		int width= 0;
		// A zero width means the translucent sizes are not computed yet, and constructing the
		// manager for the activity fills them in for the static getter. For example, a width of
		// 1080 with 16 px decor padding on each side returns 1048.
		if (TranslucentContentManager.getTranslucentWidth()== 0)
			new TranslucentContentManager(mainActivity.get(), true);
		
		width = TranslucentContentManager.getTranslucentWidth();
		View v = mainActivity.get().getWindow().getDecorView();
		
		int paddingLeft = v.getPaddingLeft();
		int paddindRight=v.getPaddingRight();
		
		int widthWhioutPadding = width-(paddindRight+paddingLeft);
		return widthWhioutPadding;
		
	}
	
	private int calculateHeightWithPadding(){
		int height= 0;
		// Same lazy setup as the width; the top and bottom decor padding are subtracted from the
		// translucent height.
		if (TranslucentContentManager.getTranslucentHeight()== 0)
			new TranslucentContentManager(mainActivity.get(), true);
		
		height = TranslucentContentManager.getTranslucentHeight();
		View v = mainActivity.get().getWindow().getDecorView();
		
		int paddingTop = v.getPaddingTop();
		int paddingBottom=v.getPaddingBottom();
		
		int widhtWhioutPadding = height-(paddingBottom+paddingTop);
		return widhtWhioutPadding;
	}
	
		private void resumeNavPlusProducts() {
			Vector<InAppBillingProduct> tmpProductsArrayToCheck = null;
			// The callback may arrive off the UI thread, hence the runOnUiThread calls below,
			// which also require mContext to be an Activity.
			NavInAppProductsListRequest productListRequest = new NavInAppProductsListRequest() {

				@Override
				public void onProductsListReady(HashMap<String, Vector<InAppBillingProduct>> hashMap) {
					Vector<InAppBillingProduct> navProducts = null;
					int navPlusRestoreCounter = 0;
					
					// A null map leaves navProducts null, so it leads to the no-purchases dialog
					// just like an empty purchased list.
					if (hashMap != null) {
						navProducts = InAppProductsManager.getAllNavProductsPurchased();
					}
					if (navProducts != null && !navProducts.isEmpty()) {
						SharedPreferences mPreferences = mContext.getSharedPreferences(BRINOTOR_SETTINGS + "Marine_EuropeHD", 0);
						// When purchases exist, the settings helper may reset UGC data in this
						// preference file before the success dialog is queued.
						SettingsActivity.resetUGCIfNeeded(mPreferences);
						
						for (int i = 0; i < navProducts.size(); i++) {
							InAppBillingProduct tmpProduct = navProducts.get(i);
							if(tmpProduct.getmStore_ID().contains("npl")){
								if ((!tmpProduct.ismExpired()) && !tmpProduct.ismFake()){
									navPlusRestoreCounter = navPlusRestoreCounter + 1;
								}
							}
						}

						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// By the time the list arrives the activity may be collected or
								// finishing, and showing a dialog then can throw, so the dialog is
								// skipped.
								if((mainActivity != null) && (mainActivity.get() != null) && !mainActivity.get().isFinishing()){
									
									AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
									alert.setTitle(mContext.getString(R.string.restore_purchases_title));
										alert.setMessage(mContext.getString(R.string.restore_purchases_message));
									alert.setPositiveButton(mContext.getString(R.string.close),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.cancel();
												}
											});
									
									alert.show();
								}
							}
						});
					}else{
						((Activity)mContext).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if((mainActivity != null) && (mainActivity.get() != null) && !mainActivity.get().isFinishing()){
									
									AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
									alert.setTitle(mContext.getString(R.string.no_restore_purchases_title));
									alert.setMessage(mContext.getString(R.string.no_restore_purchases_message));
									alert.setPositiveButton(mContext.getString(R.string.close),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.cancel();
												}
											});
									alert.show();
								}
							}
						});
					}
				}
			};//end anonymous class
			
			// If the manager instance is null, no request is made and no dialog ever appears; the
			// null vector and the true flag go to GetProducts unchanged.
			InAppProductsManager productManager = InAppProductsManager.getInstance();
			if(productManager != null)
				productManager.GetProducts(tmpProductsArrayToCheck, true, productListRequest);
	
		}//end resumeNavPlusProducts

}
