/*
 * Shows the store's categories as a list and opens the article list for the category the user
 * taps. The rows come from three resource arrays: an order array of indexes, the category names,
 * and the category icons. A tap starts ArticlesListActivity either through the parent
 * StoreActivity's stack or as a child activity for a result. Some result codes from that child
 * close this screen, and sometimes its parent too.
 */
package it.brinotor.newsstand.store;

import it.brinotor.newsstand.library.LibraryActivity;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.resources.R;

import java.util.Vector;

public class CategoriesActivity extends StoreListActivity implements
		AdapterView.OnItemClickListener {
	private final static String TAG = "CATEGORIESACTIVITY";

	private final static int ARTICLE_LIST_REQUEST_CODE = 1;

	private LayoutInflater mInflater;
	private CategoriesAdapter mAdapter;
	private Vector<Category> mCategories = new Vector<Category>();
	
	private TypedArray mCategoriesIcon;
	private String[] mCategoriesNames;
	private TypedArray mCategoriesOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.newsstand_article_layout);
		TextView t = (TextView) findViewById(R.id.titleText);
		if (t != null)
			t.setText(R.string.categories);
		

		Resources resources = getResources();

		mCategoriesIcon = resources
				.obtainTypedArray(R.array.NewsStandCategoriesIcon);
		mCategoriesNames = resources.getStringArray(R.array.newsstand_categories);
		mCategoriesOrder = resources.obtainTypedArray(R.array.NewsStandCategoriesOrder);
		
		
		

		// Each entry in the order array is an index into the names array, so the order array sets
		// both which categories appear and in what order. For example, an order of [3, 0] gives a
		// first row named names[3] with id 3, then names[0] with id 0. A missing integer reads as
		// 0.
		for (int i = 0; i < mCategoriesOrder.length(); i++) {
			Category category =  new Category();
			int id = mCategoriesOrder.getInteger(i, 0);
			category.name = mCategoriesNames[id];
			category.id= id;
			mCategories.add(category);
		}


		// The menu bar of the shared article layout is hidden on this screen.
		findViewById(R.id.newsStandmenuBar).setVisibility(View.GONE);

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAdapter = new CategoriesAdapter();
		getListView().setOnItemClickListener(this);

		getListView().setDivider(
				new ColorDrawable(getResources().getColor(
						R.color.listitem_divider_gray)));
		getListView().setDividerHeight(1);
		// The footer is added before setListAdapter, and the list takes it after the adapter rows.
		getListView().addFooterView(mMoreArticles);
		setListAdapter(mAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

		// getView stores each row's Category as the view tag, so the tag carries the clicked
		// category; a view with a null tag opens nothing.
		Category category = (Category) arg1.getTag();
		if (category != null) {
			Intent intent = new Intent(this.getApplicationContext(),
					ArticlesListActivity.class);
			intent.putExtra("index_type", 2);
			intent.putExtra("index_category_code", category.id);
			intent.putExtra("index_category_name", category.name);
			intent.putExtra("tab_index_extra", 1);
			intent.putExtra("tab_activity_id_extra",
					"ARTICLE_DETAILS_FROM_CATEGORIES");

			// getParent() is null when the activity runs on its own, and the cast then yields
			// null. A parent of another type throws, and the exception is swallowed, so both cases
			// fall back to startActivityForResult below.
			StoreActivity storeActivity = null;
			try {

				storeActivity = (StoreActivity) getParent();

			} catch (ClassCastException cce) {

			}

			if (storeActivity != null)
				storeActivity.pushActivityOn(
						1, "CATEGORY",
						intent);
			else
				startActivityForResult(intent, ARTICLE_LIST_REQUEST_CODE);

			
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from the article list started by this activity are handled, and other
		// result codes are ignored.
		switch (requestCode) {
		case ARTICLE_LIST_REQUEST_CODE:
			switch (resultCode) {
			// Codes 12 and STORE_RESULT_BACKTOMAP set the result on the parent (or on this
			// activity when it has none) and finish it. With no break they fall through, so this
			// activity is finished as well. STORE_RESULT_BACKTOLIB finishes only this activity.
			case 12:
			case LibraryActivity.STORE_RESULT_BACKTOMAP:
				Activity activity = getParent();
				if (activity == null)
					activity = this;
				activity.setResult(resultCode);
				activity.finish();
			case LibraryActivity.STORE_RESULT_BACKTOLIB:
				this.finish();
				break;

			}
			break;
		}
	}

	/**
	 * Feeds mCategories to the list in the order built in onCreate. The item id is simply the row
	 * position.
	 */
	private class CategoriesAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mCategories.size();
		}

		@Override
		public Object getItem(int position) {
			return mCategories.elementAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, and only its text, icon and tag are reset below.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.newsstand_category_item, null);
			}
			TextView nameTv = (TextView) convertView.findViewById(R.id.categoryName);
			ImageView iconIv = (ImageView) convertView.findViewById(R.id.categoryIcon);

			Category category = (Category) getItem(position);

			nameTv.setText(category.name);
			// Icons are looked up by category id. An id at or past the end of the icon array gets a
			// default image instead.
			if (category.id >= mCategoriesIcon.length())
				iconIv.setImageResource(R.drawable.camera_white_);
			else
				iconIv.setImageDrawable(mCategoriesIcon.getDrawable(category.id));
			
			// onItemClick reads this tag to learn which category was tapped.
			convertView.setTag(category);
			
			return convertView;
		}
	}

	/**
	 * One list row: id is the category's index into the names and icon arrays.
	 */
	public static class Category {
		public String name;
		public int id;
		public int no;
	}
}
