/*
 * Hosts a search entry and hands the outcome back to the starting activity as a result code plus
 * an intent. It tries to build a platform SearchView by reflection from the search configuration
 * registered for this component. If that fails before the view is stored, onResume falls back to
 * the system search dialog. A cancel, loss of focus, a hidden keyboard or a tap outside closes the
 * activity. A search or view intent returns SEARCH_RESULT_CODE or VIEW_RESULT_CODE, with its
 * action and data copied.
 */
package it.brinotor.newsstand.store;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SearchActivity extends TranslucentActivity {

	private static final String TAG = SearchActivity.class.getSimpleName();
	/**
	 * Custom result codes, distinct from RESULT_OK and RESULT_CANCELED, so the caller can tell a
	 * view request from a search.
	 */
	protected static final int VIEW_RESULT_CODE = 14;
	protected static final int SEARCH_RESULT_CODE = 28;
	private SearchManager mSearchManager;
	/**
	 * Set once the system search dialog has been opened, so resuming after the dialog does not
	 * open it again.
	 */
	private boolean mSearchStarted;

	private View mSearchView;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setNoTitleFeature();
		super.onCreate(savedInstanceState);		
		mSearchView = null;
		mSearchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
		mSearchStarted = false;	


		mSearchManager.setOnCancelListener(new SearchManager.OnCancelListener() {

			public void onCancel() {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		try {
			// Preferisco non provare ad istanziare direttamente SearchView, nella remota eventualità che vada in errore.
			// In quel caso si può comunque fare ricorso al campo di ricerca di default.
			Class<?> searchViewClass = Class.forName("android.widget.SearchView");
			Class<?> searchableInfoClass = Class.forName("android.app.SearchableInfo");								
			Method setSearchableInfoMethod = searchViewClass.getMethod("setSearchableInfo", searchableInfoClass);
			Method setSubmitButtonEnabledMethod = searchViewClass.getMethod("setSubmitButtonEnabled", boolean.class);
			Method setOnQueryTextFocusChangeListenerMethod = searchViewClass.getMethod("setOnQueryTextFocusChangeListener", View.OnFocusChangeListener.class);
			Method getSearchableInfoMethod = SearchManager.class.
					getMethod("getSearchableInfo", ComponentName.class);
			setTitle(R.string.search);
			setContentView(R.layout.newsstand_searchview);
			View searchView = findViewById(R.id.newsstandSearchView);
			Object searchableInfo = getSearchableInfoMethod.invoke(mSearchManager, getComponentName());				
			setSearchableInfoMethod.invoke(searchView, searchableInfo);
			setSubmitButtonEnabledMethod.invoke(searchView, true);
			setOnQueryTextFocusChangeListenerMethod.invoke(searchView, new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(final View v, final boolean hasFocus) {
					// Losing focus closes the activity without setting a result.
					if (!hasFocus) {
						finish();
					}
				}					
			});
			mSearchView = searchView;													
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()");
		super.onResume();
		// Falls back to the system search dialog only when no SearchView was set up, and only
		// once.
		if (!mSearchStarted && mSearchView == null) {
			mSearchStarted = true;
			onSearchRequested();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Activity parent = getParent();
		// Acts only when the activity is hosted inside a parent. A visible keyboard hides the
		// parent's menu bar, while a hidden keyboard cancels the search and shows the bar again.
		if (parent != null) {
			if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
				parent.findViewById(R.id.menuBar).setVisibility(View.GONE);
			} else {
				setResult(RESULT_CANCELED);
				finish();
				parent.findViewById(R.id.menuBar).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent(): " + intent.getAction());
		// Each branch finishes the activity. The result carries the action, plus the data URI for
		// a view or all the extras, including the query, for a search.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Intent data = new Intent();
			data.setAction(intent.getAction());
			data.setData(intent.getData());
			setResult(VIEW_RESULT_CODE, data);
			finish();
		}
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			Intent data = new Intent();
			data.setAction(Intent.ACTION_SEARCH);
			data.putExtras(extras);
			setResult(SEARCH_RESULT_CODE, data);
			finish();
		}
	}

	/**
	 * Public and taking a View, as an android:onClick layout attribute requires; it finishes
	 * without setting a result.
	 */
	public void closeOnTapOutside(View v) {
		finish();
	}
}
