/*
 * A GeoItems point for a categorised item that carries zero or more info URLs and a favicon.
 * setExtras reads its extras string in either JSON or a legacy ":::" form, and serialize writes it
 * back as JSON, rebuilding the URL list from dataURLs. commitOnDb stores the icon as a PNG named
 * from dbId, which fetchAndGetBitmap later reloads.
 */
package it.brinotor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavItem extends GeoItems {
	private int iconId;
	private String category;
	private String name;
	private boolean moreInfo;
	private Vector<String> dataURLs;
	private int categoryId;
	private int mQIIndex;
	
	private Bitmap icon = null;
	private static final String ICON_NAME_FORMAT = "favicon_%d.png";
	
	public NavItem(int x, int y, int dbId, String name, String cat, int catId, int iconId) {
		super(x, y, dbId);
		this.name=name;
		category = cat;
		categoryId = catId;
		moreInfo = false;
		dataURLs = new Vector<String>();
		this.iconId=iconId;  
		// -1 means no index has been set through setQIIndex.
		mQIIndex = -1;
	}

	public NavItem(int x, int y, int dbId, String name, String cat, int catId, String url, int iconId) {
		super(x, y, dbId);
		this.name=name;
		category = cat;
		categoryId = catId;
		moreInfo = true;
		dataURLs = new Vector<String>();
		addURL(url);
		this.iconId=iconId;
		mQIIndex = -1;
	}
	
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	
	public int getType() {
		return 4;
	}

	public int getSubType() {
		return getCategoryId();
	}

	public int getIconId(){
		return iconId;
	}
	
	public String getName() {
		return name;
	}
	
	public String getCategory() {
		return category;
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	/**
	 * Null or empty URLs are ignored. The first real URL replaces the list and turns on moreInfo.
	 */
	public void addURL(String url) {
		if(url==null || url.equals(""))
			return;
		if(moreInfo) {
			dataURLs.add(url);
		} else {
			dataURLs = new Vector<String>();
			dataURLs.add(url);
			moreInfo=true;
		}
	}
	
	public Vector<String> getUrls(){
		return dataURLs;
	}
	
	@Override
	public void setExtras(String extras) {
		try{
			/*
			 * JSON form: holds both the url list and the category
			 */
			this.extras = new JSONObject(extras);
			// Errors outside the inner url block, such as unparseable JSON, send control to the
			// legacy parse below.
			category = getExtras("category");
			
			JSONArray urlArray = null;
			String url = null;
			
			try {
				urlArray = getExtras().getJSONArray("url");
				if(urlArray != null) {
					for(int i=0;i < urlArray.length();i++) {
						String urlw = (String)urlArray.get(i);
						Log.i("EE", urlw);
						addURL(urlw);
					}
					// Only the first URL is kept in the extras; serialize later restores the full
					// array from dataURLs. A missing "url" key leaves url null for the icon
					// lookup.
					url = urlArray.getString(0);
				}
				setExtras("url", url);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			iconId=Utils.findIconIdForCat(categoryId, category, Utils.getCodeFromURL(url));
			
		}catch(Exception e){
			// legacy form: "<x>:::<category>:::<url>"
			this.extras = new JSONObject();
			String[] data=extras.split(":::");
			// Only exactly three parts are used: "5:::Fuel:::u1" gives category "Fuel" and URL
			// "u1". Any other input leaves extras as an empty JSON object.
			if(data!=null && data.length==3) {
				String category = data[1];
				String url = data[2];
				
				this.category = category;
				addURL(url);
				iconId=Utils.findIconIdForCat(categoryId, category, Utils.getCodeFromURL(url));
				Log.e("NAVITEM", "icondID:  "+ iconId);
				setExtras("category", category);
				setExtras("url", url);
			}
		}
	}

	@Override
	protected String serialize() {
		setExtras("categoryId", categoryId);
		setExtras("category", category);
		
		JSONArray url = new JSONArray();
		for(int i=0;i<dataURLs.size();i++) {
			url.put(dataURLs.elementAt(i));
		}
		setExtras("url", url);
		
		return getExtras().toString();
	}
	
	public boolean hasMoreInfo() {
		return moreInfo;
	}
	
	public void setQIIndex(int QIIndex) {
		mQIIndex = QIIndex;
	}
	
	public int getQIIndex() {
		return mQIIndex;
	}

	public boolean commitOnDb(Context con) {
		boolean result =  super.commitOnDb(con);
		if(result) {
			if(icon == null) {
				// Falls back to decoding the resource iconId; -1 means there is none.
				icon = iconId != -1 ? BitmapFactory.decodeResource(con.getResources(), iconId) : null;
			}
			if(icon != null) {
				File iconsDir = new File(ApplicationCommonPaths.favIconsPath);
				if(iconsDir.exists() || iconsDir.mkdirs()) {
					File iconPath = new File(iconsDir,String.format(ICON_NAME_FORMAT, dbId));
					// An existing file is kept, for example favicon_12.png for dbId 12. Write
					// failures are ignored and do not change the returned result.
					if(!iconPath.exists()) {
						try {
							FileOutputStream fout = new FileOutputStream(iconPath);
							icon.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, fout);
							fout.close();
						} catch (IOException e) { }
					}
				}

			}
		}
		return result;
	}
	
	public Bitmap fetchAndGetBitmap() {
		// Reloads lazily from the file commitOnDb wrote. Returns null when there is neither a live
		// bitmap nor the file.
		if(icon == null || icon.isRecycled()) {
			File iconsDir = new File(ApplicationCommonPaths.favIconsPath);
			File iconPath = new File(iconsDir,String.format(ICON_NAME_FORMAT, dbId));
			if(iconPath.exists()) {
				icon = BitmapFactory.decodeFile(iconPath.getAbsolutePath());
			}
		}
		return icon;
	}
}
