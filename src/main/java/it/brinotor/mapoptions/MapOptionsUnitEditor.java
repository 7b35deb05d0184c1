/*
 * Dialog body for entering a depth value with a NumberPicker, showing min and max labels and a
 * segment control for meters, feet or fathoms. setRange and then setValue fill the picker, which
 * is the order the seek bar's onClick uses. Switching units converts the bounds and the current
 * value through SettingsData.doDepthConversion, but a value cached in the target unit is restored
 * as it is. In text-max mode the picker gains one entry past mEnd labelled mMaxText, which is read
 * back as mEnd + 1.
 */
package it.brinotor.mapoptions;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.brinotor.common.NumberPicker;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.SegmentController;

public class MapOptionsUnitEditor extends LinearLayout implements TextWatcher, RadioGroup.OnCheckedChangeListener{
	
	/**
	 * Digits plus the minus sign, returned by NumberRangeKeyListener as its accepted characters.
	 */
	private static final char[] DIGIT_CHARACTERS = new char[] {
        '-','0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    };   
    
    private final InputFilter mNumberInputFilter;
    
	private NumberPicker mNumberPicker;    
    private TextView mMinText;
	private TextView mMaxTextView;  
    private SegmentController mUnitController;
    protected int mStart;
    protected int mEnd;
    protected int mUnitType;
    private boolean mUseTextForMax = false;
    private String mMaxText;
    private boolean maxValueOnly = false;

    
    public MapOptionsUnitEditor(Context context) {
        this(context, null);
    }
    /**
     * Allows for attachment to an XML rather than programmatic instantiation.
     *
     * @param context The context.
     * @param attrs The attributes. 
     */
    public MapOptionsUnitEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        
      //load pref attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceUnitEditor, 0, 0);
		String minText = a.getString(2);
		String maxText = a.getString(3);
		a.recycle();
		
		mNumberInputFilter = new NumberRangeKeyListener();
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(getLayoutID(), this, true);
       
        setupEditor();
        
        //set minimum text - units appended
        mMinText = (TextView) findViewById(R.id.unit_min_text);
        setMinText(minText);
        
        //set maximum text - units appended
        mMaxTextView = (TextView) findViewById(R.id.unit_max_text);
        setMaxText(maxText);
        
    	mUnitController = (SegmentController) findViewById(R.id.unitsController);
    	mUnitController.setOnCheckedChangeListener(this);
	    
    }
    
    public void setUnitEditorPrefrences(boolean useTextForMax, String maxText){
    	this.mUseTextForMax = useTextForMax;
    	this.mMaxText = maxText;
    }
    
	public int getLayoutID() {
		return R.layout.map_options_unit_editor;
	}
    
    protected void setupEditor() {
        mNumberPicker = (NumberPicker) findViewById(R.id.unit_number_picker);
        mNumberPicker.addTextChangedListener(this);
    }
    
    public void setMaxText(CharSequence max) {
	// Number and unit are joined by a non-breaking space so they stay on one line.
	String unit = "Max %s" + (char)0x00A0 + SettingsData.getShortDepthUnits(mUnitType);
	// In text-max mode, when max equals the current upper bound, the label becomes "Max" plus
	// mMaxText with no unit. setRange always passes that bound: for example, mEnd 50 and "50".
	if (mUseTextForMax){
		if (Integer.toString(getMaxBound()).equals(max)) {
			unit = "Max %s";
			max = mMaxText;
		}
	}
	
	mMaxTextView.setText(String.format(unit, max));

    }
        
    public void setMinText(CharSequence min) {
    	// Max-only mode shows mMaxText in place of the minimum.
    	if(maxValueOnly) mMinText.setText("Min " + mMaxText);
    	else {
			mMinText.setText("Min " + min + (char)0x00A0 + SettingsData.getShortDepthUnits(mUnitType)); 
    	}
    }
			
    public NumberPicker getNumberPicker() {
        return mNumberPicker;
    }
    
    public int getValue() {
    	int val = getNumberPicker().getCurrent();
    	String stringVal = getNumberPicker().getCurrentDisplayValue();
    	
    	
    	// The entry labelled mMaxText maps to mEnd + 1, matching the extra step the seek bar keeps
    	// past end.
    	if(mUseTextForMax && (mMaxText.equals(stringVal))){
    		val = mEnd + 1;
    	}
    	return val;
    }
    
    public boolean isAllValue(){
    	String stringVal = getNumberPicker().getCurrentDisplayValue();
    	
    	
    	// onCheckedChanged uses this to keep the text entry instead of converting it as a number.
    	if(mUseTextForMax && (mMaxText.equals(stringVal))){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Sets current value of the editor.
     */
    public void setValue(int value) {
    	// The picker range is rebuilt on each call, so bounds from setRange take effect here.
    	// Example: mStart 5 and mEnd 8 give range 5 to 9, labelled 5, 6, 7, 8 and mMaxText.
    	if(mUseTextForMax){
    		String[] vals = getDisplayValuesForNumberPicker();
    		mNumberPicker.setRange(mStart, mEnd+1, vals);
    	}
    	else
    		mNumberPicker.setRange(mStart, mEnd);
    	
    	mNumberPicker.setCurrent(value);
    }
    
	protected int getInt(String val){
		// Returns -1 for text that does not parse, including null.
		int num = -1;    
        try {
            num = Integer.parseInt(val);
        } catch (NumberFormatException nfe) {
        }	
		return num;
	}
	
	private String[] getDisplayValuesForNumberPicker(){
		String[] vals;
		
		// Max-only mode offers only the text label, in both entries.
		if(maxValueOnly){
			vals = new String[2];
			vals[0] = mMaxText;
			vals[1] = mMaxText;
			
			return vals;
		}
		else{
	        int size = mEnd - mStart + 2;
	        vals = new String[size];
			
			for (int i = 0; i < size; i++) {
	            if(i == size -1)
        			vals[i] = mMaxText;
	            else
	            	vals[i] = Integer.toString(mStart + i);
	        }
			return vals;
		}	
	}
    
    /**
     * Sets current unit of the editor.
     */
    public void setUnitType(int unit) {
    	mUnitType = unit;
    }
    
    public int getUnitType(){
    	return mUnitType;
    }
    
    public void setRange(int start, int end, int unitType) {    	
    	mStart = start;
    	mEnd = end;
    	mUnitType = unitType;
    	    	
    	setMinText(Integer.toString(start));	
		setMaxText(Integer.toString(end));	    	
		// Selecting the segment may call onCheckedChanged. That method converts only when the unit
		// differs from mUnitType, which was just set.
		mUnitController.check(getUnitIdFromPosition(mUnitType));
    }
    /**
     * 
     * @param unit
     * @return the id associated with the position.
     */
    private int getUnitIdFromPosition(int unit) {
	    int startUnit = R.id.feetButton;
	    
		// Codes 1, 2 and 3 map to meters, feet and fathoms. Any other code selects feet.
		switch (unit) {
		case 1:
			startUnit = R.id.metersButton;
			break;
		case 2:
			startUnit = R.id.feetButton;
			break;
		case 3:
			startUnit = R.id.fathomsButton;
			break;
		}
		
		return startUnit;
	}
    /**
     * 
     * @param unit
     * @return the position associated with the id.
     */ 
    protected int getUnitPositionFromId(int unit) {
		// Reverse of getUnitIdFromPosition. An unknown id gives 2, the feet code.
		int startUnit = 2;
		switch (unit) {
			case R.id.metersButton:
				startUnit = 1;
				break;
			case R.id.feetButton:
				startUnit = 2;
				break;
			case R.id.fathomsButton:
				startUnit = 3;
				break;
		}
		
		return startUnit;
	}
    
	/**
	 * True while onCheckedChanged sets the converted value, so afterTextChanged does not cache it
	 * as typed input.
	 */
	protected boolean disableEditTextListeners;
    /**
	 * Declares the Range Key listener which takes care of digit 
	 * key pad only.
	 **/
    private class NumberRangeKeyListener extends NumberKeyListener {

        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER;
        }

        @Override
        protected char[] getAcceptedChars() {
            return DIGIT_CHARACTERS;
        }
    }

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int oldUnit = getUnitType();
		int newUnit = getUnitPositionFromId(checkedId);
		
		if(oldUnit != newUnit) { 
			// Bounds are converted first, and setRange relabels them in the new unit. getValue
			// still reads the picker's old entry, so that value is in oldUnit.
			mStart = SettingsData.doDepthConversion(mStart, oldUnit, newUnit);
			mEnd = SettingsData.doDepthConversion(mEnd, oldUnit, newUnit);
			setRange(mStart, mEnd, newUnit);
			int newValue = getValue();
			// Switching back to the unit of the last typed or seeded value restores that exact
			// value instead of converting again. A text entry is kept as the new mEnd + 1 rather
			// than converted.
			if(newUnit == cachedValueUnitType)
			{
				newValue = getInt(cachedValue);
			}
			else
			{
				if (!isAllValue())
					newValue = SettingsData.doDepthConversion(getValue(), oldUnit, newUnit);
			}
			Log.i(null, "Unit onCheckedChanged= oldUnit: "+ SettingsData.getShortDepthUnits(oldUnit) + "  newUnit: " + SettingsData.getShortDepthUnits(newUnit) + "  oldValue: " + getValue() + "  newValue: " + newValue);
			disableEditTextListeners = true;
			setValue( newValue );
			disableEditTextListeners = false;
		}
		setUnitType(newUnit);
	}
	
	public int getMinBound(){
		return mStart;
	}
	
	public int getMaxBound(){
		return mEnd;
	}
	
	@Override
	public void afterTextChanged(Editable edit) {
		// Caches each typed change, tagged with the current unit.
		if (!disableEditTextListeners)
			cacheManuallyEnteredValue(String.valueOf(getValue()), mUnitType);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	private String cachedValue;
	protected int cachedValueUnitType;
	
	public void cacheManuallyEnteredValue(String value, int unitType) {
		this.cachedValue = value;
		// The value is tagged with mUnitType; the unitType argument is not read.
		this.cachedValueUnitType = mUnitType;
	}
	
	public void setValue(int value, boolean cacheValue) {
		setValue(value);
		// Seeding the cache means a unit round trip in the dialog returns the starting value
		// unchanged.
		if (cacheValue)
			cacheManuallyEnteredValue(String.valueOf(value), mUnitType);
	}
	
	public void setMaxValueOnly(boolean maxValue){
		// Read by setMinText and getDisplayValuesForNumberPicker, so it must be set before
		// setRange and setValue for the labels and entries to reflect it.
		this.maxValueOnly = maxValue;
	}
}
