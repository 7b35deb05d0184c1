/*
 * Static native helpers for raw indexed data, JPEG info and tile download paths, each implemented
 * entirely on the native side.
 */
package it.brinotor.nativelib;

public class NativeUtils {
	
	public static native byte[] getRawData(String auxPath, int[] indexes, int indexLen, int dataType);
	
	public static native int[] getJpegInfo(String buffer);
	
	public static native String getTileDownloadPath(String fileName, String token);

}
