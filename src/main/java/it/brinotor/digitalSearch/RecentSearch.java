/*
 * Keeps a list of up to ten NavItems, newest first, stored in a text file with one item per line.
 * The constructor creates the file if it is missing and loads it. addItem and clearItems change
 * only the in-memory list, so saveItemsOnFile must be called to write changes back.
 */
package it.brinotor.digitalSearch;

import android.util.Log;

import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class RecentSearch {
	
	
	private final String TAG = "RECENTSEARCH";
	private Vector<NavItem> items;
	private File recentDb;
	
	
	public RecentSearch(String path) {
		recentDb = new File(path);
		items = new Vector<NavItem>();
		if(!recentDb.exists())
			try {
				recentDb.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		fillItems();
	}
	
	public Vector<NavItem> getItems() {
		return items;
	}
	
	private void fillItems() {
		try {
			// A read or parse error ends loading at that line; items read before it stay in the
			// list.
			BufferedReader br = new BufferedReader(new BufferedReader(new FileReader(recentDb)));
			while(br.ready()){
				String item = br.readLine();
				items.add(buidItemFromString(item));
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	private NavItem buidItemFromString(String item) {
		// The line format is x|y|name|category|categoryId|url, for example 10|20|Station|Bus|5|u.
		// When the sixth token is missing, nextToken throws and the shorter NavItem without a url
		// is returned.
		StringTokenizer tok = new StringTokenizer(item, "|");
		int x = Integer.parseInt(tok.nextToken());
		int y = Integer.parseInt(tok.nextToken());
		String name = tok.nextToken();
		String cat = tok.nextToken();
		int catId = Integer.parseInt(tok.nextToken());
		String url;
		try {
			url = tok.nextToken();
		} catch ( Exception e) {
			return new NavItem(x, y, -1, name, cat, catId, -1);
		}
		int iconId = Utils.findIconIdForCat(catId, cat, Utils.getCodeFromURL(url));
		return new NavItem(x, y, -1, name, cat, catId, url, iconId);
	}

	public void saveItemsOnFile() {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(recentDb));
			for(int i=0; i<items.size(); i++){

				NavItem navItem = items.elementAt(i);
				
				String toWrite;
				// If reading the first url fails, the line ends with a bare separator; on reload
				// it has five tokens and comes back without a url.
				try {
					 toWrite =    navItem.getX()+"|"
							 +	 navItem.getY()+"|"
							 +	 navItem.getName()+"|"
							 +	 navItem.getCategory()+"|"
							 +	 navItem.getCategoryId()+"|"
							 +	 navItem.getUrls().firstElement();
				} catch (Exception e) {
					toWrite = 	 navItem.getX()+"|"
							 +	 navItem.getY()+"|"
							 +	 navItem.getName()+"|"
							 +	 navItem.getCategory()+"|"
							 +	 navItem.getCategoryId()+"|";
				}					 

				writer.write(toWrite);
				// There is no newline after the last item, so the file has no trailing empty line
				// for fillItems to parse.
				if(i!=items.size()-1)
					writer.newLine();
			}
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();

		}

	}

	public void clearItems() {
		items.removeAllElements();
	}

	public void addItem(NavItem item) {
		boolean alreadyExists = false;
		for(int i=0; i<items.size(); i++){
			Log.e(TAG, "item " + item.getName());
			// An item is a duplicate when its name and both coordinates match; a duplicate leaves
			// the list unchanged and does not move to the front.
			if(item.getName().equals(items.elementAt(i).getName()) && item.getX() == items.elementAt(i).getX() && item.getY() == items.elementAt(i).getY())
				alreadyExists = true;
		}
			
		if(!alreadyExists){
		items.add(0, item);
		// New items go to the front; once an insert makes eleven, the last and oldest is dropped,
		// leaving ten.
		if(items.size() > 10)
			items.remove(items.size() - 1);
	}
	}

}
