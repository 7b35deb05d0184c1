/*
 * Builds an editable form for a user-contributed map item and hands its contents back to the
 * caller as JSON. onCreate reads the intent extras and asks NavManager for Container field
 * descriptors: empty ones for a new item, stored ones for an existing url. It lays them out as
 * labelled EditTexts, a depth-unit RadioGroup and checkbox tables, tagging each input with its
 * field tag. Pressing the add/edit button makes createJSon walk the view tree into formJson,
 * optionally swaps x/y for the GPS position, and returns everything with RESULT_EDITED. A nested
 * instance started by inflateSeabed passes its RESULT_EDITED up through onActivityResult.
 */
package it.brinotor.quickInfo.ugc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.NLocationManager;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class UgcFinalLayout2 extends TranslucentActivity {

	private final String TAG = "UGCFINALLAYOUT2";

	Bundle getInfo = null;
	private String url;
	private int x, y;
	private LayoutInflater inflater;

	final Map<String, Object> extraValues = new HashMap<String, Object>();
	DisplayMetrics metrics;

	SettingsData settings = null;

	/**
	 * Filled by createJSon when the button is pressed; each key is a field tag and each value is
	 * an object with a single "value" entry.
	 */
	JSONObject formJson = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Metrics are read first because addIconAndTitle and addCheckBoxes scale their pixel sizes
		// by metrics.density.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		inflater = getLayoutInflater();
		// On the edit path these -1 defaults are never replaced, so an edited item is sent back
		// with id and category -1.
		short id = -1, category = -1;
		Object[] res = null;
		String title = null;
		int iconId = -1;
		Button addButton;
		getInfo = getIntent().getExtras();
		x = getInfo.getInt("CoordX");
		y = getInfo.getInt("CoordY");
		url = getInfo.getString("url");
		int qiIndex = getInfo.getInt("qiIndex");
		final int layoutId = getInfo.getInt("layoutId");
		View v = null;
		// No url means a new item: layoutCategory keys the UgcConstants maps for id, category,
		// title string and icon. With a url, the stored fields are fetched and title and icon come
		// from the extras.
		if (url == null) {
			id = UgcConstants.category.get(getInfo.getInt("layoutCategory")).shortValue();
			category = UgcConstants.code.get(getInfo.getInt("layoutCategory")).shortValue();
			
			res = NavManager.syncUgcGetEmptyInfos2(id, category);
			title = getString(UgcConstants.titleLayout.get(getInfo
					.getInt("layoutCategory")));
			iconId = UgcConstants.iconLayout.get(getInfo
					.getInt("layoutCategory"));
		} else {
			res = NavManager.syncUgcGetInfosForURL2(url);
			Log.i("UGCFINALLAYOUT2", "size: " + res.length);
			switch (iconId) {
			default:
				title = getInfo.getString("title");
				iconId = getInfo.getInt("iconId");
				break;
			}
		}

		// The seabed layout is inflated as is; every other layout gets the generic template filled
		// with generated fields.
		if (layoutId != R.layout.seabed_layout) {
			v = inflater.inflate(R.layout.template, null);
			LinearLayout llTemplate = (LinearLayout) v
					.findViewById(R.id.lltemplate);
			if (layoutId != R.layout.seabed_layout)
				addIconAndTitle(llTemplate, iconId, qiIndex, layoutId, title);

			// A label and an input are created before the loop and replaced after each field is
			// added, because a View can have only one parent.
			TextView tmpView = new TextView(this);
			tmpView.setLayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			LinearLayout ll = (LinearLayout) llTemplate
					.findViewById(R.id.llcontainer);
			ll.requestFocus();

			EditText et = new EditText(this);
			et.setLayoutParams(new ViewGroup.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			Container fContainer = null;
			String fVal = null, fName = null;
			int fTag = -1;
			int fKind = -1;

			// Checkbox fields are collected first and laid out after all text fields: kind 3 under
			// the fuel header, kind 4 under the repairs header, and tags 56 and 71 in a
			// single-column table.
			Vector<Container> cbFuels = new Vector<Container>();
			Vector<Container> cbRepairs = new Vector<Container>();
			Vector<Container> cbLights = new Vector<Container>();

			for (int j = 0; j < res.length; j++) {
				fContainer = (Container) res[j];
				fTag = fContainer.getTag();
				fKind = fContainer.getKind();
				fName = fContainer.getName();
				if (fKind == 3)
					cbFuels.add(fContainer);
				else if (fKind == 4)
					cbRepairs.add(fContainer);
				else if (fTag == 56 || fTag == 71)
					cbLights.add(fContainer);
				else {
					// The label and the input share the field tag, but createJSon reads only the
					// input, because a plain TextView is not collected.
					tmpView.setTag(fTag);
					et.setTag(fTag);
					Log.i(TAG, "name: " + fName + " tag " + fTag);
					tmpView.setTextColor(Color.WHITE);
					setShadowedText(tmpView);

					tmpView.setText(fName.trim());
					ll.addView(tmpView);

					// Tags 0 and 221 get a phone keypad, 143 a decimal number keypad and 98 a
					// four-line box.
					if (fTag == 0 || fTag == 221)
						et.setInputType(InputType.TYPE_CLASS_PHONE);
					if (fTag == 143)
						et.setInputType(InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_FLAG_DECIMAL);
					if (fTag == 98)
						et.setLines(4);
					// Tags 84 and 96 are entered as a depth unit: the EditText is hidden and never
					// added, and a radio group from a separate layout is shown instead.
					if (fTag == 84 || fTag == 96) {
						et.setVisibility(View.GONE);
						View v2 = inflater
								.inflate(
										R.layout.ugc_fishingspotformlayout_depthunit,
										null);
						int value = -1;
						// A new item preselects the unit from settings. An edited item maps its
						// stored code 1, 2 or 3 to meters, feet or fathoms; these codes must match
						// getDepthUnit and createJSon. A non-numeric value keeps -1, so no button
						// is checked.
						if (url == null) {
							value = getDepthUnit();
						} else {
							value = -1;
							try {

								value = Integer.parseInt(fContainer.getValue());
							} catch (NumberFormatException ex) {
								;
							}
							Log.i(TAG, "editing: " + value);
							switch (value) {
							case 1:
								value = R.id.fishingSpotMeters;
								break;
							case 2:
								value = R.id.fishingSpotFeet;
								break;
							case 3:
								value = R.id.fishingSpotFathom;
								break;
							default:
								value = -1;
								break;
							}
						}
						if (value != -1) {
							RadioGroup cbGroup = (RadioGroup) v2
									.findViewById(R.id.fishingSpotDepthGroup);
							cbGroup.check(value);
						}
						ll.addView(v2);
					} else {
						// A stored value is shown for editing; null leaves the box empty.
						if (fContainer.getValue() != null)
							et.setText(fContainer.getValue());

						ll.addView(et);
					}
					tmpView = new TextView(this);
					et = new EditText(this);
				}
			}
			// addCheckBoxes returns null for an empty group, so a table and its header appear only
			// when that group has entries.
			TableLayout cbLayout = addCheckBoxes(cbLights, true);
			if (cbLayout != null)
				ll.addView(cbLayout);

			cbLayout = addCheckBoxes(cbFuels, false);
			if (cbLayout != null) {
				TextView tvFuels = new TextView(this);
				tvFuels.setTextColor(Color.RED);
				tvFuels.setText(getString(R.string.fuel));
				tvFuels.setGravity(Gravity.CENTER_HORIZONTAL);
				setShadowedText(tvFuels);
				// Set after setShadowedText, which would otherwise leave the size at 17sp.
				tvFuels.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
				tvFuels.setPadding(0, (int) (15 * metrics.density), 0,
						(int) (15 * metrics.density));
				ll.addView(tvFuels);
				ll.addView(cbLayout);
			}

			cbLayout = addCheckBoxes(cbRepairs, false);
			if (cbLayout != null) {
				TextView tvRepairs = new TextView(this);
				tvRepairs.setTextColor(Color.RED);
				tvRepairs.setText(getString(R.string.repairs));
				setShadowedText(tvRepairs);
				tvRepairs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);

				tvRepairs
						.setPadding(0, (int) (15 * metrics.density), 0,
								(int) (15 * metrics.density));
				tvRepairs.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.addView(tvRepairs);
				ll.addView(cbLayout);
			}
		} else {
			LayoutInflater inflater;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(layoutId, null);
		}
		setContentView(v);

		// title bar
		TitleBarHandler titleBarHandler = TitleBarHandler
				.createHandler(UgcFinalLayout2.this);
		// createHandler may return null, in which case neither the back button nor the title is
		// set.
		if (titleBarHandler != null) {
			titleBarHandler.setBackButton(R.string.back,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							UgcFinalLayout2.this.finish();
						}
					});
			titleBarHandler.setTitle(title);
			titleBarHandler.closeHandler();
		}
		;

		// The button comes from whichever layout was inflated; without it nothing can be
		// submitted.
		addButton = (Button) findViewById(R.id.addButton);

		if (url != null && addButton != null)
			addButton.setText(R.string.edit);
		// Final copies so the anonymous click listener can read them.
		final short finalId = id;
		final short finalCategory = category;
		final View finaleView = v;
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Disabled first so a second tap cannot submit again before finish() takes
					// effect.
					addButton.setEnabled(false);
					int xtoUse = x, ytoUse = y;
					// Starting at the root view, the recursion gathers every tagged input of the
					// form into formJson.
					createJSon((ViewGroup) finaleView);
					if (formJson != null) {
						try {
							formJson.put("id", finalId);
							formJson.put("category", finalCategory);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Log.i(TAG, " " + formJson);
					// If the current-position row is visible and its box is checked while a GPS
					// fix exists, the fix is projected with NavManager.latLongToMm and replaces
					// the coordinates. Any exception, such as findViewById returning null in a
					// layout without that row, is logged and the original x/y are kept.
					try {
						View currentPosition = finaleView
								.findViewById(R.id.currentPositionId);
						if (currentPosition.getVisibility() == View.VISIBLE) {

							CheckBox cb = (CheckBox) findViewById(R.id.currentPositionIdCB);
							Location loc = NLocationManager.getInstance()
									.getLastGpsLocation();
							if (cb != null && loc != null && cb.isChecked()) {
								Point p = new Point();
								NavManager.latLongToMm(loc, p);
								xtoUse = p.x;
								ytoUse = p.y;

							}

						}
					} catch (Exception ex) {
						Log.w(TAG, ex.getMessage());
						;
					}
					Log.i(TAG, "INFO " + AccountConstants.getNickname()	+ " is uploading something");
					// The caller receives x, y, the url (null for a new item) and the form JSON as
					// a string.
					Intent i = new Intent();
					i.putExtra("x", xtoUse);
					i.putExtra("y", ytoUse);
					i.putExtra("url", url);
					i.putExtra("data", formJson.toString());
					setResult(UgcConstants.RESULT_EDITED, i);

					finish();

					Log.i(TAG, "url: " + url);
				}
			});
		}
		// Runs after setContentView because it looks up the position row in the content view.
		addCurrentLocation();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // keep the keyboard hidden on start
	}

	/**
	 * Draws the item icon into a square bitmap 60 dp on a side and sets it, with the title, on the
	 * template. When metrics is null, only the title is set.
	 */
	private void addIconAndTitle(LinearLayout llTemplate, int iconId,
			int qiIndex, final int layoutId, String title) {
		final int sizeIcon = 60;
		((TextView) llTemplate.findViewById(R.id.titleLayout)).setText(title);
		ImageView iconIV = (ImageView) llTemplate.findViewById(R.id.iconLayout);
		Canvas cn = new Canvas();
		if (metrics != null) {
			int size = (int) (sizeIcon * metrics.density);
			Bitmap dst = Bitmap.createBitmap(size, // width
					size, // height
					Bitmap.Config.ARGB_8888); // configuration
			cn.setBitmap(dst);
			Paint p = new Paint();
			p.setAntiAlias(true);
			Bitmap src = null;
			// A nav-manager icon is tried when no real resource icon was given and a quick-info
			// index is present.
			if ((iconId == R.drawable.nil_icon || iconId == -1)
					&& qiIndex != -1) {
				src = BrinotorApplication.getAppConfig().getNavManager()
						.getIconForItem(qiIndex);
				if (src != null) {
					Log.i("UGCFINALLAYOUT2", "Icon from geocore");
					// Marking the source as low density makes getScaledWidth and getScaledHeight
					// report it enlarged to the canvas density.
					src.setDensity(DisplayMetrics.DENSITY_LOW);
					int sdx = src.getScaledWidth(cn), sdy = src
							.getScaledHeight(cn);
					// Only the width is fitted, keeping the aspect ratio. With density 2 the box
					// is 120 px, so a source 200 px wide gets ratio 0.6 and is drawn 120 px wide.
					// The offsets below then center it.
					if (sdx > size) {
						float ratio = (float) size / sdx;
						sdx *= ratio;
						sdy *= ratio;
					}
					int x = (size - sdx) / 2;
					int y = (size - sdy) / 2;
					cn.drawBitmap(src, null, new Rect(x, y, x + sdx, y + sdy), p);
				}
			}
			// The fallback resource bitmap is drawn unscaled at the top-left corner.
			if (src == null && iconId != -1) {
				src = BitmapFactory.decodeResource(getResources(), iconId);
				if (src != null)
					cn.drawBitmap(src, 0, 0, p);
			}
			// The source can be recycled once drawn, because dst holds its own pixels.
			if (src != null)
				src.recycle();
			if (layoutId != R.layout.seabed_layout) {
				if (dst != null)
					iconIV.setImageBitmap(dst);
				else
					iconIV.setImageResource(R.drawable.nil_icon);
			}
		}
		;
	}

	/**
	 * Lays options out as name/checkbox pairs in a TableLayout: one pair per row when
	 * singleColumn, otherwise two. Returns null for an empty vector.
	 */
	private TableLayout addCheckBoxes(Vector<Container> cbVector,
			boolean singleColumn) {
		TableLayout tl = null;
		TableRow tableRow = null;
		Container option;
		int size = cbVector.size();
		TextView checkBoxName = new TextView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		checkBoxName.setLayoutParams(params);
		CheckBox mCheckBox;
		int j = 0;
		int padding = (int) (25 * metrics.density);
		if (size > 0) {
			if (j == 0) {
				tl = new TableLayout(this);
				tl.setLayoutParams(new ViewGroup.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));

			}
			tableRow = new TableRow(this);
			tableRow.setLayoutParams(params);
		}
		// pad to an even count so two-column rows are filled
		if (size % 2 != 0 && !singleColumn) {
			// The placeholder, with tag -1, is added to the caller's vector and stays there. It is
			// rendered below as a blank name beside an invisible, disabled checkbox.
			Container fake = new Container("","",-1,-1);
			cbVector.add(fake);
			size++;
		}
		for (j = 0; j < size; j++) {
			option = cbVector.get(j);
			mCheckBox = new CheckBox(this);
			checkBoxName = new TextView(this);
			checkBoxName.setTextColor(Color.WHITE);
			checkBoxName.setGravity(Gravity.LEFT);
			checkBoxName.setText(option.getName().trim());
			setShadowedText(checkBoxName);
			mCheckBox.setTag(option.getTag());
			mCheckBox.setGravity(Gravity.CENTER);
			mCheckBox.setPadding(padding, 0, 0, 0);
			checkBoxName.setPadding(padding, 0, 0, 0);
			// Only a value equal to "true", ignoring case, checks the box; a null value leaves the
			// default unchecked state.
			if (option.getValue() != null) {
				if (option.getValue().equalsIgnoreCase("true"))
					mCheckBox.setChecked(true);
				else
					mCheckBox.setChecked(false);
			}
			if (option.getTag() == -1 ) {
				checkBoxName.setGravity(Gravity.LEFT);
				mCheckBox.setGravity(Gravity.CENTER);
				mCheckBox.setVisibility(View.INVISIBLE);
				mCheckBox.setEnabled(false);
				mCheckBox.setPadding(padding, 0, 0, 0);
				checkBoxName.setPadding(padding, 0, 0, 0);
			}
			tableRow.addView(checkBoxName);
			tableRow.addView(mCheckBox);
			if (tableRow != null)
				Log.i(TAG, " " + option.getName() + " "
						+ tableRow.getChildCount());
			// A row is committed at 4 children in two-column mode or 2 in single-column mode. For
			// example, 3 fuels are padded to 4 and give two rows of two pairs. Each option adds
			// two children, so the last row is always complete and the fresh row made after it is
			// never added.
			if (((!singleColumn) && tableRow.getChildCount() == 4)
					|| ((singleColumn) && tableRow.getChildCount() == 2)) {
				if (tableRow != null) {
					tl.addView(tableRow);
				}
				tableRow = new TableRow(this);
				tableRow.setLayoutParams(params);

			}
		}
		return tl;
	}

	/**
	 * Recursively walks viewGroup and turns each tagged CheckBox, EditText or RadioGroup into
	 * formJson[tag] = {"value": ...}. The value is a boolean, the trimmed text (a single space
	 * when empty), or the depth code 1 to 3 as a string. A later view with the same tag overwrites
	 * an earlier one.
	 */
	private void createJSon(ViewGroup viewGroup) {
		if (formJson == null)
			formJson = new JSONObject();
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View tmpView = viewGroup.getChildAt(i);
			if (tmpView.getTag() != null) {
				try {
					JSONObject obj = null;
					CheckBox checkbox;
					EditText et;
					String tag;
					boolean val;
					if (tmpView instanceof CheckBox) {
						obj = new JSONObject();
						checkbox = (CheckBox) tmpView;
						val = checkbox.isChecked();
						obj.put("value", val);
						tag = String.valueOf(tmpView.getTag());
						formJson.put(tag, obj);
						Log.i(TAG, "FOUND TAG CHECKBOX: tag: " + tag
								+ " isChekeck: " + val);
						Log.i(TAG, "ADDEDD " + formJson + " to obj3 ");
					} else if (tmpView instanceof EditText) {
						String values = " ";
						if (((EditText) tmpView).getText().length() > 0)
							values = ((EditText) tmpView).getText().toString()
									.trim();
						obj = new JSONObject();
						obj.put("value", values);
						tag = String.valueOf(tmpView.getTag());
						formJson.put(tag, obj);
						Log.i(TAG, "FOUND TAG EDITTEXT: tag: " + tag
								+ " values: " + values);
						Log.i(TAG, "ADDEDD " + formJson + " to obj3 ");
					} else if (tmpView instanceof RadioGroup) {
						int cbId = ((RadioGroup) tmpView)
								.getCheckedRadioButtonId();
						int value = -1;
						// Radio ids map back to the same 1/2/3 codes that onCreate decodes; if no
						// known button is checked, the method returns at once.
						switch (cbId) {
						case R.id.fishingSpotMeters:
							value = 1;
							break;
						case R.id.fishingSpotFeet:
							value = 2;
							break;
						case R.id.fishingSpotFathom:
							value = 3;
							break;
						}
						if (value == -1)
							return;
						obj = new JSONObject();
						obj.put("value", String.valueOf(value));
						tag = (String) tmpView.getTag();
						formJson.put(tag, obj);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Every child is cast to ViewGroup; for leaf views the ClassCastException is
			// swallowed, which ends the recursion there.
			try {
				ViewGroup vGroup = (ViewGroup) tmpView;
				createJSon(vGroup);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Opens a nested form on the new-item path, using the given view's id as layoutCategory and
	 * keeping this form's coordinates; onActivityResult relays its RESULT_EDITED.
	 */
	public void inflateSeabed(View v) {
		View view = v;
		Bundle extras = new Bundle();
		extras.putInt("layoutCategory", view.getId());
		extras.putInt("CoordX", x);
		extras.putInt("CoordY", y);
		extras.putInt("layoutId", R.layout.seadbeadinformation);
		Intent intent = new Intent(this, UgcFinalLayout2.class);
		intent.putExtras(extras);
		startActivityForResult(intent, 1);

	}

	public void addCurrentLocation() {
		Log.d("UGCFINALLAYOUT2", "DEBUG addCurrentLocation()");

		try {
			Log.d("UGCFINALLAYOUT2", "DEBUG vALID POSITION");
			// The position row is hidden when editing, when there is no GPS fix, or when the fix
			// is exactly 0,0. An exception, such as a layout without the row, is only printed.
			if (url != null
					|| NLocationManager.getInstance().getLastGpsLocation() == null
					|| (NLocationManager.getInstance().getLastGpsLocation()
							.getLatitude() == 0 && NLocationManager
							.getInstance().getLastGpsLocation().getLongitude() == 0)) {
				Log.d("UGCFINALLAYOUT2", "DEBUG setting visibility.. ");
				findViewById(R.id.currentPositionId).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		;
	}

	/**
	 * Maps the depthUnits setting 1, 2 or 3 to its radio id; any other value returns -1, so
	 * nothing is preselected.
	 */
	private int getDepthUnit() {
		settings = SettingsData.getInstance(null);
		int depthVal = -1;
		switch (settings.depthUnits) {
		case 1:
			depthVal = R.id.fishingSpotMeters;
			break;
		case 2:
			depthVal = R.id.fishingSpotFeet;
			break;
		case 3:
			depthVal = R.id.fishingSpotFathom;
			break;
		}
		return depthVal;
	}

	/**
	 * Shared label style; a caller that needs another text size must set it after this call.
	 */
	private void setShadowedText(TextView t) {
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		t.setShadowLayer(0.3f, 1.5f, 1.5f, Color.BLACK);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_EDITED is passed on, closing this form with the child's data; any other
		// result leaves this form open.
		if (resultCode == UgcConstants.RESULT_EDITED) {
			setResult(resultCode, data);
			finish();
		}
	}
}
