/*
 * Reacts to upload results. A 403 status starts a new login with the stored username and password
 * through the AccountRequests given to setAccountRequest, and a report-abuse status shows a thanks
 * dialog through the handler.
 */
package it.brinotor.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;

import it.brinotor.resources.R;

import org.apache.http.HttpStatus;

public class UploadUgcData implements UploadUgcDataCallback {

	private final String TAG = "UploadUgcData";
	
	private Handler handler;
	
	private Activity activity;

	private AccountRequests accountRequest;


	public UploadUgcData(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	/**
	 * Only 403 is acted on. If either credential is missing, the token is cleared; if either is
	 * the literal "null", the status is only logged; otherwise a login runs when an accountRequest
	 * is set.
	 */
	public void getStatusCode(int status) {
		Log.i(TAG, "UgcNetManager " + status);
		if (status == HttpStatus.SC_FORBIDDEN) {
			String username = AccountConstants.getUsername();
			String password = AccountConstants.getPassword();
			if (username == null || password == null) {
				AccountConstants.setUserToken(null);
			} else if ((username.equals("null")) || (password.equals("null"))){
				Log.i(TAG, "parseUploadHttpResponse,SC_FORBIDDEN no info provided for login, exit");
			} else if (accountRequest != null){
				accountRequest.doLogin(username, password);
			}
		}
	}

	public void onReportAbuseCallback(boolean correct) {
		 Log.i(TAG,"onReportAbuseCallback");
	}
	
	public void onReportAbuseStatusCode(int code) {
		Log.i(TAG,"onReportAbuseStatusCode " + code);
		// The dialog is built in a Runnable posted to the given handler, so it runs on that
		// handler's thread; it is shown whatever the code value.
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
				alertDialog.setMessage(activity.getString(R.string.thanks_for_report));
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.show();
			}
		});
	}
	
	public void setAccountRequest(AccountRequests accountRequest) {
		this.accountRequest = accountRequest;
	}

}
