/*
 * Reports whether external storage is mounted for reading and writing.
 */
package it.brinotor.utils;

import android.os.Environment;

public class StorageUtils {
	
	private StorageUtils() {}
	static public boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
}
