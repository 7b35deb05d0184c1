/*
 * Shows one article from an NDF file as a column of styled TextViews with an image strip and
 * action buttons. onCreate takes the "ID" extra as the file name. If a parsed article is already
 * held, it renders it at once; otherwise a worker thread parses the file and messages a Handler,
 * which calls load() on the main thread and closes the progress dialog. The parsed article, fonts,
 * font size and top-bar flag are static, so they outlive a single activity instance; finish()
 * clears the article and the flag. Toolbar clicks, the inflated bottom buttons and the action
 * sheet all lead into the same private rate, email, magazine and PDF methods.
 */
package it.brinotor.newsstand.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.NavActivity;
import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.AccountRequests.LoginResultListenerInterface;
import it.brinotor.common.Utils;
import it.brinotor.newsstand.lib.NDFFormattedText;
import it.brinotor.newsstand.lib.NDFImage;
import it.brinotor.newsstand.lib.NDFObject;
import it.brinotor.newsstand.lib.NewsStandLib;
import it.brinotor.resources.R;
import it.brinotor.widgets.handset.ActionSheet;
import it.brinotor.widgets.handset.ActionSheet.Action;
import it.brinotor.widgets.handset.ActionSheet.BaseAction;
import it.brinotor.widgets.handset.ActionSheet.OnActionClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class NewsreaderActivity extends NavActivity implements OnClickListener {

	static final int ANIMATION_DURATION = 300;
	/**
	 * Last non-zero measured height of the top bar; the scroller grows or shrinks by this amount
	 * when the bar is hidden or shown.
	 */
	private static int mTopBarHeight;
	/**
	 * Static so a new instance can see it; onResume hides the bar again with zero duration when
	 * this is set.
	 */
	static boolean mTopbarIsHidden = false;

	private ImageButton mModTextButton;
	private QuickAction mPopUp;
	/**
	 * Boxed so that null means "not set yet"; onCreate sets it to 0 only in that case.
	 */
	static Integer mFontPos;
	/**
	 * These sizes are pixels, because load() applies them with COMPLEX_UNIT_PX; at the default, a
	 * title row is 24 + 10 = 34 px.
	 */
	public final static float DEFAULT_FONT_SIZE = 24;
	public final static float MIN_FONT_SIZE = 12;
	public final static float MAX_FONT_SIZE = 60;
	public final static float INCR = 4;
	private final static String TAG = "NewsreaderActivity";
	private ImageButton mPdfButton;
	private HorizontalListView mGallery;

	private String[] mCaptionsArray;
	private ArrayList<String> mNdfImagesList;

	/**
	 * Written by the worker thread and read on the main thread once the handler message arrives;
	 * null means nothing is parsed yet.
	 */
	private static NDFObject mNdfObject;
	private LinearLayout mScrollView;

	private int mOrientation;

	private String mFileName;
	private String mMagazine;

	private static Typeface mCurrentFont;
	private static Typeface mCurrentBoldFont;

	private ProgressDialog mProgressDialog;

	private Intent emailIntent;
	
	private UpdateNdfObject updateNdfObject;

	/**
	 * Boxed, so getFontSize() unboxes it and throws if it is called before onCreate has set the
	 * default.
	 */
	private static Float mFontSize;
	private AccountRequests accountRequests;
	/**
	 * Stays -1 when the intent has no "ID" extra, and openPdf then does nothing.
	 */
	private long ndfId = -1L;

	public LinearLayout getScrollView() {
		return mScrollView;
	}

	/**
	 * Built on the thread that creates the activity, so handleMessage runs there; every message,
	 * whatever its content, triggers a full load().
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			load();
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
		}
	};
	
	/**
	 * Parses <articlesPath>/<id>.ndf off the UI thread and then signals the handler; a null parse
	 * result makes load() return at once, but the dialog is still dismissed.
	 */
	private class UpdateNdfObject extends Thread {
		@Override
		public void run() {
			super.run();
			NewsStandLib mNewsStandLib = new NewsStandLib();
			mNdfObject = mNewsStandLib.openNDf(ApplicationCommonPaths.articlesPath + "/" + mFileName + ".ndf", mFileName);
			handler.sendEmptyMessage(0);
		}
	};

	/**
	 * Appends one TextView per article row to mScrollView, then the image strip adapter, then the
	 * bottom button block; it never clears the container, so it expects mScrollView to be empty.
	 */
	private void load() {
		float size;
		int type;
		if (mNdfObject == null)
			return;

		Vector<NDFFormattedText> rows = mNdfObject.getRows();
		for( int i = 0; i < rows.size(); i++ ) {
			// A row type outside 0–6 matches no case, so it keeps size 0 and gets no typeface.
			size = 0;
			TextView view = new TextView(this);
			LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			NDFFormattedText txt = rows.elementAt(i);
			view.setAutoLinkMask(Linkify.ALL);
			view.setTextColor(Color.BLACK);
			view.setHighlightColor(Color.BLACK);
			view.setBackgroundColor(Color.argb(0, 0, 0, 0));
			String text = txt.getRow();
			type = txt.getType();
			// The boxed row type is stored as the view's tag, e.g. Integer 5 for a paragraph.
			view.setTag(Integer.valueOf(type));
			switch (type) {
			// Title
			case 0:
				// Titles are 10 px larger than body text, e.g. 24 → 34 at the default size.
				size = getFontSize() + 10;
				view.setTypeface(NewsreaderActivity.getCurrentBoldFont());
				break;

			// Subtitle
			case 1:
				size = getFontSize();
				view.setTypeface(NewsreaderActivity.getCurrentFont());
				break;

			// Metadata
			case 2:
				size = getFontSize();
				view.setTypeface(NewsreaderActivity.getCurrentFont());
				break;

			// Abstract
			case 3:
				size = getFontSize();
				view.setTypeface(NewsreaderActivity.getCurrentBoldFont());
				break;

			// Hyperlink
			case 4:
				size = getFontSize();
				SpannableString s = new SpannableString(text);
				s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
				text = s.toString();
				view.setTypeface(NewsreaderActivity.getCurrentFont());
				break;

			// Paragraph
			case 5:
				size = getFontSize();
				view.setTypeface(NewsreaderActivity.getCurrentFont());
				break;

			// Image
			case 6:
				size = getFontSize();
				// Image rows keep their TextView but show no text; the images themselves appear in
				// the gallery strip.
				text = "";
				view.setTypeface(NewsreaderActivity.getCurrentFont());
				break;
			}
			
			// Only the exact upper-case "<BR>" marker is removed; other casings stay in the text.
			text = text.replace("<BR>", "");
			
			view.setText(text);
			// The size is read when the view is built, so a later setFontSize() does not change
			// rows already added.
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			mScrollView.addView(view);
		}

		mNdfImagesList = new ArrayList<String>();
		Vector<NDFImage> images = mNdfObject.getImages();
		mCaptionsArray = new String[images.size()];
		for( int i = 0; i < images.size(); i++ ) {
			mNdfImagesList.add(i, mFileName + "/toExp/" + images.get(i).getImage());
			mCaptionsArray[i] = images.get(i).getDidascalia();
		}
		mGallery.setAdapter(new NDFThumbsAdapter(this, mNdfImagesList));
		mGallery.setVisibility(View.VISIBLE);
		mGallery.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Passes the tapped position together with the full image and caption arrays, so
				// GalleryActivity can start at that image and page through the rest.
				Intent intent = new Intent(NewsreaderActivity.this, GalleryActivity.class);
   				intent.putExtra("INDEX", position);
   				String[] mImagesArray = new String[mNdfImagesList.size()];
   				mNdfImagesList.toArray(mImagesArray);
   				intent.putExtra("IMAGES", mImagesArray);
   				intent.putExtra("CAPTIONS", mCaptionsArray);
				startActivity(intent);
			}
		});
		
		// Inflated without a parent, then attached with its own centred, full-width params after
		// the last text row.
		ViewGroup buttons = (ViewGroup) getLayoutInflater().inflate(R.layout.newsreader_buttons, null);
		Utils.setViewOnClickListener(buttons, R.id.rateReviewButton, this);
		Utils.setViewOnClickListener((Activity)this, R.id.rateReviewButtonTitle, this);
		Utils.setViewOnClickListener(buttons, R.id.tellAFriendButton, this);
		Utils.setViewOnClickListener((Activity)this, R.id.tellAFriendButtonTitle, this);
		Utils.setViewOnClickListener(buttons, R.id.goToMagazineButton, this);
		Utils.setViewOnClickListener((Activity)this, R.id.goToMagazineButtonTitle, this);
		LayoutParams buttonParams = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
		mScrollView.addView(buttons, buttonParams);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window is full screen, so the top bar is the only chrome the reader hides and shows.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.loading));
		}

		mOrientation = getResources().getConfiguration().orientation;
		setContentView(R.layout.newsreader);
		mGallery = (HorizontalListView)findViewById(R.id.gallery);
		mGallery.setSpacing(getResources().getDimensionPixelSize(R.dimen.newsreader_gallery_spacing));

        // The numeric ID becomes the file name as a decimal string, e.g. 1234 → "1234", read from
        // "1234.ndf".
        ndfId = getIntent().getLongExtra("ID", -1);
        mFileName =  String.valueOf(ndfId);

		// The static font settings are set only once per process, so later instances keep whatever
		// size and fonts were set before.
		if (mFontSize == null)
			setFontSize(DEFAULT_FONT_SIZE);

		if (mFontPos == null)
			mFontPos = 0;

		if (getCurrentFont() == null)
			setCurrentFont(Typeface.createFromAsset(getAssets(),
					getString(R.string.fontfile_arial)));

		if (getCurrentBoldFont() == null)
			setCurrentBoldFont(Typeface.createFromAsset(getAssets(),
					getString(R.string.fontfile_arial_bold)));

		mPdfButton = (ImageButton) NewsreaderActivity.this
				.findViewById(R.id.pdf_button);
		// The resource id is replaced by OPENPDF so that the onClick switch sends this button to
		// openPdf.
		mPdfButton.setId(OPENPDF);
		mPdfButton.setOnClickListener(this);

		mModTextButton = (ImageButton) NewsreaderActivity.this
				.findViewById(R.id.mod_text_button);
		mPopUp = new QuickAction(mModTextButton);
		mModTextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPopUp.show();
			}
		});

		mScrollView = (LinearLayout) findViewById(R.id.scrolltext);

		// A cached article, such as one kept across a recreation, is drawn at once; otherwise the
		// dialog is shown, unless the activity is finishing, and parsing starts.
		if (mNdfObject != null)
			load();
		else {
			if (mProgressDialog != null) {
				if (!mProgressDialog.isShowing() && !isFinishing()) {
					mProgressDialog.show();
				}
			}
			updateNdfObject = new UpdateNdfObject();
			updateNdfObject.start();
		}
		
        // An AccountRequests object exists only while the account is not fully set up;
        // startRateActivity treats null as "may rate at once".
        if (!canGoFurther()) {
        	accountRequests = new AccountRequests(this, TAG);
        	accountRequests.setResultListener(new LoginResultListenerInterface() {
				@Override
				public void getLoginResult(int result) {
					Log.i(TAG, "QuickInfoActivity getLoginResult " + result);
				}
			});
        }
        
		Utils.setViewOnClickListener((Activity)this, R.id.backToLibrary, this);
		
		ImageButton mShareButton = (ImageButton) findViewById(R.id.shareButton);
		// On devices Utils.isNexus7 matches, the share button is hidden, but the click listener is
		// still set on it.
		if (mShareButton != null && Utils.isNexus7(this))
			mShareButton.setVisibility(View.GONE);
		
		Utils.setViewOnClickListener((Activity)this, R.id.shareButton, this);
	}

	/**
	 * Shows the strip again after a configuration change, but only if the adapter holds items.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mOrientation = newConfig.orientation;
		if (mGallery.getCount() > 0)
			mGallery.setVisibility(View.VISIBLE);
	}

	/**
	 * True only when the user is registered, the email is confirmed and a nickname is set.
	 */
	private boolean canGoFurther() {
    	// getNickname() never returns null ("" when unset).
    	if (AccountRequests.isUserRegistered() && AccountConstants.getEmailConfirmed() == true && !AccountConstants.getNickname().equals("")) {
    		return true;
    	}
    	return false;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		mMagazine = getIntent().getStringExtra("magazine");
		// Started here and stopped in onPause, so account requests run only while the activity is
		// in the foreground.
		if (accountRequests != null)
            accountRequests.startRequestsThread();
		mOrientation = getResources().getConfiguration().orientation;
		if (mGallery.getCount() == 0)
			mGallery.setVisibility(View.GONE);
		else
			mGallery.setVisibility(View.VISIBLE);
		// A duration of 0 hides the bar with no visible animation when the screen returns.
		if (mTopbarIsHidden == true) {
			hideTopBar(0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
        if (accountRequests != null)
            accountRequests.stopRequestsThread();
	}

	/**
	 * The static article and the hidden-bar flag are cleared, so the next article opened is parsed
	 * fresh and starts with the bar visible.
	 */
	public void finish() {
		super.finish();
		mNdfObject = null;
		mTopbarIsHidden = false;
	}

	public static void setCurrentFont(Typeface font) {
		mCurrentFont = font;
	}

	public static Typeface getCurrentFont() {
		return mCurrentFont;
	}

	public static void setCurrentBoldFont(Typeface font) {
		mCurrentBoldFont = font;
	}

	public static Typeface getCurrentBoldFont() {
		return mCurrentBoldFont;
	}

	/**
	 * Static and shared by all instances; it only affects rows that load() builds afterwards.
	 */
	public static void setFontSize(float size) {
		mFontSize = size;
	}

	public static float getFontSize() {
		return mFontSize;
	}

	/**
	 * Ids for the action sheet items and the PDF button; OPENPDF must not equal any R.id handled
	 * in onClick.
	 */
	private static final int RATE = 100;
	private static final int SEND = 200;
	private static final int GOTO = 300;
	private static final int EMAIL_SENT = 0;
	private static final int OPENPDF = 400;

	/**
	 * With no AccountRequests, it opens RateAndReviewActivity directly. Otherwise, a registered
	 * user who is ready is let through, a confirmed user with an empty nickname gets the update
	 * dialog, any other registered user is logged in again, and an unregistered user gets the
	 * account dialog. It then installs a listener that opens the rating screen after a successful
	 * login (result 0), if the account is then ready.
	 */
	private void startRateActivity() {
		if (accountRequests == null) {
			Bundle b = new Bundle();
			b.putLong("ID", ndfId);
			Intent myIntent = new Intent(this, RateAndReviewActivity.class);
			myIntent.putExtras(b);
			startActivity(myIntent);	
		} else {
			if (AccountRequests.isUserRegistered()) {
				if (AccountConstants.getEmailConfirmed() == true && !AccountConstants.getNickname().equals("")) {
					Bundle b = new Bundle();
					b.putLong("ID", ndfId);
					Intent myIntent = new Intent(this, RateAndReviewActivity.class);
					myIntent.putExtras(b);
					startActivity(myIntent);
				} else if (AccountConstants.getEmailConfirmed() == true && AccountConstants.getNickname() != null && AccountConstants.getNickname().equals("")) {
					accountRequests.showUpdateDialog(AccountConstants.getId());
				} else {
					accountRequests.doLoginSync(AccountConstants.getUsername(), AccountConstants.getPassword(), true);
				}
				
			} else {
				accountRequests.showBrinotorAccountDialog();
			}
			accountRequests.setResultListener(new LoginResultListenerInterface() {
				@Override
				public void getLoginResult(final int result) {
					Log.e(TAG, " " + result);
					if (result == 0) {
						if (AccountConstants.getEmailConfirmed() == true && !AccountConstants.getNickname().equals("")) {
							final Bundle b = new Bundle();
							b.putLong("ID", ndfId);
							final Intent i = new Intent(NewsreaderActivity.this, RateAndReviewActivity.class);
							i.putExtras(b);
							// The start is posted through a Handler rather than called directly
							// from the login callback.
							Handler h = new Handler();
							h.post(new Runnable() {
								public void run() {
									startActivity(i);
								}
							});
						}
					} else if (AccountConstants.getEmailConfirmed() == true && AccountConstants.getNickname() != null && AccountConstants.getNickname().equals("")) {
						accountRequests.showUpdateDialog(AccountConstants.getId());
					}
				}
			});
		}
	}

	/**
	 * Sends the title as the subject and a formatted body naming the title and author; a missing
	 * title or author is replaced by a single space, and the recipient list is left empty for the
	 * user to fill in.
	 */
	private void sendArticleByEmail() {
		if (mNdfObject == null)
			return;
		String title = mNdfObject.getTitle();
		if (title == null)
			title = " ";
		String author = mNdfObject.getAuthor();
		if (author == null)
			author = " ";
		String magazine = mMagazine;
		String text = getString(R.string.article_email_body, title,
				author);
		emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		emailIntent.setType("text/plain");
		startActivityForResult(emailIntent, 0);
	}

	private void goToMagazine() {
		String url = mNdfObject != null ? mNdfObject.getLink() : null;
		if (url == null || url.equals(""))
			url = "http://www.chart-publisher.example";

		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://".concat(url);

		Intent newsIntent = new Intent(Intent.ACTION_VIEW);
		newsIntent.setData(Uri.parse(url));
		startActivity(newsIntent);
	}

	/**
	 * Looks for the PDF at <articlesPath>/<id>/toExp/<pdfPath>; if the file does not exist, it
	 * logs and returns without showing anything to the user.
	 */
	private void openPdf() {
		if (ndfId != -1) {
			String id = String.valueOf(ndfId);
			String name = "";
			if (mNdfObject != null) {
				name = mNdfObject.getPdfPath();
			}
			File src = new File(ApplicationCommonPaths.articlesPath, id
					.concat("/toExp/" + name));
			Log.i(TAG, " " + src);
			if (!src.exists()) {
				Log.e(TAG,
						"cannot find the file.. exit");
				return;
			}
			Uri path = Uri.fromFile(src);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");

			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(NewsreaderActivity.this)
						.create();
				alertDialog.setTitle(R.string.error);
				alertDialog
						.setMessage(getString(R.string.no_pdf_viewer));
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
						getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(
										android.content.Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=com.adobe.reader"));
								startActivity(intent);
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
						getString(R.string.cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				if (!isFinishing())
					alertDialog.show();
			}
		}
	}

	/**
	 * The title text and the icon of each bottom button share a case, so tapping either one does
	 * the same thing.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		Log.i(TAG, "onClick " + id);
		switch (id) {
		case R.id.backToLibrary:
			finish();
			break;
		case OPENPDF:
			openPdf();
			break;
		case R.id.rateReviewButtonTitle:
		case R.id.rateReviewButton:
			startRateActivity();
			break;
		case R.id.tellAFriendButtonTitle:
		case R.id.tellAFriendButton:
			sendArticleByEmail();
			break;
		case R.id.goToMagazineButtonTitle:
		case R.id.goToMagazineButton:
			goToMagazine();
			break;
		case R.id.shareButton:
			showShareOptions();
			break;
		}
	}

	/**
	 * Offers the same three actions as the bottom buttons in a full-screen action sheet, matched
	 * by the RATE, SEND and GOTO ids.
	 */
	private void showShareOptions() {
		Action actionRate = new Action(RATE, getString(R.string.button_rate));
		Action actionSend = new Action(SEND, getString(R.string.button_tell));
		Action actionMagazine = new Action(GOTO, getString(R.string.button_mag));
		Action[] actionItems = { actionRate, actionSend, actionMagazine };

		ActionSheet actions = new ActionSheet(this, actionItems, true);

		actions.setActionListener(new OnActionClickListener() {

			@Override
			public void onClick(BaseAction action) {
				int id = action.getId();
				switch (id) {
				case RATE:
					startRateActivity();
					break;
				case SEND:
					sendArticleByEmail();
					break;
				case GOTO:
					goToMagazine();
					break;
				}
			}
		});
		actions.showFullScreen();
	}

	/**
	 * The argument is the animation length in milliseconds. The scroller slides up by its own top
	 * offset while the bar slides up by its own height and fades out. When the animation starts,
	 * the scroller is laid out taller by mTopBarHeight to fill the freed space; when it ends, the
	 * bar is set to GONE.
	 */
	public void hideTopBar(int animation) {

		final ViewGroup topBar = (ViewGroup) findViewById(R.id.topbar);
		final TouchView scroller = (TouchView) findViewById(R.id.scroll);

		mTopbarIsHidden = true;

		// A bar that is GONE measures 0, so only a positive height replaces the stored value, e.g.
		// a previously stored 80 is kept.
		if (topBar.getHeight() > 0)
			mTopBarHeight = topBar.getHeight();

		final TranslateAnimation topbarTranslateAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -scroller.getTop());

		topbarTranslateAnimation.setDuration(animation);
		scroller.setAnimation(topbarTranslateAnimation);
		topbarTranslateAnimation.start();

		final TranslateAnimation contentTranslateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);

		contentTranslateAnimation.setDuration(animation);
		topBar.setAnimation(contentTranslateAnimation);
		contentTranslateAnimation.start();

		final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(animation);
		topBar.setAnimation(alphaAnimation);
		alphaAnimation.start();

		scroller.invalidate();
		topBar.invalidate();
		mGallery.invalidate();

		topbarTranslateAnimation
				.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						scroller.layout(scroller.getLeft(),
								scroller.getTop(), scroller.getRight(),
								scroller.getBottom() + mTopBarHeight);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						topBar.clearAnimation();
						scroller.clearAnimation();
						topBar.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Reverses hideTopBar: the scroller slides down by the bar height while the bar slides in and
	 * fades from 0 to 1. When the animation ends, the scroller's bottom is pulled back by
	 * mTopBarHeight and the bar is made visible.
	 */
	public void showTopBar(int animation) {
		final ViewGroup topBar = (ViewGroup) findViewById(R.id.topbar);
		final TouchView scroller = (TouchView) findViewById(R.id.scroll);

		mTopbarIsHidden = false;

		if (topBar.getHeight() > 0)
			mTopBarHeight = topBar.getHeight();

		final TranslateAnimation topbarTranslateAnimation = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, scroller.getTop(), Animation.ABSOLUTE, scroller.getTop()
						+ mTopBarHeight);

		topbarTranslateAnimation.setDuration(animation);
		scroller.setAnimation(topbarTranslateAnimation);
		topbarTranslateAnimation.start();

		final TranslateAnimation contentTranslateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);

		contentTranslateAnimation.setDuration(animation);
		topBar.setAnimation(contentTranslateAnimation);
		contentTranslateAnimation.start();

		final AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(animation);
		topBar.setAnimation(alphaAnimation);
		alphaAnimation.start();

		scroller.invalidate();
		topBar.invalidate();
		mGallery.invalidate();

		topbarTranslateAnimation
				.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						scroller.layout(
								scroller.getLeft(),
								scroller.getTop(),
								scroller.getRight(),
								scroller.getBottom()
										- mTopBarHeight);
						topBar.setVisibility(View.VISIBLE);
						topBar.clearAnimation();
						scroller.clearAnimation();
					}
				});
	}

}
