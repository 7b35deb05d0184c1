/*
 * Places an action sheet with a transparent style, an alignment-specific layout and no cancel
 * button beside an anchor view inside a parent view. setBottomMargin stores the parent, anchor and
 * paddings and computes margins at once. It also registers a reflection-built
 * OnLayoutChangeListener proxy on the anchor, so margins are recomputed whenever the anchor's top
 * moves. Detaching from the window unregisters that proxy and drops both view references. If the
 * listener interface cannot be found, placement is computed only when setBottomMargin is called.
 */
package it.brinotor.widgets.hd;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.brinotor.resources.R;
import it.brinotor.widgets.handset.ActionSheet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class BottomActionSheet extends ActionSheet {

	private View mAnchor;
	private View mParent;
	private ActionSheetAlign align;
	private Object proxyObj;
	private int paddingL;
	private int paddingT;
	/**
	 * Listener interface found by reflection, or null when the lookup failed; null disables both
	 * adding and removing the proxy.
	 */
	private Class<? extends Object> onLayoutChangeListener;

	public BottomActionSheet(Context context, BaseAction[] actions, ActionSheetAlign align) {
		// getLayoutForAlign must be static because it runs as a super constructor argument, before
		// this object's fields exist.
		super(context, actions, R.style.ActionSheet_Transparent, getLayoutForAlign(align), false, false);
		this.align = align;
		// This constructor pins the window to the bottom-right whatever the alignment.
		getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		setCanceledOnTouchOutside(true);
		initOnLayoutChangeListener();
	}

	public BottomActionSheet(Context context, BaseAction[] actions, ActionSheetAlign align, boolean alignBottom) {
		super(context, actions, R.style.ActionSheet_Transparent, getLayoutForAlign(align), false, false);
		this.align = align;
		// Maps alignment to horizontal gravity, so LEFT gives Gravity.LEFT; without alignBottom
		// the window keeps the gravity from its style.
		int gravity = Gravity.CENTER_HORIZONTAL;
		if (align == ActionSheetAlign.RIGHT)
			gravity = Gravity.RIGHT;
		else if (align == ActionSheetAlign.LEFT)
			gravity = Gravity.LEFT;

		if (alignBottom)
			getWindow().setGravity(gravity | Gravity.BOTTOM);

		setCanceledOnTouchOutside(true);
		initOnLayoutChangeListener();
	}


	private void initOnLayoutChangeListener() {
		try {
			// cerco il tipo di classe di Listener richiamabile
			onLayoutChangeListener = Class.forName("android.view.View$OnLayoutChangeListener");
			final InvocationHandler handlerListener = new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					Object result = null;
					String metodo = method.getName();
					// onLayoutChange passes the view, then the new left, top, right and bottom,
					// then the old ones, so index 2 is the new top and index 6 is the old top.
					if (metodo.equals("onLayoutChange") && args.length == 9) {
						final int new_top = (Integer) args[2];
						final int old_top = (Integer) args[6];

						// Only a change of the anchor's top triggers a refresh, and it uses the
						// stored paddings rather than the event values.
						if (new_top != old_top) {
							refreshBottomMargin(paddingL, paddingT);
						}
					} else if (metodo.equals("equals") && args.length == 1) {
						result = (proxy == args[0] ? true : false);
					} else if (metodo.equals("toString")) {
						result = super.toString();
					}
					return result;
				}
			};
			// creo un oggetto proxy x l'invocazione
			proxyObj = Proxy.newProxyInstance(View.class.getClassLoader(), new Class[] { onLayoutChangeListener }, handlerListener);
		} catch (Exception e) {
			// se ho eccezioni non devo fare nulla, resto nulla
			onLayoutChangeListener = null;
		}
	}

	
	/**
	 * Unregisters the same proxy object that setBottomMargin added, then clears the view
	 * references held by this dialog.
	 */
	@Override
	public void onDetachedFromWindow(){
	    if(mAnchor != null && onLayoutChangeListener!=null){
	        try {
				if(mAnchor != null && onLayoutChangeListener!=null){
				    Method	m = View.class.getMethod("removeOnLayoutChangeListener", onLayoutChangeListener);
		        	m.invoke(mAnchor, onLayoutChangeListener.cast(proxyObj));
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}   
	    }
	    mAnchor=null;
   	    mParent=null;
	    super.onDetachedFromWindow();
	}
	
	@Override
	public void setBottomMargin(View parent, View bottomAnchor) {
		// With both paddings zero, refreshBottomMargin takes the anchor-based branch, and later
		// layout-change refreshes also see zero paddings.
		setBottomMargin(parent, bottomAnchor, 0, 0);
		paddingT = 0;
		paddingL = 0;
	}

	@Override
	public void setBottomMargin(View parent, View bottomAnchor, int paddingL, int paddingT) {
		mParent = parent;
		mAnchor = bottomAnchor;
		this.paddingT = paddingT;
		this.paddingL = paddingL;
		refreshBottomMargin(paddingL, paddingT);
		if (mAnchor != null && onLayoutChangeListener != null) {
			Method m;
			try {
				m = View.class.getMethod("addOnLayoutChangeListener", onLayoutChangeListener);
				m.invoke(mAnchor, onLayoutChangeListener.cast(proxyObj));
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		// marginBottomView carries the bottom padding computed by refreshBottomMargin, so tapping
		// that space cancels the dialog, which also fires any OnCancelListener.
		findViewById(R.id.marginBottomView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void refreshBottomMargin(int paddingL, int paddingT) {
		// A nonzero paddingT selects fixed placement: top padding on marginTopView and paddingL as
		// the left margin of topLevelContainer, each applied only if the layout has that view.
		// Otherwise placement follows the anchor, but only once both views are set.
		if (paddingT != 0) {
			View view = findViewById(R.id.marginTopView);
			if (view != null)
				view.setPadding(0, paddingT, 0, 0);
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.topLevelContainer);
			if (linearLayout != null) {
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
				lp.setMargins(paddingL, 0, 0, 0);
				linearLayout.setLayoutParams(lp);
			}

		} else if (mParent != null && mAnchor != null) {
			// The bottom padding is the parent's height minus the anchor's top in its own parent's
			// coordinates. For example, a parent 800 px tall with the anchor's top at 720 gives 80
			// px.
			int yy = mParent.getHeight();
			int parentLMargin = 0;
			int refX = 0;
			ViewGroup.LayoutParams parentLParams = mParent.getLayoutParams();
			// Only a RelativeLayout parent contributes its left margin; any other layout params
			// leave it 0.
			if (parentLParams instanceof RelativeLayout.LayoutParams) {
				RelativeLayout.LayoutParams rlParentParams = (RelativeLayout.LayoutParams) parentLParams;
				parentLMargin = rlParentParams.leftMargin;
			}
			int bottom = mAnchor.getTop();
			yy -= bottom;

			findViewById(R.id.marginBottomView).setPadding(0, 0, 0, yy);
			int actionSheetBckgrndWidth = mParent.getContext().getResources().getDimensionPixelOffset(R.dimen.actionsheet_bg_width);

			View actionSheetContainer = findViewById(R.id.actionSheetLayout);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) actionSheetContainer.getLayoutParams();

			// RIGHT sets a right margin of the anchor's right minus its width, less a quarter of
			// the background width; anchor right 700, width 100 and background 400 give 500.
			if (align.equals(ActionSheetAlign.RIGHT)) {
				refX = mAnchor.getRight();
				params.setMargins(parentLMargin, 0, refX - mAnchor.getWidth() - (actionSheetBckgrndWidth / 4), 0);
			} else if (align.equals(ActionSheetAlign.LEFT)) {
				refX = mAnchor.getLeft();
				params.setMargins(parentLMargin+refX - (actionSheetBckgrndWidth / 4), 0, 0, 0);
			} else if (align.equals(ActionSheetAlign.CENTER)) {
				// CENTER in landscape with a left-margined parent switches to bottom-right gravity
				// and adds an eighth of the background width; otherwise the sheet is centred with
				// no margins. Both gravity calls override the one set in the constructor.
				if (parentLMargin > 0 && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
					refX = mAnchor.getRight();
					params.setMargins(parentLMargin, 0, refX - mAnchor.getWidth() + (actionSheetBckgrndWidth / 8), 0);
				} else {
					getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					params.setMargins(0, 0, 0, 0);
				}

			}

			// The changed params must be set back on the container for it to lay out again.
			actionSheetContainer.setLayoutParams(params);
		}

	}

	/**
	 * Returns 0 for any value not covered by the switch; each current constant has its own case.
	 */
	public static int getLayoutForAlign(ActionSheetAlign align) {
		int result = 0;
		switch (align) {
		case LEFT:
			result = R.layout.blue_actionsheet_left;
			break;
		case CENTER:
			result = R.layout.blue_actionsheet_center;
			break;
		case RIGHT:
			result = R.layout.blue_actionsheet_right;
			break;

		default:
			break;
		}
		return result;
	}

	/**
	 * Action types for this sheet, each inflating its own button layout.
	 */
	public static class HdMenuAction extends BaseAction {
		public HdMenuAction(int id, String name) {

			super(id, name);
		}

		protected int getLayout() {

			return R.layout.blue_actionsheet_button;
		}
	}

	public static class HdMenuRedAction extends BaseAction {
		public HdMenuRedAction(int id, String name) {
			super(id, name);
		}

		protected int getLayout() {

			return R.layout.blue_actionsheet_red_button;
		}
	}

	/**
	 * Finds the button whose tag is this action among the children of actions. findViewWithTag
	 * compares tags with equals, which BaseAction leaves as identity, so the same Action instance
	 * given to the constructor must be passed. Returns null when nothing matches or the match is
	 * not a Button.
	 */
	public Button getButton(Action action) {
		View got = findViewById(R.id.actions).findViewWithTag(action);
		if (got instanceof Button)
			got = (Button) got;
		else
			got = null;
		return (Button) got;
	}

}
