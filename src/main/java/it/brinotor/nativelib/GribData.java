/*
 * Holds two float grids with latitude/longitude bounds and sample steps; since the constructor is
 * private, outside code gets instances only through native loadFromFile.
 */
package it.brinotor.nativelib;

public class GribData {
	public float[][] udata;
	public float[][] vdata;
	public float latitude_start;
	public float longitude_start;
	public float latitude_end;
	public float longitude_end;
	public float sample_step_x;
	public float sample_step_y;
	private GribData(){
		
	}
	
	public static native GribData loadFromFile(String fname);
	
}
