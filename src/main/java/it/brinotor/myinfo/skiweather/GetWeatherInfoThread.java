/*
 * Fetches ski weather for coordinates on a pool of five worker threads started by the constructor.
 * addRequest puts a request on a shared blocking queue. Each worker takes one, calls the
 * ski_weather endpoint with the request's latitude and longitude, parses the XML reply with
 * WeatherSaxParser and answers through the request's listener. The outer thread's run only waits
 * on the syncs monitor until stopThread clears condition. stopThread interrupts the workers, which
 * ends their blocking take, and drops queued requests.
 */
package it.brinotor.myinfo.skiweather;

import it.brinotor.target.TargetCostants;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.SAXException;

public class GetWeatherInfoThread extends Thread {

	private static final int WORKERS_NUM = 5;
	
	private Object syncs = new Object();
	private boolean condition;
	private LinkedBlockingQueue<WeatherRequests> requests;
	Vector<WorkerThread> workers;
	
	public GetWeatherInfoThread(){
		
		this.condition = true;
		this.requests = new LinkedBlockingQueue<WeatherRequests>();
		this.setName("GetWeatherInfoThread");
		
		workers = new Vector<WorkerThread>(WORKERS_NUM * 2);
		
		WorkerThread t;
		for (int i=0; i<WORKERS_NUM; i++) {
			 t = new WorkerThread(i);
			 t.start();
			 workers.add(t);
		 }
	}
	
	public void addRequest(WeatherRequests req){
		
		synchronized(syncs){
			// Once stopThread has set condition to false, new requests are dropped without any
			// callback.
			if(condition){
				requests.offer(req);
				syncs.notifyAll();
			}
		}
	}
	
	public void clearRequest(){
		
		synchronized(syncs){
			requests.clear();
		}
	}
	
	@Override
	public void run() {
		
		while (condition) {

			synchronized (syncs) {

				try {

					// Waking from notifyAll only re-checks condition; work reaches the workers
					// through the queue, not through this monitor.
					syncs.wait();
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}
	}
	
	public void stopThread() {

		WorkerThread t;
				
		for (int i=0; i<WORKERS_NUM; i++) {
			t = workers.elementAt(i);
			t.stopThread();
		}
		workers.clear();
		
		synchronized (syncs) {
			
			condition = false;
			requests.clear();
			syncs.notifyAll();
		}
	}
	
	private class WorkerThread extends Thread{
		
		private boolean condition = true;
		
		public WorkerThread(int i){
			
			this.setName("WorkerThread_"+i);
		}
		
		public void stopThread() {

			condition = false;
			this.interrupt();
		}

		@Override
		public void run() {

			DefaultHttpClient client;
			HttpGet get;
			HttpResponse res;
			
			String url;
			InputStream is;
			Vector<NaviItemAppSkiResort> results;
			
			while (condition) {

				WeatherRequests item = null;

				try {

					// take blocks until a request arrives. An interruption from stopThread is the
					// exit path, so condition is cleared and the loop ends.
					item = requests.take();
				} catch (InterruptedException e1) {
					
					e1.printStackTrace();
					condition = false;
					continue;
				}
				
				if (item == null)
					continue;
				
				try {
					
					// For lat 45.5 and lon 7.2 this produces BASE_URL followed by
					// "/ski_weather?lat=45.5&long=7.2".
					url = String.format("%s/ski_weather?lat=%s&long=%s", TargetCostants.BASE_URL, 
											String.valueOf(item.lat), String.valueOf(item.lon));
					
					client = new DefaultHttpClient();
					get = new HttpGet(url);
					res = client.execute(get);
					is = res.getEntity().getContent();
					
					results = parseResults(is);
					if(results==null) {
						item.listener.onError("resorts null");
						continue;
					}
					
					final String resortId = item.resortId;
					
					// A non-empty resortId asks for a single resort: only the first result whose
					// resort_id equals it goes to onResultRetrieved, and nothing is sent if none
					// matches. Otherwise the whole list goes to onResultsRetrieved.
					if(resortId != null && !(resortId.equals(""))){
						
						final int resultsSize = results.size();
						NaviItemAppSkiResort r;
						
						for (int i = 0; i < resultsSize; i++) {
							
							r = results.elementAt(i);
							
							if (resortId.equals(r.resort_id)) {
							
								item.listener.onResultRetrieved(r);
								break;
							}
						}
					}
					else
						item.listener.onResultsRetrieved(results);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					item.listener.onException("ClientProtocolException");
				} catch (IOException e) {
					e.printStackTrace();
					item.listener.onException("IOException");
					
				}
			}
		}
		
		
		private Vector<NaviItemAppSkiResort> parseResults(InputStream is) {

			WeatherSaxParser handler = new WeatherSaxParser();

			try {
				
				// Any parse, I/O or configuration failure returns null, which the caller reports
				// through onError. The finally block closes the stream in every case.
				SAXParserFactory.newInstance().newSAXParser().parse(is, handler);
			} catch (SAXException e) {

				e.printStackTrace();
				return null;
			} catch (IOException e) {

				e.printStackTrace();
				return null;
			} catch (ParserConfigurationException e) {
				
				e.printStackTrace();
				return null;
			}
			finally{
				
				try {
					
					is.close();
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}

			return handler.getResults();
		}
	}
}
