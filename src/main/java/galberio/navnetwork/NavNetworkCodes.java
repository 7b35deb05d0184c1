/*
 * Groups integer codes into nested classes of compile-time constants, one class for each kind of
 * value: resource types and operations, languages, app groups and platforms, user types, install
 * and request states, and configuration or request status codes. None of these classes holds state
 * or logic; callers compare or pass the ints directly.
 */
package galberio.navnetwork;

//This class contains constants to use in Brinotor Application as codes used inside NavNetworkModules
public final class NavNetworkCodes
{
	/**
	 * Numbered without gaps from eNONE at 0 to eGENERIC_FILE at 9.
	 */
	public class NAVNET_RESOURCE_TYPE {
	    public final static int eNONE = 0;
	    public final static int eSKI_RESORT = 1;
	    public final static int eGOLD3D_DATA = 2;
	    public final static int eTILE = 3;
	    public final static int eBRINOTOR_UGD_COVERAGE = 4;
	    public final static int eDAM_DATASET = 5;
	    public final static int eDAM_TILE = 6;
	    public final static int eREGIONS_ARCHIVE = 7;
	    public final static int eBASEMAP_ARCHIVE = 8;
	    public final static int eGENERIC_FILE = 9;
	}
	
	public class NAVNET_RESOURCE_OPERATION {
	    public final static int eINSTALL = 0;
	    public final static int eUNINSTALL = 1;
	}

	/**
	 * Numbering starts at 1, so 0 names no language in this class.
	 */
	public class NAVNET_LANGUAGE {
		public final static int eENGLISH_LANGUAGE = 1;
		public final static int eITALIAN_LANGUAGE = 2;
		public final static int eFRENCH_LANGUAGE = 3;
		public final static int eGERMAN_LANGUAGE = 4;
		public final static int eNORWEGIAN_LANGUAGE = 5;
		public final static int eDUTCH_LANGUAGE = 6;
		public final static int eSPANISH_LANGUAGE = 7;
	}

	/**
	 * 0 is reserved for an unknown group; the known groups run from 1 to 4.
	 */
	public class NAVNET_APP_GROUP {
		public final static int eUNKNOWN_APP_GROUP = 0;
		public final static int eMARINE_APP_GROUP = 1;
		public final static int eSKI_APP_GROUP = 2;
		public final static int eFLY_APP_GROUP = 3;
		public final static int eHIKE_AND_BIKE_APP_GROUP = 4;
	}

	public class NAVNET_APP_PLATFORM {
		public final static int ePLATFORM_IOS = 0;
		public final static int ePLATFORM_ANDROID = 1;
	}

	/**
	 * Same order as the downloader's userType enum, whose ordinals are also 0 for BASIC_USER and 1
	 * for PREMIUM_USER.
	 */
	public class DWNLMGR_USER_TYPE {
		public final static int BASIC_USER = 0;
		public final static int PREMIUM_USER = 1;
	}
	
	public class DWNLMGR_INSTALL_STATUS {
		public final static int RUNNING = 0;
		public final static int FINISHED = 1;
		public final static int FINISHED_WITH_PENDING = 2;
	}
	
	/**
	 * Values 0 to 10 form one sequence ending in STATUS_NONE. The eREQ_ values continue at 11, so
	 * no two codes in this class share a number.
	 */
	public class DWNLMGR_REQUEST_STATUS {
	    
		public final static int DESCRIPTION_REQUEST_STARTED = 0;
		public final static int DESCRIPTION_REQUEST_ENDED = 1;
		public final static int DESCRIPTION_REQUEST_ABORTED = 2;
		public final static int DESCRIPTION_EMPTY = 3;
		public final static int DESCRIPTION_INVALID = 4;
		public final static int NOTHING_TO_DOWNLOAD = 5;
		public final static int DOWNLOAD_STARTED = 6;
		public final static int DOWNLOAD_ENDED = 7;
		public final static int DOWNLOAD_ABORTED = 8;
		public final static int SUSPENDED = 9;
		public final static int STATUS_NONE = 10;
		
		
		public final static int eREQ_STARTED = 11;
		public final static int eREQ_ENDED = 12;
		public final static int eREQ_ABORTED = 13;
	}
	
	/**
	 * Codes run from 0 to 23 with no gaps. eCONFIG_OK is 0, the same return value that
	 * configureWithRequestParameters treats as success.
	 */
	public class DWNLMGR_STATUS_CODE {
		public final static int eCONFIG_OK						= 0;
		public final static int eSERVERADDRESS_INVALID			= 1;
		public final static int eDEVICEID_INVALID				= 2;
		public final static int eBUNDLE_NAME_INVALID			= 3;
		public final static int eBUNDLEVERSION_INVALID			= 4;
		public final static int eAPPREGION_INVALID				= 5;
		public final static int eLANGUAGE_INVALID				= 6;
		public final static int eIOSVERSION_INVALID				= 7;
		public final static int eDESTFOLDER_PATH_ERROR			= 8;
		public final static int eAPPTOKEN_INVALID				= 9;
		public final static int eAPP_GROUP_INVALID				= 10;
		public final static int eNOT_CONFIGURED					= 11;
		/**
		 * A successful request is 12, not 0, so request results and configuration results must be
		 * checked against different constants.
		 */
		public final static int eREQUEST_OK						= 12;
		public final static int eREQUEST_REJECTED				= 13;
		public final static int eREQUEST_INVALID				= 14;
		public final static int eINTERNAL_ERROR					= 15;
		public final static int eNOTHING_TO_DO					= 16;
		public final static int ePARTIAL_DOWNLOAD				= 17;
		public final static int eCONNECTION_PROBLEM				= 18;
		public final static int eTIMEOUT_PROBLEM				= 19;
		public final static int eFILES_NOT_FOUND				= 20;
		public final static int eFILES_FORBIDDEN				= 21;
		public final static int eOUT_OF_REGIONS					= 22;
		public final static int eUNDEFINED_ERROR				= 23;
	}
}
