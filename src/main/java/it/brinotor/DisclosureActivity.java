/*
 * Shows the iagree layout and turns three text views into clickable HTML links, each handled by
 * FlurryLinkMovementMethod when tapped.
 */
package it.brinotor;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import it.brinotor.resources.R;
import it.brinotor.utils.FlurryLinkMovementMethod;

public class DisclosureActivity extends NavActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iagree);
		setNavLinks();
	}

	private void setNavLinks() {
		TextView tv = (TextView) findViewById(R.id.alertCopyrightEULA);
		tv.setMovementMethod(FlurryLinkMovementMethod.getInstance());
		String eulaUrl = getString(R.string.alert_eula_url);
		String copyrightEULA;
		// The localized template has two %s slots that receive the opening and closing anchor
		// tags, so a template like "see %sEULA%s" becomes a link around EULA.
		copyrightEULA = String.format(getString(R.string.alert_copyright_eula), "<a href='" + eulaUrl + "'>", "</a>");
		tv.setText(Html.fromHtml(copyrightEULA));

		tv = (TextView) findViewById(R.id.alertCopyrightWarnings);
		tv.setMovementMethod(FlurryLinkMovementMethod.getInstance());
		eulaUrl = getString(R.string.alert_warnings_url);
		copyrightEULA = String.format(getString(R.string.alert_copyright_warnings), "<a href='" + eulaUrl + "'>", "</a>");
		tv.setText(Html.fromHtml(copyrightEULA));

		tv = (TextView) findViewById(R.id.alertBrinotorUrl);
		// Autolinking is turned off, so only the anchor built from the HTML makes this text a
		// link.
		tv.setAutoLinkMask(0);
		tv.setMovementMethod(FlurryLinkMovementMethod.getInstance());
		eulaUrl = getString(R.string.alert_copyrights8);
		// The URL is both the link target and the visible text.
		copyrightEULA = String.format("<a href='%s'>%s</a>", eulaUrl, eulaUrl);
		tv.setText(Html.fromHtml(copyrightEULA));
		
	}
}
