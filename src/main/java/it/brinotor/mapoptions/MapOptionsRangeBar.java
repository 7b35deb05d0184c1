/*
 * Wraps a RangeSeekBar in a map-options row whose button shows the selected range with its depth
 * unit and, when clicked, opens a dialog with a MapOptionsRangeEditor for typing exact values.
 * setupRangebar needs the bar that initSeekBar adds, and it sets the bounds, unit and initial
 * selection. Drags update the button text and notify the range-bar listener unless listeners are
 * disabled. Confirming the dialog clamps the typed values into the editor's bounds, applies them
 * and notifies the dialog listener.
 */
package it.brinotor.mapoptions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

public class MapOptionsRangeBar extends MapOptionsSeekBar implements View.OnClickListener, RangeSeekBar.OnRangeSeekBarChangeListener<Integer> {

    private final String TAG = "MAPOPTIONSRANGEBAR";
    private RangeSeekBar<Integer> mRangeBar;
    private int unitType,start,end,adjustedEnd,rangeOffset;
    private OnMapOptionsRangeBarChange onMapOptionsRangeBarChangeListener;
    private AlertDialog.Builder alert;
    private AlertDialog dialog;
    private boolean disableListeners;
	private MapOptionsRangeEditor rangeEditor;
	private OnRangeDialogValueChange onOnRangeDialogValueChangeListener;
    
    
    public interface OnMapOptionsRangeBarChange {
		void onMapOptionsRangeBarChange( RangeSeekBar<?> rangeBar, int min, int max );
	}
    
    public interface OnRangeDialogValueChange {
		void onRangeDialogValueChange( RangeSeekBar<Integer> rangeBar, int min, int max );
	}
    
    public OnMapOptionsRangeBarChange getOnMapOptionsRangeBarChangeListener() {
		return onMapOptionsRangeBarChangeListener;
	}

	public void setOnMapOptionsRangeBarChangeListener(OnMapOptionsRangeBarChange mapOptionsRangeBarChangeListener) {
		this.onMapOptionsRangeBarChangeListener = mapOptionsRangeBarChangeListener;
	}

	@Override
	public int getLayoutID() {
		return R.layout.map_options_rangebar;
	}

	@Override
	protected void initSeekBar(Context context) {
		ViewGroup layout = (ViewGroup) findViewById(R.id.map_options_rangebar_container);
        if (layout != null){
        	// The bar starts with a 0 to 60 range that setupRangebar later replaces; if the
        	// container view is not found, mRangeBar stays null.
        	mRangeBar = new RangeSeekBar<Integer>(0, 60, context);
    		mRangeBar.setOnRangeSeekBarChangeListener(this);
    		layout.addView(mRangeBar);
        }
	}

	public MapOptionsRangeBar(Context context) {
		this(context, null);
	}

	public MapOptionsRangeBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
		
	public void setupRangebar(int start, int end, int unitType, int minValue, int maxValue) {
		
		this.unitType  = unitType;
		this.setUnitSuffix( SettingsData.getShortDepthUnits(unitType) );
		this.start = start;
		this.end   = end;
		// The offset is the range start, so with start 5 and end 65, adjustedEnd becomes 60.
		rangeOffset = start;
		adjustedEnd = this.end - rangeOffset;
		
		this.setMinText( Integer.toString (start));
		this.setMaxText( Integer.toString(end));

		mRangeBar.setNotifyWhileDragging(true);
		mRangeBar.setupRange(start, end);
	
		this.setSeekbarValue(minValue, maxValue);
	}
	
	
	public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
		
		Log.i(TAG,"User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
		setButtonText(Integer.toString(minValue), Integer.toString(maxValue));

		// The button text is updated even when listeners are disabled; only the outside callback
		// is suppressed, which lets programmatic changes refresh the label silently.
		if (!disableListeners && onMapOptionsRangeBarChangeListener != null) onMapOptionsRangeBarChangeListener.onMapOptionsRangeBarChange(bar, minValue, maxValue);
		
	}

	private void setButtonText(String minValue, String maxValue){
		this.mButton.setText(minValue + " - " + maxValue+" "+getUnitSuffix());
	}
	
	private void setButtonText(int minValue, int maxValue){
		this.mButton.setText(minValue + " - " + maxValue+" "+getUnitSuffix());
	}

	public int getSelectedMinValue(){
		return mRangeBar.getSelectedMinValue();
	}

	public int getSelectedMaxValue(){
		return mRangeBar.getSelectedMaxValue();
	}
	
	public void setSeekbarValue(int minValue, int maxValue){
		mRangeBar.setSelectedMinValue(minValue);
		mRangeBar.setSelectedMaxValue(maxValue);
		// The min is set again after the max so it is applied when the max already holds its new
		// value; with an old selection of 0–10 and a new one of 20–30, the last call places 20
		// against a max of 30 rather than 10.
		mRangeBar.setSelectedMinValue(minValue);
		
		setButtonText(minValue, maxValue);
		
	}


	@Override
	public void onClick(View v) {
		Log.i(TAG,"Button - onClick() " );
		
		alert = new AlertDialog.Builder(getContext());

		alert.setTitle(this.getTitleText());
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflate the XML layout for the range editor.
		LinearLayout ll = (LinearLayout) inflater.inflate( R.layout.map_options_range_editor_layout, null );
        
        rangeEditor = (MapOptionsRangeEditor) ll.findViewById(R.id.map_options_range_editor);
        
        rangeEditor.setRange(start, end, unitType);
        // The editor is seeded with the bar's current selection and caches it, so switching units
        // in the dialog and back restores these exact numbers.
        rangeEditor.setValue(this.getSelectedMinValue(), this.getSelectedMaxValue(),true);
        
		alert.setView(ll);

		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				int newRangeMin   = rangeEditor.getMinValue();
				int newRangeMax   = rangeEditor.getMaxValue();
				
				int positionToUse;
				
				int rangeMin = rangeEditor.getMinBound();
				int rangeMax = rangeEditor.getMaxBound();
				
				setDisableListeners(true); // This is  done to avoid the raising of the onRangeSeekBarValuesChanged() event
				// Listeners are off while the unit changes so the range-bar listener is not fired
				// by it; the dialog listener below is told once instead.
				setUnitType(rangeEditor.getUnitType(), false);
				setDisableListeners(false);

				// A selection inside the editor's bounds with min strictly below max is applied
				// unchanged; anything else falls to the clamping branch.
				if ( isInRange(rangeMin,rangeMax,newRangeMin) && isInRange(rangeMin,rangeMax,newRangeMax) && newRangeMin < newRangeMax )  
					setSeekbarValue(newRangeMin, newRangeMax);
				else {
					// Each out-of-range value snaps to rangeMin if below it, otherwise to
					// rangeMax. With bounds 0 to 60 and entries 70 and 80, both become 60, and
					// since min is not above max the result is 60–60. Equal in-range values also
					// land here and pass through unchanged.
					if (!isInRange(rangeMin,rangeMax,newRangeMin)){
						if (newRangeMin < rangeMin) positionToUse = rangeMin; else positionToUse = rangeMax;
						newRangeMin = positionToUse;
					}
					if (!isInRange(rangeMin,rangeMax,newRangeMax)){
						if (newRangeMax < rangeMin) positionToUse = rangeMin; else positionToUse = rangeMax;
						newRangeMax = positionToUse;
					}
					if (newRangeMin > newRangeMax) newRangeMin = newRangeMax;  
					setSeekbarValue(newRangeMin, newRangeMax);
				}

				// The dialog listener receives the clamped values, which may differ from what was
				// typed.
				if (onOnRangeDialogValueChangeListener != null) 
					onOnRangeDialogValueChangeListener.onRangeDialogValueChange(mRangeBar, newRangeMin, newRangeMax);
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
	
	private static boolean isInRange(int rangeMin, int rangeMax, int targetValue) {
		// Inclusive test that accepts the bounds in either order: isInRange(60, 0, 5) and
		// isInRange(0, 60, 5) are both true, and equal bounds match only that one value.
		boolean retVal = false;
		
		if (rangeMax > rangeMin) 
			retVal = targetValue >= rangeMin && targetValue <= rangeMax;
		else 
			retVal = targetValue >= rangeMax && targetValue <= rangeMin;
		
		return retVal;
	}

	@Override
	public boolean isDisableListeners() {
		return disableListeners;
	}

	@Override
	public void setDisableListeners(boolean disableListeners) {
		this.disableListeners = disableListeners;
	}

	public OnRangeDialogValueChange getOnOnRangeDialogValueChangeListener() {
		return onOnRangeDialogValueChangeListener;
	}

	public void setOnOnRangeDialogValueChangeListener(OnRangeDialogValueChange   onOnRangeDialogValueChangeListener) {
		this.onOnRangeDialogValueChangeListener = onOnRangeDialogValueChangeListener;
	}

}
