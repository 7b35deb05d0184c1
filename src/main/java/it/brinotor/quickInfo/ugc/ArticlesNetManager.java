/*
 * Downloads user articles for the map tiles that cover the visible area and keeps them in memory
 * for proximity lookups. refreshUGCData must run after init and after activateUgcNetManager(true).
 * It turns the viewport into zoom-11 tile numbers and queues one request URL, carrying the current
 * token, for each tile. A background thread started by startArticleThread takes requests from the
 * shared queue, uses a HEAD request's ETag to decide whether a tile must be fetched again, and
 * parses the XML into a per-tile cache. After each processed tile it passes that tile's article
 * list to the registered listener. getArticlesIdNear reads the same cache to find the articles
 * near a point.
 */
package it.brinotor.quickInfo.ugc;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.map.ArticleInfo;
import it.brinotor.map.ArticlesInfoXmlHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.NavManager;
import it.brinotor.target.TargetCostants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.SAXException;

@Deprecated
public class ArticlesNetManager
{
	/**
	 * Every tile number and request URL uses this one zoom level; at zoom 11 the world is 2048 by
	 * 2048 tiles.
	 */
	private static final int ZOOM = 11;

	private static final String article_dir = "articles";
	public static final int NOT_INITIALIZATED_ERROR = 1;
	public static final int IO_EXCEPTION_ERROR = 2;
	public static final int CLIENT_PROTOCOL_EXCEPTION_ERROR = 3;
	public static final int WRONG_SERVER_RESPONSE_HEADER_ERROR = 4;
	private static File mArticlePath;
	private static File mArticleIndex;
	private static HttpClient mHttpClient;
	
	private static boolean mIsInitializated = false;
	/**
	 * Shared between refreshUGCData, which adds requests, and the download thread, which removes
	 * them; both synchronize on the queue and use its monitor for wait and notifyAll.
	 */
	private static BlockingQueue<UgcRequest> mArticlesRequests = new LinkedBlockingQueue<UgcRequest>();

	/**
	 * Keyed by ARTICLE_FILE_NAME_FORMAT, for example "ARTICLE_11x1024y1024.xml" for zoom 11, tile
	 * 1024,1024; each entry holds the tile's ETag and its parsed articles.
	 */
	private static HashMap<String, ArticlesHashmapEntry> mAriclesTiles = new HashMap<String, ArticlesHashmapEntry>();//tileid, lista articoli
	private static final String TAG = "ArticlesNetManager";
	private static final String ARTICLE_INDEX_FILE_NAME = "article_index";
	private static ArticlesDownloadThread mArticlesDownloader;
	private static ArticleDownloadListenerInterface mListener;
	private static final String ARTICLE_FILE_NAME_FORMAT = "ARTICLE_%dx%dy%d.xml";
	private static final String mStoreURL = TargetCostants.BASE_URL;
	public static String mToken;
	private static boolean mIsActive = false;
	
	public interface OnTokenRequestListener{
		public void onTokenReceived(String token);
		public void onTokenError(int error);
	}

	private static class UgcRequest
	{
		public String article_url;
		public int tilex;
		public int tiley;
	}
	
	private static class ArticlesHashmapEntry{
		
		public String etag;
		public Queue<ArticleInfo> articlesList;
		
		/**
		 * If parsing throws, the exception is printed and articlesList stays null; the download
		 * thread does not cache an entry like that.
		 */
		public ArticlesHashmapEntry(String etag, InputStream xmlData) {
			super();
			this.etag = etag;
			try {
				this.articlesList = ArticlesInfoXmlHandler.parse(xmlData);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void init(Context context)
	{
		// Creates the articles directory and an empty index file under the application path, if
		// they do not already exist.
		mArticlePath = new File(ApplicationCommonPaths.appPath, article_dir);
		if (!mArticlePath.exists())
		{
			mArticlePath.mkdirs();
			mArticlePath.mkdir();
		}

		mArticleIndex = new File(mArticlePath, ARTICLE_INDEX_FILE_NAME);
		try
		{
			if (!mArticleIndex.exists())
				mArticleIndex.createNewFile();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		HttpParams params = new BasicHttpParams();
		// The connection timeout is 5000 ms; only the plain http scheme on port 80 is registered.
		HttpConnectionParams.setConnectionTimeout(params, 5000);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		mHttpClient = new DefaultHttpClient(cm, params);
		
		//token
		mToken = GetToken.GETTOKENINSTANCE.getToken();
		
		mIsInitializated = true;
	}
	
	public static void doTokenRequest(OnTokenRequestListener listener)
	{
		
		// Reports NOT_INITIALIZATED_ERROR to a non-null listener when init has not run; otherwise
		// the listener is not called.
		if(mIsInitializated == false){
			if(listener!= null)
				listener.onTokenError(NOT_INITIALIZATED_ERROR);
		}
	}
	
	public static boolean isInitialized()
	{
		return mIsInitializated;
	}
	
	public static void activateUgcNetManager(boolean yn)
	{
		mIsActive = yn;
	}
	
	public static void refreshUGCData(MapInfos infos)
	{
		if (mIsInitializated && mIsActive)
		{
			MapInfos inExtents = infos;
			Log.i(TAG, "UGC METER PER PIXE " + inExtents.metersPerPixel);

			// Views with metersPerPixel outside 0 to 13 queue nothing, and they also leave the
			// pending requests in place because the clear comes later.
			if ((inExtents.metersPerPixel < 0) || (inExtents.metersPerPixel > 13))
			{
				return;
			}
			synchronized (mArticlesRequests)
			{
				// Pending requests for the previous viewport are dropped, so the thread only works
				// on the latest one.
				mArticlesRequests.clear();
			}

			// An invalid token is refreshed once; if it is still invalid, no requests are queued.
			if (!GetToken.GETTOKENINSTANCE.isValid())
			{
				GetToken.GETTOKENINSTANCE.refreshToken();
				
				if (!GetToken.GETTOKENINSTANCE.isValid())
				{
					return;
				}
			}
			mToken = GetToken.GETTOKENINSTANCE.getToken();

			Log.i(TAG, "UGC METER PER PIXE " + mToken);

			Point southWest = new Point(inExtents.getWest(), inExtents.getSouth());
			Point northEast = new Point(inExtents.getEast(), inExtents.getNorth());
			Location l_sw = NavManager.mMtoLatLong(southWest);
			Location l_ne = NavManager.mMtoLatLong(northEast);
			latlonToTileNo(l_sw, ArticlesNetManager.ZOOM, southWest);
			latlonToTileNo(l_ne, ArticlesNetManager.ZOOM, northEast);

			// Tile y grows southward, so y runs from the north-east tile down to the south-west
			// tile while x runs from west to east.
			for (int tileX = southWest.x; tileX <= northEast.x; ++tileX)
			{
				for (int tileY = northEast.y; tileY <= southWest.y; ++tileY)
				{
					synchronized (ArticlesNetManager.mArticlesRequests)
					{
						UgcRequest req = new UgcRequest();
						if (mStoreURL != null)
						{
							req.article_url = String.format("%s/news_stand/%d/%d/%d/?token=%s", mStoreURL, ArticlesNetManager.ZOOM, tileX, tileY, mToken);
							req.tilex = tileX;
							req.tiley = tileY;
							mArticlesRequests.add(req);
							// Each added request wakes a download thread blocked in wait on the
							// same queue.
							mArticlesRequests.notifyAll();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the standard Web Mercator tile formula: at zoom 11, n = 2048, so longitude 0 gives x =
	 * 180/360*2048 = 1024, and latitude 0 gives tan 0 + 1/cos 0 = 1 and log 1 = 0, so y =
	 * (1-0)/2*2048 = 1024.
	 */
	private static void latlonToTileNo(Location c, int zoom, Point p) {
		 float lat = (float)(c.getLatitude() * Math.PI / 180.0);
		 int n = (int)Math.pow(2, zoom);
		 p.x = (int)( (c.getLongitude() + 180) / 360.0 * n );
		 p.y = (int)((1-((Math.log(Math.tan(lat) + 1.0/Math.cos(lat)) / Math.PI)))/2.0* n);
	}
	
	@Deprecated
	public static List<ArticleInfo> getArticlesIdNear(int x, int y, int distancePx)
	{
		List<ArticleInfo> nearArticles = new LinkedList<ArticleInfo>();

		Point p = new Point(x, y);
		Location l = NavManager.mMtoLatLong(p);
		// The same Point is reused, first holding the input coordinates and then the tile number.
		latlonToTileNo(l, ArticlesNetManager.ZOOM, p);
		
		String entryname = String.format(ARTICLE_FILE_NAME_FORMAT, ArticlesNetManager.ZOOM, p.x, p.y);
	
		ArticlesHashmapEntry e = mAriclesTiles.get(entryname);
		if(e!=null && e.articlesList!=null){
			for (ArticleInfo a : e.articlesList)
			{
				// Only articles from the point's own tile are tested, so articles across a tile
				// border are not returned.
				if(a!=null && a.isNear(x, y, distancePx))
					nearArticles.add(a);
			}
			// The listener also receives the tile's full list, not just the nearby subset.
			if(mListener!=null){
				mListener.onTileChanged(e.articlesList);
			}
		}
		return nearArticles;
	}

	public static void setListener(ArticleDownloadListenerInterface listener)
	{
		mListener = listener;
	}
	
	@Deprecated
	public static void stopArticleThread()
	{
		mArticlesDownloader.interrupt();
		mArticlesDownloader = null;
		mListener = null;
	}
	
	public static void startArticleThread(ArticleDownloadListenerInterface l)
	{
		// Each call creates a new thread and replaces the stored reference and the listener.
		mArticlesDownloader = new ArticlesDownloadThread();
		mArticlesDownloader.setName("Articles Downloader Thread");
		mListener = l;
		if (mArticlesDownloader != null)
			mArticlesDownloader.start();
	}

	@Deprecated
	private static class ArticlesDownloadThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			
			while (!isInterrupted())
			{
				// pop an entry from queue, check if it is the last updated viewport
				// if yes parse articles, store them in hashmap and call listener, if no continue
				// call listener, for update
				UgcRequest req;
				synchronized (mArticlesRequests)
				{
					// The thread waits only while the queue is empty; an interrupt during the wait
					// ends the loop.
					if (mArticlesRequests.isEmpty())
					{
						try
						{
							mArticlesRequests.wait();
						}
						catch (InterruptedException e1)
						{
							e1.printStackTrace();
							break;
						}
					}
					// poll can still return null after a wake-up if another consumer emptied the
					// queue, which the null check below handles.
					req = mArticlesRequests.poll();
				}
				if (req != null)
				{
					HttpHead headreq;
					// check if tile already cached
					headreq = new HttpHead(req.article_url);
					
					Log.w(ArticlesNetManager.class.getSimpleName(), "Article getting: " + req.article_url);
					HttpResponse resp;
					String etag = null;
					try
					{
						resp = mHttpClient.execute(headreq);
						Header ecode = resp.getFirstHeader("ETag");
						HttpGet getreq;
						
						// A response without an ETag header makes the thread skip the tile
						// entirely: no GET is sent and the listener is not called.
						if (ecode != null)
						{
							etag = ecode.getValue().replace("\"", "");
							String entryname = String.format(ARTICLE_FILE_NAME_FORMAT, ArticlesNetManager.ZOOM, req.tilex, req.tiley);
						
							ArticlesHashmapEntry h = null;
							String hashetag = null;
							h = mAriclesTiles.get(entryname);
							
							if(h!=null){
								hashetag = h.etag;
							}
							
							// The tile is downloaded again when nothing is cached for it or when
							// the server's ETag differs from the cached one, ignoring surrounding
							// quotes.
							if (hashetag == null || hashetag.compareTo(etag) != 0) // file da aggiornare
							{
								getreq = new HttpGet(req.article_url);
								resp = mHttpClient.execute(getreq);
								if (resp != null)
								{
									HttpEntity he = resp.getEntity();
									Log.i(TAG, "ArticlesDownloadThread statu code returned: " + resp.getStatusLine().getStatusCode());
									if (he != null)
									{
										Log.i(TAG, "Got entity");
										InputStream is = he.getContent();
										if (is != null)
										{
											Log.i(TAG, "ArticlesDownloadThread writing to file");
											h = new ArticlesHashmapEntry(etag, is);
											is.close();
											// Only successfully parsed tiles replace the cached
											// entry and reach the listener.
											if(h.articlesList != null){
												mAriclesTiles.put(entryname, h);
												if (mListener != null)
												{
													try
													{
														mListener.onTileChanged(h.articlesList);
													}
													catch (Exception e)
													{
														e.printStackTrace();
													}

												}
											}
										} // inputstream is
									} // httpentity he
								} // httpresponse resp
							} // if aggiornare
							else if (mListener != null)//uso tile in memoria, notify update con lista esistente.
							{
								// A matching ETag reuses the cached list, so the listener is
								// notified without a download.
								try
								{
									mListener.onTileChanged(h.articlesList);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					catch (ClientProtocolException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			}
		}
	}

	public interface ArticleDownloadListenerInterface
	{

		public void onTileChanged(Queue<ArticleInfo> articles);

	}
}
