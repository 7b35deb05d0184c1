/*
 * Shows a searchable list of magazines fetched through the bound StoreService. onResume binds the
 * service; once it connects, onStoreServiceConnected requests the magazines with an application
 * token, refreshing the token first if none is held. completed parses the returned JSON file into
 * mAllMagazinesInfo. filterMagazines copies the matching entries into mVisibleMagazinesInfo, which
 * MagazinesAdapter reads, and each edit of the search field reruns the filter. Logos come from the
 * service, LogoCacheListener redraws the list when its cache changes, and tapping a row opens that
 * magazine's articles in the parent StoreActivity tab or as a stacked activity.
 */
package it.brinotor.newsstand.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own TextWatcher for the search field and receives the magazines request results
 * through completed, onHttpError and onException.
 */
public class MagazinesActivity extends StoreListActivity implements TextWatcher,
		StoreUtils.NonPaginableRequestListener {
	private static final int MAGAZINE_LIST_REQUEST_CODE = 1;

	private static final String TAG = "MagazinesActivity";

	/** A class to hold information about a magazine */
	public static class MagazineInfo {
		public String name;
		public int id;
		public String logourl;

		public MagazineInfo(String name, int id, String logourl) {
			this.name = name;
			this.id = id;
			this.logourl = logourl;
		}
	}

	private LayoutInflater inflate;
	private LogoCacheListener mLogoCacheListener;

	private StoreService mStoreService;
	private StoreServiceConnection mConnection;

	private MagazinesAdapter mAdapter;

	/**
	 * The subset of mAllMagazinesInfo matching the current search text; MagazinesAdapter reads
	 * only this list, and each change to it is followed by notifyDataSetChanged.
	 */
	private Vector<MagazineInfo> mVisibleMagazinesInfo;
	/**
	 * The complete parsed list, replaced on each completed result; filtering reads it but never
	 * changes it.
	 */
	private Vector<MagazineInfo> mAllMagazinesInfo;

	private EditText searchEditText;
	/**
	 * Non-null while the no-results alert is on screen, which stops a second alert from stacking
	 * on top; the alert's OK button resets it.
	 */
	private Dialog mNoResultsDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.newsstand_magazines_layout);
        
        TextView titleText = (TextView) findViewById(R.id.titleText);
        if (titleText!=null) {
        	titleText.setText(R.string.magazines);
        }
        searchEditText = (EditText) findViewById(R.id.magazinesSearch);
        searchEditText.addTextChangedListener(this);
        
        inflate = LayoutInflater.from(this);

        mLogoCacheListener = new LogoCacheListener();
        mVisibleMagazinesInfo = new Vector<MagazineInfo>();
        mAllMagazinesInfo = new Vector<MagazineInfo>();
        mAdapter = new MagazinesAdapter();
        // The footer is added before setListAdapter, the order list views need for footers on
        // older platform versions.
        getListView().addFooterView(mMoreArticles);
        setListAdapter(mAdapter);
		
        // Enter or D-pad centre only hides the keyboard and consumes the key, since filtering
        // already runs on every text change.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
			
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// if the event is a key down event on the enter button
				if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_DPAD_CENTER:
						toogleKeyboard();
						// perform action on key press
						return true;
					default:
						break;
					}
				}
				return false;
			}
		});
		// Clearing the field triggers onTextChanged with empty text, which restores the full list
		// without raising the no-results dialog.
		findViewById(R.id.magazinesSearchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchEditText.setText("");
			}
		});
	}
	
	/**
	 * Written only by the layout listener that setSoftKeyboardShowing registers, so it stays false
	 * until that method has been called.
	 */
	private boolean isShowing=false;
	public void setSoftKeyboardShowing(){
		final View activityRootView = findViewById(R.id.layoutRoot);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				Rect r = new Rect();
				activityRootView.getWindowVisibleDisplayFrame(r);
				// Compares the root view height with the visible window frame; a 1280 px root with
				// an 800 px visible frame gives 480, above 128, so isShowing becomes true.
				int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
				if (heightDiff > 128) { // if more than 128 pixels, its probably a keyboard...
					isShowing =true;
				}else{
					isShowing = false;
				}
			}
		});
	}
	public boolean isSoftKeyboardShowing(){
		return isShowing;
	}
	/**
	 * Removes focus from the search field and asks the input method manager to hide the soft
	 * keyboard for its window.
	 */
	private void toogleKeyboard() {
		Log.e(TAG, "toogleKeyboard");
		searchEditText.clearFocus();
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The progress bar stays visible until completed hides it after parsing a result.
		findViewById(R.id.magazinesPB).setVisibility(View.VISIBLE);
		
		// Bind to the StoreService
        mConnection = new StoreServiceConnection();
        // A new connection is bound through the application context on each resume and unbound in
        // onPause, so the magazines are requested again each time the activity returns to the
        // foreground.
        if (!getApplicationContext().bindService(new Intent(this, StoreService.class), mConnection, Context.BIND_AUTO_CREATE))
        	Log.e(TAG, "Error binding StoreService");
        
        if (searchEditText!=null)
        	searchEditText.clearFocus();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Unbind
		if (mStoreService != null) {
			// Unregister listeners
			mStoreService.setLogoCacheUpdateListener(null);
		}
		try {
			Log.i(TAG, "StoreService unbound");
			getApplicationContext().unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Error unbinding StoreService");
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		StoreActivity parent = null;
		
		MagazineInfo mi = (MagazineInfo) mAdapter.getItem(position);
		Intent intent = new Intent(this, ArticlesListActivity.class);
		intent.putExtra("index_type", 6);
		intent.putExtra("index_category_code", mi.id);
		intent.putExtra("index_magazione_name", mi.name);
		
		// If the parent is not a StoreActivity, or there is no parent, parent stays null and the
		// articles list is started for a result instead of inside tab 2.
		try {
			parent = (StoreActivity)getParent();
		} catch (ClassCastException e) {
			
		}
		if (parent != null) {
			intent.putExtra("tab_index_extra", 2);
			intent.putExtra("tab_activity_id_extra", "ARTICLE_DETAILS_FROM_MAGAZINES");
			parent.pushActivityOn(2, "MAGAZINE", intent);
		} else {
			startActivityForResult(intent, MAGAZINE_LIST_REQUEST_CODE);
		}
		toogleKeyboard();
	}

	

	@Override
	public void onHttpError(int response, String message) {
		
	}

	@Override
	public void onException(Exception responseException) {
		
	}

	@Override
	public void completed(String artcilesRawJSON) {
		// The argument is a path to a file holding the JSON array, not the JSON text itself; a
		// null path or a missing file leaves both lists and the progress bar unchanged.
		if (artcilesRawJSON != null) {
			File f = new File(artcilesRawJSON);
			if (f != null && f.exists()) {
				// Results are parsed into a local list and both lists are cleared on the UI thread,
				// so a repeated request replaces, rather than appends to, the previous results.
				final Vector<MagazineInfo> parsed = new Vector<MagazineInfo>();
	        	FileInputStream fis = null;
				try {
					fis = new FileInputStream(f);
					String magazines = StreamUtils.copyInStringBuilder(fis);
					JSONArray mgs = new JSONArray(magazines);
					int count = mgs.length();
					JSONObject currentItem;
					for(int i=0; i<count; ++i) {
						// Each element has to hold an "article" object. getJSONObject throws
						// JSONException when that key is absent, which abandons the whole parse
						// and leaves the lists untouched.
						currentItem = mgs.optJSONObject(i).getJSONObject("article");
						if (currentItem != null) {
							// The opt getters supply defaults for a missing name, id or logo
							// instead of throwing.
							String name = currentItem.optString("magazine_name");
							int id = currentItem.optInt("id");
							
							 String logo = currentItem.optString("publisher_logo_url");
							Log.i(TAG, "name: " + name + " id " + id +" logo " + logo);
							parsed.add(new MagazineInfo(name, id, logo));
						}
					}
					// The full list is replaced with the parsed results on the UI thread, and the
					// search field's current text is then reapplied to rebuild the visible list.
					runOnUiThread(new Runnable() {
						public void run() {
							if (mVisibleMagazinesInfo != null)
								mVisibleMagazinesInfo.clear();
							if (mAllMagazinesInfo != null)
								mAllMagazinesInfo.clear();
							mAllMagazinesInfo.addAll(parsed);
							ProgressBar pb = (ProgressBar) findViewById(R.id.magazinesPB);
							if (pb != null)
								pb.setVisibility(View.GONE);
							getListView().setVisibility(View.VISIBLE);
							Editable sost = searchEditText.getText();
							String searchString = (sost != null ? sost.toString() : "");
							// Passing false keeps a fresh result from raising the no-results
							// dialog even when the current search matches nothing.
							filterMagazines(searchString, false);
						}
					});
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * An empty search copies the whole list. Otherwise the text is quoted so regex characters
	 * match literally, and it is compiled case-insensitively. find() then keeps any magazine whose
	 * name contains it anywhere; for example, "ogu" keeps "Vogue".
	 */
	private void filterMagazines(String searchString, boolean showNoResultDialog) {
		if (searchString.length() == 0) {
			mVisibleMagazinesInfo.clear();
			mVisibleMagazinesInfo.addAll(mAllMagazinesInfo);
		} else {
			int flags;
	        Pattern pattern;
	        flags = Pattern.CASE_INSENSITIVE;
	        pattern = java.util.regex.Pattern.compile(Pattern.quote(searchString), flags);		
	        
	        mVisibleMagazinesInfo.clear();
	        for (MagazineInfo mi: mAllMagazinesInfo) {
	            Matcher m = pattern.matcher(mi.name);
	            if (m.find()) {
	            	mVisibleMagazinesInfo.add(mi);
	            }
	        }
		}
		mAdapter.notifyDataSetChanged();
		
		// The alert appears only when the caller asks for it and nothing matched.
		if (mVisibleMagazinesInfo.size() == 0 && showNoResultDialog) {
            if (mNoResultsDialog == null) { // an alert is not already shown
            	mNoResultsDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(R.string.no_results_available)
				.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int which) {
						mNoResultsDialog = null;
						dialog.cancel();
					}
				}).show();
            }
		}
	}

	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the articles list started in onListItemClick are handled. Codes 12 and
		// 3000 set the code on the parent, or on this activity when there is none, and finish it.
		// They then fall through to the 3001 case, which finishes this activity too. Other codes
		// are ignored.
		switch (requestCode) {
		case MAGAZINE_LIST_REQUEST_CODE:
			switch (resultCode) {
				case 12:
				case 3000:
				{
					Activity parent = getParent();
					if (parent==null) {
						parent = this;
					}
					parent.setResult(resultCode);
					parent.finish();
				}		
				case 3001:
					finish();
					return;
				
			}
			 	
		}
	}
	
	/**
	 * The service calls this when a logo reaches its cache; the whole list is redrawn on the UI
	 * thread so getView picks up the new bitmap. Errors are ignored.
	 */
	private class LogoCacheListener implements LogoCache.LogoCacheUpdateListener {

		@Override
		public void onCacheUpdated(String logo) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();					
				}
			});
		}

		@Override
		public void onError(int responseCode, String message) {
			
		}

		@Override
		public void onException(Exception e) {
			
		}
		
	}
	
	/**
	 * Runs from onServiceConnected, so mStoreService is set. With a cached token the magazines are
	 * requested at once; otherwise the token is refreshed and, on success, the request is made on
	 * the UI thread.
	 */
	protected void onStoreServiceConnected() {
        final String mToken = GetToken.GETTOKENINSTANCE.getToken();
        if (mToken!=null){
        	mStoreService.getMagazines(mToken, MagazinesActivity.this);
        } else {
        	GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {

				@Override
				public void onGetTokenError() {
					
				}

				@Override
				public void onGetTokenSucceed() {
					runOnUiThread(new Runnable(){
						public void run(){
							// mStoreService is read again into a local because the service may
							// have disconnected while the token was refreshing; a null service or
							// a null token skips the request.
							final StoreService lStore = mStoreService;
							if(lStore!=null){
								final String token = GetToken.GETTOKENINSTANCE.getToken();
								if (token!=null){
									lStore.getMagazines(token, MagazinesActivity.this);
								}
								
							}
						}
						
					});
					
				}
			});
        }
        
	}

    private class StoreServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "StoreService bound");

            // Get the service instance
            mStoreService = ((StoreService.StoreServiceBinder) service).getService();
            
            // Register listeners
            mStoreService.setLogoCacheUpdateListener(mLogoCacheListener);
            
            // Call onStoreServiceConnected() to manage the calls to the StoreService
            // that can be done as soon as the service is bound
            onStoreServiceConnected();
        }
	
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Service disconnected");
			
			// Cleared so that a later token refresh callback skips the request.
			mStoreService = null;
		};
	}

	private class MagazinesAdapter extends BaseAdapter {
		public int getCount() {
			return mVisibleMagazinesInfo != null ? mVisibleMagazinesInfo.size() : 0;
		}

		public Object getItem(int position) {
			Object ret = null;
			try {
				// elementAt throws ArrayIndexOutOfBoundsException for an out-of-range position; it
				// is caught so that null is returned instead.
				ret = mVisibleMagazinesInfo.elementAt(position);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return ret;
			
		}

		public long getItemId(int position) {
			// The position doubles as the id, so an id names a different magazine after the filter
			// changes.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Only new rows are inflated and recycled rows are reused, so the icon and name below
			// are reset for every non-null item.
			if (convertView == null) {
	            convertView = inflate.inflate(R.layout.newsstand_magazine_item, null);
	        }
			
	        ImageView logoIv = (ImageView) convertView.findViewById(R.id.categoryIcon);
	        TextView categoryName = (TextView) convertView.findViewById(R.id.categoryName);
	        
	        MagazineInfo magazineInfo = (MagazineInfo) getItem(position);
	        if (magazineInfo != null) {
	        	Bitmap logoBmp = null;
	        	String logoName = magazineInfo.logourl;
	        	if (logoName != null)
	        		logoBmp = mStoreService.getMagazineLogo(logoName);
	        	// A logo that is not yet cached shows the placeholder drawable until
	        	// LogoCacheListener triggers a redraw.
	        	if (logoBmp != null) {
	        		logoIv.setImageBitmap(logoBmp);
	        	} else {
	        		logoIv.setImageResource(R.drawable.camera_white_);
	        	}
	            categoryName.setText(magazineInfo.name);
	        }
	        
			return convertView;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}
	 public boolean checkDuplicates(){
		 Set<MagazineInfo> h=new HashSet<MagazineInfo>(mAllMagazinesInfo);
		 return h.size()<mAllMagazinesInfo.size();
	 }
	 
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// s is the full new text and before is the count of characters replaced. Typing "a" into
		// an empty field gives 1 > 0 and allows the dialog, while clearing "abc" gives 0 > 3 and
		// does not.
		boolean showNoResultDialog = s.length() > before;
		filterMagazines(s.toString(), showNoResultDialog);
	}
	public boolean hasVisibleMagazines(){
		return mVisibleMagazinesInfo.size()>0;
	}
}
