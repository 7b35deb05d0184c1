/*
 * Builds action sheets and their actions, picking either the phone classes or the
 * BottomActionSheet variants from the isTablet boolean resource. The shorter overloads fill in
 * center alignment and landscape support. Take the actions and the sheet from the same factory so
 * both match the same device type.
 */
package it.brinotor.widgets;

import android.content.Context;

import it.brinotor.resources.R;
import it.brinotor.widgets.handset.ActionSheet;
import it.brinotor.widgets.handset.ActionSheet.Action;
import it.brinotor.widgets.handset.ActionSheet.ActionSheetAlign;
import it.brinotor.widgets.handset.ActionSheet.BaseAction;
import it.brinotor.widgets.handset.ActionSheet.RedAction;
import it.brinotor.widgets.hd.BottomActionSheet;

public class ActionWidgetFactory {
	
	/**
	 * Set only in the constructor and never read again from resources.
	 */
	private boolean mIsTablet;
	
	private Context mContext;

	public ActionWidgetFactory(Context context){
		mContext = context;
		mIsTablet = context.getResources().getBoolean(R.bool.isTablet);
	}
	
	public ActionSheet createActionSheet(BaseAction[] actions){
		return createActionSheet(actions,ActionSheetAlign.CENTER);
	}
	
	public ActionSheet createActionSheet(BaseAction[] actions,ActionSheetAlign orientationAlign){
		return createActionSheet(actions, orientationAlign, true);
	}
	
	public ActionSheet createActionSheet(BaseAction[] actions,ActionSheetAlign orientationAlign, boolean isLandScapeSupported){
		ActionSheet action;
		if (mIsTablet){
			action = new BottomActionSheet(mContext, actions,orientationAlign, isLandScapeSupported);
		}else{
			// The phone sheet takes only the actions, so the alignment and landscape flag are
			// ignored on this branch.
			action = new ActionSheet(mContext, actions);
		}
		return action;
	}
	
	public BaseAction createAction(int id, String text){
		BaseAction action;
		if (mIsTablet){
			action = new BottomActionSheet.HdMenuAction(id,text);
		}else{
			action = new Action(id,text);
		}
		return action;
	}
	
	public BaseAction createRedAction(int id, String text){
		BaseAction action;
		if (mIsTablet){
			action = new BottomActionSheet.HdMenuRedAction(id,text);
		}else{
			action = new RedAction(id,text);
		}
		return action;
	}
	
}
