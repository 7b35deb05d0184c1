/*
 * Keeps the user's ordered list of saved locations in memory and persists it with Java
 * serialization to a fixed file under the application path. The constructor loads the list when
 * the file exists and keeps an empty list when the file is absent or unreadable. addItem appends
 * and saves at once, while removeAt and changePosition change only memory until save is called.
 * getLastLocation and getLocationAtIndex return null instead of throwing for an empty list or an
 * index out of range.
 */
package it.brinotor.myinfo;

import android.content.Context;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class MyInfosManager{

	private static final String storeName = "SerializedInfos";  
	private	Vector <MyInfoDescriptor> items;
	
	private Context mContext;
	
	public MyInfosManager(Context context){
		
		mContext = context;
		
		if (items == null)
		{
			items = new Vector<MyInfoDescriptor>();
		}
		
		File file = new File(ApplicationCommonPaths.appPath + File.separator + storeName);
		if (file.exists()) {
			try {
				FileInputStream fileIn = new FileInputStream( file);
				ObjectInputStream in = new ObjectInputStream(fileIn);
				// If reading or casting fails, the catch leaves the empty list created above in
				// place.
				items = (Vector<MyInfoDescriptor>) in.readObject();
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
	
	public void save(){
		
		File file = new File(ApplicationCommonPaths.appPath + File.separator + storeName);
		
		if(file.exists())
			file.delete();
		
		try{
			
			FileOutputStream fileOut = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.flush();
			out.writeObject(items);
			
			fileOut.close();
			out.close();
			
		}catch(Exception e){}
		
	}
	
	public void removeAt(int index)
	{
		items.remove(index);
	}
	
	public void changePosition(int from,int to)
	{
		MyInfoDescriptor item = items.remove(from); 
		// Removing first shifts later items down, so to is an index in the shortened list. Moving
		// from 0 to 2 in [A,B,C] gives [B,C] after the removal, then [B,C,A].
		items.insertElementAt(item, to);
	}
	
	public Vector<MyInfoDescriptor> getItems()
	{
		return items;
	}
	
	public void addItem(MyInfoDescriptor des){
		
		items.add(des);
		save();
	}
	
	public int getLocationSize(){
	
		return (items == null) ? 0 : items.size();
	}
	
	public MyInfoDescriptor getLastLocation(){
		
		MyInfoDescriptor des = null;
		
		if(items != null){
			
			if(items.size() >= 1)
				des = items.lastElement();
		}
		
		return des;
	}
 
	public MyInfoDescriptor getLocationAtIndex(int index){
		
		MyInfoDescriptor des = null;
		
		if(items != null){
			if(index >= 0 && index <= items.size()-1)
			{
				des = items.get(index);
				if (des == null)
				{
					des = null;
				}
			}
			
		}
		
		return des;
		
	}
	
	private boolean containsName(String name)
	{
		boolean trovato = false;
		for (int i=0;i<items.size() && !trovato; i++)
		{
			if (items.elementAt(i).getName().equals(name))
				trovato = true;
		}
		
		return trovato;
		
		
	}
	
	public String findName()
	{
		String loc = mContext.getString(R.string.location);
		// Numbering starts at size+1 and climbs past names already used. With three items and
		// label L, it tries "L 4", then "L 5" if "L 4" is taken.
		int i = (items!=null)?(items.size()+1):0;
		while (containsName(loc+" "+i))
			i++;
		loc +=" "+i;
		
		return loc;
	}

}
