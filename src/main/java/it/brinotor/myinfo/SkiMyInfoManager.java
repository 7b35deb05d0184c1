/*
 * Extends the location list with a parallel list of ski resorts, serialized to its own file, so
 * that the resort at index i belongs to the location at index i. The overrides of removeAt and
 * changePosition apply the same change to both lists. getLastLocation and getLocationAtIndex
 * attach the matching resort to the returned descriptor through setCurrentResort. addItem accepts
 * a descriptor only when it carries a resort, so both lists grow together.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class SkiMyInfoManager extends MyInfosManager {

	private static final String storeName = "ResortsInfo";
	private Vector<NaviItemAppSkiResort> resorts;
	private final static String TAG = SkiMyInfoManager.class.getSimpleName();
	
	public SkiMyInfoManager(Context context) {
		
		super(context);
			
		// super(context) has already run here, and resorts has no initializer, so it is still null
		// at this check.
		if (resorts == null)
			resorts = new Vector<NaviItemAppSkiResort>();
						
		File file = new File(ApplicationCommonPaths.appPath + File.separator + storeName);
		if (file.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream( file);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				resorts = (Vector<NaviItemAppSkiResort>) in.readObject();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
	}
	
	@Override   
	public void save(){
		
		// Base items are written first, then the resorts. Because super.addItem calls save(),
		// dispatch reaches this override and both files are rewritten on every add.
		super.save();
		
		File file = new File(ApplicationCommonPaths.appPath + File.separator + storeName);
		
		if(file.exists())
			file.delete();
		
		try{
			
			FileOutputStream fileOut = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.flush();
			out.writeObject(resorts);
			
			fileOut.close();
			out.close();
			
		}catch(Exception e){}
		
	}

	@Override
	public void removeAt(int index)
	{
		// resorts are kept index-aligned with the base items
		try{
			resorts.remove(index);
		}catch(Exception ex)
		{
			Log.e(TAG, "error removing a resort");
		}
		super.removeAt(index);
	}
	
	@Override
	public void changePosition(int from,int to)
	{
		// Applies the same remove-then-insert move as the base list so that the indices stay
		// paired.
		NaviItemAppSkiResort item = resorts.remove(from); 
		resorts.insertElementAt(item, to);
		super.changePosition(from, to);
	}
	
	@Override
	public MyInfoDescriptor getLastLocation(){
		
		NaviItemAppSkiResort resort = null;
		MyInfoDescriptor dees;
		try {
			// lastElement throws on an empty vector; the catch leaves resort null, and the
			// descriptor then receives a null resort.
			resort = resorts.lastElement();
		} catch (Exception e) {
		}
		 
		dees = super.getLastLocation();
		
		if(dees == null)
			dees = null;
		else
			dees.setCurrentResort(resort);
		
		return dees;
	}
	
	public boolean  contains(NaviItemAppSkiResort resort)
	{
		return resorts.contains(resort);
	}
	
	public void refreshItem(NaviItemAppSkiResort item)
	{
		if (item!=null)
		{
			// indexOf relies on NaviItemAppSkiResort.equals, which matches on the same resort_id
			// or identical coordinates. A refreshed copy therefore replaces the stored entry at
			// its current position.
			int idx = resorts.indexOf(item);
			if (idx!=-1)
				resorts.set(idx, item);
		}
	}
	
	@Override
	public MyInfoDescriptor getLocationAtIndex(int index){
		
		NaviItemAppSkiResort resort = null;
		MyInfoDescriptor dees;
		try {
			resort = resorts.elementAt(index);
		} catch (Exception e) {
			
		}
		
		dees = super.getLocationAtIndex(index);
		
		if(dees == null)
			dees = null;
		else
			dees.setCurrentResort(resort);
	
		return dees;
	}

	@Override
	public void addItem(MyInfoDescriptor des){
		
		NaviItemAppSkiResort resort = des.getResort();
		if (resort!=null)
		{
			resorts.add(resort);
			super.addItem(des);
		}
	}
	
}
