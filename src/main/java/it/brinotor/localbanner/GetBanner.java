/*
 * Shows server-supplied banners as modal popups and reports the user's choice back through a
 * background request thread. The constructor restores saved cookies into a cookie store, and
 * startThread hands that store and a listener to a GetBannerThread. getBanner then asks the thread
 * for a banner, with or without a location. The listener builds the popup on the UI thread, and a
 * static flag allows one popup at a time. The more-info button sends a put request and then opens
 * a link, product page or product list, while the cancel button sends a delete request.
 */
package it.brinotor.localbanner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBanner {
	
	private final static String TAG = GetBanner.class.getSimpleName();
	
	public final static String BANNER_ENABLED = "GETBANNER_BANNER_ENABLED";
	
	/**
	 * Cast to Activity when posting to the UI thread and when starting product activities, so it
	 * must be an Activity for those paths. quit sets it to null, and setContext replaces it.
	 */
	private Context mContext;
	
	private GetBannerThread mThread;
	
	/**
	 * Shared with the request thread. restoreCookieStore fills it before startThread hands it
	 * over.
	 */
	private BasicCookieStore mCookieStore; 
	
	/**
	 * Static but reassigned to a new false flag by every constructor, so creating another
	 * GetBanner clears the guard for all instances.
	 */
	private static AtomicBoolean isBannerShowing;
	
	private class LocalBannerListener implements LocalBannerListenerInterface {
		
		public void onNoBannerEvent() {
		    Log.i(TAG, "no banner event occurs");
		}

		/**
		 * May be called off the UI thread, so the dialog is posted with runOnUiThread. The
		 * preference defaults to 1, so banners show unless the stored value is 0 or less.
		 */
		public void onBannerEvent(final JSONObject jsonBannerObject) {
		    Log.i(TAG, "Incoming banner: " + jsonBannerObject);
		    if (mContext!=null) {
		    	if (mContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE) //HARDCODED
		    			.getInt(BANNER_ENABLED, 1) > 0) {
		    		((Activity)mContext).runOnUiThread(new Runnable() {
		    	        public void run() {
		    				createDialog(jsonBannerObject);
		    	        }
		    		});

			    }
		    }
		}

		
	}
	
	public GetBanner(Context con) {
		mContext = con;
		isBannerShowing = new AtomicBoolean(false);
		// restoreCookieStore creates the store before it tries the file, so a false result still
		// leaves a non-null, possibly partly filled, store for the thread.
		if (!restoreCookieStore()){
			if (mCookieStore==null){
			mCookieStore=  new BasicCookieStore();
			}
		}
	}
	
	public void startThread (){
		// The thread is reused if it already exists, so the listener and cookie store are bound
		// only when it is first created.
		if (mThread == null){
			mThread = new GetBannerThread(new LocalBannerListener(), mCookieStore);
		}
		mThread.start();
		mThread.waitReady();
	}
	
	public void getBanner(){
		// Does nothing before startThread or after quit, because mThread is null then.
		if (mThread != null){
			mThread.getRequest(null);
		}
	}
	
	public void getBanner(Location l){
		if (mThread != null){
			mThread.getRequest(l);
		}
	}

	
	/**
	 * Debug dump that logs whether the store is null, then each cookie's fields with title as a
	 * prefix.
	 */
	private void printInformation(String title){
		Log.i(TAG, "printInformation: " + (mCookieStore == null));
		if (mCookieStore != null){
			List<Cookie> cookies = mCookieStore.getCookies();
			for(int i=0; i< cookies.size(); i++){
				Log.i(TAG,title+ "name " + cookies.get(i).getName());
				Log.i(TAG,title+ "value " + cookies.get(i).getValue());
				Log.i(TAG,title+ "Version " + cookies.get(i).getVersion());
				Log.i(TAG,title+ "path " + cookies.get(i).getPath());
				Log.i(TAG,title+ "Domain " + cookies.get(i).getDomain());
				Log.i(TAG,title+ "exp " + cookies.get(i).getExpiryDate());
			}
			
			
		}
	}
	
	//RESTORE Information.
	public boolean restoreCookieStore(){
		
		// Return true if the serialized cookie store file was read correctly,
		// false otherwise.
		
		if (mCookieStore==null){
			mCookieStore=  new BasicCookieStore();
		}	
		ObjectInputStream ois = null;
		boolean wrongCredential= false;
		
		try {
			// If the file cannot be opened, the method returns false before any cookie is added.
			ois = new ObjectInputStream(new FileInputStream(LocalBannerConstants.SerializeFile));
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return false;
		} catch (FileNotFoundException e) {
			Log.w(TAG, "CookieStore non found");
			return false;
		} 
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		try {
			// Unchecked cast: a stored object that is not a LinkedList throws ClassCastException,
			// which is caught below. Each StoreCookie is rebuilt as a BasicClientCookie with the
			// same name, value, version, domain, path and expiry.
			List<StoreCookie> restoredCookie = (LinkedList<StoreCookie>) ois.readObject();
			if (restoredCookie!=null){
				for(int i=0; i< restoredCookie.size(); i++){
					BasicClientCookie newCookie = new BasicClientCookie(restoredCookie.get(i).name, restoredCookie.get(i).value);
					newCookie.setVersion(restoredCookie.get(i).version);
					newCookie.setDomain(restoredCookie.get(i).domain);
					newCookie.setPath(restoredCookie.get(i).path);
					newCookie.setExpiryDate(restoredCookie.get(i).exoDate);
					mCookieStore.addCookie(newCookie);	
			}
		    }
			wrongCredential= false;
		} catch (OptionalDataException e) {
			 // Any read or cast failure makes the method return false. Cookies added before the
			 // failure stay in the store.
			 wrongCredential= true;
		} catch (ClassNotFoundException e) {
			wrongCredential= true;
		} catch (IOException e) {
			wrongCredential= true;
		} catch(ClassCastException e) {
			wrongCredential= true;
		} finally {
			// Runs only after a successful open, so ois is set whenever the stream exists.
			if (ois!=null){
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return !wrongCredential;
	}
	
	/**
	 * title, message and id are required, and if any is missing no popup is shown. link and
	 * related_app_page are optional and stay null when absent.
	 */
	private void createDialog(JSONObject jsonBannerObject){	
		String title =null;
		String message= null;
		String related_app_page = null;
		String id=  null;
		try {
			title = jsonBannerObject.getString("title");				        
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
		try {
			message = jsonBannerObject.getString("message");
				        
		} catch (JSONException e) {
				e.printStackTrace();
		}
		
		try {
			related_app_page = jsonBannerObject.getString("related_app_page");				        
		} catch (JSONException e) {
				e.printStackTrace();
		}
		try {
			id = jsonBannerObject.getString("id");				        
		} catch (JSONException e) {
				e.printStackTrace();
		}

		if ((title==null) || (message==null) || (id==null)){
			return;
		}
		final String mId = id;
		
		String url = null;
		try {
			url = jsonBannerObject.getString("link");				        
		} catch (JSONException e) {
				e.printStackTrace();
		}
		final String mUrl = url;
		
		// compareAndSet claims the single showing slot atomically. A banner that arrives while
		// another is open is dropped, not queued.
		if ((mContext!=null) && (isBannerShowing.compareAndSet(false, true)) ) {
			
			
			final LocalBannerPopUp mDialog =  new LocalBannerPopUp(mContext);
			// With cancelable false, the back key does not cancel, so the cancel listener below
			// runs only if cancel() is called explicitly.
			mDialog.setCancelable(false);
			mDialog.setCanceledOnTouchOutside(false);
			
			TextView titleText = (TextView)mDialog.findViewById(R.id.title);
			titleText.setText(title);
			TextView messageText = (TextView)mDialog.findViewById(R.id.message);
			messageText.setText(message);
			
			final String mRelatedAppPage = related_app_page;
			
			Button moreInfoButton = (Button)mDialog.findViewById(R.id.moreinfobutton);
			moreInfoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					moreInfo(mId, mUrl, mRelatedAppPage); 
					// The flag is cleared after the click is handled, which lets the next banner
					// show.
					isBannerShowing.set(false);					
				}

				

			});
			
			Button cancelButton = (Button)mDialog.findViewById(R.id.cancelbutton);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					delete(mId);
					isBannerShowing.set(false);
					
				}

				
			});
			
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) {
					//Cancel will impact as cancel button.
					delete(mId);
					isBannerShowing.set(false);
				}		
			});
			try {
				mDialog.show();
			} catch (WindowManager.BadTokenException e){
				// show fails when the activity's window is gone. The flag is released so a later
				// banner can still appear.
				isBannerShowing.set(false);
				e.printStackTrace();
			}
		}
	}

	public void delete(String id) {
		if (mThread !=null){
			mThread.deleteRequest(id);
		}
	}

	/**
	 * The put request is sent only when a thread exists, but the link or product page opens either
	 * way.
	 */
	public void moreInfo(String id, String mUrl, String mRelatedAppPage) {
		if (mThread !=null){
			mThread.putRequest(id);
		}
		showMoreInfo(mUrl, mRelatedAppPage);
	}

	private void showMoreInfo(String url, final String mRelatedAppPage) {
		if ((url==null) || (url.equalsIgnoreCase("")) ){
			//Do nothing if the relative url is empty
			return;
		}
		if (!url.startsWith("http://") && !url.startsWith("https://")){
			//We need a complete path []
			url = "http://".concat(url).toString();
		}
		
		if ((mRelatedAppPage==null) || (mRelatedAppPage.equals("")) ){
			//No related app page: show the link in the banner dialog.
			LocalBannerDialog dialog = new LocalBannerDialog(mContext, url);
			dialog.show();
		} else{
			//Check which type of page it is
			boolean openProductPage = false;
			String productExtension = null;
			
			// INAPP_MO and INAPP_CHART open a product page, and INAPP_NPL does so only when at
			// least one npl product is purchasable. Any other value leaves openProductPage false,
			// so the url opens in a viewer activity.
			if (mRelatedAppPage.equals("INAPP_MO")){
				openProductPage = true;
				productExtension = "mo";
			}
			
			if (mRelatedAppPage.equals("INAPP_CHART")){
				openProductPage = true;
				productExtension = "chart";
			}
			
			if (mRelatedAppPage.equals("INAPP_NPL")){
				int navPlusPurchasable = InAppProductsManager.getInstance().getPurchasableProductsCountForType("npl");
				if (navPlusPurchasable>0){
					
					openProductPage=true;
				} else{
					//Nothing purchasable in app: open the link in the browser
					openProductPage=false;
				}
				productExtension = "npl";
			}
			
			if (openProductPage){
				openProductPage(mContext, productExtension);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri= Uri.parse(url);
				if (uri.getScheme()==null){
					uri = Uri.parse(url);
				}
				intent.setData(uri);
				// mContext is null after quit, and then no activity is started.
				if (mContext != null) {
					mContext.startActivity(intent);
				}
			}
			
		}
	}
	
	private void openProductPage(Context context, String productExtension) {
		InAppProductsManager iapManager = InAppProductsManager.getInstance();
		
		// mo opens the upgrade details page for the map option store id, with request code 1020.
		if (productExtension.equals("mo")==true){
			Intent intent = new Intent(context, ProductDetailsActivity.class);
	        intent.putExtra("TYPE", "UPGRADE");		
			intent.putExtra("STORE_ID", InAppProductsManager.getMapOptionStoreID());			
			((Activity)context).startActivityForResult(intent, 1020);	
			return;
		}			
		
		if( productExtension.equals("npl")==true || productExtension.equals("chart")==true){	
			
			// The npl count decides the page for both npl and chart. Example: a count of 1 opens
			// that product's details page, while 0 or 2 and more opens the list with PRODUCT_TYPE
			// set to the given extension.
			int count = iapManager.getPurchasableProductsCountForType("npl");
			
			switch (count) {

			case 1:
				InAppBillingProduct iapBillingProduct = iapManager.getFirstUsefulProductForType(iapManager.getAllNavProductsVector(), "npl", true);  
	    		  Intent intent = new Intent(context, ProductDetailsActivity.class);
	    		  intent.putExtra("TYPE", iapBillingProduct.getmInApp_Product_Type());		
	    		  intent.putExtra("STORE_ID", iapBillingProduct.getmStore_ID());		
				  ((Activity) context).startActivityForResult(intent, 1020);
				
				break;

			default:
	        	Intent intent4 = new Intent(context, SeeAllListActivity.class);
	  	        intent4.putExtra("TYPE", "CHART"); //Always CHART
	        	intent4.putExtra("LINE", 0);	      
	        	intent4.putExtra("PRODUCT_TYPE", productExtension);
	        	((Activity)context).startActivityForResult(intent4, 1000);
				break;
			}
		} 

	}

	/**
	 * Only swaps the context. After quit the thread is null too, so startThread is needed again.
	 */
	public void setContext(Context context) {
		mContext=context;		
		
	}
	
	/**
	 * Stops the thread and drops both references, so later getBanner, delete and moreInfo calls
	 * send nothing.
	 */
	public void quit(){
		if (mThread != null){
			mThread.quit();
		}
		mThread = null;
		mContext = null;
	}
	
	/**
	 * Serializable copy of a cookie's fields. restoreCookieStore reads a LinkedList of these from
	 * the serialized file.
	 */
	public static class StoreCookie implements Serializable {
		
		/**
		 * Fixed so that files written with this field layout keep deserializing.
		 */
		private final static long serialVersionUID = 1L;
		
		String name;
		int version;
		String value;
		String domain;
		String path;
		Date exoDate;
		
		public StoreCookie(String name, String value, String domain, String path, int version,
				Date exoDate) {
			super();
			this.name = name;
			this.version = version;
			this.value = value;
			this.domain = domain;
			this.path = path;
			this.exoDate = exoDate;
		}
		
		
		
	}
}
