/*
 * Lists the stored language settings as checkable rows and lets the user choose which are active.
 * At load time it keeps copies of each language's active flag. When Done is pressed it saves and
 * reloads the settings and compares them with those copies. If any flag differs, it clears the
 * bound StoreService's cached index page and returns RESULT_OK; otherwise it returns
 * RESULT_CANCELED. When one language or fewer is stored, the list is fetched on a
 * GetLanguagesThread using a token, and onCompleted rebuilds both lists. A counter of checked rows
 * keeps Done disabled while none is checked. The service is bound in onResume and unbound in
 * onPause.
 */
package it.brinotor.newsstand.store;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.List;
import java.util.Vector;

public class Languages extends TranslucentListActivity implements
		View.OnClickListener, GetLanguagesThread.GetLanguagesListener {
	private static final String TAG = "Languages";
	LayoutInflater mInflater;

	private Button doneBtn;
	/**
	 * languages is the list the adapter shows, and clicks edit it in place. tmplanguages holds
	 * separate copies of the starting states, used by Done to detect a change.
	 */
	private Vector<StoreService.LanguageSetting> languages, tmplanguages;
	private LanguagesAdapter adapter;
	private ListView mListView;
	private Handler mhandler;
	private GetLanguagesThread languagesThread;
	private String mToken;
	private StoreService mStoreService;
	private StoreServiceConnection mConnection;

	private class ViewHolder {
		CheckedTextView languageTitle;
	}

	private class LanguagesAdapter extends
			ArrayAdapter<StoreService.LanguageSetting> {

		public LanguagesAdapter(Context context,
				List<StoreService.LanguageSetting> objects) {
			super(context, R.layout.newsstand_languages_cell,
					objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflation and the view lookup happen once per new row. Recycled rows get their
			// ViewHolder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.newsstand_languages_cell, null);
				holder = new ViewHolder();
				holder.languageTitle = (CheckedTextView) convertView
						.findViewById(R.id.languagesTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			StoreService.LanguageSetting currentLanguage = getItem(position);

			holder.languageTitle.setText(currentLanguage.getName());
			holder.languageTitle.setChecked(currentLanguage.isActive());

			return convertView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		setContentView(R.layout.languages_layout);

		TitleBarHandler titleBarHandler = TitleBarHandler.createHandler(this);

		if (titleBarHandler != null) {
			titleBarHandler.setTitle(getString(R.string.newsstandlanguages));
			// This Done listener runs the same save, compare and finish steps as the
			// titleLeftButton case in onClick.
			doneBtn = titleBarHandler.setLeftButton(R.string.done,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							saveLanguages();
							// The settings are read back after saving, so the comparison uses what
							// was actually stored.
							languages = StoreUtils.loadLanguageSettings(Languages.this);
							boolean changed = false;
							int size = languages.size();
							// The two lists are compared index by index. For example, if index 1
							// started active and is now inactive, changed becomes true and the
							// loop stops at the first difference.
							for (int i = 0; i < size; i++) {
								boolean tmpActive = tmplanguages.get(i)
										.isActive();
								boolean active = languages.get(i).isActive();

								// if changed then break and set changed to
								// true: changed language
								if (tmpActive != active) {
									changed = true;
									break;
								}

							}

							if (changed) {
								// clear all cache
								mStoreService.clearCachedIndexPage();
								setResult(RESULT_OK);
							} else
								setResult(RESULT_CANCELED);

							finish();
						}
					});
			titleBarHandler.closeHandler();
		}

		languages = new Vector<StoreService.LanguageSetting>();
		languages = StoreUtils.loadLanguageSettings(Languages.this);

		
		tmplanguages = new Vector<StoreService.LanguageSetting>();
		// New LanguageSetting objects are built so that setActive on the adapter's items leaves
		// this snapshot unchanged.
		if (languages != null) {
			int size = languages.size();
			for (int i = 0; i < size; i++) {
				StoreService.LanguageSetting tmp = languages.get(i);
				
				StoreService.LanguageSetting deepLang = new StoreService.LanguageSetting(tmp.getId(), tmp.getName(), tmp.isActive());
				tmplanguages.add(deepLang);
			}
		}

		adapter = new LanguagesAdapter(this, languages);
		mListView = getListView();
		mListView.setItemsCanFocus(false);
		mListView.setAdapter(adapter);
		mhandler = new Handler();
		// With more than one stored language, the list is shown at once. Otherwise the progress
		// bar stays up until onCompleted, after the fetch started in onResume.
		if (languages.size() > 1)
			showResults();
		// The counter starts from the stored active flags. onListItemClick and onCompleted then
		// keep it in step with the checked rows.
		for(StoreService.LanguageSetting lang : languages)
			if(lang.isActive())
				mLangsSelected ++;
		
		checkEnabledLanguages();
	}

	private int mLangsSelected = 0;
	/**
	 * This only acts when the title bar supplied a Done button. With zero languages checked the
	 * button is disabled and faded; with one or more it is restored.
	 */
	private void checkEnabledLanguages() {
		if(doneBtn!=null)
		if(mLangsSelected < 1){
			doneBtn.setEnabled(false);
			Drawable backgroundD = getResources().getDrawable(R.drawable.titlebar_action_button_blue);
			backgroundD.setAlpha(100);
			doneBtn.setBackgroundDrawable(backgroundD);
			doneBtn.setTextColor(Color.parseColor("#AAFFFFFF"));
		}
		else{
			doneBtn.setEnabled(true);
			doneBtn.setBackgroundResource(R.drawable.titlebar_action_button);
			doneBtn.setTextColor(Color.WHITE);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new connection is bound on each resume, and onPause unbinds it. mStoreService stays
		// null until onServiceConnected runs.
		mConnection = new StoreServiceConnection();
		if (!getApplicationContext().bindService(
				new Intent(this, StoreService.class), mConnection,
				Context.BIND_AUTO_CREATE))
			Log.e(TAG, "Error binding StoreService");

		// The fetch runs only when one language or fewer is stored. If no token is cached, one is
		// refreshed first. On a refresh error nothing is started, and the progress bar stays.
		if (languages == null || languages.size() <= 1) {
			mToken = GetToken.GETTOKENINSTANCE.getToken();
			if (mToken != null)
				startThread();
			else {
				GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {

					@Override
					public void onGetTokenSucceed() {
						mToken = GetToken.GETTOKENINSTANCE.getToken();
						Log.i(TAG, "onGetTokenSucceed.. " + mToken);
						startThread();

					}

					@Override
					public void onGetTokenError() {
					}
				});

			}
		}

	}

	private void startThread() {
		// At most one fetch thread exists at a time. onPause interrupts it and clears the field,
		// so a later resume can start a new one.
		if (languagesThread == null) {
			languagesThread = new GetLanguagesThread(this, mhandler, mToken,
					this);
			languagesThread.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {

			Log.i(TAG, "StoreService unbound");
			getApplicationContext().unbindService(mConnection);
		} catch (IllegalArgumentException iae) {
			Log.w(TAG, "Error unbinding StoreService");
		}

		if (languagesThread != null) {
			languagesThread.interrupt();
			languagesThread = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The row view is the CheckedTextView itself. Its toggled state is copied into the model
		// item, and the counter moves by one. For example, two checked rows with one unchecked
		// give 1, and unchecking the last gives 0, which disables Done.
		CheckedTextView checkedTV = ((CheckedTextView) v);
		checkedTV.toggle();
		adapter.getItem(position).setActive(checkedTV.isChecked());
		if(checkedTV.isChecked())
			mLangsSelected ++;
		else
			mLangsSelected --;
		
		checkEnabledLanguages();
	}

	private boolean saveLanguages() {
		return StoreUtils.saveLanguageSettings(Languages.this, languages, true);

	}

	@Override
	public void onClick(View v) {
		// The titleLeftButton case repeats the title-bar Done listener.
		switch (v.getId()) {
		case R.id.titleLeftButton: //done
		
			saveLanguages();
			languages = StoreUtils.loadLanguageSettings(Languages.this);
			boolean changed = false;
			int size = languages.size();
			for (int i = 0; i < size; i++) {
				boolean tmpActive = tmplanguages.get(i).isActive();
				boolean active = languages.get(i).isActive();

				// if changed then break and set changed to
				// true: changed language
				if (tmpActive != active) {
					changed = true;
					break;
				}

			}

			if (changed) {
				// clear all cache
				mStoreService.clearCachedIndexPage();
				
				setResult(RESULT_OK);
			} else
				setResult(RESULT_CANCELED);

			finish();

			break;
		}
	}

	private void showResults() {
		// The UI change is posted to mhandler, which was created on the thread that ran onCreate,
		// so callers from other threads can use it.
		mhandler.post(new Runnable() {

			@Override
			public void run() {
				ProgressBar pb = (ProgressBar) findViewById(R.id.languagesPB);
				if (pb != null)
					pb.setVisibility(View.GONE);

				if (mListView != null)
					mListView.setVisibility(View.VISIBLE);
			}

		});

	}

	private void showError() {
		mhandler.post(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						Languages.this).setMessage(getString(R.string.error));

				// No dialog is shown once the activity is finishing.
				if (!isFinishing()) {
					dialog.show();
				}

			}

		});
	}

	@Override
	public void onHttpError(int errorCode, String message) {
		showError();

	}

	@Override
	public void onException(Exception exception) {
		showError();
	}

	@Override
	public void onCompleted(final Vector<StoreService.LanguageSetting> json) {
		Log.e(TAG, "json " + json);
		// The list the adapter wraps is reloaded from the settings just saved (they include "all"),
		// so Done compares lists of the same length.
		mhandler.post(new Runnable() {

			@Override
			public void run() {
				languages.clear();
				languages.addAll(StoreUtils.loadLanguageSettings(Languages.this));
				tmplanguages.clear();
				mLangsSelected = 0;
				for (StoreService.LanguageSetting lang : languages) {
					tmplanguages.add(new StoreService.LanguageSetting(lang.getId(), lang.getName(), lang.isActive()));
					if (lang.isActive())
						mLangsSelected ++;
				}
				adapter.notifyDataSetChanged();
				checkEnabledLanguages();
			}

		});
		// The list is shown after the reload above has been queued on the same handler.
		showResults();

	}

	@Override
	public void onCompleted(String json) {

	}

	private class StoreServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "StoreService bound");
			// The binder is assumed to be StoreService's own StoreServiceBinder, which gives
			// direct access to the service object.
			mStoreService = ((StoreService.StoreServiceBinder) service)
					.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i(TAG, "Service disconnected");
			mStoreService = null;
		}
	}

}
