/*
 * Shows search results from a native search module in a list and falls back to a stored history of
 * picked results while the query is shorter than three characters. Text typed in the parent
 * activity's search field schedules a search through the handler. The module reports back through
 * onSearchResults, which wraps each native result, fills the adapter and posts a completion
 * message that hides the progress header. Picking a row hands its data to the parent through
 * setResult, records it in the history and finishes. The history is read from a serialized file on
 * resume and written back only when the activity finishes; an older entry layout is read through a
 * custom stream.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.talbenor.utils.CircularBuffer;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.SearchModule;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity acts as its own text watcher, key listener, row click listener, more-info callback
 * and search results listener. It expects a parent activity that holds the searchText field; with
 * no parent the field stays null and every use of it is guarded.
 */
public class NewDigitalSearch extends ListActivity implements TextWatcher,
		View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener,
		NewSearchAdapter.MoreInfoClicked, SearchModule.OnSearchResultsListener {
	private static final String TAG = NewDigitalSearch.class.getSimpleName();
	/**
	 * Capacity of a new, empty history buffer, used whenever the stored file cannot be read.
	 */
	private static final int HISTORY_RESULTS = 20;
	private ListView mListView;
	/**
	 * True from the first text change until a search is started or the activity finishes.
	 * compareAndSet makes sure the timed event is started once and ended once.
	 */
	private AtomicBoolean mIsDigiting;
	public static final String CENTER_MAP_X = "mCenterX";
	public static final String CENTER_MAP_Y = "mCenterY";
	public static final String CENTER_X = "centerX";
	public static final String CENTER_Y = "centerY";
	private static final String FLURRY_EVENT = "Search - How long to type and press Search";
	private EditText mABCSearchEditText;
	/**
	 * Search center taken from the launching extras, or (0,0) when there are no extras.
	 */
	private Point mCenterMap;
	private CircularBuffer<HistoryEntry> mHistory;
	/**
	 * Timestamp of the history file when it was read. onPause compares against it before writing.
	 */
	private long lastmodified;
	/**
	 * Set wherever start() has just been called, so the next onResume does not also call resume().
	 */
	private boolean mJustStartedDontResume;
	/**
	 * Set by onPause, onActivityResult and the tide and current branches so that coming back keeps
	 * the shown results instead of reloading the history.
	 */
	private boolean doNotRestoreHistory;
	/**
	 * When true, only peers whose category matches one of the two localized names requested with 3
	 * and 11 are listed.
	 */
	private boolean filter;
	/**
	 * Marks an abort caused by the user backspacing below the minimum. A UserAbort status restores
	 * the history only while this is true.
	 */
	private volatile boolean userAbort;
	/**
	 * False while a search is running, so search() knows it must abort it before queuing a new
	 * one.
	 */
	private volatile boolean currentSearchCompleted;
	/**
	 * The list handed to the adapter. Restoring history clears and refills it in place, while new
	 * results replace the reference.
	 */
	private Vector<SerializableSearch> nativePeers;
	final private int MIN_CHARS_NUMBER_TO_START_SEARCH = 3;
	private Handler mHandler;
	private View mProgress;
	private NewSearchAdapter mAdapter;
	private SearchModule mSearchObject;
	public static final int SEARCH_MESSAGE = 1;
	public static final int SEARCH_COMPLETED = 2;
	public static final int DETAILEDINFO = 3;
	/**
	 * Radius passed with every search request.
	 */
	private final int DIGITAL_SEARCH_RADIUS = 20038300;

	/**
	 * Runs on the thread that created mHandler in onCreate. SEARCH_MESSAGE carries the query
	 * string and SEARCH_COMPLETED comes from onSearchResults. Any other message is reported as not
	 * handled.
	 */
	private final Handler.Callback mCallback = new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			boolean success = false;
			String query;
			switch (msg.what) {
			case SEARCH_MESSAGE:
				// Flags are reset before the request so the completion and abort handling refer to
				// this search.
				userAbort = false;
				currentSearchCompleted = false;
				query = (String) msg.obj;
				// The second argument is always empty here; the center and radius come from the
				// fields.
				mSearchObject.search(query,"",mCenterMap.x,mCenterMap.y,DIGITAL_SEARCH_RADIUS);
				success = true;
				break;
			case SEARCH_COMPLETED:
				currentSearchCompleted = true;
				// Removes the progress header that onTextChanged added.
				mListView.removeHeaderView(mProgress);
				mProgress.setVisibility(View.GONE);
				// The warning is shown only after completion with zero rows, not while results are
				// still arriving.
				if (mAdapter.getCount() == 0)
					noResultsFoundWarning();
				success = true;
				break;
			}
			return success;
		}
	};

	/**
	 * Setup order matters: the listener is registered before start() is called, and a failed
	 * registration finishes the activity before any views are wired.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsearch);
		Bundle bundle = getIntent().getExtras();
		// A missing "route" extra means no category filter.
		filter = bundle != null ? bundle.getBoolean("route", false) : false;
		if (bundle != null)
			mCenterMap = new Point(bundle.getInt(CENTER_MAP_X),
					bundle.getInt(CENTER_MAP_Y));
		else
			mCenterMap = new Point(0, 0);
		mListView = getListView();
		mListView.setOnItemClickListener(this);
		mListView.setFooterDividersEnabled(false);
		mAdapter = new NewSearchAdapter(this, this);
		mSearchObject = BrinotorApplication.getAppConfig().getNavManager()
				.getSearchObject();
		// Any listener still registered on the shared module is dropped before this instance is
		// registered.
		mSearchObject.setTypeOfSearch(0);
		mSearchObject.deregisterListener();
		try {
			mSearchObject.registerListener(this);
		} catch (SearchModule.SearchRegisterListenerException e) {
			Log.e(TAG, "Error registering search listener", e);
			finish();
			return;
		}
		nativePeers = new Vector<SerializableSearch>();
		// The search field belongs to the parent activity, so text and key events come from
		// outside this layout.
		Activity parent = getParent();
		if (parent != null) {
			mABCSearchEditText = (EditText) parent.findViewById(R.id.searchText);
			mABCSearchEditText.addTextChangedListener(this);
			mABCSearchEditText.setOnKeyListener(this);
		}

		// here we tell the edittext to not suggest anything
		if (Build.VERSION.SDK_INT > 4) {
			// The constant is read by reflection at run time; any failure only prints the stack
			// trace and leaves the input type unchanged.
			Class<InputType> clazz = InputType.class;
			try {
				Field ttfns = clazz.getField("TYPE_TEXT_FLAG_NO_SUGGESTIONS");
				if (mABCSearchEditText != null)
					mABCSearchEditText.setInputType(ttfns.getInt(clazz));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// simply setting it visibility GONE, Android will not show it and will
		// not give it space in the parent layout
		mProgress = LayoutInflater.from(this).inflate(
				R.layout.simple_progress_bar, null);

		mProgress.setVisibility(View.GONE);
		mListView.setAdapter(mAdapter);
		mHandler = new Handler(mCallback);
		mIsDigiting = new AtomicBoolean(false);
		// start() below already runs the module, so the first onResume must skip resume().
		mJustStartedDontResume = true;
		mSearchObject.start();
		doNotRestoreHistory = false;
		userAbort = false;
		// No search is running yet, so the first search() does not abort anything.
		currentSearchCompleted = true;
	}

	/**
	 * Returns 0 until the history has been loaded.
	 */
	public int getHistoryEntriesSize() {
		return mHistory == null ? 0 : mHistory.size();
	}

	/**
	 * Reads the buffer from the file. A StreamCorruptedException switches to the legacy reader,
	 * and any other failure, such as a missing file, gives an empty buffer. Entries not already
	 * listed are then added to the front of nativePeers, so the iteration order is reversed: a
	 * buffer iterating A, B, C lists as C, B, A.
	 */
	private void restoreHistory() {
		File historyFile = new File(ApplicationCommonPaths.appPath,
				"navhistory");
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(historyFile);
			ois = new ObjectInputStream(fis);
			mHistory = (CircularBuffer<HistoryEntry>) ois.readObject();
		} catch (StreamCorruptedException e) {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e1) {
				}
			}
			// The legacy reader opens its own stream on the same file.
			mHistory = loadLegacyHistory(historyFile);

		} catch (Exception e) {
			mHistory = new CircularBuffer<HistoryEntry>(HISTORY_RESULTS);
		} finally {
			// Closing the object stream also closes the file stream under it. The file stream is
			// closed directly only when the object stream was never built.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing history file");
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, "Error closing history file");
				}
			}
		}
		// Recorded after reading; a missing file gives 0.
		lastmodified = historyFile.lastModified();
		String lodge = ApplicationCommonCostants
				.getLocalizedCategoryName(3);
		String lift = ApplicationCommonCostants
				.getLocalizedCategoryName(11);
		// mHistory is non-null here, because every branch above assigns a buffer.
		if (!mHistory.isEmpty()) {
			Iterator<HistoryEntry> iterator = mHistory.iterator();
			while (iterator.hasNext()) {
				HistoryEntry peer = iterator.next();
				boolean exists = nativePeers.contains(peer);
				Log.e(TAG, "peer: " + peer + " exists: " + exists);
				if (!nativePeers.contains(peer)) {
					HistoryPeer historyentry = new HistoryPeer(peer);
					if (filter) {
						String category = historyentry.getCategory();
						if (category.equalsIgnoreCase(lodge)
								|| category.equalsIgnoreCase(lift))
							nativePeers.add(0, historyentry);
					} else {
						nativePeers.add(0, historyentry);
					}
				}
			}
		}
		mAdapter.setPeers(nativePeers);
	}

	/**
	 * Copies each old-format entry field by field into a new HistoryEntry. On any failure it
	 * returns whatever was converted so far, which may be an empty buffer of HISTORY_RESULTS
	 * capacity.
	 */
	private CircularBuffer<HistoryEntry> loadLegacyHistory(File historyFile) {
		CircularBuffer<HistoryEntry> history = new CircularBuffer<HistoryEntry>(
				HISTORY_RESULTS);
		FileInputStream fis = null;
		MyObjectInputStream ois = null;
		try {
			fis = new FileInputStream(historyFile);
			// This stream maps the stored class descriptor to HistoryEntryOld, so the old layout
			// can be read.
			ois = new MyObjectInputStream(fis);
			CircularBuffer<HistoryEntryOld> olhistory = (CircularBuffer<HistoryEntryOld>) ois
					.readObject();
			Iterator<HistoryEntryOld> iterator = olhistory.iterator();
			while (iterator.hasNext()) {
				HistoryEntryOld oldentry = iterator.next();
				HistoryEntry enry = new HistoryEntry();
				enry.x = oldentry.x;
				enry.y = oldentry.y;
				enry.name = oldentry.name;
				enry.category = oldentry.category;
				enry.categoryID = oldentry.categoryID;
				enry.hasMoreDetails = oldentry.hasMoreDetails;
				enry.distance = oldentry.distance;
				enry.ugcStatus = oldentry.ugcStatus;
				enry.url = oldentry.url;
				enry.setBitmap(oldentry.icon);
				history.add(enry);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Can't open legacy history file");
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
					Log.e(TAG, "Error closing history file");
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					Log.e(TAG, "Error closing history file");
				}
			}
		}
		return history;
	}

	/**
	 * The module is started again on restart, so the following onResume must not resume it as
	 * well.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		mJustStartedDontResume = true;
		mSearchObject.start();
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		super.onResume();
		// The history is reloaded only when nothing has asked to keep the current list.
		if (!doNotRestoreHistory) {
			clearAndRestoreHistory();
		}
		if (mJustStartedDontResume) {
			mJustStartedDontResume = false;
		} else
			mSearchObject.resume();
	}

	/**
	 * When the activity is only pausing, it just sets the keep-results flag. When it is finishing,
	 * it saves the history, closes the typing event, hides the keyboard, removes the progress
	 * header, aborts running searches and suspends the module.
	 */
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		if (!isFinishing()) {
			super.onPause();
			doNotRestoreHistory = true;
		} else {
			// Saving history to file only if is finishing
			File historyFile = new File(ApplicationCommonPaths.appPath,
					"navhistory");
			long now = historyFile.lastModified();
			// The file is written only if it is not newer than when it was read. For example, a
			// read at time 100 followed by another write at 150 skips saving. A file that was
			// missing on read and is still missing compares 0 <= 0, so it is written.
			if (now <= lastmodified) {
				try {
					ObjectOutputStream out = new ObjectOutputStream(
							new FileOutputStream(historyFile));
					out.writeObject(mHistory);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "Error saving search history: " + e.getMessage());
				}
			}
			if (mIsDigiting.compareAndSet(true, false))
				FlurryAgent.endTimedEvent(FLURRY_EVENT);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			IBinder windowToken = null;
			if (mABCSearchEditText != null)
				windowToken = mABCSearchEditText.getWindowToken();
			// The token is null when the field is not attached to a window, and hiding is then
			// skipped.
			if (windowToken != null)
				imm.hideSoftInputFromWindow(windowToken, 0);
			super.onPause();
			mListView.removeHeaderView(mProgress);
			mProgress.setVisibility(View.GONE);
			mSearchObject.abortSearches();
			mSearchObject.suspend();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		mSearchObject.deregisterListener();
	}

	/**
	 * On Enter pressed, it shows the error if the search field holds fewer than three characters,
	 * and then hides the keyboard for any view. It returns false so the key is still passed on.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER
				&& event.getAction() == KeyEvent.ACTION_DOWN
				&& mABCSearchEditText != null) {
			if (v.equals(mABCSearchEditText))
				if (mABCSearchEditText.length() < MIN_CHARS_NUMBER_TO_START_SEARCH)
					insertThreeCharsError();
			toogleKeyboard();
		}
		return false;
	}

	/**
	 * Only hides the keyboard; focus is cleared first.
	 */
	private void toogleKeyboard() {
		if (mABCSearchEditText != null) {
			mABCSearchEditText.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mABCSearchEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Starts a search on the current text when it has at least three characters, ending the typing
	 * timer first; otherwise it shows the error.
	 */
	public void onClick(View v) {
		if (mABCSearchEditText != null
				&& mABCSearchEditText.length() >= MIN_CHARS_NUMBER_TO_START_SEARCH) {
			if (mIsDigiting.compareAndSet(true, false))
				FlurryAgent.endTimedEvent(FLURRY_EVENT);
			if (mABCSearchEditText != null) {
				String searchString = mABCSearchEditText.getText().toString();
				search(searchString);
			}
		} else
			insertThreeCharsError();
	}

	
	/**
	 * Debounces requests: any queued search is dropped and a new one is sent after 200 ms. Typing
	 * "abcd" with gaps under 200 ms therefore searches only "abcd". A running search is aborted
	 * first.
	 */
	private void search(String searchString) {
		if (!currentSearchCompleted)
			mSearchObject.abortSearches();
		mHandler.removeMessages(SEARCH_MESSAGE);
		mHandler.sendMessageDelayed(
				Message.obtain(mHandler, SEARCH_MESSAGE, searchString), 200);
		
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// A row whose view carries no ViewHolder tag is ignored.
		NewSearchAdapter.ViewHolder vh = (NewSearchAdapter.ViewHolder) view
				.getTag();
		if (vh != null) {
			SerializableSearch peer = vh.peer;
			String url = peer.getUrl();
			String cat = peer.getCategory();
			int catId = peer.getCategoryID();
			// A positive resource id from the category wins over the peer's own bitmap.
			int iconid = Utils.findIconIdForCat(catId, cat,
					Utils.getCodeFromURL(url));
			Bitmap icon;
			if (iconid > 0)
				icon = BitmapFactory.decodeResource(getResources(), iconid);
			else
				icon = peer.getIcon();
			int x = peer.getPositionX();
			int y = peer.getPositionY();
			Bundle b = new Bundle();
			String name = peer.getName();
			// A recycled bitmap cannot be copied, so null is handed over instead.
			if (icon != null && !icon.isRecycled()){
				Bitmap.Config config = icon.getConfig();
				// A null config is replaced by ARGB_8888, then the icon is copied and handed over.
				if (config == null) {
					config = Bitmap.Config.ARGB_8888;
				}
				CommonBase.setIconBitmap(icon.copy(config, true));
			}
			else
				CommonBase.setIconBitmap(null);

			b.putString("cat", cat);
			b.putString("url", url);
			b.putInt("catId", catId);
			b.putInt("iconid", iconid);
			b.putString("name", name);
			b.putInt("X", x);
			b.putInt("Y", y);
			String pointsJson = null;
			// Only category ids 256 and 257 fetch a points JSON synchronously, and it is added
			// only when it is non-null.
			if (catId == 257
					|| catId == 256) {
				pointsJson = BrinotorApplication.getAppConfig().getNavManager()
						.syncgetPointsForTrailOrLift(peer.getName(), x, y, catId);
				Log.e("POINTS", String.valueOf(pointsJson));
			}
			if (pointsJson != null)
				b.putString("pointsJson", pointsJson);
			Intent i = new Intent();
			i.putExtras(b);
			// The result goes to the parent, and the pick is recorded in the history before
			// finishing.
			getParent().setResult(DETAILEDINFO, i);
			addObjectToHistory(peer);
			finish();
		}

	}

	/**
	 * Only live DigitalSearchPeer results are recorded, so picking a history row adds nothing.
	 * Peers with ugcStatus 1 are skipped, and an entry equal to one already stored is not added
	 * again.
	 */
	public void addObjectToHistory(SerializableSearch peer) {
		int ugcStatus = peer.getUgcStatus();
		String url = peer.getUrl();
		Bitmap icon = peer.getIcon();
		int x = peer.getPositionX();
		int y = peer.getPositionY();
		String name = peer.getName();
		String cat = peer.getCategory();
		int catId = peer.getCategoryID();
		if (peer instanceof DigitalSearchPeer) {
			if (ugcStatus == 1) {
				return;
			}
			HistoryEntry entry = new HistoryEntry();
			entry.name = name;
			entry.x = x;
			entry.y = y;
			entry.url = url;
			entry.ugcStatus = ugcStatus;
			entry.setBitmap(icon);
			entry.category = cat;
			entry.categoryID = catId;
			entry.distance = peer.getDistance();
			entry.hasMoreDetails = peer.hasMoreDetails();
			entry.ugcStatus = peer.getUgcStatus();
			if (!mHistory.contains(entry))
				mHistory.add(entry);
		}
	}

	
	/**
	 * A UserAbort while userAbort is set restores the history on the UI thread. Any other status
	 * except Starting rebuilds the list from the native handles, applying the category filter.
	 * Only Completed, MaxResultsReached and Error post SEARCH_COMPLETED, so a UserAbort caused by
	 * a newer search leaves the progress header in place.
	 */
	public void onSearchResults(SearchModule.SearchStatus status, long[] peers) {
		Log.v(TAG, "Status: " + status.name());
		if (status == SearchModule.SearchStatus.UserAbort && userAbort) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				clearAndRestoreHistory();
				userAbort = false;
				}
			});
			
		} else {

			// Skipped while finishing, so the adapter is not refilled as the activity closes.
			if (status != SearchModule.SearchStatus.Starting && !isFinishing()) {
				Vector<SerializableSearch> nativePeersNew = new Vector<SerializableSearch>(
						peers.length);
				if (!filter) {
					for (int i = 0; i < peers.length; i++) {
						// Each long is a handle that DigitalSearchPeer wraps.
						DigitalSearchPeer peer = new DigitalSearchPeer(peers[i]);
						nativePeersNew.add(peer);
					}
				} else {
					String lodge = ApplicationCommonCostants
							.getLocalizedCategoryName(3);
					String lift = ApplicationCommonCostants
							.getLocalizedCategoryName(11);
					for (int i = 0; i < peers.length; i++) {
						long pointer = peers[i];
						DigitalSearchPeer peer = new DigitalSearchPeer(pointer);
						String category = peer.getCategory();
						if (category.equalsIgnoreCase(lodge)
								|| category.equalsIgnoreCase(lift))
							nativePeersNew.add(peer);
					}
				}
				// A new vector replaces the reference rather than changing the list held in place.
				nativePeers = nativePeersNew;
				mAdapter.setPeers(nativePeersNew);
			}
			switch (status) {
			case Completed:
			case MaxResultsReached:
			case Error:
				mHandler.sendMessage(Message.obtain(mHandler, SEARCH_COMPLETED));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from any child keeps the current results on the next onResume.
		doNotRestoreHistory = true;
		// The result codes from detail screens are passed up to the parent and close the search.
		if (resultCode == 41) {
			getParent().setResult(41, data);
			finish();
		} else if (resultCode == 4128 || resultCode == 43) {
			getParent().setResult(4128);
			finish();
		} else if (resultCode == 42) {
			getParent().setResult(42, data);
			finish();
		} else if (resultCode == 16465) {
			getParent().setResult(16465);
			finish();
		} else if (resultCode == 44) {
			getParent().setResult(44, data);
			finish();
		} else if (resultCode == 45) {
			getParent().setResult(45, data);
			finish();
		} else if (resultCode == 16724) {
			getParent().setResult(16724, data);
			finish();
		} else if (requestCode == DETAILEDINFO && resultCode > 0) {
			Bundle extras = data.getExtras();
			int position = extras.getInt("Position");
			switch (resultCode) {
			case 4:
				SerializableSearch peer = (SerializableSearch) mAdapter
						.getItem(position);
				int x = peer.getPositionX();
				int y = peer.getPositionY();
				Intent i = new Intent();
				Bundle b = new Bundle();
				b.putInt("X", x);
				b.putInt("Y", y);
				i.putExtras(b);
				getParent().setResult(4, i);
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Required by TextWatcher; no work is done before a change.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	private void noUrlError() {
		showAlertDialog(getString(R.string.alert_warning),
				getString(R.string.alert_no_detailed_info));
	}

	private void insertThreeCharsError() {
		showAlertDialog(getString(R.string.error),
				getString(R.string.alert_insert_at_least3char));
	}

	private void noResultsFoundWarning() {
		showAlertDialog(getString(R.string.alert_warning),
				getString(R.string.alert_no_res_found));

	}

	/**
	 * No dialog is shown once the activity is finishing, because its window is going away.
	 */
	private void showAlertDialog(String title, String message) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(title)
				.setMessage(message)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
		if (!isFinishing())
			ad.show();
	}

	/**
	 * Three or more characters show the progress header and schedule a search. Shorter text that
	 * shrank aborts and returns to the history.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (s.length() >= MIN_CHARS_NUMBER_TO_START_SEARCH) {

			String searchString = s.toString();
			if (mProgress.getVisibility() != View.VISIBLE) {
				// The adapter is detached and attached again around addHeaderView, because older
				// ListView versions accept headers only before setAdapter. The visibility check
				// keeps the header from being added twice.
				mListView.setAdapter(null);
				mListView.addHeaderView(mProgress);
				mListView.setAdapter(mAdapter);
				mProgress.setVisibility(View.VISIBLE);
			}
			search(searchString);
		} else {
			// we started backspacing
			if (s.length() < 3 && count < before) {
				userAbort = true;
				boolean hasMessage = mHandler
						.hasMessages(SEARCH_MESSAGE);
				// The history is restored here only when no search is queued. A queued one is
				// dropped below, and restoration then depends on a UserAbort result arriving while
				// userAbort is true.
				if (!hasMessage)
					clearAndRestoreHistory();
				mHandler.removeMessages(SEARCH_MESSAGE);
				mSearchObject.abortSearches();
				mListView.removeHeaderView(mProgress);
				mProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * restoreHistory skips entries already listed, so the list is cleared first to make the whole
	 * history reappear.
	 */
	private void clearAndRestoreHistory() {
		if (nativePeers != null)
			nativePeers.clear();
		restoreHistory();
	}

	/**
	 * Categories 259 and 260 open the tide and current screens with a plain startActivity. Any
	 * other category needs a URL, fetches detailed info synchronously, looks up a database id and
	 * starts QuickInfoDetails for a DETAILEDINFO result.
	 */
	public void peerCliked(int position) {
		Intent myIntent = null;
		boolean startActivityForResult = false;

		if (mAdapter != null) {
			SerializableSearch peer = (SerializableSearch) mAdapter
					.getItem(position);
			if (peer != null) {
				String url = peer.getUrl();
				String name = peer.getName();
				String category = peer.getCategory();
				int x = peer.getPositionX();
				int y = peer.getPositionY();
				int categoryId = peer.getCategoryID();

				Bundle qiBundle = new Bundle();
				qiBundle.putInt("X", x);
				qiBundle.putInt("Y", y);
				switch (categoryId) {
				case 259:
					qiBundle.putString("TideURL", url);
					myIntent = new Intent(this, TideActivity.class);
					doNotRestoreHistory = true;
					break;
				case 260:
					qiBundle.putString("CurrentURL", url);
					myIntent = new Intent(this, CurrentActivity.class);
					doNotRestoreHistory = true;
					break;

				default:
					if (url == null) {
						noUrlError();
						return;
					}
					startActivityForResult = true;
					SharedPreferences mPreferences = getSharedPreferences(
							"BRINOTOR_SETTINGS_Marine_EuropeHD",
							0);
					// UGC_ON defaults to true when the preference has never been stored.
					boolean ugcOn = mPreferences.getBoolean("UGC_ON", true);
					String[] detInfos = new String[1];
					for (int i = 0; i < detInfos.length; i++) {
						detInfos[i] = BrinotorApplication.getAppConfig().getNavManager()
								.syncGetDetailedInfoForUrl(url, name, x, y,
										ugcOn);
					}
					qiBundle.putString("url", url);
					qiBundle.putStringArray("detInfos", detInfos);
					qiBundle.putInt("x", x);
					qiBundle.putInt("y", y);
					int iconId = Utils.findIconIdForCat(categoryId, category,
							Utils.getCodeFromURL(url));
					if (iconId > 0) {
						qiBundle.putInt("iconId", iconId);
					} else {
						qiBundle.putInt("iconId", R.drawable.nil_icon);
					}
					Bitmap icon = peer.getIcon();
					if (icon != null && !icon.isRecycled())
						QuickInfoDetails.setIconBitmap(icon);
					else
						QuickInfoDetails.setIconBitmap(null);
					qiBundle.putString("name", name);
					qiBundle.putInt("Position", position);
					qiBundle.putString("category", category);
					qiBundle.putInt("categoryId", categoryId);
					// find feature id from X,Y and name
					String[] columns = new String[] { BaseColumns._ID,
							"NAME" };
					Uri myUri = Uri
							.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");

					// Single quotes are doubled for the SQL literal, so a'b becomes a''b.
					if (name.contains("'")) {
						name = name.replace("'", "''");
					}

					Cursor cur = getContentResolver().query(
							myUri,
							columns,
							"NAME='" + name
									+ "' AND X"
									+ "=" + x + " AND "
									+ "Y=" + y,
							null, null);
					// Stays -1 when the cursor is null or has no matching row.
					int id = -1;
					try {
						if ((cur != null) && cur.moveToFirst()) {
							id = cur.getInt(cur.getColumnIndex(BaseColumns._ID));
						}
						qiBundle.putInt("dbId", id);
						myIntent = new Intent(this, QuickInfoDetails.class);
					} finally {
						if (cur != null)
							cur.close();
					}
					break;
				}

				if (myIntent != null) {
					myIntent.putExtras(qiBundle);

					if (!startActivityForResult)
						startActivity(myIntent);
					else
						startActivityForResult(myIntent, DETAILEDINFO);
				}
			}
		}
	}

	/**
	 * The first edit starts the timed analytics event. compareAndSet keeps it from restarting
	 * until onClick or onPause ends it.
	 */
	public void afterTextChanged(Editable s) {
		if (mIsDigiting.compareAndSet(false, true))
			FlurryAgent.logEvent(FLURRY_EVENT, true);
	}

	/**
	 * Maps the stored descriptor named HistoryEntry to HistoryEntryOld, so files written with the
	 * older layout deserialize into HistoryEntryOld.
	 */
	private static class MyObjectInputStream extends ObjectInputStream {

		public MyObjectInputStream(InputStream in)
				throws StreamCorruptedException, IOException {
			super(in);
		}

		@Override
		protected ObjectStreamClass readClassDescriptor() throws IOException,
				ClassNotFoundException {
			ObjectStreamClass clazz = super.readClassDescriptor();
			if (clazz.getName().equals("it.brinotor.digitalSearch.HistoryEntry"))
				clazz = ObjectStreamClass.lookup(HistoryEntryOld.class);
			return clazz;
		}
	}
}
