/*
 * Shows an integer depth setting as a labelled seek bar, with a button that opens a
 * MapOptionsUnitEditor dialog for typing the value or switching units. setupSeekbar fixes the
 * range and unit, and setUnitPrefrences can add one extra step past end that is labelled with
 * mMaxText. Seek bar moves go through onProgressChanged, which relabels the button and forwards
 * the integer value to OnMapOptionsSeekBarChange. The dialog's OK path writes the value back
 * through setSeekbarValue and OnDialogValueChange. start, end, rangeOffset and the text-max flags
 * are shared by the labels, the value conversion and the dialog, so setupSeekbar must run before
 * values are set or read.
 */
package it.brinotor.mapoptions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

public class MapOptionsSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	
	private final String TAG = "MAPOPTIONSSEEKBAR";
	
	/**
	 * Callbacks that mirror SeekBar.OnSeekBarChangeListener, except that onMapOptionsSeekBarChange
	 * receives the scaled-back integer value rather than the raw progress.
	 */
	public interface OnMapOptionsSeekBarChange {
		public void onMapOptionsSeekBarChange(SeekBar seekBar, int value);
		public void onMapOptionsStartTrackingTouch(SeekBar seekBar);
		public void onMapOptionsStopTrackingTouch(SeekBar seekBar);
	}
	
	/**
	 * Integer values are multiplied by this factor to get the seekbar progress,
	 * and divided by it (rounded) to get the value back.
	 */
	private final static float SCALE_VALUES = 1.e3f;
	
	private Context mContext;	
	protected SeekBar mSeekBar;
	protected Button mButton;
	private TextView mMinText;
	private TextView mMaxTextView;	
	private int unitType;
	private int start;
	private int end;
	/**
	 * end minus start, the number of whole steps. The seek bar max is this times SCALE_VALUES,
	 * plus one step in text-max mode.
	 */
	private int adjustedEnd;
	/**
	 * Added to the descaled progress so that progress 0 maps to start.
	 */
	private int rangeOffset;	
	private AlertDialog.Builder alert;
	private OnMapOptionsSeekBarChange onMapOptionsSeekBarChangeListener;
	private OnUnitTypeChange onUnitTypeChangeListener;
	private String unitSuffix;
	private String mTitleText;
	
	/**
	 * When true, onProgressChanged still relabels the button but does not call
	 * onMapOptionsSeekBarChangeListener.
	 */
	private boolean disableListeners;
	/**
	 * Set only while onMapOptionsSeekBarChange runs, so a listener that calls setSeekbarValue
	 * cannot move the bar and re-enter onProgressChanged from inside the callback.
	 */
	private boolean disableSetValue = false;
	private boolean maxValueOnly = false;
	
	private AlertDialog dialog;
	private MapOptionsUnitEditor unitEditor;
	OnDialogValueChange onDialogValueChangedListener;
	/**
	 * When true, the step at end + 1 stands for mMaxText instead of a number.
	 */
	private boolean mUseTextForMax;
	private String mMaxText;
	/**
	 * Set by setUnitPrefrences. Only then does onClick pass the text-max preferences on to the
	 * dialog's editor.
	 */
	private boolean hasUnitPrefrences;

	public String getTitleText() {
		return mTitleText;
	}
	
	public void setTitleText(String mTitleText) {
		this.mTitleText = mTitleText;
	}
	
	public String getUnitSuffix() {
		return unitSuffix;
	}

	public void setUnitSuffix(String unitSuffix) {
		this.unitSuffix = unitSuffix;
	}
	
	public OnUnitTypeChange getOnUnitTypeChangeListener() {
		return onUnitTypeChangeListener;
	}

	public void setOnUnitTypeChangeListener(OnUnitTypeChange onUnitTypeChangeListener) {
		this.onUnitTypeChangeListener = onUnitTypeChangeListener;
	}
	
	public OnMapOptionsSeekBarChange getOnMapOptionsSeekBarChangeListener() {
		return onMapOptionsSeekBarChangeListener;
	}

	public void setOnMapOptionsSeekBarChangeListener(OnMapOptionsSeekBarChange onSeekBarChangeListener) {
		this.onMapOptionsSeekBarChangeListener = onSeekBarChangeListener;
	}
	
	public MapOptionsSeekBar(Context context) {
		this(context, null);
	}
	
	public MapOptionsSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		//load pref attributes
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.MapOptionsSeekBar, 0, 0);
		// Styled attribute indexes 0 to 4 are read as title, button text, min text, max text and
		// progress drawable, and the array is recycled before inflation.
		setTitleText(a.getString(0));
		String buttonText = a.getString(1);		
		String minText = a.getString(2);
		String maxText = a.getString(3);
		Drawable progressDrawable = a.getDrawable(4);		
		a.recycle();
		
		//inflate layout with seekbar pref
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates through getLayoutID, so a subclass can supply another layout as long as it
        // keeps the ids looked up below.
        inflater.inflate(getLayoutID(), this, true);        
        
        //set read only title text
        TextView title = (TextView) findViewById(R.id.map_options_seekbar_title_text);
        title.setText(getTitleText());	
        
        //set button text
		mButton = (Button) findViewById(R.id.map_options_button_text);
		//set on click action for dialogue unit editor
		mButton.setText(buttonText);
		mButton.setOnClickListener(this);
		       			       		
		//set minimum text - units appended
		mMinText = (TextView) findViewById(R.id.map_options_min_text);
		setMinText(minText);
				
		//set maximum text - units appended
		mMaxTextView = (TextView) findViewById(R.id.map_options_max_text);
		setMaxText(maxText);
				
		// This object is the seek bar's change listener, so every move is routed through
		// onProgressChanged.
		initSeekBar(mContext);
		
		if (progressDrawable != null)
			setProgressDrawable(progressDrawable);		
			
	}
	
	public int getLayoutID() {
		return R.layout.map_options_seekbar;
	}
	
	protected void initSeekBar(Context context) {		
		mSeekBar = (SeekBar) findViewById(R.id.map_options_seekbar);
		mSeekBar.setOnSeekBarChangeListener(this);		
	}

	
	public void setMaxText(CharSequence max) {
		//NOTE - max is not converted to user unit.
		mMaxTextView.setText(max + " " + getUnitSuffix());
	}
	
	public void setMaxTextRaw(String maxRaw){
		//sets max text, without units appended
		mMaxTextView.setText(maxRaw);
	}
	
	public void setMinText(CharSequence min) {
		mMinText.setText(min + " " + getUnitSuffix());
	}
	
	public void setMinTextRaw(String minRaw){
		//sets min text, without units appended
		mMinText.setText(minRaw);
	}
	
	public void setButtonText(CharSequence text) {
		// In max-only mode the argument is ignored, and both the button and the max label show
		// mMaxText.
		if (maxValueOnly) {
			mButton.setText(mMaxText);
			setMaxTextRaw(mMaxText);
		}
		else {
			String buttonTextFormat = "%s " + getUnitSuffix();
			// In text-max mode a number above end selects the text form. With end 50, "51" shows
			// mMaxText, while "50" shows "50" plus the suffix and resets the min and max labels.
			// Text that does not parse counts as 0.
			if (mUseTextForMax) {
				int val = 0;
		        try {
		            val = Integer.parseInt(text.toString());
		        } catch (NumberFormatException nfe) {
		        }
			  
				if (val > end){
					buttonTextFormat = mMaxText;
					setMaxTextRaw(mMaxText);
				} else {
					resetMaxMinTexts();
				}
			}
			mButton.setText(String.format(buttonTextFormat, text));
			
		}
	}
	
	public void setRawButtonText(CharSequence text){
		mButton.setText(text);
	}
	
	public void setProgressDrawable(Drawable d) {
		mSeekBar.setProgressDrawable(d);
	}
	
	public void setupSeekbar(int start, int end, int unitType, int value){		
		//set unit suffix
		this.unitType = unitType;
		setUnitSuffix(SettingsData.getShortDepthUnits(unitType));

			// Example: start 5, end 50 and value 20 give rangeOffset 5, adjustedEnd 45, a max of
			// 45000 (46000 in text-max mode) and progress 15000.
			this.start = start;
			this.end   = end;
		
		rangeOffset = this.start;
		adjustedEnd = this.end - this.start;
					
		//set seekbar range
		resetSeekbar();
		
		// The max must be set before setSeekbarValue, because SeekBar clamps progress to its
		// current max.
		setSeekbarMaxRange(adjustedEnd + (mUseTextForMax ? 1 : 0));
		
		//set value
		setSeekbarValue(value, true);
		
		if (maxValueOnly)
			mSeekBar.setEnabled(false);
		
		resetMaxMinTexts();
	}
	
	protected void resetSeekbar() {
		mSeekBar.setProgress(0);
	}
	
	public void setSeekbarMinRange(int start){
		// intentionally empty: the minimum is handled through rangeOffset
	}
	
	public void setSeekbarMaxRange(int rawScaleMaxValue){ 
		// Converts a step count to the bar's fine scale with rounding: 46 steps give max 46000.
		mSeekBar.setMax((int)(rawScaleMaxValue * SCALE_VALUES + 0.5f) );	
	}		
	
	public int getSeekbarValue(){
		// Rounds to the nearest step before adding rangeOffset. With offset 5, progress 15499
		// gives 20 and progress 15500 gives 21.
		return ( (int)((float)mSeekBar.getProgress()/SCALE_VALUES + 0.5f) + rangeOffset);
	}
	
	/**
	 * Sets the seekbar position for the given value and updates the button label.
	 * 
	 * @param rawValue
	 */
	public void setSeekbarValue(int rawValue, boolean updateButtonLabel){
		// Ignored while a change callback runs (see disableSetValue). Otherwise value 20 with
		// offset 5 sets progress 15000. If the progress differs, SeekBar reports the change to
		// onProgressChanged, and the button is relabelled here as well.
		if (!disableSetValue) {
		mSeekBar.setProgress ((int)((float)(rawValue - rangeOffset) * SCALE_VALUES + 0.5f));
		
			setButtonText(Integer.toString(rawValue));
		}
	}
	
		
	public void setUnitType(int unitType, boolean skipListar){
		// Only a real change is reported. skipListar true stores the new unit without calling
		// onUnitTypeChangeListener.
		if (unitType != this.unitType) {
			onUnitTypeChange(this.unitType, unitType, skipListar);
			this.unitType = unitType;
		}
	}
	
	public int getUnitType(){
		return unitType;
	}
	
	private void onUnitTypeChange(int oldUnit, int newUnit, boolean skipListar) {
		Log.i(TAG, "onUnitTypeChange() " + SettingsData.getShortDepthUnits(newUnit));
		if (!skipListar && onUnitTypeChangeListener != null) this.onUnitTypeChangeListener.onUnitTypeChange(oldUnit, newUnit);
	}
	
	public SeekBar getSeekBar(){
		return mSeekBar;
	}
	
	public CharSequence getMinText(){
		return mMinText.getText();
	}
	
	public CharSequence getMaxText(){
		return mMaxTextView.getText();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Reads the value back from the bar rather than using progress, so listeners get
		// start-based integers.
		int val = getSeekbarValue();
		
		Log.i(TAG, "onProgressChanged() = " + val + " ( " + progress + " ) for id:" + seekBar.getId());
		
		setButtonText(Integer.toString(val));
		

		if (!disableListeners && onMapOptionsSeekBarChangeListener != null) {
			disableSetValue = true;
			onMapOptionsSeekBarChangeListener.onMapOptionsSeekBarChange(seekBar, val);
			disableSetValue = false;
		}
				
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (onMapOptionsSeekBarChangeListener != null) {
			onMapOptionsSeekBarChangeListener.onMapOptionsStartTrackingTouch(seekBar);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Snaps the thumb to the exact progress of the nearest whole value. For example, progress
		// 15499 becomes 15000 for value 20 with offset 5.
		setSeekbarValue(getSeekbarValue(), true);
		if (onMapOptionsSeekBarChangeListener != null) {
			onMapOptionsSeekBarChangeListener.onMapOptionsStopTrackingTouch(seekBar);
		}
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "Button - onClick() ");
		
	    	// A fresh dialog and editor are built on each click and seeded with the current start,
	    	// end, unit and value. The editor caches that value, so switching back to this unit in
	    	// the dialog restores it exactly.
	    	alert = new AlertDialog.Builder(mContext);
			alert.setTitle(getTitleText());
		
			LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	LinearLayout ll = (LinearLayout) factory.inflate(R.layout.map_options_unit_editor_layout, null);
	    	unitEditor = (MapOptionsUnitEditor) ll.findViewById(R.id.map_options_unit_editor);
	    	//set preferences
			if(hasUnitPrefrences){
				unitEditor.setUnitEditorPrefrences(mUseTextForMax, mMaxText);
			}
			unitEditor.setMaxValueOnly(maxValueOnly);
			unitEditor.setRange(start, end, unitType);
			unitEditor.setValue(getSeekbarValue(), true);
			alert.setView(ll);
	      
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int value = unitEditor.getValue();
					
					// The editor may have converted the bounds to another unit. Only start and end
					// are stored here; rangeOffset and the seek bar max stay as the last
					// setupSeekbar left them unless the unit listener calls it.
					start = unitEditor.getMinBound();   
					end   = unitEditor.getMaxBound();  
					
					// A local that shadows the field: the highest accepted value, including the
					// text step.
					int adjustedEnd = end + (mUseTextForMax ? 1 : 0);
					
					// The unit listener is notified, while any seek bar moves it causes do not
					// reach onMapOptionsSeekBarChangeListener.
					setDisableListeners(true);
					setUnitType(unitEditor.getUnitType(), false);
					setDisableListeners(false);
					
					// Example: start 5 and end 50 in text-max mode give an upper bound of 51. A
					// value of 60 is clamped to 51, which the button shows as mMaxText, and 2 is
					// clamped to 5.
					if ( isInRange(start, adjustedEnd, value))
						setSeekbarValue(value, true);
					else {
						// out of range values are clamped to the nearest bound
						setSeekbarValue( (value < start)
							?  start
							: adjustedEnd, true);				 
					}
			    // The dialog listener receives the unclamped value from the editor.
			    if ( onDialogValueChangedListener != null )
			    	onDialogValueChangedListener.onDialogValueChange(mSeekBar, value);
				}
			});
		
			alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { 
		    	public void onClick(DialogInterface dialog, int whichButton) {
				    	dialog.cancel();
				}
			});

			dialog = alert.create();
			dialog.show();

		}
			
	private static boolean isInRange(int min,int max,int value){
		boolean inRange = true;
		
		// Inclusive check that accepts the bounds in either order: (10, 3, 5) and (3, 10, 5) are
		// both true, and (3, 10, 11) is false.
		if (max > min) inRange = (value < min || value > max) ? false : true;
		else		   inRange = (value < max || value > min) ? false : true;
			
		return inRange;
	}
	
		
	public boolean isDisableListeners() {
		return disableListeners;
	}
	
	public void setDisableListeners(boolean disableListeners) {
		this.disableListeners = disableListeners;
	}
	
	public void resetButtonText() {
		setButtonText(Integer.toString(getSeekbarValue()));
	}
	
	public void resetMaxMinTexts() {
		// The min label always shows start with the suffix. In text-max mode the max label shows
		// mMaxText without a suffix, and in max-only mode so does the min label.
		setMinText(Integer.toString(start));	// min displays actual value easily.	
		if (mUseTextForMax) {
			setMaxTextRaw(mMaxText);
			if (maxValueOnly)
				setMinTextRaw(mMaxText);
		}
		else
			setMaxText(Integer.toString(end));
	}

	public OnDialogValueChange getOnDialogValueChangedListener() {
		return onDialogValueChangedListener;
	}

	public void setOnDialogValueChangedListener(OnDialogValueChange onDialogValueChangedListener) {
		this.onDialogValueChangedListener = onDialogValueChangedListener;
	}

	/**
	 * Set flag to state that unit prefrences has been set.
	 * @param useTextForMax
	 * @param maxText
	 */
	public void setUnitPrefrences(boolean useTextForMax, String maxText){
		//set max text
		hasUnitPrefrences = true;
		mUseTextForMax = useTextForMax;
		mMaxText = maxText;
		// Listener calls are suppressed while the max changes, since SeekBar may clamp the
		// progress and report it.
		disableListeners = true;
		// Adds the extra step only when useTextForMax is true. Uses the adjustedEnd from
		// the last setupSeekbar, so call this after it.
		setSeekbarMaxRange(adjustedEnd + (mUseTextForMax ? 1 : 0));
		disableListeners = false;
	}
	
   /**
    * 	
    * @param maxValueOnly - Unit editor/ seek bar. "MAX-only" state.
    */
	public void setMaxValueOnly(boolean maxValueOnly){
	   this.maxValueOnly = maxValueOnly;
	   // The bar is disabled, but the button still opens the editor, which receives the same flag
	   // in onClick.
	   mSeekBar.setEnabled(!maxValueOnly);
   	   resetMaxMinTexts();
	}   
	
	public boolean isMaxValueOnly(){
		return maxValueOnly;
	}

	// ----------------------------------------------------------------------- ///
	// -------------------------- EVENT LISTENER METHODS --------------------- ///
	// ----------------------------------------------------------------------- ///
	
	
	// -----------  UNIT PREFERENCE EVENT LISTENER  ----------- ///
	
	public interface OnUnitTypeChange {

		/**
		 * Implement this method to be notified of a changed unit.
		 * 
		 * @param oldUnit which is previous unit value.
		 * @param newUnit which the newly changed unit value.
		 * 
		 * @see OnMapOptionsSeekBarChange.onMapOptionsSeekBarChange
		 */
		 
		 public void onUnitTypeChange(int oldUnit, int newUnit);
		 	
	}
	
	/**
	 * Defines the callbacks that are invoked when the click button and 
	 * a dialog value is changed -> mapoptions value is changed
	 * 
	 */
	public interface OnDialogValueChange {                      		
		/**
		 * Implement this method to be notified of user's manually 
		 * changed value.
		 * 
		 * @param seekBar The MapSeekBar whose progress has changed.
		 * @param value
		 * 
		 * @see OnMapOptionsSeekBarChange.onMapOptionsSeekBarChange
		 */
		public void onDialogValueChange(SeekBar seekBar, int value);
		
	}
	
}
