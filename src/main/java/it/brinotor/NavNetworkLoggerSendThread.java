/*
 * Background loop that waits 30 seconds, then asks the NavNetworkLogger instance to send its logs
 * every 10 minutes until kill is called.
 */
package it.brinotor;

import galberio.navnetwork.NavNetworkLogger;

/**
 * To ensure TC is executed every 10min.
 */
class NavNetworkLoggerSendThread extends Thread {
	final long FIRST_TC_DELAY = 30 * 1000; 
	final long DEFAULT_TC_DELAY = 10 * 60 * 1000;
	private boolean mRunning = true;
	@Override
	public void run() {
		try {
			sleep(FIRST_TC_DELAY);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		     
         
		while (mRunning) {
			NavNetworkLogger tmpNL = NavNetworkLogger.getInstance();
			if (tmpNL!=null)
				tmpNL.sendLogs();
			try {
				sleep(DEFAULT_TC_DELAY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Takes effect only once the current sleep ends; an interrupt ends a sleep early but does not
	 * stop the loop.
	 */
	public void kill() {
		mRunning = false;
	}
}
