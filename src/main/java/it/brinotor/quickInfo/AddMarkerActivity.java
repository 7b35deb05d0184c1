/*
 * Builds a marker's form in code rather than from a layout: a scroll view holding the position,
 * the date, a name field and a row of buttons. onCreate loads the stored marker or makes a new
 * unsaved one, and every button works on that shared mMarker. Save and share both go through save,
 * which writes the name and puts the old one back if the write fails. Delete asks first, sets the
 * result with the id and only then removes the row.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.Vector;

/**
 * A marker's screen: shows its position and date, and lets the user name and save it, delete it
 * or share it. With a positive "dbId" it edits that marker; otherwise it makes a new one at
 * XCoord, YCoord, saved only when the user saves it.
 *
 * Results carry the marker's id as "markerId": RESULT_OK once it is saved, MARKERDELETED once it
 * is deleted.
 */
public class AddMarkerActivity extends TranslucentActivity implements View.OnClickListener {

	/**
	 * Differs from the framework's RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a
	 * deletion apart.
	 */
	public static final int MARKERDELETED = -2;

	private static final String FLURRY_SAVE = "Marker - Save button pressed";
	private static final String FLURRY_DELETE = "Marker - Delete button pressed";
	private static final String FLURRY_SHARE = "Marker - Share button pressed";

	/**
	 * The marker being edited; its dbId is positive only once it is stored.
	 */
	private GeoIcon mMarker;
	private EditText mName;
	private Button mSave;
	private Button mDelete;
	private Button mShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// A missing dbId reads as -1, which like 0 leads to a new marker.
		int dbId = b.getInt("dbId", -1);
		int x = b.getInt("XCoord");
		int y = b.getInt("YCoord");

		// When this yields null, the next block makes a new marker instead.
		if (dbId > 0)
			mMarker = Utils.buildGeoIconFromId(this, dbId);
		if (mMarker == null) {
			// A new marker takes the first free marker name and the current time.
			mMarker = new GeoIcon(x, y, -1, R.drawable.icon_, Utils.getFirstNameForKind(0, this), "");
			mMarker.setDate(System.currentTimeMillis());
		}

		float density = getResources().getDisplayMetrics().density;
		// Ten density-independent pixels: on a screen with density 2.0 this is 20 pixels.
		int padding = (int) (10 * density);
		ScrollView scroll = new ScrollView(this);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		scroll.addView(content);

		// The marker's map coordinates are turned into a location and then into two strings,
		// latitude first and longitude second.
		Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(mMarker.getX(), mMarker.getY())));
		content.addView(newLabel(latLon.elementAt(0)));
		content.addView(newLabel(latLon.elementAt(1)));
		content.addView(newLabel(mMarker.getDate(DateFormat.is24HourFormat(this))));

		mName = new EditText(this);
		mName.setSingleLine();
		mName.setInputType(InputType.TYPE_CLASS_TEXT);
		mName.setHint(R.string.alert_insert_name);
		mName.setText(mMarker.getName());
		content.addView(mName);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// Width 0 with weight 1 gives each button an equal share of the row, whether two or three
		// are shown.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mSave = newButton(R.string.done);
		mDelete = newButton(R.string.del);
		mShare = newButton(R.string.share);
		buttons.addView(mSave, params);
		// Only a stored marker can be deleted.
		if (mMarker.dbId > 0)
			buttons.addView(mDelete, params);
		buttons.addView(mShare, params);
		content.addView(buttons);

		setContentView(scroll);

		// Without a handler the screen gets no title bar back button or title.
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			handler.setBackButton(R.string.back, new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
			// A stored marker shows its name as the title; a new one shows the generic add-marker
			// text.
			handler.setTitle(mMarker.dbId > 0 ? mMarker.getName() : getString(R.string.add_marker));
			handler.closeHandler();
		}
	}

	private TextView newLabel(String text) {
		TextView tv = new TextView(this);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		tv.setText(text);
		return tv;
	}

	private Button newButton(int textId) {
		Button button = new Button(this);
		button.setText(textId);
		button.setOnClickListener(this);
		return button;
	}

	/**
	 * Buttons are told apart by identity with the fields set in onCreate.
	 */
	public void onClick(View v) {
		if (v == mSave) {
			FlurryAgent.logEvent(FLURRY_SAVE);
			// On a refused save the screen stays open behind the alert.
			if (save())
				finishWithMarker(RESULT_OK);
		} else if (v == mDelete) {
			FlurryAgent.logEvent(FLURRY_DELETE);
			confirmDelete();
		} else if (v == mShare) {
			FlurryAgent.logEvent(FLURRY_SHARE);
			// The marker is shared as stored, so it is saved first.
			if (save()) {
				// The result is set without finishing, so the caller still learns of the save when
				// the user comes back from sharing.
				setResultWithMarker(RESULT_OK);
				Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
				Bundle b = new Bundle();
				b.putInt("dbId", mMarker.dbId);
				b.putInt("ActivityId", ShareActivity.SHARE_MARKER);
				intent.putExtras(b);
				startActivity(intent);
			}
		}
	}

	/**
	 * Stores the name in the field. An empty name, or one another marker has, is refused with an
	 * alert and the stored name is put back.
	 */
	private boolean save() {
		// Kept so a failed write can put the marker's name back.
		String originalName = mMarker.getName();
		String newName = mName.getText().toString();
		if (newName.length() == 0) {
			Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_insert_name)).show();
			// Empty input puts the stored name back into the field.
			mName.setText(originalName);
			return false;
		}
		mMarker.setName(newName);
		// A false from commitOnDb is treated as a name clash. The model gets its old name back,
		// but the field keeps the typed text so it can be edited.
		if (!mMarker.commitOnDb(this)) {
			mMarker.setName(originalName);
			Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_marker_already_exist)).show();
			return false;
		}
		return true;
	}

	private void confirmDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.del));
		alert.setMessage(getString(R.string.alert_delete_object));
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The id goes into the result before the row is removed.
				setResultWithMarker(MARKERDELETED);
				// The row goes after the result is set, so the id passed on names a row that no
				// longer exists.
				mMarker.removeFromDb(AddMarkerActivity.this);
				finish();
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alert.show();
	}

	/**
	 * Both outcomes put the id under "markerId" so the caller can reload or drop that marker.
	 */
	private void setResultWithMarker(int resultCode) {
		Intent data = new Intent();
		data.putExtra("markerId", mMarker.dbId);
		setResult(resultCode, data);
	}

	private void finishWithMarker(int resultCode) {
		setResultWithMarker(resultCode);
		finish();
	}
}
