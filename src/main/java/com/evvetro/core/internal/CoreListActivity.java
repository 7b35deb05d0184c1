/*
 * Gives a CoreActivity the behaviour of a list screen. Whenever content is set, onContentChanged
 * finds the list view, attaches the empty view and the click forwarder, and puts the stored
 * adapter back. getListView, setListAdapter and onRestoreInstanceState first call ensureList,
 * which sets a bare list as the content when none was found. That setContentView call re-enters
 * onContentChanged, which fills mList.
 */
package com.evvetro.core.internal;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A {@link CoreActivity} that hosts a list the way android.app.ListActivity does: the content
 * must hold a ListView with the id android.R.id.list (and may hold an android.R.id.empty view);
 * without content, the first getListView or setListAdapter call makes a plain ListView the
 * content. Item clicks arrive at {@link #onListItemClick}.
 */
public abstract class CoreListActivity extends CoreActivity
{
	/**
	 * Assigned only in onContentChanged, so it stays null until some content has been set.
	 */
	private ListView mList;
	/**
	 * Kept apart from the list so a later content view can be given the same adapter.
	 */
	private ListAdapter mAdapter;

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// The cast holds because this listener is only ever set on mList.
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	/**
	 * Called when an item of the list is clicked, unless a subclass set its own item click
	 * listener on the list.
	 */
	@SuppressWarnings("unused")
	protected void onListItemClick(ListView l, View v, int position, long id) {}

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		View emptyView = findViewById(android.R.id.empty);
		// Looked up again on every content change, since a new layout brings a new list view.
		mList = (ListView) findViewById(android.R.id.list);
		if (mList == null)
			throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
		if (emptyView != null)
			mList.setEmptyView(emptyView);
		mList.setOnItemClickListener(mOnClickListener);
		// A new content view gets the adapter already set on the old one.
		if (mAdapter != null)
			mList.setAdapter(mAdapter);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		// The list must exist before the superclass restores view state; otherwise the list's
		// saved state has no view to go to.
		ensureList();
		super.onRestoreInstanceState(state);
	}

	public void setListAdapter(ListAdapter adapter)
	{
		// Locks on the activity so that storing the adapter and setting it on the list happen as
		// one step for concurrent callers.
		synchronized (this)
		{
			ensureList();
			mAdapter = adapter;
			mList.setAdapter(adapter);
		}
	}

	public ListView getListView()
	{
		ensureList();
		return mList;
	}

	private void ensureList()
	{
		if (mList != null)
			return;
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		// setContentView calls onContentChanged, which assigns mList to this new list; ensureList
		// relies on that and never assigns it itself.
		setContentView(list);
	}
}
