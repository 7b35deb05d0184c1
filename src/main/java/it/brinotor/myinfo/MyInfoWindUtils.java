package it.brinotor.myinfo;

import android.location.Location;

import it.brinotor.nativelib.GribData;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Helpers for GFS wind forecast URLs and for sampling wind from GRIB grid data.
 */
public class MyInfoWindUtils {
	public static class Wind
	{
		public double intensity;
		public double alfa;
		public double x, y;
	}

	public static interface PrevisionPresenceListener
	{
		public void onPrevisionPresent(String path);
		public void onPrevisionNotPresent();
	}

	private static final String TAG = "MyInfoWindUtils";

		private static final String URL_FORMAT = "http://nomads.ncep.noaa.gov/cgi-bin/filter_gfs_hd.pl?file=gfs.t00z.mastergrb2f%1$02d&lev_10_m_above_ground=on&var_UGRD=on&var_VGRD=on&subregion=&leftlon=%2$d&rightlon=%3$d&toplat=%4$d&bottomlat=%5$d&dir=%%2Fgfs.%6$tY%6$tm%6$td%7$02d%%2Fmaster";

	static String getUrl(Location location, Calendar date)  {
		// Shifts longitude from -180..180 to 0..359. For example, -10.5 gives 349.5, truncated to
		// 349, so the box 349..350 holds it.
		int leftlon = (int) ((location.getLongitude() + 360) % 360);
		int rightlon = leftlon + 1;
		int bottomlat = (int) Math.floor(location.getLatitude());
		int toplat = bottomlat +1;
		date = (Calendar)date.clone();
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		// Rounds the GMT hour down to a 3-hour step: 14 becomes 12, the forecast hour asked of the
		// day's 00z run, whose file and directory both name run hour 00, as the wind map asks.
		int phour = (date.get(Calendar.HOUR_OF_DAY) / 3) * 3;
		String result = String.format(URL_FORMAT, phour, leftlon, rightlon, toplat, bottomlat, date, 0);
		return result;
		
	}
	public static Wind getWindComponent(double x, double y, GribData data) {
		Wind wind = null;
		float[][] uComponents = data.udata;
		float[][] vComponents = data.vdata;
		float step_x = data.sample_step_x;
		float step_y = data.sample_step_y;
		// Nearest grid cell, east of the grid's start in 0..360 as the URL asks it, so -10.5 lies
		// 0.5 east of a start at 349. An index outside the arrays is caught below and gives a null
		// result.
		int row = (int) Math.round((Math.abs(y - data.latitude_start))/step_y);
		int col = (int) Math.round(((x - data.longitude_start + 360) % 360)/step_x);
		if (uComponents != null && vComponents != null) {
			try{
				float u = (float) uComponents[row][col];
				float v = (float) vComponents[row][col];
				// Divides by 0.51444445 m/s per knot, so the speed is in knots. atan2(u, v) gives
				// degrees clockwise from north.
				double modulo = Math.hypot(u, v) / 0.51444445; 
				double grados = Math.toDegrees(Math.atan2(u, v));
		        wind=new Wind();
				wind.intensity = modulo;
				wind.alfa = grados;
				wind.x = x;
				wind.y = y;
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wind;
	}

}
