/*
 * Shows a stored photo's small image and opens its details screen, then passes that screen's
 * outcome on to its own caller. onCreate reads the marker data from the intent extras, and onStart
 * decodes "<path>_small.jpg" into the image view. onStop recycles that bitmap. The title-bar
 * button and the menu item start PhotoDetailsActivity with the same bundle and request code 12.
 * onActivityResult turns a deleted or modified result into results 20 or 21, carrying the marker
 * id, and then finishes.
 */
package it.brinotor.photoManagement;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class PhotoActivity extends TranslucentActivity implements View.OnClickListener{
	
    
	/**
	 * Menu item id checked in onOptionsItemSelected; only this id opens the details screen.
	 */
	private static final int MENU_DETAILS = 1;
	
    private Bundle qiBundle;
	private int dbId;
	private int x;
	private int y;
	private String dat;
	private double altitude;
	private int id;
	private String path;
	private String name;
	private ImageView i;
	private String description;
    private Intent result;
    private Bitmap mBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	// These keys must match the ones the launching screen puts in the bundle. The same keys
    	// are forwarded unchanged to PhotoDetailsActivity.
    	Bundle b = getIntent().getExtras();
    	dbId=b.getInt("dbId");
    	x=b.getInt("XCoord");
    	y=b.getInt("YCoord");
		name=b.getString("Name");
		description=b.getString("descr");
		dat=b.getString("Date");
		path=b.getString("path");
		altitude=b.getDouble("altitude");
		setContentView(R.layout.photoactivity);
		TitleBarHandler handler = TitleBarHandler.createHandler(this);
		// createHandler may return null, in which case no title, back button or details button is
		// set up.
		if(handler != null){
			handler.setTitle(name);
			handler.setBackButton(R.string.back, new View.OnClickListener() {

				public void onClick(View v) {
					finish();

				}
			});
			// The right button calls this activity's onClick, which opens the details screen.
			handler.setRightButton(R.string.details, this);
			handler.closeHandler();
		}
				
		i = (ImageView)findViewById(R.id.Photo);
		
	}
	
		
	@Override
	protected void onStart() {
		super.onStart();
		// Only the small variant is shown here. decodeFile returns null when the file is missing
		// or cannot be decoded, and the view is then given no image.
		String photoPath = path + "_small.jpg";
	    mBitmap = BitmapFactory.decodeFile(photoPath);
        i.setImageBitmap(mBitmap);
        i.setAdjustViewBounds(true);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// onStart decodes a new bitmap each time the activity becomes visible, so each decode is
		// paired with one recycle here.
		if(mBitmap != null){
			mBitmap.recycle();
		}
	}
	
     
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
				// Only the result code is checked; requestCode is ignored. Any other code, such as
				// a plain back from the details screen, leaves this activity open.
				switch(resultCode) {
		    	
				case(PhotoDetailsActivity.ICONDELETED): {
					result = new Intent();
		           	//otteniamo l'id della marker eliminato
		        	id=data.getExtras().getInt("markerId");
		        	qiBundle=new Bundle();
		        	// The deleted case stores the id under "MarkerId" and the modified case under
		        	// "markerId", so the caller must read the key that matches the result code.
		        	qiBundle.putInt("MarkerId", id);
		        	result.putExtras(qiBundle);
		        	// 20 and 21 equal ICONDELETED and PHOTOMODIFIED, so the caller receives the
		        	// same codes the details screen returned.
		        	setResult(20,result);
		        	finish();
					break;
				}
				case(PhotoDetailsActivity.PHOTOMODIFIED): {
		        	
					result = new Intent();
					//otteniamo l'id della marker da modificare
					id=data.getExtras().getInt("markerId");
					qiBundle=new Bundle();
					qiBundle.putInt("markerId", id);
					result.putExtras(qiBundle);
					setResult(21,result);
					 finish();
					break;
				}    	
			}
   			
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Returns true for every item, including ids other than MENU_DETAILS.
    	if(item.getItemId()==MENU_DETAILS){
    		Intent i = new Intent(this,PhotoDetailsActivity.class);
   			 Bundle qiBundle=new Bundle();
   		        qiBundle.putInt("dbId", dbId);
		 		qiBundle.putInt("XCoord", x);
		 	    qiBundle.putInt("YCoord", y);
		 	   qiBundle.putDouble("altitude", altitude);
		 	    qiBundle.putString("Name", name);
		 	    qiBundle.putString("descr", description);
		 	    qiBundle.putString("Date", dat);
		        qiBundle.putString("path", path);
		        i.putExtras(qiBundle);
		 	    startActivityForResult(i,12);
    		
    	}
		return true;
	}
	
	

	@Override
	public void onClick(View v) {
		
		// Builds the same bundle as the menu path, so both entry points open the details screen
		// with identical data and request code 12.
		Intent i = new Intent(this,PhotoDetailsActivity.class);
	    Bundle qiBundle=new Bundle();
	    qiBundle.putInt("dbId", dbId);
        qiBundle.putInt("XCoord", x);
        qiBundle.putInt("YCoord", y);
        qiBundle.putDouble("altitude", altitude);
 	    qiBundle.putString("Name", name);
 	    qiBundle.putString("descr", description);
 	    qiBundle.putString("Date", dat);
        qiBundle.putString("path", path);
        i.putExtras(qiBundle);
 	    startActivityForResult(i,12);

	}

}
