/*
 * Hosts one of several dialogs in a support DialogFragment. newInstance stores a DialogType, an
 * Intent configuration and CharSequence arguments in the argument bundle. onCreate reads them into
 * fields before the fragment calls onCreateDialog, which builds the dialog for that type. Because
 * the inputs live in the arguments, a fragment recreated by the framework builds the same dialog.
 */
package it.brinotor.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MultiDialog extends DialogFragment{

	/**
	 * Bundle keys shared by newInstance and onCreate.
	 */
	private static String DIALOG_TYPE_KEY="dialogType";
	private static String DIALOG_ARGS_KEY="dialogArgs";
	private static String DIALOG_CONFIGURATION_KEY="dialogConfiguration";
	
	private DialogType currentType=null;
	private Intent currentConfiguration=null;
	private CharSequence[] currentArgs=null;
	
	/**
	 * Every value has a branch in onCreateDialog; a null type yields a null dialog.
	 */
	public enum DialogType{
		SimpleAlert,ProductRenewOrPurchase,ApplicationUpdate,ApplicationGift, TrialNotification
	}
	
	/**
	 * The varargs array is stored as it is; ApplicationGift needs at least three entries, read by
	 * index as button text, short message and message.
	 */
	public static MultiDialog newInstance(DialogType type, Intent configuration, CharSequence... args)
	{
    	MultiDialog newDialog = new MultiDialog();
        Bundle newArguments = new Bundle();
        newArguments.putParcelable(DIALOG_CONFIGURATION_KEY, configuration);
        newArguments.putSerializable(DIALOG_TYPE_KEY, type);
        newArguments.putSerializable(DIALOG_ARGS_KEY,args);
        
        newDialog.setArguments(newArguments);
    	return newDialog;
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		
		Dialog newDialog=null;
		
		// SimpleAlert uses fixed literal texts and buttons with empty handlers.
		if(currentType == DialogType.SimpleAlert){
		AlertDialog.Builder newBuilder = new AlertDialog.Builder(getActivity());
		
		newBuilder.setTitle("Title");
		newBuilder.setMessage("Message");
		newBuilder.setPositiveButton("Positive", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		newBuilder.setNegativeButton("Negative", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});

		newDialog = newBuilder.create();
		}else if(currentType == DialogType.ProductRenewOrPurchase){
			// The product and trial dialogs take the stored Intent through updateConfiguration;
			// the update dialog takes none.
			ProductDialog dialog =new ProductDialog(getActivity());
			dialog.updateConfiguration(currentConfiguration);
			newDialog = dialog;
		}else if(currentType == DialogType.ApplicationUpdate){
			ApplicationUpdateDialog dialog =new ApplicationUpdateDialog(getActivity());
			newDialog = dialog;
		}else if(currentType== DialogType.TrialNotification){
			TrialNotificationDialog dialog= new TrialNotificationDialog(getActivity());
			dialog.updateConfiguration(currentConfiguration);	
			newDialog=dialog;
		}else if(currentType== DialogType.ApplicationGift){
			// Fewer than three args make this throw ArrayIndexOutOfBoundsException.
			GiftUpdateDialog dialog= new GiftUpdateDialog(getActivity(), currentArgs[0], currentArgs[1], currentArgs[2]);
			newDialog=dialog;
		}	

		return newDialog;
}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads back exactly what newInstance stored; onCreate runs before onCreateDialog in the
		// fragment lifecycle, so the fields are set by then.
		currentType = (DialogType) getArguments().getSerializable(DIALOG_TYPE_KEY);
		currentConfiguration = (Intent)getArguments().getParcelable(DIALOG_CONFIGURATION_KEY);
		currentArgs = (CharSequence[])getArguments().getSerializable(DIALOG_ARGS_KEY);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	public void show(Context context, String dialogTag) {
		
	    // The context must be a FragmentActivity, or the cast fails.
	    FragmentManager currentManager = ((FragmentActivity) context).getSupportFragmentManager();
	    FragmentTransaction transaction = currentManager.beginTransaction();
	    // An existing fragment under the same tag is removed in the same transaction that adds
	    // this one, so only one dialog per tag stays shown.
	    Fragment currentDialog = currentManager.findFragmentByTag(dialogTag);
	    if (currentDialog != null) {
	    	// if we are here it means that either we need to cancel a previously committed transaction and remove it,
	    	// or that the transaction was correctly committed previously and we need just to dismiss the dialog
	        transaction.remove(currentDialog);
	    }
	    // Adding to the back stack lets a back press reverse the transaction; show then adds this
	    // fragment under the tag and commits.
	    transaction.addToBackStack(null);

		show(transaction, dialogTag);
	}
}
