package galberio.navnetwork;

import galberio.NativeObject;

/**
 * Class used to upload files on server
 */

public class NavFileUploaderManager extends NativeObject
{
	/**
	 * Interface to implement in order to receive notifications about file upload states
	 */
	public interface OnFileUploaderManagerListener
	{
		void onFileUploaderManagerListenCompleted();
		void onFileUploaderManagerListenFailed(int errorCode);
	}

	private static NavFileUploaderManager mIstance = null;
	private OnFileUploaderManagerListener mlistener;
	
	/**
	 * Constructor used to send notifications to listener
	 *
	 */
	private NavFileUploaderManager(OnFileUploaderManagerListener fileUploadListener)
	{
		mlistener = fileUploadListener;
	}
	
	/**
	 * Initialize the NavFileUploaderManager object
	 */
	public static void initialize(OnFileUploaderManagerListener fileUploadListener)
	{
		if (mIstance == null)
		{
			mIstance = new NavFileUploaderManager(fileUploadListener);
		}
	}
	
	/**
	 * Get the instance of the NavFileUploaderManager object
	 */
	public static NavFileUploaderManager getInstance()
	{
		return mIstance;
	}
	
	/**
	 * Called to request a new upload file to the core
	 * 
	 * @param inServerAddress address of the server
	 * @param inServerURL URL of the upload server
	 * @param pathToFile full path of the file to upload
	 */
	public void RequestFileUpload(String inServerAddress, String inServerURL, String pathToFile)
	{
		RequestFileToUpload(inServerAddress, inServerURL, pathToFile);
	}
	
	/**
	 * Callback used to send upload status to listener
	 * 
	 * @param inReqID request identifier
	 * @param inStatus constant that represent the request status (2 completed, 3 failed)
	 * @param inErrCode constant that represent the occurred error
	 */
	public void FileUploadDidFinish(int inReqID, int inStatus, int inErrCode)
	{
		if (inStatus == 2)
		{
			mlistener.onFileUploaderManagerListenCompleted();
		}
		else if (inStatus == 3)
		{
			mlistener.onFileUploaderManagerListenFailed(inErrCode);
		}
	}

	@Override
	protected native void free();
	private native void RequestFileToUpload(String serverAddress, String serverURL, String filePath);
}
