package galberio.navnetwork;

import java.util.List;
import java.util.Map;

import galberio.NativeObject;
import galberio.NavGeoPoint;
import galberio.Pair;

/**
 * Subclasses supply the user token, nickname and application token and handle finished activities;
 * the rest is implemented natively.
 */
@Deprecated
public abstract class NavUGCManager extends NativeObject
{
	/**
	 * Runs once, when the class loads and before any instance exists, so the native side has its
	 * enum bindings before init uses them.
	 */
	static
	{
		initNativeEnums();
	}

	public NavUGCManager()
	{
		super();
		// Runs after the NativeObject constructor, so the native peer is set up before any
		// subclass constructor body runs.
		init();
	}

	private native void init();

	private static native void initNativeEnums();

	public abstract String getUserToken();

	public abstract String getUserNickName();

	public abstract String getApplicationToken();

	/**
	 * Receives an activity's error code and final status; the returned boolean is passed back to
	 * the native caller.
	 */
	public abstract boolean manageUGCCompletedActivity(UgcActivityInfo aUGCActivityInfo);

	/** Initialize the Ugc Manager (a valid map and a valid destination folder are required. 
	 * 	Ugc Tiles associated to the given map are downloaded in the specified destination folder)
	 * @param path the fullPath of a nm3 map
	 * @param UGCFolderPath the destination folder (it must exist!)
	 * @return UGC_NO_ERROR if the ugc manager has been successfully initialized, an error code otherwise
	 */
	public UgcErrorCode initUGCManager(String path, String UGCFolderPath)
	{
		// Uses a fixed default server; call the three-argument overload to use another host.
		return initUGCManager(path, UGCFolderPath, "store.ugcserver.example");
	}

	@Override
	protected native void free();

	/**
	 * Uploads the locally stored UGC data.
	 * @return true in case of success, false in case of fail.
	 */
	public native boolean uploadUGCData();
	/** Adds a user defined object into the server.
	 * 
	 * @param position The (long ; lat) point that contains the object
	 * @param catID Category ID of the new object
	 * @param subCategoryID Subcategory ID of the new object
	 * @param ugcAttributes List of attributes, each one an attribute ID and its value
	 * @param ugcSlaves List of slaves, each one a subcategory ID and a flag
	 * @param aUGCAffected affected objects, may be null
	 * @return true in case of success, false in case of fail
	 */
	public boolean 	addObject(NavGeoPoint position, int catID, int subCategoryID, List<galberio.Pair<Integer, String>> ugcAttributes, List<galberio.Pair<Integer, Boolean>> ugcSlaves) { return addObject(position, catID, subCategoryID, ugcAttributes, ugcSlaves, null); }
	/**
	 * The overload without aUGCAffected passes null for it.
	 */
	public native boolean 	addObject(NavGeoPoint position, int catID, int subCategoryID, List<galberio.Pair<Integer, String>> ugcAttributes, List<galberio.Pair<Integer, Boolean>> ugcSlaves, Map<String, Map<String,String>> aUGCAffected);

	/** Deletes a user defined object from the server
	 * 
	 * @param urlString URL of the point to be deleted
	 * @return true in case of success, false in case of fail
	 */
	public native boolean 	deleteObject(String urlString);

	/** Undeletes a user defined object from the server
	 * 
	 * @param urlString URL of the point to be undeleted
	 * @return true in case of success, false in case of fail
	 */
	public native boolean 	undeleteObject(String urlString);

	/** Downloads the last modification date of a user defined object 
	 * 
	 * @param urlString URL of the point
	 * @return the timestamp of the last modification performed on the point
	 */
	public native Pair<Long, String> 	getUGCLastModificationDate(String urlString);

	/** Moves a user defined point to a new position.
	 * @param urlString URL of the point to be moved
	 * @param PositionX Integer abscissa of the new position of the point
	 * @param PositionY Integer ordinate of the new position of the point
	 * @return true in case of success, false in case of fail
	 */
	public native boolean 	MoveObject(String urlString, int PositionX, int PositionY);

	/**
	 * Drops all ongoing operations
	 * @return true in case of success, false in case of fail
	 */
	public native boolean cancelAllOperations();

	/** Edits a user defined object into the server.
	 * 
	 * @param urlString URL of the point to be edited
	 * @param ugcAttributes List of attributes, each one an attribute ID and its value
	 * @param ugcSlaves List of slaves, each one a subcategory ID and a flag
	 * @param aUGCAffected affected objects, may be null
	 * @return true in case of success, false in case of fail
	 */
	public boolean editObject(String urlString, List<Pair<Integer, String>> ugcAttributes, List<Pair<Integer, Boolean>> ugcSlaves ) { return editObject(urlString, ugcAttributes, ugcSlaves, null);};
	/**
	 * The overload without aUGCAffected passes null for it.
	 */
	public native boolean 	editObject(String urlString, List<galberio.Pair<Integer, String>> ugcAttributes, List<galberio.Pair<Integer, Boolean>> ugcSlaves, Map<String,Map<String,String>> aUGCAffected);

	/**
	 * Stops all operations for shutdown the ugc manager
	 * @return true in case of success, false in case of fail
	 */
	public native boolean shutDownUGCManager();

	/**
	 * Starts a request to download the UGC tiles inside the given rectangle
	 * @param atopLeftPosition defines the top-left point of the area
	 * @param abottomRightPosition defines the bottom-right point of the area
	 * @return true on success, false on failure
	 */
	public native boolean downLoadUGCTiles(NavGeoPoint atopLeftPosition,NavGeoPoint abottomRightPosition);

	/** Reports an abuse about a particular object
	 * 
	 * @param urlString URL of the object
	 * @return true in case of success, false in case of fail
	 */
	public native boolean 	ugcReportAbuse(String urlString);

	/*
	 * Cancels the ongoing UGC tile download
	 */
	public native boolean cancelUGCDownload();

	/**
	 * Returns UGC_NO_ERROR on success; any other constant is an error.
	 */
	public native UgcErrorCode initUGCManager(String nmapPath, String aUGCFolder, String aUGCServer);

	/**
	 * Carries the error code and status for one finished activity to manageUGCCompletedActivity.
	 */
	public static final class UgcActivityInfo
	{
		public UgcErrorCode errorcode;
		public UgcActivityStatus status;
	}

	/**
	 * Each of download, upload and review can end as completed, failed, canceled or connection
	 * closed.
	 */
	public enum UgcActivityStatus{
		UGC_DOWNLOAD_COMPLETED,
		UGC_DOWNLOAD_FAILED,
		UGC_DOWNLOAD_CANCELED,
		UGC_DOWNLOAD_CONNECTION_CLOSED,
		UGC_UPLOAD_COMPLETED,
		UGC_UPLOAD_FAILED,
		UGC_UPLOAD_CANCELED,
		UGC_UPLOAD_CONNECTION_CLOSED,
		UGC_REVIEW_COMPLETED,
		UGC_REVIEW_FAILED,
		UGC_REVIEW_CANCELED,
		UGC_REVIEW_CONNECTION_CLOSED,
		UGC_OBJECT_MODIFIED,
		UGC_INVALID_STATUS,
		;
	}

	/**
	 * The order of the constants may matter to the native side, because initNativeEnums binds
	 * these enums; add new entries before UGC_ERR_UNKNOWN rather than reorder.
	 */
	public enum UgcErrorCode
	{
		// generic errors
		UGC_NO_ERROR               ,
		UGC_NOT_INITIALIZED        ,
		UGC_WEBSTORE_UNKNOWN       ,

		UGC_OBJ_UPDATE_FAIL        ,
		UGC_JSON_PARSING_ERROR     ,
		UGC_FOLDERS_PATH_ERROR     ,
		UGC_NETWORK_ERROR          ,
		UGC_CHARTINIT_FAILED       ,
		UGC_NO_AUTHENTICATION      ,
		UGC_APPTOKEN_ERROR         ,
		UGC_COOKIE_ERROR           ,
		// more errors
		UGC_INTERNAL_ERROR         ,
		
		//Never to happen
		UGC_ERR_UNKNOWN;
	}
}
