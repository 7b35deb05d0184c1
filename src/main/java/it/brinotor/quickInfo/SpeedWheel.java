/*
 * Lets the user pick a cruising speed or a fuel consumption, selected by the SPEED_OR_CONSUME
 * extra, on a whole-number wheel and a tenths wheel next to a unit radio group. onCreate loads the
 * stored value and unit from SettingsData, and resetWheels sets the whole-number wheel's range
 * from minmax and clamps the value into it. Choosing another unit converts the current value from
 * lastChecked to that unit before resetting the wheels. When every wheel has stopped, the value is
 * clamped and saved. The back button, the back key and a tap outside the window set result 103 for
 * speed or 104 for consumption before closing.
 */
package it.brinotor.quickInfo;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.TitleBarHandler;

import java.util.concurrent.atomic.AtomicInteger;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class SpeedWheel extends TranslucentActivity {

	/**
	 * intPartValue and decimalPartValue hold the value split into whole units and tenths;
	 * measureUnit is the unit code saved with them.
	 */
	private int intPartValue, decimalPartValue, measureUnit;
	/**
	 * Unit the wheel values are currently expressed in; it is the source of each unit conversion
	 * and picks the minmax row.
	 */
	private int lastChecked;
	private RadioGroup unitRG;
	private WheelView valueWheel, valueDecimalsWheel;
	private TextView unitL, valueLabel, valueDecimalsLabel;
	/**
	 * True for speed, false for fuel consumption; it is true when the extra is absent.
	 */
	boolean speed_or_cosume;

	private SettingsData settings;
	private String unit;
	/**
	 * Indexed by unit code 1..5 as {min, max}; row 0 is a filler so codes can index directly.
	 * Speed uses rows 1..3 and fuel rows 4..5, which are reached by adding 3 to the fuel unit
	 * code.
	 */
	private final float[][] minmax = { { 0.0f, 0.0f }, { .1f, 199.9f }, { .1f, 107.9f }, { .1f, 124.2f },
			{ .1f, 999.9f }, { .1f, 264.2f }, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		speed_or_cosume = extras.getBoolean("SPEED_OR_CONSUME", true);

		if (speed_or_cosume) {
			setContentView(R.layout.speed_wheel);
		} else {
			setContentView(R.layout.consume_wheel);
		}
		
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler != null) {
			if (speed_or_cosume)
				handler.setTitle(R.string.cruising_speed);
			else
				handler.setTitle(R.string.consum_fuel);
			// Saves the value before reporting the result and closing.
			handler.setBackButton(R.string.back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveSpeedOrConsumeValue();
					setActivityResult();
					finish();
				}
			});
			handler.closeHandler();
		}
		settings = SettingsData.getInstance(null);
		unitRG = (RadioGroup) findViewById(R.id.unit_radiogroup);
		valueWheel = getWheel(R.id.value_slot);
		valueWheel.addScrollingListener(wheelScrollListener);
		// Cyclic wheels wrap around, so scrolling the tenths past 9 returns to 0.
		valueWheel.setCyclic(true);
		valueDecimalsWheel = getWheel(R.id.value_decimals_slot);
		valueDecimalsWheel.addScrollingListener(wheelScrollListener);
		valueDecimalsWheel.setCyclic(true);
		unitL = (TextView) findViewById(R.id.labelU);
		valueLabel = (TextView) findViewById(R.id.labelUnits);
		valueDecimalsLabel = (TextView) findViewById(R.id.labelDecimals);
		if ((valueWheel != null) && (valueDecimalsWheel != null)) {
			float value;
			if (speed_or_cosume) {
				// For example, cruisingSpeed 12 with cruisingSpeedDecimal 5 gives 12.5.
				value = (float) settings.cruisingSpeed + ((float) settings.cruisingSpeedDecimal / 10f);
			} else {
				value = (float) settings.fuelConsumption + ((float) settings.fuelConsumptionDecimal / 10f);
			}
			if (speed_or_cosume) {
				measureUnit = settings.distanceUnits;
				lastChecked = settings.distanceUnits;
				unit = Utils.getSpeedLabel(lastChecked);
			} else {
				measureUnit = settings.fuelUnits;
				lastChecked = settings.fuelUnits;
				unit = Utils.getFuelConsumptionLabel(lastChecked);
			}

			// Runs before the change listener is registered, so selecting the stored unit triggers
			// no conversion.
			setChecked(lastChecked);
			// The tenths wheel always shows 0 to 9, formatted as ".0" to ".9", for any unit.
			NumericWheelAdapter adp = new NumericWheelAdapter(SpeedWheel.this, 0, 9, ".%d");
			adp.setItemResource(R.layout.units_item);
			adp.setItemTextResource(R.id.text);
			valueDecimalsWheel.setViewAdapter(adp);
			unitL.setText(unit);

			resetWheels(value, speed_or_cosume ? settings.distanceUnits : settings.fuelUnits);
			unitRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					float value = 0f;
					// Rebuilds the current value in the previous unit, lastChecked, as the
					// conversion input.
					float toConvert = intPartValue + (float) decimalPartValue / 10f;
					switch (checkedId) {
					case R.id.kmh:
						unit = " km/h";
						measureUnit = 1;
						// After converting, the new unit becomes lastChecked, so the next switch
						// converts from it.
						value = Utils.convertSpeed(toConvert, lastChecked, measureUnit);
						lastChecked = measureUnit;
						break;
					case R.id.nm:
						measureUnit = 2;
						value = Utils.convertSpeed(toConvert, lastChecked, measureUnit);
						lastChecked = measureUnit;
						unit = " Kts";
						break;
					case R.id.mi:
						measureUnit = 3;
						value = Utils.convertSpeed(toConvert, lastChecked, measureUnit);
						lastChecked = measureUnit;
						unit = " mph";
						break;
					// Fuel units reuse codes 1 and 2 but go through updateFuel instead of
					// convertSpeed.
					case R.id.liter:
						unit = " L/h";
						measureUnit = 1;
						value = Utils.updateFuel(toConvert, lastChecked, measureUnit);
						lastChecked = measureUnit;
						break;
					case R.id.gallons:
						measureUnit = 2;
						unit = " G/h";
						value = Utils.updateFuel(toConvert, lastChecked, measureUnit);
						lastChecked = measureUnit;
						break;
					}
					// Rebuilds the range for the new unit and clamps the converted value into it.
					resetWheels(value, measureUnit);
					if (unitL != null)
						unitL.setText(unit);
				}
			});
		}
	}

	private void resetWheels(float value, int units) {
		// Fuel unit codes are moved past the three speed rows, so fuel unit 1 uses row 4 and unit
		// 2 row 5.
		int row = speed_or_cosume ? units : units + 3;
		// Limits are kept in tenths, so a minimum of .1 becomes 1.
		int minValue = (int) (minmax[row][0] * 10);
		int maxValue = (int) (minmax[row][1] * 10);
		// The whole-number wheel starts at minValue / 10, which is 0 for every row, so an item
		// index equals its value.
		NumericWheelAdapter adp = new NumericWheelAdapter(SpeedWheel.this, minValue / 10, maxValue / 10);
		adp.setItemResource(R.layout.units_item);
		adp.setItemTextResource(R.id.text);
		valueWheel.setViewAdapter(adp);

		// The cast truncates, so 12.57 becomes 125.
		int tmpValue = (int) (value * 10);

		if (tmpValue < minValue)
			tmpValue = minValue;

		if (tmpValue > maxValue)
			tmpValue = maxValue;

		// For example, 125 gives 12 and 5, while a stored 0.0 is first raised to 1 and shows as 0
		// and 1.
		intPartValue = tmpValue / 10;
		decimalPartValue = tmpValue % 10;
		valueWheel.setCurrentItem(intPartValue);
		valueDecimalsWheel.setCurrentItem(decimalPartValue);
		valueLabel.setText(String.valueOf(intPartValue));
		valueDecimalsLabel.setText(String.valueOf(decimalPartValue));
	}

	/**
	 * Maps a unit code to its radio button; a code with no case leaves the group as it is.
	 */
	private void setChecked(int checkedId) {
		if (speed_or_cosume) {
			switch (checkedId) {
			case 1:
				unitRG.check(R.id.kmh);
				break;
			case 2:
				unitRG.check(R.id.nm);
				break;
			case 3:
				unitRG.check(R.id.mi);
				break;
			}
		} else {
			switch (checkedId) {
			case 1:
				unitRG.check(R.id.liter);
				break;
			case 2:
				unitRG.check(R.id.gallons);
				break;
			}
		}

	}

	private WheelView getWheel(int id) {
		return (WheelView) findViewById(id);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key saves, but the result is set for every key press.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			saveSpeedOrConsumeValue();
		}
		setActivityResult();
		return super.onKeyDown(keyCode, event);

	}

	private void setActivityResult() {
		if (speed_or_cosume)
			setResult(103);
		else
			setResult(104);
	}

	/**
	 * Writes the value and unit into the settings and persists them with doSave.
	 */
	private void saveSpeedOrConsumeValue() {
		if (speed_or_cosume) {
			settings.cruisingSpeed = intPartValue;
			settings.cruisingSpeedDecimal = decimalPartValue;
			settings.distanceUnits = measureUnit;
		} else {
			settings.fuelConsumption = intPartValue;
			settings.fuelConsumptionDecimal = decimalPartValue;
			settings.fuelUnits = measureUnit;
		}
		settings.doSave();
	}

	/**
	 * Scrolling listener
	 */
	private final OnWheelScrollListener wheelScrollListener = new OnWheelScrollListener() {
		// Both wheels share this listener; the count makes the value be processed only when the
		// last moving wheel stops.
		final AtomicInteger scrollingWheels = new AtomicInteger(0);

		@Override
		public void onScrollingStarted(WheelView wheel) {
			scrollingWheels.incrementAndGet();
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			int sw = scrollingWheels.decrementAndGet();
			if (sw == 0) {
				// For example, both wheels at 0 give 0, which clamps to 1, so the wheels are
				// animated to 0 and .1.
				int tmpValue = valueWheel.getCurrentItem() * 10 + valueDecimalsWheel.getCurrentItem();
				int checkValue = tmpValue;

				int row = speed_or_cosume ? lastChecked : lastChecked + 3;
				int min = (int) (minmax[row][0] * 10);
				int max = (int) (minmax[row][1] * 10);

				if (tmpValue < min)
					tmpValue = min;

				if (tmpValue > max)
					tmpValue = max;

				intPartValue = tmpValue / 10;
				decimalPartValue = tmpValue % 10;
				// The wheels are moved only when clamping changed the value.
				if (tmpValue != checkValue) {
					valueWheel.setCurrentItem(intPartValue, true);
					valueDecimalsWheel.setCurrentItem(decimalPartValue, true);
				}

				valueLabel.setText(String.valueOf(intPartValue));
				valueDecimalsLabel.setText(String.valueOf(decimalPartValue));
				// Saving on every stop keeps the value even when the screen is closed by tapping
				// outside, which does not save.
				saveSpeedOrConsumeValue();
			}
		}
	};

	/*
	 * close if tap outside the view's border
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			final int W = getWindow().getDecorView().getWidth();
			final int H = getWindow().getDecorView().getHeight();
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			// A lift outside the bounds of the window's decor view closes the activity without
			// saving.
			final boolean inView = x > 0 && y > 0 && x < W && y < H;
			if (!inView) {
				setActivityResult();
				finish();
				return true;
			}
		}
		// Touches inside the window are not consumed.
		return false;
	}

}
