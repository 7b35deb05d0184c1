/*
 * Shows a non-focusable popup of radio buttons for choosing a map type. Each newly checked button
 * is reported by a local broadcast with the action handle_chartselector and the button id under
 * the CHARTSELECTOR_MODE_KEY extra. The constructor inflates the layout and preselects the given
 * MapType before it attaches the listener, so the first selection is not broadcast. An arrow image
 * is marked selected while the government chart button, or the nautical one when that is hidden,
 * is checked, and dismiss clears that mark.
 */
package it.brinotor.widgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.brinotor.map.MapType;
import it.brinotor.resources.R;

import java.lang.ref.WeakReference;

public class ChartSelectorPopup extends PopupWindow {

    private static final String TAG = "ChartSelectorPopup";
    
    private RadioGroup group;
    private ImageView arrowImageView = null;
    public static final String CHARTSELECTOR_MODE_KEY = "chartSelectorModeKey";
    /**
     * Held weakly so the popup by itself does not keep the activity alive, which means get() can
     * return null once the activity has been collected.
     */
    private WeakReference<Activity> mainActivity = null;
    private boolean isGovVisible;


    public ChartSelectorPopup(Activity activity, MapType mapType, boolean isGovVisible) {
    	super(activity);

        this.isGovVisible=isGovVisible;
        this.mainActivity = new WeakReference<Activity>(activity);
        this.setUpViews(mapType);
    }

    /**
     * Checking a different id fires the change listener, so the new type is broadcast just as if
     * the user had picked it.
     */
    public void setSelected(MapType mapType){
        group.check(mapType.getResourceId());
    }

    /**
     * Fires the listener with -1, which only resets the arrow and sends no broadcast.
     */
    public void clearSelection(){
        group.clearCheck();
    }
    
    private void setUpViews(MapType mapType) {
        final View popupView = LayoutInflater.from(this.mainActivity.get()).inflate(
                R.layout.popup_chartselector_layout, null, false);

        this.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(false);
        // Before HONEYCOMB_MR1 the content is measured with unspecified specs, and its measured
        // width and height are set as the window size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            popupView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int pxwidthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int pxHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            popupView.measure(pxwidthSpec, pxHeightSpec);
            this.setWidth(popupView.getMeasuredWidth());
            this.setHeight(popupView.getMeasuredHeight());
        }

        this.setContentView(popupView);

        RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {

                Log.i(TAG, "checkedChanged : " + checkedId);
                updateArrowImage(checkedId);
                // -1 means nothing is checked, so there is no button to look up.
                if (checkedId == -1)
                    return;
                RadioButton radio = (RadioButton) popupView.findViewById(checkedId);

                // Guard so that a broadcast goes out only while the reported button really is
                // checked.
                if (radio.isChecked()) {
                    Log.i(TAG, "broadcasting : " + checkedId);
                    Intent intent = new Intent("handle_chartselector");
                    intent.putExtra("chartSelectorModeKey", checkedId);
                    broadcastResult(intent);
                }
            }
        };

        arrowImageView = (ImageView) popupView.findViewById(R.id.arrow_down);
        group = (RadioGroup) popupView.findViewById(R.id.chart_selector_group);
        if (mapType != null) {
            group.check(mapType.getResourceId());
            updateArrowImage(mapType.getResourceId());
        }
        group.setOnCheckedChangeListener(checkedListener);
        // With the government button gone, the nautical button becomes the first in the row and
        // takes the left-end background.
        if (!isGovVisible){
            popupView.findViewById(R.id.radio_gov).setVisibility(View.GONE);
            popupView.findViewById(R.id.radio_nautical).setBackgroundResource(R.drawable.chartselector_left_button);
        }
        
    }
    
    /**
     * Any other id, including -1, leaves the arrow unselected.
     */
    private void updateArrowImage(int checkedId) {

        boolean isGovernmentSelected = false;
        if (isGovVisible){
            if (checkedId == R.id.radio_gov)
                isGovernmentSelected=true;
        }
        else{
            if (checkedId == R.id.radio_nautical)
                isGovernmentSelected=true;
        }
        this.arrowImageView.setSelected(isGovernmentSelected);
    }

    private void broadcastResult(Intent intent) {

        // A local broadcast keeps the intent inside this app's process.
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.mainActivity.get());
        if (manager != null)
            manager.sendBroadcast(intent);

    }

    private void setUpData() {
    }

    private void cleanUp() {
        arrowImageView.setSelected(false);
    }

    @Override
    public void dismiss() {
        this.cleanUp();
        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {

        super.showAtLocation(parent, gravity, x, y);

    }
}
