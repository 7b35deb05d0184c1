/*
 * DialogFragment base that fills fields from its arguments and saved state. When getLayoutID
 * returns a positive id, it shows that layout in a title-less, transparent window, injects the
 * layout's views and calls initializeDialog. A zero or negative id keeps the default
 * DialogFragment dialog and view. Injected vars are saved under a private key and read back on
 * recreation.
 */
package com.evvetro.core.internal;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.evvetro.core.utilities.InjectionUtils;

/**
 * Base dialog. Arguments and saved state variables are injected through
 * {@link InjectionUtils}; when a layout is given, its views are injected after inflation.
 */
public abstract class CoreDialog extends DialogFragment implements View.OnClickListener
{
	private static final String STATE_VARS = "_coreDlgStateVars";
	
	public void show(CoreActivity activity)
	{
		FragmentManager fm = activity.getSupportFragmentManager();
		// The tag defaults to the class's simple name, so instances of the same class share one
		// tag in the fragment manager.
		show(fm, getDialogTag());
	}
	
	protected abstract int getLayoutID();
	
	protected String getDialogTag()
	{
		return this.getClass().getSimpleName();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Arguments are injected before super.onCreate so fields are set before any later setup;
		// saved vars exist only when the dialog is recreated.
		InjectionUtils.injectExtraVars(this, getArguments());
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		if(savedInstanceState != null)
			InjectionUtils.injectStateVars(this, savedInstanceState.getBundle(STATE_VARS));
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if(getLayoutID() > 0)
		{
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view;
		int layoutID = getLayoutID();
		if(layoutID > 0)
		{
			view = inflater.inflate(layoutID, container);
			InjectionUtils.injectViews(this, view);
			// Runs after injection, so initializeDialog already sees the injected views.
			initializeDialog(view);
		}
		else
			view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}
	
	protected void initializeDialog(View view) {}

	@Override
	@SuppressWarnings("unused")
	public void onClick(View v) {}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Bundle varsState = InjectionUtils.saveInjectedVars(this);
		
		outState.putBundle(STATE_VARS, varsState);
	}
}
