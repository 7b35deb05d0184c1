/*
 * Collects the log tags, local file names, retry count, unit sizes and numeric message codes that
 * the downloader classes share. It also holds two pieces of mutable static state: the multipart
 * flag and the interruption flag. DownloaderListener sends the short codes as the what field of
 * Android Message objects, so each value must stay distinct from the others. The codes are grouped
 * in ranges between 256 and 308, and a few start and part results are negative.
 */
package com.talbenor.utils;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;

class DownloaderCommonCostants {
	
	final static int TRIES                       = 3;
	
	final static String DEBUG_TAG                = "Debug";	
	final static String VERSION_TAG              = "Version";
	final static String GET_TAG                  = "Get_Config";
	final static String LOG_TAG                  = "Downloader";
	final static String HASH_TAG                 = "Hash";
	final static String DOWNLOAD_STREAM_TAG      = "Download strem";
	final static String UNZIPING_TAG             = "Unzip";
	final static String SEEK_TAG                 = "Seek";
	final static String CLEAN_TAG                = "Clean";
	final static String DOWNLOADER_TAG           = "Downloader";
	final static String VERIFY_TAG               = "Verify";
	final static String CURRENT_VERSION          = ".currentVersion";
	final static String LOCAL_CONFIG_FILE        = ".configFile";
	final static String OLD_CONFIG_FILE   	     = ".downloadConfig";
	final static String DOWNLOADED_FILES         = ".downloadedFiles";
	final static String UNZIP_DONE_SS            = "UNZIP_DONE_";
	final static String UNZIP_DONE                = ".done";
	
	final static short CHECK_SPACE_ERROR         = 264;
	final static short CREATE_DIGEST_ERROR       = 272;
	final static short UNZIP_ERROR               = 273;
	final static short UNZIP_ENTRY_ERROR         = 274;
	final static short OPEN_OUTPUT_ERROR         = 275;
	
	final static short ERROR_START_DOWNLOAD    = -7; 
	final static short ERROR_DOWNLOAD_STREAM   = -8; 
	final static short ERROR_DOWNLOAD_PART     = -9;
	
	final static short COMPARE_VERSION_ERROR     = 256;
	final static short DOWNLOAD_PART_ERROR       = 257;
	final static short GET_CONFIG_ERROR          = 258;
	final static short DOWNLOAD_STREAM_ERROR     = 259;
	final static short DOWNLOAD_ERROR            = 260;
	final static short WRITE_CONFIGFILE_ERROR    = 261;
	final static short INTERSECT_DOWNLOAD_ERROR  = 262;
	final static short VERIFY_ERROR              = 263;
	final static short ALLOCATE_SPACE_ERROR      = 265;
	final static short OK_START_DOWNLOAD         = -6;
	final static short OK_DOWNLOAD_PART          = -5;
    
	final static short UPDATE_NOT_AVAILABLE      = 288;
	final static short UPDATE_AVAILABLE          = 289;
	final static short START_DOWNLOAD            = 290;
	final static short DOWNLOAD_FAILED_ERROR     = 291;  
	final static short WIFI_NOT_AVAILABLE        = 292;
	final static short NOTIFY_SPEED              = 293;
	final static short VERIFY_FILE_ERROR         = 294;
	final static short UNZIP_SUCCEED             = 295;
	final static short VERIFY_SUCCEED            = 276;
	final static short START_VERIFY              = 279;
	final static short START_UNZIP               = 280;
	final static short REPORT_PROGRESS           = 281;
	final static short DOWNLOAD_SUCCEED          = 277;
	final static short OPERATIONS_COMPLETED      = 278;
	final static short START_UNZIP_CS            = 304;
	final static short UNZIP_INTERRUPTED         = 305;
	final static short VERIFY_INTERRUPTED        = 307;
	final static short DOWNLOAD_EXCEED           = 308;
    /**
     * Bytes per megabyte (1024*1024 = 1048576) and per kilobyte, for converting byte counts.
     */
    final static int TO_MEGA                     = (1024 *1024);               
   	final static int TO_KB                       = 1024;
    /**
     * Read and written only through getMultiPart and setMultiPart; starts true.
     */
    private static boolean isMultiPart           = true;
    /**
     * Public, mutable and static, so one value is shared by every user of the class in the
     * process.
     */
    public static boolean isInterrupted          = false; 
    /**
     * Copied when the class initializes, so later changes to ApplicationCommonPaths.basemap are
     * not seen here.
     */
    final static String mDataPath                = ApplicationCommonPaths.basemap;
    
    final static String URL_SINGLE               = "http://203.0.113.10/downloads/single/charts.xml";
    final static String URL_MULTI                = "http://203.0.113.10/downloads/multi/charts.xml";
    
    /**
     * Delegates to ApplicationCommonCostants.CHARTS_URL at each call.
     */
    static public String getUrl(){
    	return ApplicationCommonCostants.CHARTS_URL;
    }

	static public boolean getMultiPart() {
		return isMultiPart;
	}
	
	static public void setMultiPart(boolean mulitPart) {
		isMultiPart = mulitPart;
	}

}
