/*
 * Shows the user's library of articles held by the bound StoreService, optionally narrowed to one
 * category or one magazine, and lets the user download, cancel, open or delete each article.
 * onResume binds the service and registers a broadcast receiver; once the service connects, the
 * downloader service is asked for its running downloads, and only its DOWNLOADS_LIST reply builds
 * the list adapter. Progress, completion and error broadcasts then restyle the matching row, which
 * is found by its tag, the LibraryEntry set in getView. The set mDownloadingArticles is shared by
 * the click handlers, the adapter and the receiver to decide each row's state.
 */
package it.brinotor.newsstand.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.newsstand.reader.NewsreaderActivity;
import it.brinotor.newsstand.store.ArticleDownloaderService;
import it.brinotor.newsstand.store.LogoCache;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.newsstand.store.StoreService.LibraryEntry;
import it.brinotor.newsstand.store.StoreService.StoreServiceBinder;
import it.brinotor.resources.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen that also acts as the listener for row clicks, long clicks and logo cache updates
 * from the store service.
 */
public class MyArticlesListActivity extends TranslucentListActivity 
							   	    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LogoCache.LogoCacheUpdateListener {
	
	private static final String TAG = "NewsStand MyArticles";
	
	private StoreService mStoreService;
	/**
	 * Ids of articles this screen believes are downloading; it is filled from the downloader's
	 * reply and updated on tap, completion and error, and it decides whether a tap cancels and how
	 * getView styles a row.
	 */
	private TreeSet<Long> mDownloadingArticles;
    private final StoreServiceConnection mConnection = new StoreServiceConnection();
    private Receiver mReceiver;

    private LibraryAdapter mAdapter;
    private LayoutInflater mInflater;
    /**
     * Filters read once in onCreate; a category above zero takes precedence over a magazine name,
     * and with neither set every article is listed.
     */
    protected int onlyCategory;
    protected String onlyMagazine;
    
    //////////////////////////////////////////////////////
    //   LIFECYCLE
    //////////////////////////////////////////////////////
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	// The title feature is dropped only when this activity is embedded in a parent activity,
    	// and it is set before super.onCreate runs.
    	if(getParent() != null) setNoTitleFeature();
		super.onCreate(savedInstanceState);
        getListView().setBackgroundColor(Color.rgb(0xCC, 0xCC, 0xCC));
        
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A missing only_category extra gives -1, which fails the greater-than-zero test, and a
		// missing only_magazine gives null.
		this.onlyCategory = getIntent().getIntExtra("only_category", -1);
		this.onlyMagazine = getIntent().getStringExtra("only_magazine");
        mReceiver = new Receiver();
        mDownloadingArticles = new TreeSet<Long>();
        setContentView(this.getListView());
	}

	protected void onResume() {
        super.onResume();
        // Bound through the application context, so onPause must unbind through that same context.
        getApplicationContext().bindService(new Intent(this, StoreService.class), 
                					  mConnection, Context.BIND_AUTO_CREATE);
        // Registered on every resume and unregistered on every pause, so the two calls stay
        // paired.
        mReceiver.resumeReceiver();
	}
    
   @Override
    protected void onPause() {
        super.onPause();
        if(mStoreService != null) {
        	// Detaches this activity's logo and download listeners from the service before
        	// unbinding.
        	mStoreService.setLogoCacheUpdateListener(null);
        	mStoreService.eraseArticlesDownloadListeners();
        }
        try
        {
            // unbindService throws IllegalArgumentException when the connection is not bound,
            // which is caught and logged here.
            getApplicationContext().unbindService(mConnection);
        }
        catch( java.lang.IllegalArgumentException e )
        {
        	Log.e(TAG, "Error unbinding service");	
        }
        mReceiver.pauseReceiver();
    }
    private void serviceBound() {
    	// ask the downloader service for the running downloads
    	Intent newIntent = new Intent(MyArticlesListActivity.this, ArticleDownloaderService.class);
    	// The list is not built here; the downloader answers with a DOWNLOADS_LIST broadcast that
    	// the Receiver passes to onDownloadingArticlesListReceived.
    	Uri newUri = Uri.parse("content://newsstand.downloader/getDownloads");
    	newIntent.setData(newUri);
    	this.startService(newIntent);

    }
    protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls return it; the filter fields are read
		// only in onCreate and are not refreshed by this.
		setIntent(intent);
		super.onNewIntent(intent);
	}
    
	//////////////////////////////////////////////////////
    //   LOAD DATA METHODS
    //////////////////////////////////////////////////////
    private void onDownloadingArticlesListReceived(long[] downloadingArticles) {
    	// The set is replaced wholesale by each reply, and a null array leaves it empty.
    	mDownloadingArticles.clear();
    	
    	if(downloadingArticles != null)
	    	for(int i = 0; i < downloadingArticles.length; i++) mDownloadingArticles.add(downloadingArticles[i]);
	    
	    // For example, an intent with only_category 3 and only_magazine set lists only category 3
	    // entries and ignores the magazine.
	    if(this.onlyCategory > 0) {
	    	LibraryEntry[] allArticles = mStoreService.getArticles();
	    	LinkedList<LibraryEntry> selArticles = new LinkedList<LibraryEntry>();
	    	for(LibraryEntry libEntry : allArticles) {
	    		if(libEntry.category == this.onlyCategory) {
	    			selArticles.add(libEntry);
	    		}
	    	}
	        mAdapter = new LibraryAdapter(selArticles);
	        getListView().setOnItemClickListener(this); 
	        getListView().setOnItemLongClickListener(this);
	        setListAdapter(mAdapter);
	    }
	    else if(this.onlyMagazine != null) {
	    	LibraryEntry[] allArticles = mStoreService.getArticles();
	    	LinkedList<LibraryEntry> selArticles = new LinkedList<LibraryEntry>();
	    	for(LibraryEntry libEntry : allArticles) {
	    		// optString returns an empty string for a missing key, so entries without a
	    		// magazine never match a non-empty filter.
	    		if(this.onlyMagazine.compareTo(libEntry.json.optString("magazine")) == 0) {
	    			selArticles.add(libEntry);
	    		}
	    	}
	        mAdapter = new LibraryAdapter(selArticles);
	        getListView().setOnItemClickListener(this); 
	        getListView().setOnItemLongClickListener(this);
	        setListAdapter(mAdapter);
	    }
	    else {
	        // Only the unfiltered list registers for logo cache updates.
	        mStoreService.setLogoCacheUpdateListener(this);
	        // load data
	        mAdapter = new LibraryAdapter(Arrays.asList(mStoreService.getArticles()));
	        getListView().setOnItemClickListener(this); 
	        getListView().setOnItemLongClickListener(this);
	        setListAdapter(mAdapter);
	    }
    }
    
	@Override
	public void onCacheUpdated(String imageUrl) {
		// Resetting the same adapter makes the list rebind its rows, so getView asks the service
		// again for logos that have just been cached.
		setListAdapter(mAdapter);
	}

	@Override
	public void onError(int errorCode, String token) {
		// noop
	}

	@Override
	public void onException(Exception ex) {
		// noop
	}

    //////////////////////////////////////////////////////
    //   LIST ACTIONS
    //////////////////////////////////////////////////////
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tag is the LibraryEntry that getView stored on the row.
        LibraryEntry libEntry = (LibraryEntry) view.getTag();
        JSONObject json = libEntry.json;
        long longId = json.optLong("id", -1);
		// A missing id yields the -1 default, and the tap is ignored.
		if(longId < 0) {
			Log.e(TAG, "Invalid article id");
			return;
		}
		
		// is downloading?
		if(mDownloadingArticles.contains(libEntry.id)) {
			this.setToBeDownloadedMode(view);
			mDownloadingArticles.remove(libEntry.id);
			// cancel download
			Intent i = new Intent(MyArticlesListActivity.this, ArticleDownloaderService.class);
			Uri u = Uri.parse("content://newsstand.downloader/cancel/" + libEntry.id);
			i.setData(u);
			this.startService(i);
			return;
		}
        // An article not yet downloaded is queued for download; one already downloaded opens in
        // the reader.
        if(!json.optBoolean("downloaded", false)) {
        	// add id to downloading ones
        	mDownloadingArticles.add(libEntry.id);
    		this.setDownloadingMode(view);

        	// download it
        	Intent i = new Intent(MyArticlesListActivity.this, ArticleDownloaderService.class);
        	Uri u = Uri.parse("content://newsstand.downloader/article/" + libEntry.id);
        	i.setData(u);
        	this.startService(i);
        } else {
        	// start news reader
        	Intent openArticleIntent = new Intent(MyArticlesListActivity.this, NewsreaderActivity.class);
        	openArticleIntent.putExtra("ID", longId);
        	openArticleIntent.putExtra("magazine", libEntry.magazine);
        	// When embedded, the reader is launched through the parent with request code 2, so the
        	// result goes back to the parent.
        	Activity parent2 = getParent();
        	if(parent2 != null) {
        		parent2.startActivityForResult(openArticleIntent, 2);   
        	} else {
        		startActivity(openArticleIntent);
        	}
        }
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        LibraryEntry libEntry = (LibraryEntry) v.getTag();
        JSONObject json = libEntry.json;
		long articleId = json.optLong("id", -1);
		// Returning true consumes the long press so onItemClick does not also fire; invalid or
		// downloading articles get no delete dialog.
		if(articleId < 0) return true;
		if(mDownloadingArticles.contains(libEntry.id)) return true;
		//show the del alert
		Context builderContext = getParent();
		// The dialog uses the parent as its context when embedded, otherwise this activity.
		if(builderContext == null) builderContext = MyArticlesListActivity.this;
        final AlertDialog delAlert = new AlertDialog.Builder(builderContext).create();
        delAlert.setTitle(R.string.my_library);
        
        String message = getString(R.string.del);
        
        // For an article named Rome the message becomes the del string followed by " 'Rome'?".
        String title = " '" + json.optString("name", "Title") + "'?";
        message += title;
        delAlert.setMessage(message);
        delAlert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.del), new DialogInterface.OnClickListener()
			        { 
			            @Override
						public void onClick(DialogInterface dialog, int which) {
			    	        // delete article from storage
			            	LibraryEntry deleted = mStoreService.removeArticle(libEntry.id);
			            	// The folder and the row are removed only when the service actually
			            	// removed the entry; setListAdapter then redraws the shortened list.
			            	if(deleted != null) {
			            		mStoreService.deleteArticleFolder(deleted.id);
			            		mAdapter.mEntries.remove(libEntry);
			            		setListAdapter(mAdapter);
			            	}
			                // Close dialog
			                dialog.dismiss();
			            } 
			        });
        delAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
			        { 
			            @Override
						public void onClick(DialogInterface dialog, int which)
			            { 
			            	dialog.dismiss();
			            } 
			        });
        delAlert.show();
		return true;
	}

	//////////////////////////////////////////////////////
	//   DATA ADAPTER FOR LIST
	//////////////////////////////////////////////////////
    private class LibraryAdapter extends BaseAdapter {
    	/**
    	 * Also edited by the outer activity's delete handler, which removes rows from it directly.
    	 */
    	private Vector<LibraryEntry> mEntries;
    	
    	public LibraryAdapter(Collection<LibraryEntry> entries) {
    		super();
            // vector is a copy so filtering does not modify original vector
            mEntries = new Vector<LibraryEntry>(entries);
    	}
    	
        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions run in reverse order: with three entries, position 0 shows index 2 and
            // position 2 shows index 0.
            return mEntries.get(mEntries.size() - 1 - position);
        }

        @Override
         public long getItemId(int position) {
            LibraryEntry e = mEntries.get(position);
            return e.id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row view is inflated only when the list has no recycled one to reuse.
                convertView = mInflater.inflate(R.layout.newsstand_myarticles_download_item, null);
            }
            TextView mArticleTitle = (TextView) convertView.findViewById(R.id.myArticlesDownloadTitle);
            TextView mArticleAuthor = (TextView) convertView.findViewById(R.id.myArticlesDownloadAuthor);
            TextView mArticleDescription = (TextView) convertView.findViewById(R.id.myArticlesDownloadDescription);
            ImageView mArticleImage = (ImageView) convertView.findViewById(R.id.myArticlesDownloadIcon);
            
            LibraryEntry libEntry = (LibraryEntry)getItem(position);
            JSONObject json = libEntry.json;
            String title = json.optString("name", "Title");
            String author = json.optString("author", "Author");
            String description = json.optString("summary", "Description");
            String mLogoUrl = json.optString("publisher_logo_url");
        	Bitmap bmp_ = null;
        	// get bitmap
        	if(mLogoUrl != null) {
        		bmp_= mStoreService.getMagazineLogo(mLogoUrl);
        	}
            mArticleTitle.setText(title);
            mArticleAuthor.setText(author);
            mArticleDescription.setText(description);
            if(bmp_ != null) {
                  mArticleImage.setImageBitmap(bmp_);
            }
            else {
            	mArticleImage.setImageResource(R.drawable.camera_white_);
            }
            // A downloaded article gets the downloaded style, and an idle one the to-be-downloaded
            // style; a downloading row is left as it is for progress broadcasts to restyle.
            if(json.optBoolean("downloaded", false)) {
            	setDownloadedMode(convertView);
            } else {
            	if(!mDownloadingArticles.contains(libEntry.id)) {
                	setToBeDownloadedMode(convertView);
            	}
            }
            
            // The tag lets the click handlers and findViewWithTag in the receiver map a row back
            // to its entry.
            convertView.setTag(libEntry);

            return convertView;
        }
    }
    //////////////////////////////////////////////////////
    //   RECEIVER FOR DOWNLOADS
    //////////////////////////////////////////////////////
    private class Receiver extends BroadcastReceiver {
    	
    	public void resumeReceiver() {
    		// One receiver is registered once per action, nine filters in all; a single
    		// unregisterReceiver call removes every one of those registrations.
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.START_DOWNLOAD"));
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.DOWNLOAD_COMPLETE"));
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.DOWNLOAD_PROGRESS"));
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.CANT_MAKE_DIRECTORY"));
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.HTTP_ERROR"));
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.IO_ERROR"));
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.CLIENT_PROTOCOL_ERROR"));
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.BADTOKEN_ERROR"));
    		MyArticlesListActivity.this.registerReceiver(this, new IntentFilter("it.brinotor.newsstand.store.DOWNLOADS_LIST"));
    	}
    	public void pauseReceiver() {
			// unregisterReceiver throws IllegalArgumentException if the receiver is not
			// registered, so this call must follow resumeReceiver.
			MyArticlesListActivity.this.unregisterReceiver(this);
    	}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Progress, completion and the downloads list each go to their own handler; the five
			// error actions share handleError, and any other action is ignored.
			if(action.equals("it.brinotor.newsstand.store.DOWNLOAD_PROGRESS")) {
				// show progress bar and update it
				handleProgressAction(intent);
				return;
			}
			if(action.equals("it.brinotor.newsstand.store.DOWNLOAD_COMPLETE")) {
				// show the downloaded article in reader
				handleCompletedAction(intent);
				return;
			}
			if(action.equals("it.brinotor.newsstand.store.DOWNLOADS_LIST")) {
				// rebuild the list with the running downloads
				handleDownloadsListReply(intent);
				return;
			}
			if(action.equals("it.brinotor.newsstand.store.CANT_MAKE_DIRECTORY") ||
			   action.equals("it.brinotor.newsstand.store.HTTP_ERROR") ||
			   action.equals("it.brinotor.newsstand.store.IO_ERROR") ||
			   action.equals("it.brinotor.newsstand.store.CLIENT_PROTOCOL_ERROR") ||
			   action.equals("it.brinotor.newsstand.store.BADTOKEN_ERROR")) {
				handleError(intent);
			}
			
		}
		private void handleError(Intent intent) {
			// A missing ID extra gives -1.
			long mCompletedDownloadArticleID = intent.getLongExtra("ID", -1);
			mDownloadingArticles.remove(mCompletedDownloadArticleID);
			// reset the row so the article can be downloaded again
			View v = getListView().findViewWithTag(mStoreService.getArticleById(mCompletedDownloadArticleID));
			if(v != null) {
				setToBeDownloadedMode(v);
			}
			
			// The dialog is built on the UI thread, and nothing is shown once the activity is
			// finishing.
			MyArticlesListActivity.this.runOnUiThread(new Runnable() { 
				public void run() {
				      Activity parent_ = MyArticlesListActivity.this;
				      if(getParent() != null) parent_ = getParent();
				      if(isFinishing()) return;
		              AlertDialog.Builder builder = new AlertDialog.Builder(parent_);
		              builder.setTitle(getString(R.string.error));
		              builder.setMessage(R.string.alert_connection_err_library);
		              builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
		                  public void onClick( DialogInterface dialog, int arg1 ) { 
		                            dialog.dismiss(); 
		                        }
		               });
		              builder.show();
					}
				});
		}
		private void handleDownloadsListReply(Intent intent) {
			// A null array is accepted and treated as no running downloads.
			long[] downloadingArticles = intent.getLongArrayExtra("downloads");
			MyArticlesListActivity.this.onDownloadingArticlesListReceived(downloadingArticles);
		}
		private void handleCompletedAction(Intent intent) {
			// hide the progress bar
			long mCompletedDownloadArticleID = intent.getLongExtra("ID", -1);
			// when ready remove the progress and set downloaded
			View v = getListView().findViewWithTag(mStoreService.getArticleById(mCompletedDownloadArticleID));
			if(v != null) {
				setDownloadedMode(v);
				try {
					mStoreService.setArticleDownloaded(mCompletedDownloadArticleID, true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The id leaves the set whether or not its row was found.
			mDownloadingArticles.remove(mCompletedDownloadArticleID);
			//open reader
        	Intent openArticleIntent = new Intent(MyArticlesListActivity.this, NewsreaderActivity.class);
        	openArticleIntent.putExtra("ID", mCompletedDownloadArticleID);
        	// The reader is started from this activity with only the ID extra, even when embedded
        	// in a parent.
        	startActivity(openArticleIntent);
		}
		private void handleProgressAction(Intent intent) {
			long mProgressDownloadArticleID = intent.getLongExtra("ID", -1);
			int progress = intent.getIntExtra("progress", 0);
			View v = getListView().findViewWithTag(mStoreService.getArticleById(mProgressDownloadArticleID));
			if(v == null) Log.e(TAG, "View is null");
			boolean isDownloading = mDownloadingArticles.contains(mProgressDownloadArticleID);
			if(!isDownloading) Log.e(TAG, "Is not downloading");
			// Progress is shown only for a visible row whose article is still in the downloading
			// set, so progress for a cancelled download is dropped.
			if(v == null || !isDownloading) return;
			// setDownloadingMode resets the bar to 0, so the received progress must be applied
			// after it.
			MyArticlesListActivity.this.setDownloadingMode(v);
			ProgressBar dlProgress = (ProgressBar) v.findViewById(R.id.myArticlesDownloadProgressHorizontal);
			dlProgress.setProgress(progress);
		}
    }

    //////////////////////////////////////////////////////
    //   CONVERTVIEW UPDATER METHODS
    //////////////////////////////////////////////////////
    private void setDownloadingMode(View convertView) {
		// Downloading state: overlay icon, description and arrow hidden, cancel control and
		// progress bar shown, with the bar starting at 0.
		convertView.findViewById(R.id.myArticlesDownloadOverIcon).setVisibility(View.INVISIBLE);
		convertView.findViewById(R.id.myArticlesDownloadDescription).setVisibility(View.GONE);
		convertView.findViewById(R.id.articleArrow).setVisibility(View.GONE);
		convertView.findViewById(R.id.myArticlesDownloadCancel).setVisibility(View.VISIBLE);
		
		ProgressBar dlProgress = (ProgressBar) convertView.findViewById(R.id.myArticlesDownloadProgressHorizontal);
		dlProgress.setVisibility(View.VISIBLE);
		dlProgress.setProgress(0);
    }
    private void setDownloadedMode(View convertView) {
		// Downloaded state: description and arrow shown, overlay icon, cancel control and progress
		// bar hidden.
		convertView.findViewById(R.id.myArticlesDownloadOverIcon).setVisibility(View.INVISIBLE);
		convertView.findViewById(R.id.myArticlesDownloadDescription).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.articleArrow).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.myArticlesDownloadCancel).setVisibility(View.INVISIBLE);
		
		View dlProgress = convertView.findViewById(R.id.myArticlesDownloadProgressHorizontal);
		dlProgress.setVisibility(View.GONE);
    }
    private void setToBeDownloadedMode(View convertView) {
		// To-be-downloaded state: overlay icon and description shown, arrow, cancel control and
		// progress bar hidden.
		convertView.findViewById(R.id.myArticlesDownloadOverIcon).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.myArticlesDownloadDescription).setVisibility(View.VISIBLE);
		convertView.findViewById(R.id.articleArrow).setVisibility(View.GONE);
		convertView.findViewById(R.id.myArticlesDownloadCancel).setVisibility(View.INVISIBLE);
		
		View dlProgress = convertView.findViewById(R.id.myArticlesDownloadProgressHorizontal);
		dlProgress.setVisibility(View.GONE);
    }
    
    //////////////////////////////////////////////////////
    //   SERVICE CONNECTION
    //////////////////////////////////////////////////////
    public class StoreServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mStoreService = ((StoreServiceBinder)service).getService();
            // mStoreService must be assigned before serviceBound, because the reply it triggers
            // builds the list from the service.
            serviceBound();
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mStoreService = null;
        }
    }
}
