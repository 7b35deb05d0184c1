/*
 * Runs banner HTTP traffic on its own looper thread. Callers start it, wait with waitReady until
 * run has built the handler, then use getRequest, deleteRequest, putRequest and quit, each of
 * which only enqueues a message. On this thread the handler turns GETBANNER into a GET whose JSON
 * body goes to the listener, and turns CANCEL or GETMOREINFO into a DELETE or PUT, after which the
 * client's cookies are written to a file. One client and one reusable request object per method
 * are shared by all calls, and all requests run one at a time on this thread.
 */
package it.brinotor.localbanner;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBannerThread extends Thread {
  	private final String TAG = "GETBANNERTHREAD";
	/**
	 * Built in the constructor with the caller's cookie store, so cookies from responses collect
	 * there; its connection manager is shut down by QUIT.
	 */
	private DefaultHttpClient mHttpClient;
	private HttpGet mHttpGet;
	private HttpDelete mHttpDelete;
	private HttpPut mHttpPut;
	/**
	 * Assigned only in serializeCookieStore, so it stays null until a DELETE or PUT has completed;
	 * get hands it to each GET through localContext.
	 */
	CookieStore mCookieStore;
	Header[] cookie = null;
	LocalBannerListenerInterface mListener;
	BasicHttpEntity mEntity;
	/**
	 * Set inside run once the looper exists; while it is still null, every request method drops
	 * its message.
	 */
	public Handler handler;
	HttpContext localContext ;

	/**
	 * Holds the last response from get, delete or put; getBanner reads its Content-Length right
	 * after get, so the two must run in that order on this thread.
	 */
	private HttpResponse mResponse;

	public GetBannerThread(LocalBannerListenerInterface _listener, CookieStore _cookie){
		Log.i(TAG, "GetBannerThread");
		mListener = _listener;
		mHttpClient = new DefaultHttpClient();
		mHttpClient.setCookieStore(_cookie);
		mHttpGet = new HttpGet(); 
		mHttpDelete = new HttpDelete();
		mHttpPut = new HttpPut();
		mEntity = new BasicHttpEntity();
		localContext =  new BasicHttpContext();
	}

	/**
	 * A null location is passed through and leads to a banner URL without coordinates.
	 */
	public void getRequest(Location _location){
		Log.i(TAG, "getRequest " + (null == handler));
		if(handler != null)
			handler.sendMessage(Message.obtain(handler, LocalBannerConstants.GETBANNER, 0, 0, _location));
	}

	public void deleteRequest(String id){
		if(handler != null)
			handler.sendMessage(Message.obtain(handler, LocalBannerConstants.CANCEL, 0, 0, id));
	}

	public void putRequest(String id){
		if(handler != null)
			handler.sendMessage(Message.obtain(handler, LocalBannerConstants.GETMOREINFO, 0, 0, id));
	}

	public void quit(){
		if(handler != null)
			handler.sendMessage(Message.obtain(handler, LocalBannerConstants.QUIT));
	}

	/**
	 * Spins until run has assigned handler; call it after start and before any request, or early
	 * requests are lost.
	 */
	public void waitReady(){
		while(null == handler)
			Thread.yield();
	}

	@Override
	public void run() {
		Log.i(TAG, "GET BANNER MESSAGE HANDLER RUN METHOD");
		// Must come before the Handler is created, because a Handler binds to the looper of the
		// thread that creates it.
		Looper.prepare();

		handler = new Handler(){
			public void handleMessage(Message msg) {
				Log.i(TAG, "GET BANNER MESSAGE HANDLER HANDLE MESSAGE ");
				String lat = null, lon = null;
				switch(msg.what){
				//get banner or event
				case LocalBannerConstants.GETBANNER:
					// Without a location, lat and lon stay null, and getBannerUrl then leaves the
					// lat and long parameters out.
					if(msg.obj != null){
						Location mlocation = (Location)msg.obj;
						lat = Double.toString(mlocation.getLatitude());
						lon = Double.toString(mlocation.getLongitude());
					}
					getBanner(lat, lon);
					break;
					//cancel banner or event
				case LocalBannerConstants.CANCEL:
					delete((String)msg.obj);

					break;
					//get more info
				case LocalBannerConstants.GETMOREINFO:
					put((String)msg.obj);
					break;

				// Quitting the looper lets loop() return so run ends and the thread finishes;
				// messages still queued are discarded.
				case LocalBannerConstants.QUIT:
					Log.w(TAG, "QUIT");
					mListener = null;
					getLooper().quit();
					mHttpClient.getConnectionManager().shutdown();
					break;
				default:
				}

			}
		};
		Looper.loop();

	}

	/**
	 * Copies the client's current cookies into mCookieStore and writes them as one serialized list
	 * to SerializeFile, replacing its contents; failures are only logged, and the stream is closed
	 * whether or not the write succeeds.
	 */
	private void serializeCookieStore(){
		mCookieStore = mHttpClient.getCookieStore();
		Log.i(TAG, "serializeCookieStore");
		ObjectOutputStream objOut = null;
		try {

			objOut = new ObjectOutputStream(new FileOutputStream(LocalBannerConstants.SerializeFile));

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		Log.i(TAG, "serializeCookieStore2");
		try {
			if(null != objOut)
				objOut.writeObject(parseInformation()); 
		} catch(IOException ie) {
			ie.printStackTrace();
		} finally{
			if(null != objOut)
				try {
					objOut.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
		}
		Log.i(TAG, "serializeCookieStore3");
	}

	/**
	 * Returns an empty list when no store has been taken yet; otherwise one entry per cookie,
	 * carrying its name, value, domain, path, version and expiry.
	 */
	private LinkedList<GetBanner.StoreCookie> parseInformation(){
		LinkedList<GetBanner.StoreCookie> mList =  new LinkedList<GetBanner.StoreCookie>();
		if(null != mCookieStore){
			List<Cookie> cookies = mCookieStore.getCookies();
			for(int i = 0; i < cookies.size(); i++){
				GetBanner.StoreCookie storeCookie = new GetBanner.StoreCookie(cookies.get(i).getName(), cookies.get(i).getValue(), cookies.get(i).getDomain(), cookies.get(i).getPath(), cookies.get(i).getVersion(), cookies.get(i).getExpiryDate());
				mList.add(storeCookie);
			}
		}
		return mList;
	}


	/**
	 * The listener gets onNoBannerEvent when the GET throws, returns a status other than 200, or
	 * the body isn't valid JSON; otherwise it gets onBannerEvent with the parsed object.
	 */
	public void getBanner(String lat, String lon) {
		String localBanner = LocalBannerConstants.getBannerUrl(lat, lon);

		Log.i(TAG, "LocalBanner String: "+localBanner); 

		InputStream inputStream = get(localBanner);
		if(null == inputStream) {
			mListener.onNoBannerEvent();
		} else {
			// Chunk size comes from Content-Length when it is positive, else BUFFER_LEN: a
			// 1200-byte response is read in 1200-byte chunks, one without the header in 32768-byte
			// chunks; either way the loop reads to the end.
			int len = getLength(mResponse);
			if (len == -1)
				len = LocalBannerConstants.BUFFER_LEN;

			byte[] buffer = new byte[len];
			ByteArrayOutputStream jsonBanner = new ByteArrayOutputStream();
			int count = 0;

			try {
				// read returns -1 at end of stream, which ends the loop; a read error leaves
				// whatever was collected so far to be parsed.
				while ((count = inputStream.read(buffer, 0, len)) >= 0)
				{
					// Bytes are collected and decoded once, after all reads, with the default
					// charset, so a multi-byte character split across two reads decodes correctly.
					jsonBanner.write(buffer, 0, count);
				}
			} catch (IOException ie) {
				ie.printStackTrace();
			} finally{
				try {
					inputStream.close();
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(jsonBanner.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(null == jsonObj) {
				mListener.onNoBannerEvent();
			}
			else{
				mListener.onBannerEvent(jsonObj);
			}
		}
	}

	/**
	 * Logs each header of the response as a name and value pair.
	 */
	public void printHeader(HttpResponse mResponse){
		Header[] header = mResponse.getAllHeaders();
		for(int i= 0; i < header.length; i++){
			Log.i(TAG, "HEADER: " +" " + header[i].getName() +" " + header[i].getValue());
		}
	}

	/**
	 * Despite the parameter name, logs the name and value of each cookie in the list.
	 */
	public void printHeader(List<Cookie> mResponse){
		Log.i(TAG, "Cookie store: print cookie value");
		for(int i= 0; i < mResponse.size(); i++){
			Log.i(TAG, "HEADER: " +" " + mResponse.get(i).getName() +" =  " + mResponse.get(i).getValue());
		}
	}

	public void printHeader(HttpGet httpger){
		Header[] header = httpger.getAllHeaders();
		for(int i= 0; i < header.length; i++){
			Log.i(TAG, "HEADER: " +" " + header[i].getName() +" =" + header[i].getValue());
		}
	}

	/**
	 * Reads one serialized list from the cookie file under appPath, the same file
	 * serializeCookieStore writes. Returns null if the file can't be opened; once it is opened the
	 * file is deleted afterwards, and a failed read returns the empty list made just before it.
	 */
	@Deprecated
	public  List<String> restoreCookie(){
		ObjectInputStream objectIn = null;
		File mFileCookie = new File(ApplicationCommonPaths.appPath, "cookie");
		try {
			objectIn = new ObjectInputStream(new FileInputStream(mFileCookie));
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

		List<String> cookie = null;
		if(null != objectIn){
			cookie = new LinkedList<String>();
			try {
				cookie = (LinkedList<String>)objectIn.readObject();
			} catch (OptionalDataException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				if(null != objectIn)
					try {
						objectIn.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			if(cookie != null && mFileCookie != null && mFileCookie.exists())
				mFileCookie.delete();
		}
		return  cookie;
	}

	/**
	 * Sends a DELETE for the banner id through the shared request object and keeps the response in
	 * mResponse. Cookies are saved only if the request didn't throw; errors are logged and nothing
	 * reaches the listener.
	 */
	public void delete(String id){
		String deleteUrl = LocalBannerConstants.getPostOrDeleteUrl(id);
		mHttpDelete.setURI(URI.create(deleteUrl));
		try {
			mResponse = mHttpClient.execute(mHttpDelete);
			serializeCookieStore();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * Works like delete but sends a PUT to the same per-id URL; GETMOREINFO messages lead here.
	 */
	public void put(String id){
		String postUrl = LocalBannerConstants.getPostOrDeleteUrl(id);
		mHttpPut.setURI(URI.create(postUrl));
		try {
			mResponse = mHttpClient.execute(mHttpPut);
			serializeCookieStore();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ;
	}

	/**
	 * Returns the response body stream only for status 200; any other status or an I/O failure
	 * gives null, and the caller must close a returned stream.
	 */
	private InputStream get(String url) {
		InputStream inputStream = null;
		int expectedStatusCode = 200;


		try {
			mHttpGet.setURI(URI.create(url));

			// Set on every call because serializeCookieStore may have reassigned mCookieStore
			// since the last GET.
			localContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
			mResponse = mHttpClient.execute(mHttpGet, localContext);
			int statusCode = mResponse.getStatusLine().getStatusCode();

			if(statusCode != expectedStatusCode) {
				Log.i(TAG,String.format("status code %d", statusCode));
				inputStream = null;
			} else { 
				inputStream = mResponse.getEntity().getContent();
			}

		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} 

		return inputStream;
	}

	/**
	 * Uses the first Content-Length header; a missing, zero or negative value becomes -1, meaning
	 * the length is unknown.
	 */
	private int getLength(HttpResponse response){
		int length = -1;
		Header[] mHeader = response.getHeaders("Content-Length");
		if(mHeader.length == 0){
			length = -1;
		}else{
			length = Integer.parseInt(mHeader[0].getValue());
			if(length <= 0)
				length = -1;
		}
		return length;
	}
}
