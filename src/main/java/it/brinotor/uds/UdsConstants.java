/*
 * Collects the shared codes and settings of the sync module. These are the operation, object-type
 * and sync-type codes stored in CacheEntry, the response codes, timing and thread limits, and the
 * data file name. They also include the app state values and URL templates built on
 * TargetCostants.BASE_URL.
 */
package it.brinotor.uds;

import it.brinotor.target.TargetCostants;

public class UdsConstants {
	//UDS backend constants
	public static final float	UDS_VERSION					= 1.2f;
	/**
	 * Sync types go into CacheEntry.syncType and the OP_ values go into its opCode; the two ranges
	 * do not overlap.
	 */
	public static final short	SYNC_OP_INVALID 			= 0x0;
	public static final short	SYNC_OP_CREATE				= 0x1;
	public static final short	SYNC_OP_MODIFY				= 0x2;
	public static final short	SYNC_OP_DELETE				= 0x3;
	public static final short	OP_SYNC_OBJECT				= 0x64;
	public static final short 	OP_GETLISTOFCHANGES 		= 0x65;
	public static final short	OP_GET_OBJECT				= 0x66;
	public static final short	TYPE_GEOITEM				= 0x0;
	public static final short	TYPE_MARKER					= 0x1;
	public static final short	TYPE_ROUTE					= 0x2;
	public static final short	TYPE_TRACK					= 0x3;
	public static final short	TYPE_MEDIA					= 0x4;
	/**
	 * Default object type set by the two-argument CacheEntry constructor.
	 */
	public static final short	TYPE_INVALID				= -0x1;	
	/**
	 * Error codes take 0x1 to 0x9 and success codes take 0xa to 0xe.
	 */
	public static final short	RESPONSE_ERR_NOT_INIT		= 0x1;
	public static final short	RESPONSE_ERR_CONN_UNAVAILABLE= 0x2;
	public static final short	RESPONSE_ERR_SYNC_TIMEOUT	= 0x3;
	public static final short   RESPONSE_ERR_IO_EXCEPTION   = 0x4;
	public static final short   RESPONSE_ERR_CLIENT_PROTOCOL = 0x5;
	public static final short	RESPONSE_ERR_WRONG_RESPONSE	= 0x6;
	public static final short	RESPONSE_ERR_INVALID_TOKEN	= 0x7;
	public static final short	RESPONSE_ERR_UDS_PROTOCOL	= 0x8;
	public static final short	RESPONSE_ERR_GENERIC		= 0x9;
	public static final short	RESPONSE_OK_SUCCESSFUL 		= 0xa;
	public static final short	RESPONSE_OK_SYNC_STARTED	= 0xb;
	public static final short	RESPONSE_OK_UNSUPPORTED		= 0xc;
	public static final short	RESPONSE_OK_OLD_ITEM		= 0xd;
	public static final short	RESPONSE_OK_DISCARDED		= 0xe;
	
	//Parameters - Performance
	static final long 	SYNC_EXEC_TIMEOUT	= 600000;
	static final int 	WORKER_EXEC_TIMEOUT	= 15000;
	static final int 	ACTIONS_RETRY_DELAY	= 5000;
	static final int	MAX_UDS_THREADS 	= 2; 
	
	public static final int UDS_SYNC_TIMER = 90000;
	
	//Parameters - Data
	static final String	UDS_SERVER_URL 		= TargetCostants.BASE_URL;
	public static final String UDS_DATA_FILE 		= "udsData.ser";
	public static final String UDS_DEFAULT_ENCODING = "UTF-8";
	public static final short UDS_ALLOWED_ATTEMPTS = 10;
	
	//Parameters - App
	public static final String UDS_STATE = "UDS_STATE";
	public static final int UDS_OFF = 0x0;
	public static final int UDS_SILENT = 0x1;
	public static final int UDS_ON = 0x2;
	
	//URLs
	public static final String URL_SYNC_OBJECT =	UDS_SERVER_URL + "/uds/synchobj?token=%s&usertoken=%s&uuid=%s&type=%s&op=%s&moddate=%.2f";
	/**
	 * Like URL_SYNC_OBJECT, this is filled in with String.format. Here UDS_VERSION 1.2f prints as
	 * 1.2 through %.1f, and a date of 1234.5 prints as 1234.50 through %.2f. In URL_SYNC_OBJECT,
	 * type and op are %s, so TYPE_ROUTE and SYNC_OP_MODIFY both print as 2.
	 */
	public static final String URL_GETLISTOFCHANGES =	UDS_SERVER_URL + "/uds/getlistofchanges?token=%s&usertoken=%s&uds_Version=%.1f&lastsynchdate=%.2f";
	public static final String URL_GET_OBJECT = UDS_SERVER_URL + "/uds/getobj?token=%s&usertoken=%s&uuid=%s";
}
