/*
 * Feeds the gallery one page per location held by the MyInfosManager it shares with the activity.
 * Each page reuses or inflates the myinfoedit layout and binds it to the location at its position,
 * with the position doubling as the item id.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import it.brinotor.resources.R;

public class MyInfoGalleryAdapter extends BaseAdapter {
    private MyInfosManager mManager;
    
    public MyInfoGalleryAdapter(Context context, MyInfosManager manager) {
        mManager = manager;
    }

	@Override
	public int getCount() {
		return mManager.getLocationSize();
	}

	@Override
	public Object getItem(int position) {
		return mManager.getLocationAtIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null){			
			LayoutInflater li = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
			convertView = li.inflate(R.layout.myinfoedit, parent, false);
            // Gallery-specific layout params make each page fill the whole gallery, giving one
            // location per screen.
            convertView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		}
		MyInfoContainer v = (MyInfoContainer)convertView.findViewById(R.id.myinfolayout);
		// The container loads the descriptor itself from the page position.
		v.setDescriptor(position, false);
		return convertView;
	}
}
