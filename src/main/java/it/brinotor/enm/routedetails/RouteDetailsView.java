/*
 * A RelativeLayout that shows a route leg by leg and in total, using the cruising speed, fuel
 * consumption and units stored in SettingsData. For each pair of consecutive waypoints,
 * updateRouteInfo builds a RouteInfo row with bearing, distance, running distance, duration and
 * fuel as sized spans, and hands the rows to a RouteDetailsAdapter. updateFooterInfo fills the
 * total labels from the route's total distance. Route changes arrive through onRouteChanged, and
 * setRoute moves this view's listener from the old route to the new one. Clicks either save the
 * edited name and finish the host activity with a result, or open SpeedWheel to edit speed or
 * consumption.
 */
package it.brinotor.enm.routedetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.formatter.ShortDurationFormatter;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsAdapter;
import it.brinotor.quickInfo.SpeedWheel;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

/**
 * The container passed in is also cast to Activity, AdvancedRouteDetails or
 * AdvancedRouteDetailsHdController, so it must be one of those at runtime.
 */
public class RouteDetailsView extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, Route.OnRouteChangeListener {
	private static final String			TAG									= RouteDetailsView.class.getSimpleName();
	public static final String			START_FROM_GPS						= "START_FROM_GPS";
	private TextView					lblTotalDistance, lblAtDurationValue, lblAtConsumeValue, lblDurationValue, lblConsumeValue, lblEmptyRouteHint;
	private CheckBox					startFromGPS, easyView;
	private EditText					txtRouteName;
	private Route						route;
	private RouteDetailsAdapter			adapter;
	private Vector<RouteInfo>			routeInfoList;
	private DecimalFormat				df;
	/**
	 * distanceUnit caches settings.distanceUnits at each row rebuild. activeLeg comes from the
	 * container, setActiveLeg or a list click, and is copied into every row and into the result
	 * bundle.
	 */
	private int							distanceUnit, activeLeg;
	private final SettingsData			settings;
	private NumberFormat				numberFormat;
	private RouteDetailsContainer		context;
	/**
	 * Pixel sizes for AbsoluteSizeSpan: bigCharSize for numbers and smallCharSize for unit
	 * suffixes, set once in initFormatting.
	 */
	private float						bigCharSize, smallCharSize;
	private ShortDurationFormatter		stFormatter;
	private ListView					list;

	/**
	 * initControls must run before updateInfo, because resetView needs the adapter and labels.
	 * initFormatting must also run before it, because getValue and getUnit read the character
	 * sizes.
	 */
	public RouteDetailsView(RouteDetailsContainer context, Route route) {
		super(context.getContext());
		this.context = context;
		this.route = route;
		activeLeg = context.getActiveLeg();
		settings = context.getSettings();
		initControls();
		initFormatting();
		updateInfo();
	}

	/**
	 * A null or empty route is reset first. A non-null route, even an empty one, is then rebuilt,
	 * so an empty route ends up with no rows, the empty hint visible and footer totals computed
	 * from its total distance.
	 */
	private void updateInfo() {
		if (route == null || route.isEmpty()) {
			resetView();
		}
		if (route != null) {
			updateRouteInfo();
			updateFooterInfo();
		}

	}

	/**
	 * Passing a fresh empty vector to the adapter clears the list. The empty-route hint is not
	 * touched here; only updateRouteInfo sets it.
	 */
	private void resetView() {
		routeInfoList = new Vector<RouteInfo>();
		adapter.updateRouteInfo(routeInfoList);
		adapter.notifyDataSetChanged();
		lblTotalDistance.setText("");
		lblAtDurationValue.setText("");
		lblAtConsumeValue.setText("");
		lblDurationValue.setText("");
		lblConsumeValue.setText("");
	}

	@Override
	public void onRouteChanged() {
		updateInfo();
	}

	/**
	 * The new route must be non-null, because addListener is called on it directly. The view is
	 * reset before it is refilled, so no rows from the old route remain.
	 */
	public void setRoute(Route route) {
		if (this.route != null)
			this.route.removeListener(this);
		this.route = route;
		this.route.addListener(this);
		resetView();
		updateInfo();
	}

	/**
	 * Locale.US keeps '.' as the decimal separator whatever the device locale. Bearing gets at
	 * most two fraction digits, and per-leg fuel gets at most one through df.
	 */
	private void initFormatting() {
		numberFormat = NumberFormat.getInstance(Locale.US);
		numberFormat.setMaximumFractionDigits(2);
		df = new DecimalFormat("#####.#", new DecimalFormatSymbols(Locale.US));
		if (Utils.isHDonTablet(context.getContext())) {
			bigCharSize = getResources().getDimension(R.dimen.advanced_route_details_cell_number_size);
			smallCharSize = getResources().getDimension(R.dimen.advanced_route_details_cell_unit_size);
		} else {
			// On phones the value size is 20sp in pixels, rounded. At scaledDensity 1.0 that gives
			// 20, above 18.5, so units get round(14.0) = 14. At 0.75 it gives 15, so both sizes
			// stay 15.
			bigCharSize = Math.round(spToPixel(20));
			// to look different textsize
			if (bigCharSize <= 18.5f) {
				smallCharSize = bigCharSize;
			} else {
				smallCharSize = Math.round(bigCharSize * 0.7);
			}

		}
		stFormatter = new ShortDurationFormatter(true, true, bigCharSize, smallCharSize);
	}

	/**
	 * The layout is inflated straight into this view. The back button is wired only off-tablet and
	 * hidden on tablets.
	 */
	private void initControls() {
		LayoutInflater inflater = context.getLayoutInflater();
		inflater.inflate(R.layout.advanced_route_details, this, true);
		if (!Utils.isHDonTablet(context.getContext())) {
			findViewById(R.id.backToMapButton).setOnClickListener(this);
		} else {
			findViewById(R.id.backToMapButton).setVisibility(View.GONE);
		}
		findViewById(R.id.consume).setOnClickListener(this);
		findViewById(R.id.duration).setOnClickListener(this);
		findViewById(R.id.shareRoute).setOnClickListener(this);

		lblTotalDistance = (TextView) findViewById(R.id.lengthValue);
		lblDurationValue = (TextView) findViewById(R.id.durationValue);
		lblAtDurationValue = (TextView) findViewById(R.id.atdurationValue);
		lblConsumeValue = (TextView) findViewById(R.id.consumeValue);
		lblAtConsumeValue = (TextView) findViewById(R.id.atconsumeValue);
		lblEmptyRouteHint = (TextView) findViewById(R.id.emptyRouteHint);
		list = (ListView) findViewById(android.R.id.list);

		View header = inflater.inflate(R.layout.advanced_route_details_listview_header, null);
		// The header is added as not selectable and takes list position 0, so leg rows start at
		// position 1. onItemClick relies on this offset.
		list.addHeaderView(header, null, false);

		easyView = (CheckBox) header.findViewById(R.id.easyView);
		startFromGPS = (CheckBox) header.findViewById(R.id.startFromGPS);

		// The initial states are set before the listeners are attached, so filling them in does
		// not save settings or notify the container.
		easyView.setChecked(settings.easyView);
		startFromGPS.setChecked(context.getStartFromGpsStatus());

		easyView.setOnCheckedChangeListener(this);
		startFromGPS.setOnCheckedChangeListener(this);

		adapter = new RouteDetailsAdapter(context.getLayoutInflater(), context.getDisplayMetrics());
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
	}

	/**
	 * One list row: the leg from waypoint i to i+1, with display values already built as sized
	 * spans for RouteDetailsAdapter.
	 */
	public class RouteInfo {
		public int						startWpLabel, finalWpLabel;
		public SpannableString			bearing;
		public SpannableStringBuilder	distance, consume, duration, partialDistance, partialDuration;
		public String					fuelLabel, timeLabel, partialDistanceUnit;
		public String					distanceUnit;
		public int						activeLeg;
	}

	/**
	 * n waypoints give n-1 rows, and fewer than two give none. partialDistance accumulates the raw
	 * leg distances, so legs of 2.0 and 3.0 show running totals of 2.0 and 5.0. The name field is
	 * looked up and refilled from the route on every rebuild. getRouteName and updateRouteName
	 * depend on that having happened at least once.
	 */
	public void updateRouteInfo() {
		if (route != null) {
			routeInfoList = new Vector<RouteInfo>();
			txtRouteName = (EditText) findViewById(R.id.NameEditText);
			txtRouteName.setText(route.getName());
			distanceUnit = settings.distanceUnits;
			Vector<WayPoint> waypoints = route.getPoints();
			float cruisingSpeed = settings.cruisingSpeed;
			float cruisingSpeedDecimal = settings.cruisingSpeedDecimal;
			float fuelConsumption = settings.fuelConsumption;
			float fuelConsumptionDecimal = settings.fuelConsumptionDecimal;
			float partialDistance = 0;
			for (int i = 0; i < waypoints.size() - 1; i++) {
				RouteInfo routeInfo = new RouteInfo();
				WayPoint wp1 = waypoints.elementAt(i);
				WayPoint wp2 = waypoints.elementAt(i + 1);
				Point p1 = wp1.getPoint();
				Point p2 = wp2.getPoint();
				routeInfo.startWpLabel = wp1.getNo();
				routeInfo.finalWpLabel = wp2.getNo();
				// The bearing between the two waypoint points is formatted with at most two
				// decimals and sized as a value.
				routeInfo.bearing = getValue(numberFormat.format(NavManager.syncGetBearing(p1.x, p1.y, p2.x, p2.y)));
				routeInfo.fuelLabel = getFuelLabel(settings.fuelUnits);
				// The raw leg distance is kept unconverted for the time and fuel helpers; only the
				// displayed figures go through Utils.getDistance.
				float distance = NavManager.syncGetDistance(p1.x, p1.y, p2.x, p2.y);
				routeInfo.duration = getTimeInfo(distance);
				routeInfo.timeLabel = getTimeLabel(distance);
				partialDistance += distance;
				float distanceInUnit = Utils.getDistance(settings.distanceUnits, distance);
				routeInfo.distanceUnit = Utils.getDistanceLabel(settings.distanceUnits, distance);
				SpannableStringBuilder distancebuilder = new SpannableStringBuilder();
				// One decimal place, e.g. 3.14159 prints as "3.1", followed by the unit label in
				// the small size.
				distancebuilder.append(getValue(String.format(Locale.US, "%3.1f", distanceInUnit)));
				distancebuilder.append(getUnit(routeInfo.distanceUnit));
				routeInfo.distance = distancebuilder;
				SpannableStringBuilder consumebuilder = new SpannableStringBuilder();
				// Fuel for this leg alone, from the same settings read at the top of the method.
				// Each helper combines whole and decimal parts itself.
				consumebuilder.append(getValue(getConsumeInfo(distance, cruisingSpeed, cruisingSpeedDecimal, fuelConsumption, fuelConsumptionDecimal, distanceUnit)));
				consumebuilder.append(getUnit(routeInfo.fuelLabel));
				routeInfo.consume = consumebuilder;
				SpannableStringBuilder partialDistanceBuilder = new SpannableStringBuilder();
				routeInfo.partialDistanceUnit = Utils.getDistanceLabel(settings.distanceUnits, partialDistance);
				float partialDistanceInUnit = Utils.getDistance(settings.distanceUnits, partialDistance);
				partialDistanceBuilder.append(getValue(String.format(Locale.US, "%3.1f", partialDistanceInUnit)));
				partialDistanceBuilder.append(getUnit(Utils.getDistanceLabel(settings.distanceUnits, partialDistance)));
				routeInfo.partialDistance = partialDistanceBuilder;
				// The running duration is computed from the cumulative distance, not by summing
				// leg durations.
				routeInfo.partialDuration = getTimeInfo(partialDistance);
				routeInfo.activeLeg = activeLeg;
				routeInfoList.add(routeInfo);
			}
			// The hint shows only when the loop produced no rows.
			lblEmptyRouteHint.setVisibility(routeInfoList.isEmpty() ? View.VISIBLE : View.GONE);
			adapter.updateRouteInfo(routeInfoList);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Only stores the value; rows pick it up on the next updateRouteInfo.
	 */
	public void setActiveLeg(int activeLeg) {
		this.activeLeg = activeLeg;
	}

	/**
	 * Speed and consumption combine a whole part and tenths, e.g. 12 and 5 give 12.5. With a total
	 * distance of 25 in the chosen unit, time = 2 h, which the duration label receives as 7200 s;
	 * at consumption 8.0, fuel = 16. Below 0.1 speed, time and fuel stay 0. A single builder is
	 * reused, and each helper clears it before refilling.
	 */
	public void updateFooterInfo() {
		float distance = getTotalDistance(settings.distanceUnits);
		final float speed = settings.cruisingSpeed + settings.cruisingSpeedDecimal / 10f;
		final float consumption = settings.fuelConsumption + settings.fuelConsumptionDecimal / 10f;
		float time = 0, fuel = 0;
		if (!(speed < 0.1f)) {
			time = distance / speed;
			fuel = time * consumption;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder();
		getDistanceLabelText(builder, settings.distanceUnits, distance);
		lblTotalDistance.setText(builder, TextView.BufferType.SPANNABLE);
		getSpeedLabelText(builder, settings.distanceUnits, speed);
		lblAtDurationValue.setText(builder, TextView.BufferType.SPANNABLE);
		getConsumptionLabelText(builder, settings.fuelUnits, consumption);
		lblAtConsumeValue.setText(builder, TextView.BufferType.SPANNABLE);
		lblDurationValue.setText(getFormattedShortTimeString((long) (time * 3600)), TextView.BufferType.SPANNABLE);
		getFuelLabelText(builder, settings.fuelUnits, fuel);
		lblConsumeValue.setText(builder, TextView.BufferType.SPANNABLE);
	}

	/**
	 * The duration and consume cells open SpeedWheel with the same request code 102, and the
	 * boolean extra tells it which value to edit: true for speed, false for consumption.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backToMapButton:
			updateRouteName();
			// Saving the name finishes the activity with result 100; this call then finishes with
			// result 200. On a name error the screen stays open.
			if (((Activity) context).isFinishing())
				context.finishWithResult(200);
			break;
		case R.id.shareRoute:
			context.share();
			break;
		case R.id.duration: {
			Intent i = context.getNewIntent(SpeedWheel.class);
			i.putExtra("SPEED_OR_CONSUME", true);
			context.startActivityForResult(i, 102);
			break;
		}
		case R.id.consume: {
			Intent i = context.getNewIntent(SpeedWheel.class);
			i.putExtra("SPEED_OR_CONSUME", false);
			context.startActivityForResult(i, 102);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * easyView is persisted at once and passed to the container. startFromGPS is only forwarded to
	 * the container.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.easyView:
			settings.easyView = isChecked;
			settings.doSave();
			context.setEasyView(isChecked);
			break;
		case R.id.startFromGPS:
			context.setStartFromGpsStatus(isChecked);
			break;

		}
	}

	/**
	 * Because the header sits at position 0, position is already the 1-based leg number: the
	 * second leg row gives 2. On phones the container stores it; on tablets it moves the overlay's
	 * current waypoint. The rows are then rebuilt so each carries the new value.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		activeLeg = position - 1 + 1;// to refer to right position
		if (!Utils.isHDonTablet(context.getContext())) {
			((AdvancedRouteDetails) context).setActiveLeg(activeLeg);
		} else {
			((AdvancedRouteDetailsHdController) context).getChangeWPListener().getOverlayView().setCurrentWaypointIndex(activeLeg);
		}
		updateRouteInfo();
	}

	/**
	 * An empty name shows an error and saves nothing. A changed name is written, the route marked
	 * not temp and committed. On success the host finishes with result 100 and the route id and
	 * active leg; on failure the old name is restored and a duplicate-name error is shown. An
	 * unchanged name finishes with result 100 without committing.
	 */
	public void updateRouteName() {
		String originalName = route.getName();
		if (txtRouteName.getText().length() == 0) {
			AlertDialog.Builder alertS = new AlertDialog.Builder(context.getContext());
			alertS.setTitle(context.getResourceString(R.string.error));
			alertS.setMessage(context.getResourceString(R.string.alert_insert_name));
			alertS.setPositiveButton(context.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alertS.show();
		} else {
			if (!txtRouteName.getText().toString().equals(route.getName())) {
				route.setName(txtRouteName.getText().toString());
				route.temp = false;
				boolean done = route.commitOnDb(context.getContext());
				if (done) {
					Intent data = new Intent();
					Bundle b = new Bundle();
					b.putInt("routeId", route.dbId);
					b.putInt("activeLeg", activeLeg);
					data.putExtras(b);
					((Activity) context).setResult(100, data);
					((Activity) context).finish();
				} else {
					route.setName(originalName);
					AlertDialog.Builder alertS = new AlertDialog.Builder(context.getContext());
					alertS.setTitle(context.getResourceString(R.string.error));
					alertS.setMessage(context.getResourceString(R.string.alert_route_already_exist));
					alertS.setPositiveButton(context.getResourceString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
					alertS.show();
				}
			} else {
				Intent data = new Intent();
				Bundle b = new Bundle();
				b.putInt("routeId", route.dbId);
				b.putInt("activeLeg", activeLeg);
				data.putExtras(b);
				((Activity) context).setResult(100, data);
				((Activity) context).finish();
			}
		}
	}

	/**
	 * Reads the field filled by updateRouteInfo, so it returns the user's current edit.
	 */
	public String getRouteName() {
		return txtRouteName.getText().toString();
	}

	/**
	 * Truncates to hundredths, then picks precision by size. At 100 or more it prints an integer,
	 * e.g. 150.5 gives "150". From 10 upward it prints one decimal unless the tenths digit is 0,
	 * e.g. 12.34 gives "12.3". Exactly 0 prints "0.0". Below 10 it drops trailing zero digits,
	 * e.g. 3.50 gives "3.5".
	 */
	private String formatNumber(float number) {
		int num = (int) (number * 100);
		float f = num / 100f;
		return num > 9999 ? String.format(Locale.US, "%d", (int) f) : num > 999 ? ((num / 10) % 10 != 0 ? String.format(Locale.US, "%.1f", f)
				: String.format(Locale.US, "%d", (int) f)) : num == 0 ? "0.0" : (num % 10 != 0 ? String.format(Locale.US, "%.2f", f) : (num % 100 != 0 ? String
				.format(Locale.US, "%.1f", f) : String.format(Locale.US, "%d", (int) f)));
	}

	/**
	 * Removes both text and spans, so a reused builder carries no stale sizes.
	 */
	private void clearBuilder(SpannableStringBuilder builder) {
		builder.clear();
		builder.clearSpans();
	}

	/**
	 * Big size over the whole string, for numeric parts.
	 */
	private SpannableString getValue(String value) {
		SpannableString valueSpannable = new SpannableString(value);
		valueSpannable.setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, valueSpannable.length(), 0);
		return valueSpannable;
	}

	/**
	 * Adds a leading space and uses the small size, for unit suffixes.
	 */
	private SpannableString getUnit(String value) {
		SpannableString unitSpannable = new SpannableString(" " + value);
		unitSpannable.setSpan(new AbsoluteSizeSpan((int) smallCharSize), 0, unitSpannable.length(), 0);
		return unitSpannable;
	}

	/* FOOTER VIEW */
	private float getTotalDistance(int distanceUnits) {
		// Unit 2 and any unlisted unit keep the route's total as is. Unit 1 scales it, e.g. 10
		// becomes about 18.52, and unit 3 makes 10 about 11.51.
		float distance = route.calculateTotalDistance();
		switch (distanceUnits) {
		case 1:
			distance *= 1.8522700032;
			break;
		case 3:
			distance *= 1.1511900425;
			break;
		}
		return distance;
	}

	/**
	 * Units 1, 2 and 3 map to km, NM and mi. Any other unit leaves the number without a suffix.
	 */
	private void getDistanceLabelText(SpannableStringBuilder builder, int distaceUnit, float distance) {
		clearBuilder(builder);
		String value = formatNumber(distance);
		builder.append(value).setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, value.length(), 0);
		switch (distaceUnit) {
		case 1:
			builder.append(" km").setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), builder.length(), 0);
			break;
		case 2:
			builder.append(" NM").setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), builder.length(), 0);
			break;
		case 3:
			builder.append(" mi").setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), builder.length(), 0);
			break;
		}
	}

	/**
	 * Same unit mapping as the distance label, with per-hour suffixes.
	 */
	private void getSpeedLabelText(SpannableStringBuilder builder, int distanceUnits, float speed) {
		clearBuilder(builder);
		String value = formatNumber(speed);
		builder.append(value).setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, value.length(), 0);
		switch (distanceUnits) {
		case 1:
			builder.append(" km/h").setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), builder.length(), 0);
			break;
		case 2:
			builder.append(" Kts").setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), builder.length(), 0);
			break;
		case 3:
			builder.append(" mph").setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), builder.length(), 0);
			break;
		}
	}

	/**
	 * The leg time in seconds is split into whole hours and rounded minutes, and fuel = hours*c +
	 * minutes*c/60. With unit 2, distance 5 and speed 10, the time is about 9261.35 / 5.145 ≈ 1800
	 * s, i.e. 0 h 30 min. At consumption 8 that gives "4". An unlisted unit leaves time 0, giving
	 * "0".
	 */
	private String getConsumeInfo(float distance, float cruisingSpeed, float cruisingSpeedDecimal, float fuelConsumption, float fuelConsumptionDecimal, int distanceUnit) {
		float timeInSeconds = 0;
		float speed = cruisingSpeed + cruisingSpeedDecimal / 10f;
		float consump = fuelConsumption + fuelConsumptionDecimal / 10f;
		switch (distanceUnit) {
		case 1:
			/* distance conversion nm->m, speed conversion km/h -> m/s : 1/3.6 */
			timeInSeconds = (float) (distance * 1.8522700032 * 1000) / (float) (speed / 3.6f);
			break;
		case 2:
			/* distance conversion nm->m, speed conversion kn -> m/s : 1.8522700032/3.6 */
			timeInSeconds = (float) (distance * 1.8522700032 * 1000) / (float) (speed * 1.8522700032 / 3.6f);
			break;
		case 3:
			float dists = (float) (distance * 1.8522700032) * 1000;
			float speedInMS = (float) (speed / 0.6215022866597162 / 3.6f);
			timeInSeconds = dists / speedInMS;
			break;
		}

		int hours = (int) timeInSeconds / 3600;
		int minutes = Math.round((timeInSeconds - (hours * 3600)) / 60f);
		float result = hours * consump + minutes * (consump / 60f);
		return df.format(result);
	}

	/**
	 * The small span is applied after the switch, so it covers whatever suffix was appended. An
	 * unlisted unit leaves an empty range.
	 */
	private void getConsumptionLabelText(SpannableStringBuilder builder, int fuelUnits, float consumption) {
		clearBuilder(builder);
		String value = formatNumber(consumption);
		builder.append(value).setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, value.length(), 0);
		switch (fuelUnits) {
		case 1:
			builder.append(" L/h");
			break;
		case 2:
			builder.append(" Gl/h");
			break;
		}
		builder.setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), builder.length(), 0);
	}

	/**
	 * The suffix comes from getFuelLabel, so any unit other than 2 shows L.
	 */
	private void getFuelLabelText(SpannableStringBuilder builder, int fuelUnits, float fuel) {
		clearBuilder(builder);
		String value = formatNumber(fuel);
		builder.append(value).append(" ").append(getFuelLabel(fuelUnits));
		builder.setSpan(new AbsoluteSizeSpan((int) bigCharSize), 0, value.length(), 0);
		builder.setSpan(new AbsoluteSizeSpan((int) smallCharSize), value.length(), builder.length(), 0);

	}

	private String getFuelLabel(int unit) {
		String s;
		switch (unit) {
		case 2:
			s = "Gl";
			break;
		default:
			s = "L";
			break;
		}
		return s;
	}

	/**
	 * Only unit 3 scales the distance before Utils.getTotalTime. The seconds are truncated to a
	 * long before formatting.
	 */
	private SpannableStringBuilder getTimeInfo(float distance) {
		float timeInSeconds = 0;
		switch (settings.distanceUnits) {
		case 3:
			distance *= 1.1511900425;
			break;
		default:
			break;
		}
		timeInSeconds = Utils.getTotalTime(settings, distance);
		return getFormattedShortTimeString((long) timeInSeconds);
	}

	private SpannableStringBuilder getFormattedShortTimeString(long timeInSeconds) {
		return stFormatter.getFormattedShortTimeString(timeInSeconds);
	}

	/**
	 * From 24 h upward it returns the days plural for hours/24, e.g. 90000 s is 25 h and uses
	 * quantity 1. From 1 to 23 h it returns the hrs string, and below an hour " mins" if at least
	 * one minute. Under 60 s it returns an empty string.
	 */
	private String getTimeLabel(float distance) {
		float timeInSeconds = Utils.getTotalTime(settings, distance);
		long longVal = (long) timeInSeconds;
		int hours = (int) longVal / 3600;
		int remainder = (int) longVal - hours * 3600;
		int mins = remainder / 60;
		remainder = remainder - mins * 60;
		String retVal = "";
		if (hours > 0) {
			if (hours >= 24) {
				retVal = getResources().getQuantityString(R.plurals.days, hours / 24);
			} else
				retVal = context.getResourceString(R.string.hrs);
		} else {
			if (hours == 0 && mins > 0) {
				retVal = " mins";
			}
		}
		return retVal;
	}

	private float spToPixel(float sp) {
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		return sp * scaledDensity;
	}

	/**
	 * Resyncs the checkbox with stored settings whenever visibility changes. Since the listener is
	 * attached, a changed value also runs onCheckedChanged, which saves and notifies the
	 * container.
	 */
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		easyView.setChecked(SettingsData.getInstance(getContext()).easyView);
	}
}
