package it.brinotor.enm.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import it.brinotor.common.NLocationManager;
import it.brinotor.common.Utils;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.enm.OnRouteNavigationDataChanged;
import it.brinotor.hd.TranslucentDialog;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;

/**
 * Base class for ENM dialogs.
 * Given the layout specialized in subclasses, can recreate all buttons
 * events and behaviors common for all dialogs.
 * This class manage the creation of all dialogs, like the settings dialog too.
 *
 */

public abstract class ENMDialog extends TranslucentDialog implements DialogInterface.OnDismissListener, OnRouteNavigationDataChanged {


    /**
     * Tag for the warning logged when a forced location update fails.
     */
    private final static String TAG = ENMDialog.class.getSimpleName();
    protected Context context;
    protected View view;
    private Button closeButton = null;
    protected NavigationDataDialogsListener navDataDialogsListener;
    protected ENMDialog parentDialog;
    protected ENMDialog childDialog;
    protected int currentRouteId;

    /**
     * Overloaded constructor for child dialogs.
     * 
     * @param parent Dialog parent to this dialog if present.
     * @param context
     */
    public ENMDialog(ENMDialog parent, Context context, NavigationDataDialogsListener navDataDialogsListener) {
        // Delegates all layout and listener setup to the main constructor, so parentDialog is
        // still null while that setup runs.
        this(context,navDataDialogsListener);
        parentDialog = parent;
    }

    public ENMDialog(Context context, NavigationDataDialogsListener navDataDialogsListener) {
        super(context, R.style.MultiDialog, false);

        // Kept for subclasses, which use it to start activities and build child dialogs.
        this.context = context;
        this.navDataDialogsListener = navDataDialogsListener;
        // The title feature must be removed before setContentView, or the window rejects the
        // request.
        setNoTitleFeature();
        setContentView(R.layout.enm_dialog_layout);
        // On HD tablets the window keeps the size given by the style; elsewhere it is sized from
        // the screen.
        if (!Utils.isHDonTablet(context))
            setDialogSize();
        setOnDismissListener(this);

        FrameLayout framecontent = (FrameLayout) findViewById(R.id.placeholder_enm_content);
        // getLayoutId is abstract and runs here, during the base constructor, so it must not read
        // subclass fields, which are not assigned yet.
        view = getLayoutInflater().inflate(getLayoutId(), null);
        framecontent.addView(view);

        closeButton = (Button) view.findViewById(R.id.enmDialogClose);
        // The close button is optional; layouts without enmDialogClose get no close listener.
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                }
            });
        }
    }

    /**
     * Sets the width to 90% of the shorter screen side, so the dialog fits in both orientations,
     * and lets the height follow the content. For a 1080x1920 screen the width is 972 px.
     */
    private  void setDialogSize() {

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (height < width) {
            width = height;
        }
        getWindow().setLayout((int) (width * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    /**
     * 
     * @return this dialog
     */
    protected ENMDialog getDialog() {

        return this;
    }

    /**
     * A dialog opened from another ENM dialog counts as a child.
     */
    private boolean isChildDialog() {
        return parentDialog != null;
    }

    /**
     * Abstract method to get the correct layout. Gets redefined by specialized class.
     * Mandatory as a default layout must be set when instancing this dialog (that will be modified in detail in the specialized overriding classes)
     * 
     * @return the layout associated to this dialog
     */
    abstract int getLayoutId();

    /**
     * Initializer for dialog, to set the correct events and other attributes. Gets redefined by specialized class.
     */
    abstract void initDialog();



    @Override
    public void onDataChanged(RouteNavigationData dataValues) {

        // Passes new data down to an open child dialog so that both dialogs show the same values.
        if (childDialog != null) {
            childDialog.onDataChanged(dataValues);
        }
    }


    /**
     * A touch-up reaching the dialog, such as a tap outside its content, closes it and also closes
     * its parent, so a settings child never stays open on its own.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean handled = false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
            if (parentDialog != null) {
                parentDialog.dismiss();
            }
            handled = true;
        }
        return handled;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the top-level dialog reports the popup as dismissed; closing a child leaves the
        // parent open.
        if (!isChildDialog() && navDataDialogsListener != null) {
            navDataDialogsListener.onPopupDismissed();
        }
        if (parentDialog != null) {
            // Clears the parent's link so the parent's next settings click creates a new child and
            // stops forwarding data to this one.
            parentDialog.childDialog = null;
        }
    }

    public void setCurrentRouteId(int currentRouteId) {
        this.currentRouteId = currentRouteId;
    }

    /**
     * Posted to the view's message queue so the forced GPS update runs after the current UI event
     * has been handled; a failure is only logged.
     */
    protected void forceLocationUpdate() {
        view.post(new Runnable() {
            @Override
            public void run() {

                try{
                    NLocationManager.getInstance().forceGpsLocationChanged();
                }catch (Exception e){
                    Log.w(TAG,  "Unable to force location update: " +e.getMessage(), e);
                }
            }
        });
    }

}
