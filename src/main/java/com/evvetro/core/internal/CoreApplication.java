/*
 * Application base that owns one NetworkWorker and tracks the CoreActivity that is currently
 * resumed, which CoreActivity sets in onResume and clears in onPause. deliverToActivity hands a
 * response to that activity on the main thread, waiting on a background executor while no activity
 * is resumed. Subclasses supply the network manager, the progress dialog factory, the server path
 * and the debug config.
 */
package com.evvetro.core.internal;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.network.NetworkManager;
import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.network.NetworkResponse;
import com.evvetro.core.network.NetworkTask;
import com.evvetro.core.network.NetworkWorker;
import com.evvetro.core.utilities.Dbg;

public abstract class CoreApplication extends Application implements NetworkTask.NetworkListener
{
	private NetworkWorker worker;
	private CoreActivity currentActivity;
	
	/**
	 * Each class extending CoreApplication has to implement this method to generate their own implementation of NetworkManager
	 */
	public abstract NetworkManager getNetworkManager();
	public abstract ProgressDialog newProgressDialog(CoreActivity activity, Bundle savedState);
	public abstract String getServerBasePath();
    public abstract Dbg.Config getDebugConfig();

	@Override
	public void onCreate()
	{
		super.onCreate();
        Dbg.setConfig(getDebugConfig());
        Dbg.appStart(this);
		worker = new NetworkWorker(this, this);
	}
	
	protected NetworkWorker getWorker()
	{
		return worker;
	}
	
	@Override
	@SuppressWarnings("unused")
	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {}
	@Override
	@SuppressWarnings("unused")
	public void onInvalidSession(NetworkRequest req, NetworkResponse resp) {}
	
	protected void deliverToActivity(final NetworkRequest req, final NetworkResponse resp)
	{
		// Waits up to 15 seconds for a resumed activity to deliver the response to
		NetworkWorker.getExecutorService().execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Timestamps are in milliseconds; each pass reads the activity again, so one that
				// resumes mid-wait is picked up within about 100 ms.
				long t0 = System.nanoTime() / 1000000;
				while(true)
				{
					final CoreActivity cur = getActivity();
					if(cur != null)
					{
						// Posting to the main looper makes onServerResponse run on the UI thread;
						// the captured instance receives it even if that activity pauses before
						// the post runs.
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								cur.onServerResponse(req, resp);
							}
						});
						break;
					}
					try
					{
						Thread.sleep(100);
					}
					catch(InterruptedException e)	{}
					// Checked after each 100 ms sleep: with no resumed activity the loop ends
					// after roughly 150 passes, and the response is dropped.
					if((System.nanoTime() / 1000000) - t0 > 15000)
						break;
				}
			}
		});
	}
	
	/**
	 * Synchronized because the executor thread reads this field while lifecycle calls on the main
	 * thread write it.
	 */
	protected synchronized CoreActivity getActivity()
	{
		return currentActivity;
	}
	
	private synchronized void setActivity(CoreActivity activity)
	{
		currentActivity = activity;
	}
	
	public void onResume(CoreActivity activity)
	{
		setActivity(activity);
	}
	
	public void onPause(CoreActivity activity)
	{
		setActivity(null);
	}
	
	public void performRequest(NetworkRequest task)
	{
		worker.performRequest(task);
	}
}
