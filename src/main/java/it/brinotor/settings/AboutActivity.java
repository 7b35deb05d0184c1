/*
 * Shows the about screen: a title bar whose back button closes the activity, the app name and
 * version, the host of the base server URL and the native geocore version. Tapping the contact
 * text opens an email draft through an ACTION_SEND intent, with a fixed recipient and a subject
 * built from the same name and version plus the Android release.
 */
package it.brinotor.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;
import it.brinotor.widgets.TitleBarHandler;

import java.net.URI;

public class AboutActivity extends TranslucentActivity implements View.OnClickListener {
	/**
	 * EXTRA_EMAIL expects a String array of recipients, so the single address is wrapped in one.
	 */
	private static String NAV_EMAIL[] = {"support@mapsapp.example"};
	private Intent emailIntent;
	private String mAppName;
	private String mAppVersion;
	@Override	

	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.aboutpage);

		// The handler may be null; the title and back button are then skipped and the rest of the
		// screen still loads.
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if(handler!=null){
			handler.setTitle(R.string.about);
			handler.setBackButton(R.string.back,new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});	
			handler.closeHandler();
		}
		// Both values are kept in fields because onClick reuses them to build the email subject.
		mAppName = "Boating Europe HD";
		mAppVersion = ApplicationCommonCostants.getAppVersion(this.getApplicationContext());

		TextView tv = (TextView)  findViewById(R.id.postaBrinotor);
		tv.setOnClickListener(this);

		TextView tv1 = (TextView)  findViewById(R.id.appName);
		tv1.setText(mAppName);

		TextView v = (TextView)  findViewById(R.id.versionLabel);
		v.setText(this.getString(R.string.ver) + " ");

		TextView numV = (TextView)  findViewById(R.id.appVersion);
		numV.setText( mAppVersion);

		TextView t = (TextView) findViewById(R.id.serverName);
		// Only the host part of BASE_URL is shown. URI.create throws IllegalArgumentException on a
		// malformed string, and getHost returns null when the URL has no host.
		t.setText(" " + URI.create(TargetCostants.BASE_URL).getHost());
		TextView geo = (TextView) findViewById(R.id.geocoreVersion);
		geo.setText(" " + NavManager.getGeoCoreVersion());
	}

	@Override
	public void onClick(View v) {
		emailIntent  = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, NAV_EMAIL);
		// For example, version 2.1 on Android 9 gives "<name>, ver 2.1, Android 9".
		String subject = mAppName + ", ver " + mAppVersion + ", Android " + Build.VERSION.RELEASE;
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		startActivity(emailIntent);
	}
}
