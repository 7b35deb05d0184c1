package galberio.navnetwork;

public interface NavTileManagerListener 
{
	/**
	 * Integer codes passed as the nStatus argument of onStatusUpdate; values run 0 to 21 and are
	 * compared by number, so renumbering an entry changes its meaning.
	 */
	final public class DownloadManagerStatusCode
	{
		/**
		 * Values 0 to 10 describe the result of configuration; 11 onward describe the outcome of a
		 * request.
		 */
		public static final int CONFIG_OK						=0;
		public static final int SERVERADDRESS_INVALID	=1;
		public static final int DEVICEID_INVALID				=2;
		public static final int BUNDLE_NAME_INVALID		    =3;
		public static final int BUNDLEVERSION_INVALID		=4;
		public static final int APPREGION_INVALID				=5;
		public static final int LANGUAGE_INVALID				=6;
		public static final int IOSVERSION_INVALID			=7;
		public static final int DESTFOLDER_PATH_ERROR		=8;
		public static final int APPTOKEN_INVALID				=9;
		public static final int NOT_CONFIGURED				=10;
		public static final int REQUEST_OK                   	=11;
		public static final int REQUEST_REJECTED				=12;
		public static final int REQUEST_INVALID				=13;
		public static final int INTERNAL_ERROR				    =14;
		public static final int NOTHING_TO_DO			    	=15;
		public static final int PARTIAL_DOWNLOAD	 		    =16;
		public static final int CONNECTION_PROBLEM	 		    =17;
		public static final int TIMEOUT_PROBLEM		  	    =18;
		public static final int FILES_NOT_FOUND		  	    =19;
		public static final int FILES_FORBIDDEN			   	=20;
		public static final int UNDEFINED_ERROR  		    =21;
	}
	

	/**
	 * Integer codes passed as the nRequestStatus argument of onStatusUpdate; the two constant sets
	 * overlap in value, so a status must be read with its own class.
	 */
	final public class DownloadManagerRequestStatus
	{
		public static final int DESCRIPTION_REQUEST_STARTED		=0;
		public static final int DESCRIPTION_REQUEST_ENDED    	=1;
		public static final int DESCRIPTION_REQUEST_ABORTED	    =2;
		public static final int DESCRIPTION_EMPTY				=3;
		public static final int DESCRIPTION_INVALID		        =4;
		public static final int NOTHING_TO_DOWNLOAD				=5;
		public static final int DOWNLOAD_STARTED		    	=6;
		public static final int DOWNLOAD_ENDED				    =7;
		public static final int DOWNLOAD_ABORTED		        =8;
		public static final int SUSPENDED		                =9;
		/**
		 * Highest value in this set, with no request phase of its own.
		 */
		public static final int STATUS_NONE	 		            =10;
	}
	
	/**
	 * Called with the size of the available update and a date value; no unit or format is fixed
	 * here for either.
	 */
	public void onUpdatesInfoReceived(long nUpdateSize, long nCurrentDate);
	
	/**
	 * Status update for download request
	 * 
	 * \param nRequestStatus one of DownloadManagerRequestStatus;
	 * \param nStatus one of DownloadManagerStatusCode;
	 */
	public void onStatusUpdate(int nRequestStatus,int nStatus);
	
	/**
	 * Progress update for download request
	 * 
	 * \param nProgress percentage of the overall update completeness; 
	 * \param nUpdateDownloadedSize actual overall downloaded size in bytes;
	 * \param nTotalUpdateSize overall download size in bytes;
	 */
	public void onProgressUpdate(int nProgress,long nUpdateDownloadedSize, long nTotalUpdateSize);
	

	/**
	 * Status update for install request
	 *  
	 * \param nInstallStatus the updated opened map status;
	 * \param nMapID the map the status refers to;
	 */
	public void onInstallTilesUpdate(long nInstallStatus, int nMapID);
	
	/**
	 * Errors update
	 * 
	 * \param nErrorCode the returned error code;
	 */
	public void onErrorUpdate(int nErrorCode, int[] aActivationList);
}
