/*
 * Backs the drag-sortable location list: rows show each descriptor's name, dropping a row reorders
 * the manager's item vector, and removing deletes the row's wind file and its entry. Deletion
 * takes two taps, a delete button that reveals a confirm button and then the confirm button
 * itself, tracked by mDeletingMode and lastItemInDeleteMode across rows. After each change the
 * MyInfoListNotifier hears onListChanged, and onListEmpty once no item is left.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talbenor.utils.TouchListView;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.resources.R;

import java.io.File;

public class MyInfoListAdapter extends BaseAdapter implements View.OnClickListener, TouchListView.DragListener,
		TouchListView.DropListener, TouchListView.RemoveListener{
	
	private static final String TAG = "MyInfoListAdapter";
	private MyInfoListNotifier mNotifier;
	private MyInfosManager mManager;
	private LayoutInflater mInflater;
	/**
	 * True while some row shows its confirm button; only one row is meant to be open at a time.
	 */
	private boolean mDeletingMode = false;
	private ViewGroup lastItemInDeleteMode = null;
	
	public MyInfoListAdapter(Context context, MyInfosManager manager, MyInfoListNotifier notifier){
		mManager = manager;
		mNotifier = notifier;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return mManager.getItems().size();
	}

	@Override
	public Object getItem(int position) {
		return mManager.getItems().elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // Listeners are set only when the view is first inflated; recycled views keep them.
        if (convertView == null){
			convertView = mInflater.inflate(R.layout.grabbable_myinfo_listitem, null);
			convertView.findViewById(R.id.confirmDeleteItem).setOnClickListener(this);
			convertView.findViewById(R.id.deleteGrabbableItem).setOnClickListener(this);
		}
        // A recycled row may still be in delete mode, so its normal look is restored before
        // binding.
        resetItemMode((ViewGroup) convertView);
        TextView itemName =(TextView) convertView.findViewById(R.id.ItemName);
    	itemName.setText(mManager.getItems().elementAt(position).getName());
    	// Both buttons are tagged with the row position, which onClick uses to find the item to
    	// delete.
    	convertView.findViewById(R.id.deleteGrabbableItem).setTag(new Integer(position));
		convertView.findViewById(R.id.confirmDeleteItem).setTag(new Integer(position));
        return convertView;
	}
	
	@Override
	public void remove(int pos){
		FlurryAgent.logEvent("Snow Report - Location deleted");
		MyInfoDescriptor mid = mManager.getItems().get(pos);
		Point p = mid.getPosition();
		int x = p.x;
		int y = p.y;
		
	    String windpath = ApplicationCommonPaths.appPath+ "/gribdata/singlegrib";
	    File dstDir = new File (windpath);
	    // The wind file is named from the descriptor's grid position, e.g. x 12, y 7 gives "12_7".
	    File dst = new File (dstDir, String.valueOf(x)+"_"+String.valueOf(y));
	    if (dst.exists())
	    	dst.delete();
		
		mManager.getItems().remove(pos);
		notifyDataSetChanged();
		notifyDataSetInvalidated();
		if(mNotifier != null){
			mNotifier.onListChanged();
			if(mManager.getItems().isEmpty())
				mNotifier.onListEmpty();
		}
	}
	
	@Override
	public void drop(int from, int to) {
		// Reorders in place: moving from 0 to 2 in [A,B,C,D] removes A, leaving [B,C,D], then
		// inserts it at 2, giving [B,C,A,D].
		MyInfoDescriptor i = mManager.getItems().remove(from);
		mManager.getItems().insertElementAt(i, to);
		FlurryAgent.logEvent("Snow Report Edit - User change position to widgets");
		notifyDataSetChanged();
		notifyDataSetInvalidated();
		mNotifier.onListChanged();
	}

	@Override
	public void drag(int from, int to) {
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick(): " + ((Integer)v.getTag()).intValue());
		ViewGroup parent = (ViewGroup) v.getParent();
		if(parent != null){
			switch (v.getId()) {
			case R.id.confirmDeleteItem:
				v.setEnabled(false);
				int position = ((Integer)v.getTag()).intValue();
				remove(position);
				mDeletingMode = false;
				break;
			case R.id.deleteGrabbableItem:
				//first time we press the delete button, when no item has been opened
				if( parent.findViewById(R.id.confirmDeleteItem).getVisibility() == View.GONE && !mDeletingMode){ 
					mDeletingMode = true;
					lastItemInDeleteMode = parent;
					toggleDeleteMode(parent);
				}
				// when the delete mode is opened for this item and we press again the 
				// delete button we close the current item
				else if( parent.findViewById(R.id.confirmDeleteItem).getVisibility() == View.VISIBLE && mDeletingMode){
					resetItemMode(parent);
					mDeletingMode = false;
					lastItemInDeleteMode = null;
				}
				//another item is in delete mode: close it and open this one
				else if(mDeletingMode && lastItemInDeleteMode != null){
					resetItemMode(lastItemInDeleteMode);
					toggleDeleteMode(parent);
					lastItemInDeleteMode = parent;
				}else{
					//refresh the state values
					lastItemInDeleteMode = parent;
				}
				break;
			}
		}
	}
	
	/**
	 * Restores the normal row: confirm hidden, arrow and grabber shown.
	 */
	private void resetItemMode(ViewGroup parent){
		parent.findViewById(R.id.confirmDeleteItem).setVisibility(View.GONE);
		parent.findViewById(R.id.arrowRight).setVisibility(View.VISIBLE);
		parent.findViewById(R.id.grabberSeparator).setVisibility(View.VISIBLE);
		parent.findViewById(R.id.Grabber).setVisibility(View.VISIBLE);
		parent.invalidate();
	}
	
	private void toggleDeleteMode(ViewGroup parent){
		parent.findViewById(R.id.arrowRight).setVisibility(View.GONE);
		parent.findViewById(R.id.Grabber).setVisibility(View.GONE);
		parent.findViewById(R.id.grabberSeparator).setVisibility(View.GONE);
		// bringToFront keeps the confirm button above the other views in the row so it receives
		// taps.
		parent.findViewById(R.id.confirmDeleteItem).setVisibility(View.VISIBLE);
		parent.findViewById(R.id.confirmDeleteItem).bringToFront();
		parent.invalidate();
	}
	
	public interface MyInfoListNotifier{
		void onListEmpty();
		void onListChanged();
	}

}
