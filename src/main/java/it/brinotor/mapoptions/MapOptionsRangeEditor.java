/*
 * Dialog editor for a min/max depth pair: two NumberPickers share the bounds held in mStart and
 * mEnd, and a RadioGroup change converts the bounds and values between depth units. Each user edit
 * is cached as strings together with the unit it was typed in, so returning to that unit restores
 * the typed numbers instead of converting again.
 */
package it.brinotor.mapoptions;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RadioGroup;

import it.brinotor.common.NumberPicker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

public class MapOptionsRangeEditor extends MapOptionsUnitEditor implements RadioGroup.OnCheckedChangeListener{

	private NumberPicker minNumPicker, maxNumPicker;
	private String cachedMinValue, cachedMaxValue;
	
	public MapOptionsRangeEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public int getLayoutID() {
		return R.layout.map_options_range_editor;
	}
	
	@Override
	protected void setupEditor(){
		
	       minNumPicker = (NumberPicker) findViewById(R.id.unit_numpicker_min);
	       maxNumPicker = (NumberPicker) findViewById(R.id.unit_numpicker_max);
	       minNumPicker.addTextChangedListener(this);
	       maxNumPicker.addTextChangedListener(this);
	       
	       // Both pickers start at 0 within whatever bounds the base class holds at this point.
	       setValue(0, 0);
	}
	
	public void setValue(int minValue, int maxValue){
		minNumPicker.setRange(mStart, mEnd);
		minNumPicker.setCurrent(minValue);
		maxNumPicker.setRange(mStart, mEnd);
		maxNumPicker.setCurrent(maxValue);
	}

	public int getMinValue(){
		return minNumPicker.getCurrent();
	}

	public int getMaxValue(){
		return maxNumPicker.getCurrent();
	}

	@Override
	public void onCheckedChanged(RadioGroup rg, int value) {
		
		int oldUnit, newValueMin, newValueMax, unitType;
		
		oldUnit   = getUnitType();
		unitType  = getUnitPositionFromId(value);
		
		// Reselecting the same unit does nothing, so the values and cache stay as they are.
		if (oldUnit != unitType) {

			mStart = SettingsData.doDepthConversion(mStart, oldUnit, unitType);
			mEnd   = SettingsData.doDepthConversion(mEnd,   oldUnit, unitType);
			this.setRange(mStart, mEnd, unitType);
			
			// If the new unit is the one the cache was made in, the cached strings are used as
			// they are; otherwise the current values are converted from the old unit, like the
			// bounds.
			if (unitType == cachedValueUnitType) {
				newValueMin = getInt(cachedMinValue);
				newValueMax = getInt(cachedMaxValue);
			} else {
				newValueMin = SettingsData.doDepthConversion(getMinValue(), oldUnit, unitType);
				newValueMax = SettingsData.doDepthConversion(getMaxValue(), oldUnit, unitType);

				Log.i(null,"Unit onCheckedChanged= oldUnit: "+SettingsData.getShortDepthUnits(oldUnit)+"  newUnit: "+SettingsData.getShortDepthUnits(unitType)+"  oldValue: "+getMinValue()+" - "+getMaxValue()+"  newValue: "+newValueMin+" - "+newValueMax);
			}
			
			// Text listeners are off while the pickers are set programmatically, so
			// afterTextChanged does not replace the cache with converted values.
			disableEditTextListeners=true;
			setValue(newValueMin, newValueMax);
			disableEditTextListeners=false;
		}
	}
	
	public void setValue(int minValue, int maxValue, boolean cacheValue){
		setValue(minValue, maxValue);
		if (cacheValue) this.cacheManuallyEnteredValue(String.valueOf(minValue), String.valueOf(maxValue), mUnitType);
	}
		
	@Override
	public void afterTextChanged(Editable edit) {
		
		// User edits re-cache both pickers' values in the current unit; programmatic sets are
		// skipped by the flag.
		if (!disableEditTextListeners) cacheManuallyEnteredValue(String.valueOf(this.getMinValue()), String.valueOf(this.getMaxValue()), mUnitType);
		
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
	
	public void cacheManuallyEnteredValue(String minValue, String maxValue, int unitType){
		cachedMinValue  = minValue;
		cachedMaxValue  = maxValue;
		cachedValueUnitType = mUnitType;
	}

}
