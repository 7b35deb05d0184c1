/*
 * Builds promotional rows for chart products: either a generic "see all" row or a row for one
 * product. Each variant inflates a layout and exposes it through getView rather than adding it to
 * this view. Each constructor fills the layout and then wires clicks. Tapping the row opens a
 * store screen, marks the row pressed and asks the listener to remove it, while the close button
 * only asks for removal. The product row takes its text, icon, price or trial button from the
 * product's purchase state and the related counters.
 */
package it.brinotor.invitation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.flurry.FlurryService;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;

public class InvitationView extends LinearLayout
{
	
	private Context mContext = null;
	private LinearLayout mMainInvitationLinearLayout = null;
	private TextView mTitleInvitationTextView = null;
	private Button mTryInvitationButton = null;
	private ImageView mImageInvitationImageView = null;
	private ImageButton mCloseInvitationImageButton = null;
	private ImageView mArrowImage = null;
	private TextView mPriceInvitationTextView = null;
	private InAppBillingProduct mProduct;
	/**
	 * May be null; taps then still open store screens, but nothing asks for the row to be removed.
	 */
	private OnInvitationClickListener mListener = null;
	private String invitationText = null;
	private String iconPath = null;
	/**
	 * Reference to this view for the anonymous listeners, where this would mean the listener.
	 */
	private InvitationView mMe = null;
	/**
	 * Set when the row body or try button is tapped, so callers can tell a tap-through from a
	 * close.
	 */
	private boolean mPressed = false;
	private int mScreenSize;
	private int mProductIndex;

	public interface OnInvitationClickListener
	{
		
		/**
		 * Receives the invitation together with its inflated layout, which is the view that was
		 * actually placed on screen.
		 */
		public void onRemoveInvitation(InvitationView invitationToRemoved, View viewToRemoved);

	}

	public InvitationView(Context context, OnInvitationClickListener invitationListener)
	{  
		super(context);
		mContext = context;
		mListener = invitationListener;
		mMe = this;
		// See-all variant: mProduct stays null and mTryInvitationButton is never looked up, so
		// setupInvitationData must not be called on this instance.
		initSeeAllRowUI();
		initSeeAllRowOnClickActions();
		
	}

	private void initSeeAllRowOnClickActions()
	{
		mMainInvitationLinearLayout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mPressed = true;
				Intent intent = new Intent(mContext, SeeAllListActivity.class);
				intent.putExtra("TYPE", "CHART");
				intent.putExtra("LINE", 0);
				((Activity) mContext).startActivity(intent);

				if (mListener != null)
				{
					mListener.onRemoveInvitation(mMe, getView());
				}

			}

		});

		mCloseInvitationImageButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mListener != null)
				{
					mListener.onRemoveInvitation(mMe, getView());
				}

			}

		});

	}

	private void initSeeAllRowUI()
	{
		mMainInvitationLinearLayout = (LinearLayout) View.inflate(mContext, R.layout.new_single_app_chart_invitation, null);
		mImageInvitationImageView = (ImageView) mMainInvitationLinearLayout.findViewById(R.id.invitationImageView);

		mTitleInvitationTextView = (TextView) mMainInvitationLinearLayout.findViewById(R.id.productNameInvitationTextView);
		// buttons
		mCloseInvitationImageButton = (ImageButton) mMainInvitationLinearLayout.findViewById(R.id.closeInvitationImageButton);
		mArrowImage = (ImageView)mMainInvitationLinearLayout.findViewById(R.id.newDetailArrowInvitation);
		mPriceInvitationTextView = (TextView) mMainInvitationLinearLayout.findViewById(R.id.productPriceInvitationTextView);
		setupSeeAllRowInvitationData();

	}
	/**
	 * Leaves only the title text and the arrow visible, hiding the image, the plus banner and the
	 * price.
	 */
	public void setupSeeAllRowInvitationData()
	{
		mTitleInvitationTextView.setText(Html.fromHtml(mContext.getString(R.string.invitation_banner_see_all_text)));
		mImageInvitationImageView.setVisibility(View.GONE);
		ImageView navPlusFlag = (ImageView) mMainInvitationLinearLayout.findViewById(R.id.brinotorPlusBanner);
		navPlusFlag.setVisibility(View.GONE);
		mPriceInvitationTextView.setVisibility(View.GONE);
		mArrowImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the see-all path, this lookup also finds the try button, which setupInvitationData
	 * needs.
	 */
	private void initUI()
	{
		mMainInvitationLinearLayout = (LinearLayout) View.inflate(mContext, R.layout.new_single_app_chart_invitation, null);
		mImageInvitationImageView = (ImageView) mMainInvitationLinearLayout.findViewById(R.id.invitationImageView);
		mTitleInvitationTextView = (TextView) mMainInvitationLinearLayout.findViewById(R.id.productNameInvitationTextView);
		// buttons
		mTryInvitationButton = (Button) mMainInvitationLinearLayout.findViewById(R.id.tryProductButton);
		mCloseInvitationImageButton = (ImageButton) mMainInvitationLinearLayout.findViewById(R.id.closeInvitationImageButton);
		mArrowImage = (ImageView)mMainInvitationLinearLayout.findViewById(R.id.newDetailArrowInvitation);
		mPriceInvitationTextView = (TextView) mMainInvitationLinearLayout.findViewById(R.id.productPriceInvitationTextView);
		setupInvitationData();

	}

	/**
	 * index is the product's position and is sent with the analytics events on tap and close.
	 */
	public InvitationView(Context context, OnInvitationClickListener invitationListener, InAppBillingProduct billingProduct, int index)
	{

		super(context);
		mContext = context;
		mProduct = billingProduct;
		mProductIndex = index;
		mListener = invitationListener;
		mMe = this;
		initUI();
		initOnClickActions();
	}

	/**
	 * Shared by the row body and the try button. It logs the tap, opens product details for the
	 * stored store ID with request code 1020, and asks for removal; the result arrives in the
	 * hosting activity's onActivityResult.
	 */
	private class InvitationOnClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			FlurryService.logProductEvent("SA invitation getachart", "CHART", mProductIndex);
			mPressed = true;
			Intent intent = new Intent(mContext, ProductDetailsActivity.class);
			intent.putExtra("TYPE", "CHART");
			intent.putExtra("STORE_ID", mProduct.getmStore_ID());
			((Activity) mContext).startActivityForResult(intent, 1020);

			if (mListener != null)
			{
				mListener.onRemoveInvitation(mMe, getView());
			}
		}

	}

	/**
	 * Starts with the price and arrow shown and the try button hidden, and may swap them at the
	 * end.
	 */
	public void setupInvitationData()
	{
		
		mPriceInvitationTextView.setVisibility(View.VISIBLE);
		mArrowImage.setVisibility(View.VISIBLE);
		mTryInvitationButton.setVisibility(View.GONE);
		String productName = mProduct.getmProduct_Name();
		InAppBillingProduct navPlus = InAppProductsManager.getInstance().getNavPlusForChart(mProduct);
		// For a bought product whose plus product is not expired, the text shows the remaining
		// days, and the whole row is hidden when days fall outside 0 to 30: 12 shows the expiry
		// text, while 45 or -1 hides the row. Otherwise the text offers the chart.
		if (mProduct.ismBought() && !navPlus.ismExpired())
		{
			int days = navPlus.getmRemaining_Duration();
			if ((days < 0) || (days > 30))
			{
				mMainInvitationLinearLayout.setVisibility(View.GONE);
			}
			invitationText = String.format(mContext.getString(R.string.brinotor_plus_expiry),
					productName, days);
		}
		else
		{
			invitationText = String.format(mContext.getString(R.string.get_chart_of),
					productName);
		}
		 
		mPriceInvitationTextView.setText(mProduct.getmPrice());
		iconPath = mProduct.getmIcon_Local_Path();
		mTitleInvitationTextView.setText(Html.fromHtml(invitationText));
		// The icon keeps the layout default when the path is null or the file does not decode.
		Bitmap bitmap = null;
		if (iconPath != null)
		{
			bitmap = BitmapFactory.decodeFile(iconPath);
		}
		if (bitmap != null)
		{
			mImageInvitationImageView.setImageBitmap(bitmap);
		}

		// When no chart has been purchased and the trial for feature 1 has not started, the price
		// and arrow give way to the try button, which opens product details just as the row does.
		boolean isNavPlusTrialStarted = BackedupCountersManager.getInstance()
				.isTrialStartedForFeature(1);

		if (!InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("chart") &&
				!isNavPlusTrialStarted)
		{
			mPriceInvitationTextView.setVisibility(View.GONE);
			mArrowImage.setVisibility(View.GONE);
			mTryInvitationButton.setVisibility(View.VISIBLE);
			mTryInvitationButton.setOnClickListener(new InvitationOnClickListener());
		}
	}

	private void initOnClickActions()
	{
		// The row body and the close button both request removal; only the body also logs a tap
		// and opens product details.
		mMainInvitationLinearLayout.setOnClickListener(new InvitationOnClickListener());
		mCloseInvitationImageButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				FlurryService.logProductEvent("SA invitation close", "CHART", mProductIndex);
				if (mListener != null)
				{
					mListener.onRemoveInvitation(mMe, getView());
				}
			}

		});

	}
	
	/**
	 * Returns the inflated layout, which is what callers must add to their hierarchy.
	 */
	public View getView()
	{
		return mMainInvitationLinearLayout;
	}

	public LinearLayout getmMainInvitationLinearLayout()
	{
		return mMainInvitationLinearLayout;
	}

	/**
	 * Only replaces the reference; the listeners wired in the constructor stay on the old layout.
	 */
	public void setmMainInvitationLinearLayout(LinearLayout mMainInvitationRelativeLayout)
	{
		this.mMainInvitationLinearLayout = mMainInvitationRelativeLayout;
	}

	public TextView getmTitleInvitationTextView()
	{
		return mTitleInvitationTextView;
	}

	public void setmTitleInvitationTextView(TextView mTitleInvitationTextView)
	{
		this.mTitleInvitationTextView = mTitleInvitationTextView;
	}

	public ImageView getmImageInvitationImageView()
	{
		return mImageInvitationImageView;
	}

	public void setmImageInvitationImageView(ImageView mImageInvitationImageView)
	{
		this.mImageInvitationImageView = mImageInvitationImageView;
	}

	public InAppBillingProduct getmProduct()
	{
		return mProduct;
	}

	public void setmProduct(InAppBillingProduct mProduct)
	{
		this.mProduct = mProduct;
	}

	public boolean ismPressed()
	{
		return mPressed;
	}

	public void setmPressed(boolean mPressed)
	{
		this.mPressed = mPressed;
	}

	public int getmProductIndex()
	{
		return mProductIndex;
	}

	public void setmProductIndex(int mProductIndex)
	{
		this.mProductIndex = mProductIndex;
	}

	/**
	 * Stored and returned only; nothing in this class reads it.
	 */
	public int getmScreenSize()
	{
		return mScreenSize;
	}

	public void setmScreenSize(int mScreenSize)
	{
		this.mScreenSize = mScreenSize;
	}

}
