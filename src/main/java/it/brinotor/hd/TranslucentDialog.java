/*
 * Dialog whose window is sized and styled by a TranslucentContentManager. The manager is created
 * in onAttachedToWindow when the translucent_activity_min_width dimension is positive, and
 * destroyed in onStop. Outside taps are handed to the manager while the dialog is cancelable, and
 * by default they dismiss only this dialog. Each setContentView overload requests the title
 * feature, so setNoTitleFeature must be called before content is set.
 */
package it.brinotor.hd;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import it.brinotor.resources.R;

public class TranslucentDialog extends Dialog implements TranslucentContentManager.TranslucentActionsHandler{

	private boolean closeAllOnTouchOutside;
	/**
	 * Passed to the manager to decide whether it applies its default background drawable.
	 */
	private boolean mSetBackground;
	private boolean mNoTitle;
	private TranslucentContentManager mManager;
	/**
	 * Mirrors the value given to setCancelable; onTouchEvent only forwards touches while it is
	 * true.
	 */
	private boolean mCancelable;

	public TranslucentDialog(Context context)
	{
		this(context, R.style.TranslucentDialog, true);
	}

	public TranslucentDialog(Context context, int theme) 
	{
		this(context, theme, true);
	}

	public TranslucentDialog(Context context, int theme, boolean setBackground) 
	{
		super(context, theme);
		mSetBackground = setBackground;
		mCancelable  = true;
		// Default: an outside tap dismisses only this dialog and leaves queued activities open.
		setCloseAllOnTouchOutside(false);

	}

	@Override
	public void setContentView(int layoutResID) {
		if(mNoTitle)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if(mNoTitle)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(view, params);
	}

	@Override
	public void setContentView(View view) {
		if(mNoTitle)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		else
			this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(view);
	}

	@Override
	public void setNoTitleFeature()
	{
		mNoTitle = true;
	}
	
	@Override
	public void setCancelable(boolean flag) 
	{
		mCancelable = flag;
		super.setCancelable(flag);
	}
	
	@Override
	public void setCanceledOnTouchOutside(boolean cancel) {
		// Only true is acted on, by making the dialog cancelable; the outside-tap closing itself
		// is done by the manager, and false is ignored.
		if (cancel)
			setCancelable(cancel);
	}
	
	@Override
	public void setCloseAllOnTouchOutside(boolean isCancelableOutside) {	
		// Enabling close-all also makes the dialog cancelable, so onTouchEvent forwards touches.
		if (isCancelableOutside)
			setCancelable(isCancelableOutside);
		closeAllOnTouchOutside = isCancelableOutside;
	}
	
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Without a manager, or when not cancelable, the touch is reported as consumed.
		return mManager != null && mCancelable ? mManager.closeOnTapOutside(event, closeAllOnTouchOutside) : true;
	}

	@Override
	public void onAttachedToWindow() 
	{
		super.onAttachedToWindow();
		getOwnerActivity();
		int x = (int)getContext().getResources().getDimension(R.dimen.translucent_activity_min_width); 
		// Built here because the dialog window exists once the dialog is attached.
		if (x > 0)
			mManager = new TranslucentContentManager(this, mSetBackground);
	}

	@Override  
	protected void onStop() 
	{
		super.onStop();
		if (mManager != null)
			mManager.destroy();
		// Cleared so a later attach builds a fresh manager and no touch reaches a destroyed one.
		mManager = null;
	}

	protected boolean isManagerPresent()
	{
		return mManager != null;
	}
}
