package it.brinotor.newsstand.store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * Keeps logo bitmaps in memory by file name, backed by PNG files in one directory. A key mapped to
 * null marks a logo whose download is still in progress.
 */
public class LogoCache {
	private HashMap<String, Bitmap> logoHash = null;
	
	//Defines where the cached logos are located
	File fileList = null;
	
	public LogoCache( File cachePath )
	{
		logoHash = new HashMap<String, Bitmap>();
		fileList = cachePath;
		loadLogos();
	}
	

	/**
	 * Replaces the map with every file in the cache directory. wasModified is reset only when the
	 * directory could be listed.
	 */
	public void loadLogos()
	{
		if ( logoHash != null )
		{
			logoHash.clear();
		}

		if ( fileList != null )
		{
			File[] filenames = fileList.listFiles();
			if ( filenames != null )
			{
				for ( File tmpf : filenames )
				{
					String name = tmpf.getName();
					Bitmap btm = BitmapFactory.decodeFile( tmpf.getAbsolutePath() );
					
					logoHash.put( name, btm );
				}
				
				wasModified = false;
			}
		}
	}

	public void saveLogo( String name, Bitmap logoBitmap )
	{
		try 
		{
			File f = new File( fileList.getAbsolutePath(), name);
			FileOutputStream out = new FileOutputStream(f);
			// Bitmaps are written as PNG at quality 100 under the given name. Any failure is only
			// logged, and the map is then left unchanged.
			logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			out.close(); 
			
			wasModified = true;
			
			if ( logoHash != null )
			{
				// A null bitmap is never stored here, so saving cannot create a "downloading"
				// marker.
				if ( logoBitmap != null )
					logoHash.put( name, logoBitmap );
			}

		} catch (Exception e) 
		{
			Log.w( "SAVE", e.toString() );
		}
	}
	
	
	
	boolean wasModified = false;
	public boolean modified()
	{
		return wasModified;
	}
	
	//Checks if the logo is already in the cache
	public boolean exists( String name )
	{
		return logoHash.containsKey( name );
	}

	public Bitmap getLogoBitmap( String name )
	{
		return logoHash.get( name );
	}
	
	public void delete( String name )
	{
		//Delete from map
		if ( logoHash != null )
			logoHash.remove( name );
		
		//Delete from disk
		File file = new File( fileList.getAbsolutePath() + "/" + name  );
	    file.delete();
	}
	
	
	//A logo file older than six hours is outdated
	public boolean isOutDated(String name){
		File f = new File( fileList, name);
	    long totalTime = f.exists() ? f.lastModified() : 0;
	    long currentTime = System.currentTimeMillis();
	    // 21600000 ms = 6 h × 3600 s × 1000. A missing file is never outdated.
	    return ( f.exists() && currentTime > totalTime + 21600000L ) ? true : false;
	}
	
	
	//Checks if the key was previously set but is still in download state
	public boolean isDownloading( String name )
	{
		boolean isOnHash = logoHash.containsKey( name );
		Bitmap btm = ( isOnHash ) ? logoHash.get( name ) : null;
		
		//If it exists in table but the bitmap is null
		return ( isOnHash && btm == null ) ? true : false;
	}
	
	
	//Sets the key of an image which is being downloaded
	void setDownloading( String name )
	{
			// Maps the name to null, which makes exists() and isDownloading() true until saveLogo
			// stores the bitmap.
			logoHash.put(name, null);
	}
	
	
	/*
	 * 
	 *  Interface used for the listener to the Cache
	 * 
	 */
	public interface LogoCacheUpdateListener
	{
		 void onCacheUpdated( String key );  
		 
		 void onError(int errorCode, String message);
		 void onException(Exception exception);
	}
}
