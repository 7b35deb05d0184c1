/*
 * Runs account HTTP requests on its own looper thread. Callers post login, forgot-password,
 * update-account or quit messages through the public request methods, and the handler built in
 * run() passes each one to a method that sends a POST, GET or PUT and reports back through the
 * callback listener. Requests run one at a time and share one lazily built HTTP client and the
 * transparent-login flag. run() must have created the handler before any request method is called,
 * which waitReady() waits for; until then requests are dropped without notice.
 */
package it.brinotor.account;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.target.TargetCostants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RequestsThread extends Thread{
  private final String TAG = "REQUESTSTHREAD";	
  private DefaultHttpClient mHttpClient;
  private Handler requestsHandler = null;
  /**
   * Holds 1 after setTrasparent() and 0 after setNotTrasparent(); it is read on this thread and
   * passed unchanged to the login success callback.
   */
  private int transparentLogin = 0;
  
  public RequestsThread (String threadAdapterName){
	  this.setName(threadAdapterName);
	  
  }
  
  
  /**
   * Builds the client once, on the handler thread, with 10 second connect and read timeouts (10 *
   * 1000 ms). Later calls reuse it, so any cookie added to its store stays there for later
   * requests.
   */
  private void initConnection() {
		if (mHttpClient == null) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10 * 1000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10 * 1000);
			mHttpClient = new DefaultHttpClient(httpParameters);
			mHttpClient.getParams()
					.setParameter("http.useragent",
							"=~/Android.*Apple.*Mobile.*Safari/");
		}
  }  
  
  /**
   * Receives every result and error report; quit sets it to null, so no callbacks are made after
   * that.
   */
  private AccountRequestsListenerInterface callBackListener = null;
	
	public void setCallBackListener(AccountRequestsListenerInterface listener){
		this.callBackListener = listener;
	}
  
  @SuppressLint("HandlerLeak")
  @Override
public void run() {
  	// prepare() must run before the Handler is created, because the Handler binds to this thread's
  	// looper. The handler is assigned only here, so request methods called before this point find
  	// it null.
  	Looper.prepare();
      
	  requestsHandler = new Handler(){

		  @Override
		  public void handleMessage(Message msg) {
			  // 0 = quit, 1 = login, 2 = forgot password, 3 = update account
			  if (msg.what!=0) initConnection();	  
			  
			  // Each case casts msg.obj to the URL string that the matching request method put in
			  // the message.
			  switch (msg.what){
			  case 0:
				  	Log.i(TAG,"Handler QUIT");
				  	if (callBackListener != null) {
				  		callBackListener.doQuitCallback();
				  	}
				  	callBackListener = null;
				  	// With the handler set to null, later request calls do nothing; quit() below
				  	// also drops any messages still queued.
				  	requestsHandler = null;
				  	
	  				this.getLooper().quit();
					
	  				// A quit that arrives before any request finds the client still null, because
	  				// initConnection() is skipped for message 0.
	  				if (mHttpClient!=null) mHttpClient.getConnectionManager().shutdown();
					
				  	break;
			  case 1:
				  	getLoginInformation((String)msg.obj);
				  	break;
			  case 2:
				  	getForgotPasswordInformation((String)msg.obj);
				  	break;
			  case 3:
				  	getUpdateAccountInformation((String)msg.obj);
				  	break;
			  default:
				  break;
			  }
		  }
	  };
	  
      // Blocks here and handles messages until the quit case stops the looper.
      Looper.loop();
  }
   
  public void setTrasparent(){
	  transparentLogin = 1;
  }
  
  public void setNotTrasparent(){
	  transparentLogin = 0;
  }
  
  public void loginRequest(String url){
	  if (requestsHandler!=null) {
		  // hasMessages(0) reports whether a quit message is still pending in the queue.
		  Log.d(TAG, "loginRequest: requestsHandler has quit? " + requestsHandler.hasMessages(0));
		  boolean received = requestsHandler.sendMessage(Message.obtain(requestsHandler, 1,0,0,url));
		  Log.d(TAG, "loginRequest: login received: " + received);
	  }
  }
  
  /**
   * Putting the login at the front makes it run before requests that are already queued.
   */
  public void loginRequestAtFront(String url){
	  if (requestsHandler!=null) {
		  requestsHandler.sendMessageAtFrontOfQueue(Message.obtain(requestsHandler, 1,0,0,url));
	  }
  }
  
  public void forgotPasswordRequest(String url){
	  if (requestsHandler!=null) {
		  requestsHandler.sendMessage(Message.obtain(requestsHandler, 2,0,0,url));
	  }
  }
  
  public void updateAccountRequest(String url){
	  if (requestsHandler!=null) {
		  requestsHandler.sendMessage(Message.obtain(requestsHandler, 3,0,0,url));
	  }
  }
  
  /**
   * Cuts the query off the URL before logging, so "a/b?x=1" is logged as "a/b"; a URL without '?'
   * is returned whole.
   */
  private static String withoutQuery(String url) {
	  if (url == null) return null;
	  int q = url.indexOf('?');
	  return q >= 0 ? url.substring(0, q) : url;
  }
  
  public void quitRequest(){
	  Log.i(TAG,"quitRequest");
	  if (requestsHandler!=null) {
		  requestsHandler.sendMessage(Message.obtain(requestsHandler, 0,0,0,null));
	  }
  }
  
  /**
   * Returns the open response body only on status 200. On any other status or a caught exception,
   * it first notifies the listener and then returns null, so callers treat null as already
   * reported. It needs mHttpClient to exist, which initConnection() ensures before any dispatch.
   */
  public InputStream executeLoginRequest(String url) {
		InputStream inputStream = null;
		HttpPost mHttpPost = null;
		HttpResponse mResponse;
		try {
			mHttpPost = new HttpPost(url);
		    Log.i(TAG,"Login url: " + withoutQuery(url));
			mResponse = mHttpClient.execute(mHttpPost);
			if (mResponse != null) {
				int status = mResponse.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK) {
					// A 403 clears the stored token and password and deletes the saved login file.
					if (status==HttpStatus.SC_FORBIDDEN) {
						AccountConstants.setUserToken(null);
						AccountConstants.setPassword(null);	
						File usefFile = new File(ApplicationCommonPaths.appPath, ".LoginData");
				    	if (usefFile.exists()) {
				    		usefFile.delete();
				    	}
					}
					Log.i(TAG,"Login status: " + mResponse.getStatusLine().getStatusCode());
					// Consuming the entity releases the connection so the shared client can reuse
					// it.
					if (mResponse.getEntity() != null) mResponse.getEntity().consumeContent();
					if (callBackListener != null) {
						callBackListener.onDismissDialogCallBack();
						callBackListener.doLoginCallback("getting an",status);
					}
					return inputStream;
				} 
				inputStream = mResponse.getEntity().getContent();
			}
			return inputStream;
		} catch (ClientProtocolException e) {
			if (callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onClientProtocolException("doLogin");
			}
			e.printStackTrace();
			return inputStream;
		} catch (IOException ioe) {
			if (callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onIoException("doLogin");
			}
			ioe.printStackTrace();
			return inputStream;
		} catch (IllegalArgumentException e) {
			if (callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onIllegalArgumentException("Illegal argument - doLogin");
			}
			e.printStackTrace();
			return inputStream;
		}
	}
  
  /**
   * Reads the whole body into memory in 32 KB blocks, then sends the decoded text and
   * transparentLogin to the listener. It returns true only when the body was fully read; the
   * handler ignores the result.
   */
  private boolean getLoginInformation(String url) {
	    int next = 0;
	    ByteArrayOutputStream jsonLoginString = new ByteArrayOutputStream();
	    InputStream is = executeLoginRequest(url);
		if (is != null) {
			int reqBlockSize = 32 * 1024;
			byte[] readBuffer = new byte[reqBlockSize];
			try {
				// read() returns -1 at end of stream; a 0-byte read just loops again.
				while ((next = is.read(readBuffer, 0, reqBlockSize)) >= 0) {
					// Bytes are collected and decoded once, after all reads, with the platform
					// charset, so a multibyte character split across two reads decodes correctly.
					jsonLoginString.write(readBuffer, 0, next);
				}
			} catch (IOException e2) {
				if (callBackListener != null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.onIoException("doLogin");
				}
				e2.printStackTrace();
				return false;
			} finally {
				// The stream is closed even after a read failure; an error while closing is only
				// printed.
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.doLoginCallback("Login callback ",jsonLoginString.toString(),transparentLogin);
			}
			return true;
		}
		return false;
	}
	/**
	 * Sends a GET. A status other than 200 is only logged, and the listener receives the status in
	 * either case. Unlike login, the exception paths here do not dismiss the dialog.
	 */
	public void getForgotPasswordInformation(String url) {
		HttpResponse mResponse;
		HttpGet mHttpGet = new HttpGet();
		Log.i(TAG,"Forgot password url: " + withoutQuery(url));
		try {
			// URI.create throws IllegalArgumentException for a malformed URL, which the last catch
			// handles.
			mHttpGet.setURI(URI.create(url));
			mResponse = mHttpClient.execute(mHttpGet);
			if (mResponse != null) {
				int status = mResponse.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK) {
					Log.i(TAG,"Forgot password status: " + mResponse.getStatusLine().getStatusCode());
				}
				if (mResponse.getEntity() != null) mResponse.getEntity().consumeContent();
				if (callBackListener != null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.doForgotPasswordCallback("forgot password status" + status,status);
				}
			}
		} catch (ClientProtocolException e) {
			if (callBackListener != null) {
				callBackListener.onClientProtocolException("Client protocol - getForgotPasswordInformation");
			}
			e.printStackTrace();
		} catch (IOException ioe) {
			if (callBackListener != null) {
				callBackListener.onIoException("IO - getForgotPasswordInformation");
			}
			ioe.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (callBackListener != null) {
				callBackListener.onIllegalArgumentException("Illegal argument - getForgotPasswordInformation");
			}
			e.printStackTrace();
		}
	}
	
	public void getUpdateAccountInformation(String url) {
		HttpResponse mResponse;
		HttpPut mHttpPut = new HttpPut();
		// Adds a remember_token cookie holding the stored token, scoped to the BASE_URL host, to
		// the shared client's store, so it is also sent with later requests to that host.
		BasicClientCookie cookie = new BasicClientCookie("remember_token",AccountConstants.getUserToken());
	    // This runs before the try, so an IllegalArgumentException from URI.create here is not
	    // caught by the handlers below.
	    cookie.setDomain(URI.create(TargetCostants.BASE_URL).getHost());
	    Log.i(TAG,"getUpdateAccountInformation: " + withoutQuery(url));
	    mHttpClient.getCookieStore().addCookie(cookie);
		try {
			mHttpPut.setURI(URI.create(url));
			mResponse = mHttpClient.execute(mHttpPut);
			if (mResponse != null) {
				int status = mResponse.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK) {
					Log.i(TAG,"getUpdateAccountInformation, status not OK, cannot proceed");
				}
				if (mResponse.getEntity() != null) mResponse.getEntity().consumeContent();
				if (callBackListener != null) {
					callBackListener.onDismissDialogCallBack();
					callBackListener.doUpdateAccountCallback("update account status " + status, status);
				}
			}
		} catch (ClientProtocolException e) {
			if (callBackListener != null) {
				callBackListener.onClientProtocolException("Client protocol - getUpdateAccountInformation");
			}
			e.printStackTrace();
		} catch (IOException ioe) {
			if (callBackListener != null) {
				callBackListener.onIoException("IO - getUpdateAccountInformation");
			}
			ioe.printStackTrace();
		} catch (IllegalArgumentException e) {
			if (callBackListener != null) {
				callBackListener.onDismissDialogCallBack();
				callBackListener.onIllegalArgumentException("Illegal argument - getUpdateAccountInformation");
			}
			e.printStackTrace();
		}
	}
	
	/**
	 * Spins, yielding, until run() has created the handler. Call it after start() and before any
	 * request method; it never returns if the thread was not started.
	 */
	public void waitReady(){
		while (requestsHandler == null) Thread.yield();
	}
}
