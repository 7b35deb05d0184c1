/*
 * Java handle on a native search engine. The constructor binds it to a NavContext, the setters
 * narrow the region subset and the search type, and search asks for matches around a map point.
 * Results and a SearchStatus reach the single registered listener, possibly on a native thread, so
 * a listener that touches views has to post back to the main thread.
 */
package it.brinotor.nativelib;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

/**
 * Searches the chart data on the native side; the results are delivered to the one registered
 * listener as arrays of NavFeatureInfo peers.
 */
public class SearchModule extends NativeObject {

	public enum SearchStatus {
		Starting, UserAbort, Completed, MaxResultsReached, Error
	}

	public interface OnSearchResultsListener {
		/**
		 * May be called from the native search thread.
		 */
		public void onSearchResults(SearchStatus status, long[] peers);
	}

	public static class SearchRegisterListenerException extends Exception {
		private static final long serialVersionUID = 1L;

		public SearchRegisterListenerException(String msg) {
			super(msg);
		}
	}

	/**
	 * init runs in the constructor, so the native object is bound before any setter or search is
	 * called.
	 */
	public SearchModule(NavContext context) {
		init(context);
	}

	private native void init(NavContext context);
	@Override protected native void free();

	/**
	 * Only results of the regions in this subset of the region filter are reported.
	 */
	public native void setRegionFilterSubSet(int subset);
	public native void setTypeOfSearch(int type);

	/**
	 * Fails when a listener is already registered.
	 */
	public native void registerListener(OnSearchResultsListener listener) throws SearchRegisterListenerException;
	public native void deregisterListener();

	/**
	 * Starts a search for text in the given category around (x, y) within radius.
	 */
	public native void search(String text, String category, int x, int y, int radius);

	public native void start();
	public native void suspend();
	public native void resume();
	public native void abortSearches();
}
