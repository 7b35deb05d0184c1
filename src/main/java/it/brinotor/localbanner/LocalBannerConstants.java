/*
 * Holds the message codes shared by GetBannerThread's handler and its request methods, the read
 * buffer size, builders for the banner server's URLs, and the file where cookies are saved.
 */
package it.brinotor.localbanner;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.target.TargetCostants;

import java.io.File;

public class LocalBannerConstants{

	static final short GETBANNER = 1;
	static final short GETMOREINFO = 2;
	static final short CANCEL = 3;
	static final short NOBANNER = 4;
	static final short BANNER = 5;
	static final short QUIT = 6;
	static final int BUFFER_LEN = 32768;

	private static final String mHostName = TargetCostants.BASE_URL;
	private static final String mAppName = "Marine_EuropeHDAndroid";

	/**
	 * With both coordinates, for example lat "45.5" and lon "9.2", the query ends in
	 * &lat=45.5&long=9.2; if either one is null, both are left out.
	 */
	public static String getBannerUrl(String lat, String lon){
		String str = null;
		if(lat != null && lon != null)
			str = String.format("%s/banners/?appname=%s&language=%s&lat=%s&long=%s", mHostName, mAppName, ApplicationCommonCostants.USER_LANGUAGE, lat,lon);
		else
			str = String.format("%s/banners/?appname=%s&language=%s", mHostName, mAppName, ApplicationCommonCostants.USER_LANGUAGE);
		return str;
	}

	public static String getPostOrDeleteUrl(String id){
		return String.format("%s/banners/%s", mHostName, id);
	}

	public static final File SerializeFile = new File(ApplicationCommonPaths.appPath , "cookie");
}
