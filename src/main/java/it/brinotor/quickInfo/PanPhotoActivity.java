/*
 * Shows a panoramic photo described by the "Info" intent extra. If the extra marks the photo as
 * present, it is drawn at once through NavManager. Otherwise a background thread fetches it with
 * the current application token, saves it under the common root path, installs it through
 * NavManager and posts the drawing back to the main thread. Failures reach the UI as empty
 * messages whose what field is a string resource id, which the handler turns into an error dialog
 * that closes the activity.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.talbenor.utils.HttpConnectionHelper;
import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.NavActivity;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

public class PanPhotoActivity extends NavActivity {
	
	private final String TAG = "PANPHOTOACTIVITY";
	private Bitmap mBitmap;
	private String url;
	private String photoName;
	private Activity mActivity;
	private Handler mHandler;
	private static final String SUFFIX = ".g1";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		// Created in onCreate on the main thread, so handleMessage and the posted Runnables run
		// there. Each message's what is the string resource id of the error text.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Drops any further queued messages with the same id, so repeated sends of one
				// error show one dialog.
				mHandler.removeMessages(msg.what);
				showErrorDialog(mActivity.getString(msg.what));
			}
		};
		setContentView(R.layout.panphoto);
		// Info is pipe-separated: an ignored title, the photo name, a presence flag that counts
		// only when it equals YES, and the url handed to DrawPanPho. With fewer than four tokens,
		// nextToken throws NoSuchElementException.
		StringTokenizer st = new StringTokenizer(getIntent().getStringExtra("Info"), "|");
		st.nextToken();//skipping info photo title info
		photoName = st.nextToken();
		
		boolean present = st.nextToken().equals("YES");
		url = st.nextToken();
		if (present) {
			mBitmap = NavManager.DrawPanPho(url);
			((ImageView) findViewById(R.id.panphotoimage)).setImageBitmap(mBitmap);
			((ImageView) findViewById(R.id.panphotoimage))
					.setVisibility(View.VISIBLE);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			findViewById(R.id.panPhotoLayout).setBackgroundColor(Color.BLACK);
		} else {
			Thread downloader = new PanPhotoDownloader();
			downloader.start();
		}
	}

	
	private void showErrorDialog(String message) {
		Log.i(TAG, "showErrorDialog()");
		// Nothing is shown while the activity is finishing. Pressing close dismisses the dialog
		// and also finishes the activity.
		if(!isFinishing()){
			AlertDialog.Builder alert;
			alert = new AlertDialog.Builder(this);		
				alert.setTitle(getString(R.string.error));
				alert.setMessage(message);
				alert.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mActivity.finish();
					}
				});				
			alert.show();
		}
	}

	private class PanPhotoDownloader extends Thread {
		@Override
		public void run() {
			// An invalid token triggers a refresh whose callbacks only log. The token is then read
			// straight away in either case.
			if(!GetToken.GETTOKENINSTANCE.isValid()){
				GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
					
					@Override
					public void onGetTokenSucceed() {
						Log.i(TAG, "INFO token retrieved");
					}
					
					@Override
					public void onGetTokenError() {
						Log.e(TAG, "ERROR error retrieving the token");
					}
				});
			}
			String token = GetToken.GETTOKENINSTANCE.getToken();
			String downUrl = TargetCostants.BASE_URL + "/pp/"+photoName+"/?token=" + token;
			HttpConnectionHelper mHttpClient = HttpConnectionHelper.newIstance();
			// Allows up to three retries, including requests that were already sent.
			DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
					3, true);
			// Logs the url without the token query.
			Log.d(TAG, "downUrl:" + TargetCostants.BASE_URL + "/pp/" + photoName);
			mHttpClient.setHttpRequestRetryHandler(retryHandler);
			HttpGet mHttpGet = new HttpGet();
			URI uri;
			try {
				uri = new URI(downUrl);
			} catch (URISyntaxException e1) {
				// A malformed url ends the thread silently, with no dialog and no close of the
				// client.
				return;
			}
			mHttpGet.setURI(uri);
			try {
				HttpResponse response = mHttpClient.execute(mHttpGet);

				int mStatus = response.getStatusLine().getStatusCode();
				if (mStatus == HttpStatus.SC_OK) {
					InputStream is = response.getEntity().getContent();
					File outFile = new File(ApplicationCommonPaths.rootPath,photoName.concat(SUFFIX));
					// Any earlier file with the same name is removed before copying.
					if(outFile.exists()){
						outFile.delete();
					}
					StreamUtils.copy(is,outFile);
					StreamUtils.close(is);
					// The photo is installed before it is drawn. Drawing is posted to the main
					// thread through the handler because it updates views.
					NavManager.installPanPho(outFile.getAbsolutePath());
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mBitmap = NavManager.DrawPanPho(url);
							if (mBitmap == null)
								Log.e(TAG, "BITMAP NULL");
							else {
								((ImageView) findViewById(R.id.panphotoimage))
										.setImageBitmap(mBitmap);
								((ImageView) findViewById(R.id.panphotoimage))
										.setVisibility(View.VISIBLE);
								findViewById(R.id.progressBar).setVisibility(View.GONE);
								findViewById(R.id.panPhotoLayout).setBackgroundColor(Color.BLACK);
							}
						}
					});
					
					// Success returns here, skipping the error message below.
					return;
				} else if (mStatus == HttpStatus.SC_UNAUTHORIZED) {					
					// On 401 the token is dropped and a new one is requested. This download still
					// falls through to the error dialog below.
					GetToken.GETTOKENINSTANCE.invalidateToken();					
					GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {
						
						@Override
						public void onGetTokenSucceed() {
							Log.i(TAG, "INFO token retrieved");
						}
						
						@Override
						public void onGetTokenError() {
							Log.e(TAG, "ERROR error retriving the token");
						}
					});
				}
				Log.e(TAG," status code error: "+mStatus);
				mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
			} catch (ClientProtocolException e) {
				mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
				e.printStackTrace();
			} catch (SocketException e) {
				mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
				e.printStackTrace();
			} catch (IOException e) {
				mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
				e.printStackTrace();
			} finally {
				// The client is closed on every path that enters the try, including success.
				mHttpClient.close();
			}
		}

	}
}
