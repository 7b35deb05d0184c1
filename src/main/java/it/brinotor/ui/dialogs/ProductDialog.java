/*
 * Shows a purchase, renewal or trial prompt whose texts and icon depend on an Intent. The
 * constructor inflates the layout and wires three buttons. The caller then passes an Intent to
 * updateConfiguration, with a STORE_ID extra and a DialogType under DIALOG_TYPE. updateData uses
 * them to look up the product and choose strings. The stored Intent is read again when the
 * positive button is pressed, so broadcastResult can turn the type into a local broadcast. Every
 * button dismisses the dialog.
 */
package it.brinotor.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentDialog;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;

public class ProductDialog extends TranslucentDialog {
	
	/**
	 * Kept so broadcastResult can reread the type and forward the extras. It is null until
	 * updateConfiguration runs, and then the positive button only dismisses.
	 */
	private Intent currentConfiguration;
	
	public static final String DIALOG_TYPE = "DIALOG_TYPE";
	public static final String ENM_TRIAL_END_SHOWN = "ENM_TRIAL_END_SHOWN";

	public enum DialogType{
		RENEW,
		PURCHASE,
		NO_MAP_AVAILABLE,
		ENM_TRIAL_START,
		MO_TRIAL,
		ENM_TRIAL_END
	}

	/**
	 * Shared by the close, not-now and positive buttons. Only the positive one broadcasts before
	 * dismissing.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.positive_button) {
				broadcastResult();
			}

			dismiss();
		}
	};

	public ProductDialog(Context context) {
		super(context, R.style.MultiDialog, false);
		setNoTitleFeature();
		setContentView(R.layout.productdialog);
		setUpListeners();
		
	}

	/**
	 * Must be called before the dialog is shown. Calling it again replaces the configuration and
	 * refills the views.
	 */
	public void updateConfiguration(Intent i){
		currentConfiguration = i;
		updateData();
	}
	
	private void setUpListeners(){
		findViewById(R.id.update_close_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.notnow_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.positive_button).setOnClickListener(buttonClickListener);
	}
	
	private void updateData(){
		Bundle extras = currentConfiguration.getExtras();
		String productID = extras.getString("STORE_ID");
		InAppBillingProduct currentProduct = InAppProductsManager.getInstance().getProductByStoreID(productID);
		// Empty defaults cover a STORE_ID with no matching product: the name and price are
		// formatted in as empty text, so PURCHASE gets its button label followed by a lone space.
		// The null icon path hides the image.
		String name="";
		String price="";
		String iconPath=null;
		if(currentProduct!=null){
			name = currentProduct.getmProduct_Name();
			price= currentProduct.getmPrice();
			iconPath = currentProduct.getmIcon_Local_Path();
		}
		
		
		// The extra is expected to hold a DialogType enum value, which is read as an Object and
		// cast.
		DialogType dt = (DialogType)extras.get(DIALOG_TYPE);
		
		CharSequence dialogText="",dialogTitle="",buttonText="";
		
		Context context = this.getContext();
		
		switch(dt){
			case RENEW:
				dialogText = Html.fromHtml(String.format(context.getString(R.string.product_dialog_description_renew), name));
				// The label and the price are joined with a single space, the price coming
				// straight from the product.
				buttonText = String.format("%s %s", context.getString(R.string.product_dialog_button_renew), price);
				dialogTitle = context.getString(R.string.product_dialog_title_renew);
				break;
			case PURCHASE:
				dialogText = Html.fromHtml(String.format(context.getString(R.string.product_dialog_description_purchase), name));
				buttonText = String.format("%s %s", context.getString(R.string.product_dialog_button_purchase), price);
				dialogTitle = context.getString(R.string.product_dialog_title_purchase);
				break;
			case NO_MAP_AVAILABLE:
				dialogText = context.getString(R.string.product_dialog_description_no_map);
				buttonText = context.getString(R.string.shopmenu);
				dialogTitle = context.getString(R.string.product_dialog_title_no_map);
				break;
			case ENM_TRIAL_START:
				dialogText = context.getString(R.string.enm_trial_description);
				buttonText = context.getString(R.string.routestart);
				dialogTitle = context.getString(R.string.it_includes);
				((TextView)findViewById(R.id.header_textview)).setText(context.getString(R.string.interested_nav_module));
				break;
			// MO_TRIAL leaves dialogTitle empty, so the caption below is set to empty text while
			// the header shows the trial title.
			case MO_TRIAL:
				dialogText = context.getString(R.string.amo_trial_description);
				buttonText = context.getString(R.string.routestart);
				((TextView)findViewById(R.id.header_textview)).setText(context.getString(R.string.amo_trial_title));
				break;
			// This case hides the header and caption and sets the description to 18, which the
			// single-argument setTextSize reads as scaled pixels.
			case ENM_TRIAL_END:
				dialogText = Html.fromHtml(String.format(context.getString(R.string.enm_trial_end)));
				buttonText = context.getString(R.string.next);
				TextView productDesTextView = ((TextView)findViewById(R.id.product_description));
				productDesTextView.setTextSize(18.0f);
				findViewById(R.id.header_textview).setVisibility(View.GONE);
				findViewById(R.id.dialog_caption).setVisibility(View.GONE);
				break;
			default:
				break;
		}
		
		((TextView)findViewById(R.id.product_description)).setText(dialogText);
		((TextView)findViewById(R.id.dialog_caption)).setText(dialogTitle);
		((Button)findViewById(R.id.positive_button)).setText(buttonText);
		
		// Runs after the texts are set. A null path from an unknown product hides the image.
		createImageForPath(iconPath);
	}
	
	private void createImageForPath(String imagePath) {
		ImageView new_view = (ImageView) findViewById(R.id.product_image_view);
		// A null or empty path hides the image. A file that fails to decode leaves the view as it
		// was.
		if (imagePath == null || imagePath.isEmpty()) {
			new_view.setVisibility(View.GONE);
		} else {
			Bitmap bm = BitmapFactory.decodeFile(imagePath);
			if (bm != null) {
				// The bitmap is stretched to a square of convertDiptoPix(50) pixels on each side,
				// whatever its aspect ratio.
				Bitmap productBitmap = Bitmap.createScaledBitmap(bm, Utils.convertDiptoPix(50), Utils.convertDiptoPix(50), false);
				new_view.setImageBitmap(productBitmap);
				new_view.setVisibility(View.VISIBLE);
				// createScaledBitmap can return the same instance when no resize is needed, and
				// recycling it then would free the bitmap just shown.
				if (bm != productBitmap) {
					bm.recycle();
				}
			}
		}
	}
	
	/**
	 * Maps the dialog type to an action: NO_MAP_AVAILABLE to show_products, ENM_TRIAL_START to
	 * start_enm_trial and MO_TRIAL to start_mo_trial. RENEW, PURCHASE and ENM_TRIAL_END fall to
	 * show_product_details, which carries every original extra, STORE_ID included.
	 */
	private void broadcastResult(){
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getOwnerActivity());
		if(localBroadcastManager!=null && currentConfiguration!=null){
			Intent show = null;
			
			Bundle currentBundle = currentConfiguration.getExtras();
			DialogType dialogType = (DialogType)currentBundle.get(DIALOG_TYPE);
			switch(dialogType){
				case NO_MAP_AVAILABLE:
					show = new Intent("show_products");
					break;
				case ENM_TRIAL_START:
					show = new Intent("start_enm_trial");
					break;
				case MO_TRIAL:
					show = new Intent("start_mo_trial");
					break;
				default:
					show = new Intent("show_product_details");
					show.putExtras(currentBundle);
					break;
			}
			localBroadcastManager.sendBroadcast(show);
		}
	}

}
