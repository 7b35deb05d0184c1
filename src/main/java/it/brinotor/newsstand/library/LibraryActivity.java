package it.brinotor.newsstand.library;

import it.brinotor.newsstand.NewsStandActivity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talbenor.widget.ArrowLayer;
import com.talbenor.widget.InvitationDialog;

import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.hd.TranslucentInvitationDialog;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.newsstand.store.StoreService;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class LibraryActivity extends TranslucentActivityGroup implements View.OnClickListener
{
	/**
	 * STORE_RESULT_BACKTOLIB is defined as one more than this value, so the two codes must stay
	 * adjacent.
	 */
	public static final int STORE_RESULT_BACKTOMAP = 3000;
	
	public static final int STORE_RESULT_BACKTOLIB = STORE_RESULT_BACKTOMAP + 1;
	public static final int ARTICLE_LIST_RESULT_GOTOSTORE = 3002;	
	
	private static final String TAG = "NewsStandLibrary";

	static final int STORE_ACTIVITY_REQUEST_CODE = 1;
	
	static final int READER_ACTIVITY_REQUEST_CODE = 2;

	static final int ARTICLE_LIST_ACTIVITY_REQUEST_CODE = 3;
	
	private LocalActivityManager mManager;
	private SharedPreferences mPreferences;
	private static final String MYLIBRARY_ACTIVITY_ID = "mylibrary";
	private static final String MYLIBRARY_CATEGORIES_ID = "mycategories";
	private static final String MYLIBRARY_PUBLISHERS_ID = "mypublishers";

	private static final String SAVED_ACTIVITY_ID = "LIBRARY_ACTIVITY_INDEX";
	
	public static final String NEWSSTAND_INVITATION_SHOWED = "news_stand_invitation_showed";
	
	public static final String NEWSSTAND_INVITATION_DOWNLOAD_CLICKED = "newsstand_invitation_download_clicked";
	
	
	private Intent mMyArticlesListIntent;
	private Intent mMyCategoriesListIntent;
	private Intent mMyPublishersListIntent;
	
	private RadioButton myArticlesView;
	private RadioButton myCategoriesView;
	private RadioButton myPublishersView;

	private Intent mStoreServiceIntent;

	private FrameLayout mFrame;

	private ArrowLayer bouncingArrowLayer = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// The no-title feature is requested before super.onCreate and before setContentView, which
		// the window needs before any content is added.
		setNoTitleFeature();
		
        super.onCreate(savedInstanceState);
        mManager = getLocalActivityManager();
       
        mPreferences = this.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
        
        mStoreServiceIntent = new Intent(this, StoreService.class);
        // The store service is started here and stopped in onDestroy, so its lifetime follows this
        // activity.
        startService(mStoreServiceIntent);
        
        // With an empty library the store opens straight away; its result is handled under
        // STORE_ACTIVITY_REQUEST_CODE.
        if(!StoreService.libraryHasArticles())
			startActivityForResult(new Intent(this, StoreActivity.class), STORE_ACTIVITY_REQUEST_CODE);
        
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newsstand_mylibrary_layout);
		
		ViewGroup titleBar = (ViewGroup)findViewById(R.id.titleBar);
		TitleBarHandler  mTitleHandler = TitleBarHandler.setViewGroupHandler(titleBar);
		
		mTitleHandler.setLeftButton(R.string.map, this);
		mTitleHandler.setRightButton(R.string.newsstandbutton, this).setBackgroundResource(R.drawable.green_button_glow); 
		mTitleHandler.setTitle(R.string.newsstandlibrarytitle);
		
		mTitleHandler.closeHandler();
		
        myArticlesView = (RadioButton)findViewById(R.id.recentMenuButton);
		myCategoriesView = (RadioButton)findViewById(R.id.categoriesMenuButton);
		myPublishersView = (RadioButton)findViewById(R.id.magazinesMenuButton);
		
		mFrame = (FrameLayout)findViewById(R.id.libraryActivityFrame);
		
        mMyArticlesListIntent = new Intent(this, MyArticlesListActivity.class);
        mMyCategoriesListIntent = new Intent(this, MyCategoriesListActivity.class);
        mMyPublishersListIntent = new Intent(this, MyMagazinesListActivity.class);
        
        // The tab to show is chosen in this order: the saved instance state, then the
        // GO_TO_RECENTS extra, then the stored preference, and finally the recent articles tab.
        String savedActivityId = null;
        if(savedInstanceState != null)
        	savedActivityId = savedInstanceState.getString(SAVED_ACTIVITY_ID);
        if(savedActivityId == null && getIntent().getBooleanExtra("GO_TO_RECENTS", false))
        	savedActivityId = MYLIBRARY_ACTIVITY_ID;
        if(savedActivityId == null)
        	savedActivityId = mPreferences.getString(SAVED_ACTIVITY_ID, MYLIBRARY_ACTIVITY_ID);

        RadioButton selectedView;
        Intent intent;
        String activityId;
        if(MYLIBRARY_CATEGORIES_ID.equals(savedActivityId)) {
        	selectedView = myCategoriesView;
        	intent = mMyCategoriesListIntent;
        	activityId = MYLIBRARY_CATEGORIES_ID;
        }
        else if(MYLIBRARY_PUBLISHERS_ID.equals(savedActivityId)) {
        	selectedView = myPublishersView;
        	intent = mMyPublishersListIntent;
        	activityId = MYLIBRARY_PUBLISHERS_ID;
        }
        else {
        	selectedView = myArticlesView;
        	intent = mMyArticlesListIntent;
        	activityId = MYLIBRARY_ACTIVITY_ID;        			
        }
        
        selectedView.setChecked(true);
        // The selected state is also set on the background drawable so the tab looks selected from
        // the start.
        selectedView.getBackground().setState(new int[]{android.R.attr.state_selected});
        
        resumeOrCreateActivity(activityId, intent);
        
        myArticlesView.setOnClickListener(this);
        myCategoriesView.setOnClickListener(this);
        myPublishersView.setOnClickListener(this);
    }
        
    @Override
    public void setTitle(CharSequence title)
    {
    	TextView titleView = (TextView)findViewById(R.id.titleText);
		if(titleView != null){
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title);
		}
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	
    	if(StoreService.libraryHasArticles()) {
    		findViewById(R.id.menuBar).setVisibility(View.VISIBLE);
    		findViewById(R.id.emptyLibrary).setVisibility(View.GONE);
    	}
    	else {
    		findViewById(R.id.menuBar).setVisibility(View.GONE);
    		findViewById(R.id.emptyLibrary).setVisibility(View.VISIBLE);
    	}
     	
    	boolean invitationShowed = mPreferences.getBoolean(NEWSSTAND_INVITATION_SHOWED, false);
    	// The download flag defaults to true, so the arrow appears only after the invitation was
    	// accepted, which stores false, and before the store button is pressed.
    	boolean downloadClicked = mPreferences.getBoolean(NEWSSTAND_INVITATION_DOWNLOAD_CLICKED, true);
    	//In case the user has already clicked on Download but has not gone back to the map, show the arrow
    	if (invitationShowed && !downloadClicked)
    		showBouncingArrow();

    }
      
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Saves the local activity ID currently shown, so recreation reopens the same tab.
    	outState.putString(SAVED_ACTIVITY_ID, mManager.getCurrentId());
    }
    
    protected void onDestroy() {
    	super.onDestroy();
    	stopService(mStoreServiceIntent);
    }

	private void resumeOrCreateActivity(String activityId, Intent activityIntent) {
		// SINGLE_TOP lets the local activity manager reuse an existing child activity with this ID
		// rather than stacking a new one.
		activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);		
		Window w = mManager.startActivity(activityId, activityIntent);
		findViewById(R.id.emptyLibrary).setVisibility(View.INVISIBLE);
		mFrame.removeAllViews();
		mFrame.addView(w.getDecorView());
	}
    
	public void onClick(View v)
	{
		String currentId = mManager.getCurrentId();
		switch(v.getId())
		{
		case R.id.titleLeftButton:
			finish();
			break;
		case R.id.titleRightButton:
			// Pressing the store button sets both invitation flags, which hides the bouncing arrow
			// on later resumes. The activity then finishes with result 101.
			mPreferences.edit().putBoolean(NEWSSTAND_INVITATION_SHOWED, true).putBoolean(NEWSSTAND_INVITATION_DOWNLOAD_CLICKED,true).commit();
			setResult(NewsStandActivity.RESULT_GO_TO_STORE);
			finish();
			break;
		case R.id.recentMenuButton:
			// Reselecting the tab that is already shown does nothing.
			if(currentId == null || !currentId.equals(MYLIBRARY_ACTIVITY_ID))
				resumeOrCreateActivity(MYLIBRARY_ACTIVITY_ID, mMyArticlesListIntent);
		    break;
		case R.id.categoriesMenuButton:
			if(currentId == null || !currentId.equals(MYLIBRARY_CATEGORIES_ID))
				resumeOrCreateActivity(MYLIBRARY_CATEGORIES_ID, mMyCategoriesListIntent);
			break;
		case R.id.magazinesMenuButton:
			if(currentId == null || !currentId.equals(MYLIBRARY_PUBLISHERS_ID))
				resumeOrCreateActivity(MYLIBRARY_PUBLISHERS_ID, mMyPublishersListIntent);
			break;
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		//Store current activity
        mPreferences.edit().putString(SAVED_ACTIVITY_ID, mManager.getCurrentId()).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from a child activity hides the arrow.
		if (bouncingArrowLayer != null)
			bouncingArrowLayer.setVisibility(View.INVISIBLE);
		switch (requestCode)
		{
		case STORE_ACTIVITY_REQUEST_CODE:

			// Result 12 or 103 from the store switches to the recent articles list.
			if(resultCode == 12 || resultCode == 103)
			{
				Window w = mManager.startActivity(MYLIBRARY_ACTIVITY_ID, mMyArticlesListIntent);
				findViewById(R.id.emptyLibrary).setVisibility(View.INVISIBLE);
				mFrame.removeAllViews(); 
				mFrame.addView(w.getDecorView());
				myArticlesView.setChecked(true);
			}
			else if(resultCode == STORE_RESULT_BACKTOMAP)
				finish();
			
			break;
		case READER_ACTIVITY_REQUEST_CODE:
			// When returning from the reader, show the invitation if it was never shown
			showNewsStandInvitation();
			break;
		case ARTICLE_LIST_ACTIVITY_REQUEST_CODE:
			if (resultCode == ARTICLE_LIST_RESULT_GOTOSTORE)
				startActivityForResult(new Intent(this, StoreActivity.class), STORE_ACTIVITY_REQUEST_CODE);
			break;
		}
		
	}
		
	private void showNewsStandInvitation() 
	{
    	// The invitation is marked as shown before the dialog opens, so it appears at most once
    	// even if it is dismissed.
    	boolean invitationShowed = mPreferences.getBoolean(NEWSSTAND_INVITATION_SHOWED, false);
    	if (!invitationShowed)
    	{
    		mPreferences.edit().putBoolean(NEWSSTAND_INVITATION_SHOWED, true).putBoolean(NEWSSTAND_INVITATION_DOWNLOAD_CLICKED,true).commit();
    		TranslucentInvitationDialog invitation = new TranslucentInvitationDialog(this);	
    		invitation.setTitle(getString(R.string.download_articles))
    			.setMessage(getString(R.string.download_articles_message))
    			.setPositiveButtonText(getString(R.string.ok))
    			.setNegativeButtonText(getString(R.string.later));
    		invitation.setListener(new InvitationDialog.OnClickListener() {

				@Override
				public void onLaterClick() { }

				@Override
				public void onAcceptClick() {
					showBouncingArrow();
					//User has decided to go and see what's the newsstand, so put this to false
					mPreferences.edit().putBoolean(NEWSSTAND_INVITATION_DOWNLOAD_CLICKED, false).commit();
				}
    		});
    		invitation.show();
    	}
	}

	private void showBouncingArrow() {
		View rightContainer = findViewById(R.id.titleRightButton);
		if (rightContainer != null) {
			// The arrow layer is created once and added over the content, pointing up at the store
			// button, and is only shown again on later calls. Nothing happens if the title bar has
			// no right button.
			if (bouncingArrowLayer == null) {
				bouncingArrowLayer = new ArrowLayer(this);
				bouncingArrowLayer.setId(R.id.newsstand_bouncingArrow);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
				addContentView(bouncingArrowLayer, params);
				bouncingArrowLayer.setReferenceView(rightContainer);
				bouncingArrowLayer.setDirection(ArrowLayer.Direction.UP);
			} else {
				bouncingArrowLayer.setVisibility(View.VISIBLE);
			}
		}
	}
}
