/*
 * Shows a swipeable gallery of images passed in the intent, with a numbered top bar, previous/next
 * arrows and a scrollable caption per image. The gallery's selection callback drives the rest of
 * the screen. It records the current index, enables or dims the arrows and updates the counter and
 * caption. It also decides whether the bar and caption slide in, slide out or vanish at once. The
 * arrow buttons only move the gallery's selection and leave all screen updates to that callback.
 * mBarShow and mCapShow track the state each show or hide call moves toward.
 */
package it.brinotor.newsstand.reader;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.NavActivity;
import it.brinotor.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryActivity extends NavActivity implements AdapterView.OnItemSelectedListener {
	private final String TAG = GalleryActivity.class.getSimpleName();

    /**
     * Alpha out of 255 for the arrows; 65 dims a disabled arrow to about a quarter opacity.
     */
    private static final int ALPHA_FULL = 255;
    private static final int ALPHA_DISABLED = 65;
    
    private LinearLayout mTopBar;
	private TextView mNumText;
	private ArrayList<String> mFileList;
	private ImageButton mLeftButton;
	private ImageButton mRightButton;
	protected TouchImageView mCurrentImage;
	protected NewsStandGallery mGallery;
	private String [] mCaptionArray;
	/**
	 * Changed only in onItemSelected, so the arrows act on the index the gallery last reported.
	 */
	private int mCurrentImageIndex;
	private CaptionView mCaptionView;
	/**
	 * mBarShow and mCapShow hold the target state, set before any animation ends, so calls made
	 * mid-slide see the state being moved to.
	 */
	boolean mBarShow;
	boolean mCapShow;
	/**
	 * 0 matches no orientation constant, so the first selection always counts as an orientation
	 * change.
	 */
	int mOrientation = 0;
	
	private static final int ANIMATION_DURATION = 500;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsreader_gallery);
		// IMAGES and CAPTIONS are read as parallel arrays: caption i is shown for image i, so
		// CAPTIONS needs at least as many entries as IMAGES.
		String [] imgArray = getIntent().getStringArrayExtra("IMAGES");
		mCaptionArray = getIntent().getStringArrayExtra("CAPTIONS"); 
		List<String> list = Arrays.asList(imgArray);
		mFileList = new ArrayList<String>(list);
		mGallery = (NewsStandGallery) findViewById(R.id.galleryZoomed);
		mGallery.setSpacing(20);
		mGallery.setAdapter(new NDFImageAdapter(this, mFileList));
		mGallery.setOnItemSelectedListener(this);
		// With fling callbacks off, onItemSelected fires once the gallery settles rather than for
		// every item passed.
		mGallery.setCallbackDuringFling(false);

		int index = getIntent().getIntExtra("INDEX", 0);
		// Opens on the image given by INDEX, or the first image when it is absent.
		mGallery.setSelection(index);

		mCaptionView = (CaptionView) findViewById(R.id.galleryCaption);
		mCaptionView.setMovementMethod(ScrollingMovementMethod.getInstance());

		mTopBar = (LinearLayout) findViewById(R.id.gallery_bar);
		// Raised above its siblings so the bar draws over the gallery.
		mTopBar.bringToFront();

		mNumText = (TextView) findViewById(R.id.number);
		mLeftButton = (ImageButton) findViewById(R.id.left_button);
		mRightButton = (ImageButton) findViewById(R.id.right_button);
		
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each arrow stops at its end of the list; the resulting selection change reaches
				// onItemSelected, which updates the index and arrow states.
				if(mCurrentImageIndex > 0)
					mGallery.setSelection(mCurrentImageIndex - 1, true);
			}
		});
		
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((mCurrentImageIndex + 1 < mGallery.getCount()))
					mGallery.setSelection(mCurrentImageIndex + 1, true);
			}
		});
		mCapShow = true;
		mBarShow = true;
	}
	
	/**
	 * Returns at once when the bar is already shown, so repeated calls do not restart the slide;
	 * with position false the bar appears without animation, after any leftover fill-after offset
	 * is cleared.
	 */
	void showTopBar(boolean position){
		if(mBarShow)
			return;
			
		if(!position){
			
			mBarShow = true;
			mTopBar.clearAnimation();
			mTopBar.setVisibility(View.VISIBLE);
			
		} else {
			
			mBarShow = true;
	        
	        // Y runs from minus one bar height to zero, so the bar slides down into place, and
	        // fill-after holds it there.
	        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	        ta.setDuration(ANIMATION_DURATION);
	        ta.setFillAfter(true);
	        mTopBar.setAnimation(ta);
	        
	        ta.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mTopBar.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
	        
	        ta.start();
		}
	}
	
	/**
	 * Has no already-hidden check, unlike showTopBar, so each animated call plays the slide up
	 * again.
	 */
	void hideTopBar(boolean position){
		if(!position){
			
			mBarShow = false;
			mTopBar.setVisibility(View.GONE);
			mTopBar.clearAnimation();
			
		} else {
			
			mBarShow = false;
			
			// Slides from rest to one bar height above; the bar becomes GONE only in
			// onAnimationEnd, so it keeps its layout space during the slide.
			TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
	        ta.setDuration(ANIMATION_DURATION);
	        ta.setFillAfter(true);
	        mTopBar.setAnimation(ta);

	        ta.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mTopBar.setVisibility(View.GONE);
				}
			});
	        
	        
	        ta.start();
		}
	}
	
	/**
	 * Mirrors hideTopBar in the downward direction: the caption slides one own height below before
	 * going GONE, while the immediate branch hides it and drops its animation.
	 */
	void hideCaption(boolean position){
		if(!position){
			
			mCapShow = false;
			mCaptionView.setVisibility(View.GONE);
			mCaptionView.clearAnimation();
			
		} else {
			
			mCapShow = false;

			TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
	        ta.setDuration(ANIMATION_DURATION);
	        ta.setFillAfter(true);
	        mCaptionView.setAnimation(ta);

	        ta.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					mCaptionView.setVisibility(View.GONE);
				}
			});
	        
	        
	        ta.start();
			
 		}
	}
	
	/**
	 * Both branches show the caption view; the position argument selects animated (true) or
	 * immediate (false) display.
	 */
	void showCaption(boolean position){
		if(!position){
			
			mCapShow = true;
			mCaptionView.clearAnimation();
			mCaptionView.setVisibility(View.VISIBLE);
			
		} else {
			
			mCapShow = true;
			
			// Starts one caption height below its resting place and rises into it.
			TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
	        ta.setDuration(ANIMATION_DURATION);
	        ta.setFillAfter(true);
	        mCaptionView.setAnimation(ta);
	        
	        ta.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mCaptionView.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {}
			});
	        ta.setFillAfter(true);
	        ta.start();
		}
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A null view leaves index, buttons and caption untouched.
        if (view != null) {
        	
            // Update the view state.
            mCurrentImageIndex = position;
            
            // With 5 images, position 4 disables the right arrow and position 0 the left one; a
            // single image disables both.
            if ((mCurrentImageIndex + 1)==mGallery.getCount()) {
				mRightButton.setEnabled(false);
				mRightButton.setAlpha(ALPHA_DISABLED);
		
			} else {
				mRightButton.setEnabled(true);
				mRightButton.setAlpha(ALPHA_FULL);
			}
			if (mCurrentImageIndex==0) {
				mLeftButton.setEnabled(false);
				mLeftButton.setAlpha(ALPHA_DISABLED);
			} else {
				mLeftButton.setEnabled(true);
				mLeftButton.setAlpha(ALPHA_FULL);
			}
			
            // The selected view becomes the gallery's current image and is recentred, and
            // imageChanged is flagged for the gallery's own handling.
            mGallery.mImage = (TouchImageView) view;
            String caption = mCaptionArray[position];
            
        	mGallery.mImage.caption = caption;

            mGallery.mImage.centerImage();
            mGallery.imageChanged = true;
            // The counter is one-based: position 2 of 5 shows 3/5.
            mNumText.setText((position+1)+"/"+mGallery.getCount());
            
            int tmp = getResources().getConfiguration().orientation;
            boolean orientationChanged = (tmp == mOrientation) ? false : true;
            mOrientation = tmp;
            boolean landscape = (mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? true : false;

            // On entering landscape, or on the first selection made in landscape, the bar and
            // caption are hidden at once without animation.
            if(landscape && orientationChanged){
        		hideTopBar(false);
        		hideCaption(false);
            }
            
            if(caption.length() > 0) {
    
            	mCaptionView.setText(caption);
            	mCaptionView.scrollTo(0, 0);
            	// In portrait a hidden caption slides back only while the image is at or below its
            	// minimum scale, so a zoomed image is not covered.
            	if(!mCapShow && ((mGallery.mImage.currentScale <= mGallery.mImage.minScale) && !landscape))
        			showCaption(true);
    				        	
            	if(!mBarShow && !landscape)
            		showTopBar(true);
            	
            	// In landscape the caption returns only alongside a visible bar.
            	if(landscape && mBarShow && !mCapShow)
            		showCaption(true);
            	
            } else {
            	    
            	// An empty caption clears the text and hides the view immediately.
            	mCaptionView.setText("");
    			hideCaption(false);
            }
        }
	}

	public void onNothingSelected(AdapterView<?> parent) {
		// Clears the gallery's current image so no unselected view is treated as current.
		mGallery.mImage = null;		
	}
}
