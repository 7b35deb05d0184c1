/*
 * Downloads article archives by numeric id on a background thread and unpacks them under the
 * shared articles directory, reporting progress and outcomes through broadcasts. Commands arrive
 * as start intents whose data URI is matched against three paths: queue a download, cancel one, or
 * list the queued ids. Each queued download becomes a runnable on a single-thread executor, paired
 * with its Future in a list that both cancellation and completion edit under the list's own lock.
 * Runnables block until the bound store service is available, because completion marks the article
 * downloaded through it.
 */
package it.brinotor.newsstand.store;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.talbenor.utils.CountingBytesInputStream;
import com.talbenor.utils.Pair;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.target.TargetCostants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

public class ArticleDownloaderService extends Service {
    private HttpClient mHttpClient;
    /**
     * Single worker thread, so downloads run one after another in submission order.
     */
    private ExecutorService mExecutor;
    private StoreService mStoreService;
    /**
     * Id and Future of every queued or running download, in submission order; guarded by
     * synchronizing on the list itself, and the head is the task currently running or next to run.
     */
    private LinkedList<Pair<Long, Future<Void> > > mDownloadTasks;
	private final static String TAG = "ArticleDownloaderService";
	
	public static final String ID_EXTRA = "ID";
	public static final String PROGRESS_EXTRA = "progress";
	public static final String STATUS_CODE_EXTRA = "statusCode";
	public static final String DOWNLOAD_PROGRESS_ACTION = "it.brinotor.newsstand.store.DOWNLOAD_PROGRESS";
	public static final String DOWNLOAD_COMPLETE_ACTION = "it.brinotor.newsstand.store.DOWNLOAD_COMPLETE";
	public static final String HTTP_ERROR_ACTION = "it.brinotor.newsstand.store.HTTP_ERROR";
	public static final String IO_ERROR_ACTION = "it.brinotor.newsstand.store.IO_ERROR";
	public static final String CLIENT_PROTOCOL_ERROR_ACTION = "it.brinotor.newsstand.store.CLIENT_PROTOCOL_ERROR";
	public static final String CANT_MAKE_DIRECTORY_ACTION = "it.brinotor.newsstand.store.CANT_MAKE_DIRECTORY";
	public static final String BADTOKEN_ERROR_ACTION = "it.brinotor.newsstand.store.BADTOKEN_ERROR";
	public static final String DIRECTORY_EXTRA = "directory";
	public static final String DOWNLOADS_EXTRA = "downloads";
	public static final String GET_DOWNLOADS_REPLY_ACTION = "it.brinotor.newsstand.store.DOWNLOADS_LIST";
	private static final int DOWNLOAD_CODE = 1;
	private static final int CANCEL_DOWNLOAD = 2;
	private static final int GET_CURRENT_DOWNLOADS = 3;
	
	public static final String AUTHORITY = "newsstand.downloader";
	/**
	 * Maps command URIs to codes; for example a URI with authority newsstand.downloader and path
	 * article/42 yields DOWNLOAD_CODE, while "#" only matches a numeric segment, so article/abc
	 * yields NO_MATCH.
	 */
	private static final UriMatcher mMatcher;
	static{
		mMatcher =  new UriMatcher(UriMatcher.NO_MATCH);
		mMatcher.addURI(AUTHORITY, "article/#", DOWNLOAD_CODE);
		mMatcher.addURI(AUTHORITY, "cancel/#", CANCEL_DOWNLOAD);
		mMatcher.addURI(AUTHORITY, "getDownloads", GET_CURRENT_DOWNLOADS);
	}
	
	/**
	 * Locks and notifies on itself, the same object download runnables wait on, so a runnable
	 * blocked before the store service connects is woken once mStoreService is set.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (this) {
			mStoreService =  ((StoreService.StoreServiceBinder)service).getService();
			notifyAll();
			}
		}
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mHttpClient  = new DefaultHttpClient();
		mExecutor = Executors.newSingleThreadExecutor();
		mDownloadTasks = new LinkedList<Pair<Long, Future<Void>  > >();
		
		// Bound once at creation; runnables wait on this connection before they use mStoreService.
		bindService( 
				new Intent( this, StoreService.class),
				mServiceConnection, 
				Service.BIND_AUTO_CREATE);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		unbindService( mServiceConnection);
	}
	@Override
	public void onStart(Intent intent, int startId){
		handleCommand(intent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		handleCommand(intent);
		return Service.START_STICKY;
	}
	
	public void handleCommand( Intent intent ){
		if ( intent == null) return;
		Uri data =  intent.getData();
		if ( data == null) return;
		int command = mMatcher.match(data);
		switch ( command ){
		case DOWNLOAD_CODE:
			final long id = Long.parseLong(data.getLastPathSegment());
			queueArticleDownload( id );
			break;
		case CANCEL_DOWNLOAD:
			final long taskId = Long.parseLong(data.getLastPathSegment());
			cancelArticleDownload( taskId );
			break;
		case GET_CURRENT_DOWNLOADS:
			replyToGetDownloads();
			break;
		default:
			Log.e(TAG, "Invalid command: " + data.getEncodedPath());
		}
	}
	
	/**
	 * Copies the queued ids in list order into a long array and broadcasts it as the reply; an
	 * empty queue yields an empty array.
	 */
	private void replyToGetDownloads() {
		Intent i = new Intent();
		long [] idArray = new long[mDownloadTasks.size()];
		int index = 0;
		for( Pair<Long, Future<Void> > download : mDownloadTasks){	
			idArray[index] = download.first.longValue();
			++index;
		}
		i.putExtra(DOWNLOADS_EXTRA, idArray ); 
		i.setAction(GET_DOWNLOADS_REPLY_ACTION);
		sendBroadcast(i);
	}

	/**
	 * Removes every entry with the given id and cancels its Future with interruption: a queued
	 * task then never runs, and a running one sees the interrupt in its copy loop and stops. An id
	 * not in the list is ignored.
	 */
	private void cancelArticleDownload(long id) {
		synchronized ( mDownloadTasks){
			Iterator<Pair<Long, Future<Void>> > it = mDownloadTasks.iterator();
			while( it.hasNext() ){
				Pair<Long, Future<Void>> task = it.next();
				if( task.first.longValue() == id ){
					task.second.cancel(true);
					it.remove();
				}
			}
		}
	}
	
	/**
	 * A second request for an id already queued or running is ignored, so each id appears at most
	 * once in the list.
	 */
	private void queueArticleDownload(long id) {
		synchronized ( mDownloadTasks){
			Iterator<Pair<Long, Future<Void>> > it = mDownloadTasks.iterator();
			while( it.hasNext() ){
				Pair<Long, Future<Void>> task = it.next();
				if( task.first.longValue() == id ){
					return;
				}
			}
			final Runnable run = new ArticleDownloaderRunnable(id, new File(ApplicationCommonPaths.articlesPath));
			// Submitting with a null result gives a Future that only signals completion or
			// cancellation.
			final Future<Void> task = mExecutor.<Void>submit(run , null);
			mDownloadTasks.add( new Pair<Long, Future<Void> >( Long.valueOf( id ), task ) );
			
		}
	}

	private class CantMakeDirectoryException extends Exception{
		private static final long serialVersionUID = 7256881159709991375L;
		
		public CantMakeDirectoryException( String dir) {
			super(dir);
		}
	}
		
	/**
	 * Downloads one article archive and extracts it into a folder named after the id, so id 42
	 * goes to articlesPath/42.
	 */
	private class ArticleDownloaderRunnable implements Runnable{
		
		private long mId;
		private File mArticlePath;
		/**
		 * Last progress percentage broadcast, used to throttle progress broadcasts to steps of
		 * more than one percent.
		 */
		private float mPrevProgress;
		
		public ArticleDownloaderRunnable(final long id, final File articlesPath){
			mId = id;
			mArticlePath = new File( articlesPath, Long.toString(id)); 
			mPrevProgress = 0;
		}
		@Override
		public void run() {
			// Wait until the store service has been bound
			try {
				// Waits on the connection object until onServiceConnected sets mStoreService and
				// notifies.
				synchronized (mServiceConnection) {
					while ( mStoreService == null ) mServiceConnection.wait();
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "Interrupted exception in ArticleDownloaderRunnable");
			}
			InputStream is = null ;
			ZipInputStream zis = null;
			OutputStream os = null ;
			// Without a token no request is made; the bad-token broadcast goes out and the entry
			// leaves the queue.
			String token = GetToken.GETTOKENINSTANCE.getTokenSync();
			if( token == null) {
				sendBadTokenBroadcast();
				removeFromDownloads();
				return;
			}
			String url = TargetCostants.BASE_URL + "/articles/fetch_ndf/" + mId +"?token=" + token ;		
			HttpGet getRequest = new HttpGet(url);
			try{
				HttpResponse response = mHttpClient.execute(getRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				if( statusCode != 200 ) throw new HttpResponseException( statusCode, "Bad response");
				HttpEntity entity = response.getEntity();
				final long contentLenght = entity.getContentLength();
				is = entity.getContent();
				// Progress is computed from the count cbis reports against the entity's content
				// length, since cbis sits beneath the zip decoder.
				CountingBytesInputStream cbis = new CountingBytesInputStream(is);
				zis = new ZipInputStream(cbis);
				ZipEntry entry;
				byte [] buffer = new byte[1024];
				int readed;
				// Canonical paths resolve ".." segments and links, so the check below compares
				// real locations.
				final String articleDir = mArticlePath.getCanonicalPath();
				while ( (entry = zis.getNextEntry()) != null){
					File f = new File( mArticlePath, entry.getName());
					final String entryPath = f.getCanonicalPath();
					// Entries must resolve inside the article folder; the separator suffix keeps
					// folder 42 from accepting a sibling such as 420, and an entry like ../x fails
					// here and ends the download with an IO error broadcast.
					if ( !entryPath.equals(articleDir) && !entryPath.startsWith(articleDir + File.separator)){
						zis.close();
						is.close();
						throw new IOException("Zip entry outside article directory: " + entry.getName());
					}
					File dir = f.getParentFile();
					// Parent folders are created for every entry, so a directory entry only
					// creates its parent and is then skipped; its own folder appears when a file
					// inside it is extracted.
					if ( !dir.exists() && !dir.mkdirs()){
						zis.close();
						is.close();
						throw new CantMakeDirectoryException(dir.getAbsolutePath());
					}
					if (entry.isDirectory()) continue;
					os = new FileOutputStream( f);
					// The interrupt sent by cancelArticleDownload is checked after each 1 KB write
					// and turned into the InterruptedException path, which closes the streams.
					while ( (readed = zis.read(buffer)) > 0 ){
						sendProgressBroadcastIfNeeded(contentLenght, cbis.readBytes());
						os.write(buffer, 0, readed);
						Thread.yield();
						if ( Thread.interrupted()){
							throw new InterruptedException("hello");
						}
					}
					os.close();
					// An interrupt noticed after a file is finished ends the run without a
					// completion broadcast; the finally block still runs.
					if ( Thread.interrupted()){
						zis.close();
						is.close();
						return;
					}
					sendProgressBroadcastIfNeeded(contentLenght, cbis.readBytes());
				}
				zis.close();
				cbis.close();
				is.close();
				sendCompletedBroadcast();
			} catch (CantMakeDirectoryException cmde){
				sendCantMakeDirectoryBroadcast(cmde);
			} catch (HttpResponseException hre) {
				sendHttpErrorBroadcast(hre);
			} catch (ClientProtocolException cpe) {
				sendClienProtocolErrorBroadcast(cpe);
			}  catch (InterruptedException ie){
				Log.e(TAG, "Download " + mId+ " cancelled");
				try {
					if (is != null) is.close();
					if (os != null) os.close();
					if (zis != null) zis.close();
				} catch (IOException e) {
				}
			} catch (IOException ioe) {
				sendIOErrorBrodcast(ioe);
			} finally{
				// Tasks run one at a time, so the head of the list is this task unless it was cancelled
				removeFromDownloads();
			}
		}
		
		/**
		 * Polls the head only if it holds this id; a cancelled task was already removed by
		 * cancelArticleDownload, so in that case the head belongs to another task and stays.
		 */
		private void removeFromDownloads(){
			synchronized ( mDownloadTasks){
				Pair<Long, Future<Void>> head = mDownloadTasks.peek();
				if ( head != null && head.first.longValue() == mId){
					mDownloadTasks.poll();
				}
			}
		}
		
		private void sendCompletedBroadcast(){
			Intent i = new Intent();
			i.setAction(DOWNLOAD_COMPLETE_ACTION);
			i.putExtra(ID_EXTRA, mId);
			try {
				// Marks the article downloaded in the store service before broadcasting; a JSON
				// failure is logged and the broadcast is still sent.
				mStoreService.setArticleDownloaded(mId, true);
			} catch (JSONException e) {
				Log.e(TAG,e.getLocalizedMessage());
			}
			sendBroadcast(i);
		}
		/**
		 * Example: with content length 200000 and 3000 bytes counted, the percentage is 1.5, above
		 * 0 + 1, so 1 is broadcast and the next broadcast needs more than 2.5.
		 */
		private void sendProgressBroadcastIfNeeded(long contentLenght, long downloaded){
			float percentage = downloaded / (float)contentLenght;
			percentage *= 100;
			if ( percentage > mPrevProgress + 1){
				mPrevProgress = percentage;
				Intent i = new Intent();
				i.setAction(DOWNLOAD_PROGRESS_ACTION);
				i.putExtra(ID_EXTRA, mId);
				i.putExtra(PROGRESS_EXTRA, (int)percentage); 
				sendBroadcast(i);
			}
		}
		
		private void sendCantMakeDirectoryBroadcast( CantMakeDirectoryException cmde){
			Intent i = new Intent();
			i.setAction(CANT_MAKE_DIRECTORY_ACTION);
			i.putExtra(ID_EXTRA, mId);
			// The exception message carries the absolute path of the folder that could not be
			// created.
			i.putExtra(DIRECTORY_EXTRA, cmde.getMessage()); 
			sendBroadcast(i);
		}
		private void sendHttpErrorBroadcast( HttpResponseException hre){
			Intent i = new Intent();
			i.setAction(HTTP_ERROR_ACTION);
			i.putExtra(ID_EXTRA, mId);
			// Carries the non-200 status code that ended the download.
			i.putExtra(STATUS_CODE_EXTRA, hre.getStatusCode()); 
			sendBroadcast(i);
		}
		private void sendIOErrorBrodcast( IOException ioe){
			Intent i = new Intent();
			i.setAction(IO_ERROR_ACTION);
			i.putExtra(ID_EXTRA, mId);
			sendBroadcast(i);
		}
		private void sendClienProtocolErrorBroadcast( ClientProtocolException cpe){
			Intent i = new Intent();
			i.setAction(CLIENT_PROTOCOL_ERROR_ACTION);
			i.putExtra(ID_EXTRA, mId);
			sendBroadcast(i);
		}
		private void sendBadTokenBroadcast(){
			Intent i = new Intent();
			i.setAction(BADTOKEN_ERROR_ACTION);
			i.putExtra(ID_EXTRA, mId);
			sendBroadcast(i);
		}
	}
}
