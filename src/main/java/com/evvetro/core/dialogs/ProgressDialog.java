/*
 * Shows a full-screen progress overlay for two stacks of pending work, network requests and custom
 * tasks, each kept as parallel id and text lists. Start calls push an entry and display it; clear
 * calls drop entries by id, then showIfNeeded picks the newest custom entry, else the newest
 * request entry, else hides the overlay. The lists and display fields are annotated so saveState
 * can bundle them and the constructor can restore them after recreation.
 */
package com.evvetro.core.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.network.NetworkRequest;
import com.evvetro.core.utilities.InjectionUtils;

import it.brinotor.resources.R;

import java.util.ArrayList;

public class ProgressDialog {
	@InjectionUtils.InjectState
	private ArrayList<Integer> ids = new ArrayList<Integer>();
	@InjectionUtils.InjectState
	private ArrayList<Integer> customIDs = new ArrayList<Integer>();
	@InjectionUtils.InjectState
	private ArrayList<String> texts = new ArrayList<String>();
	@InjectionUtils.InjectState
	private ArrayList<String> customTexts = new ArrayList<String>();

	@InjectionUtils.InjectView
	protected TextView tvProgressMessage;
	protected View view;

	@InjectionUtils.InjectState
	private int id;
	@InjectionUtils.InjectState
	private boolean showing;
	@InjectionUtils.InjectState
	private boolean custom;
	@InjectionUtils.InjectState
	private String title;

	/**
	 * Restores saved fields before inflating, then adds the overlay to the activity content area
	 * hidden, so showIfNeeded can reveal it again when the restored lists are non-empty.
	 */
	public ProgressDialog(CoreActivity act, Bundle state) {
		InjectionUtils.injectStateVars(this, state);
		view = LayoutInflater.from(act).inflate(R.layout.progress, null);
		InjectionUtils.injectViews(this, view);
		view.setVisibility(View.INVISIBLE);
		((ViewGroup) act.findViewById(android.R.id.content)).addView(view,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		showIfNeeded();
	}

	public Bundle saveState() {
		return InjectionUtils.saveInjectedVars(this);
	}

	public void startProgress(NetworkRequest req) {
		int dlgIndex = req.getDialogIndex();
		// Only requests with a positive waiting message are tracked; their text is stored as null,
		// so the overlay shows no message for them.
		if(req.getWaitingMessage() > 0){
			ids.add(dlgIndex);
			texts.add(null);
			show(false, ids.size() - 1);
		}
	}

	public void startCustomProgress(int id, String text) {
		customIDs.add(id);
		customTexts.add(text);
		show(true, customIDs.size() - 1);
	}

	public void clearCustomProgress(int id) {
		for (int i = 0; i < customIDs.size(); i++) {
			if (customIDs.get(i).equals(id)) {
				customIDs.remove(i);
				customTexts.remove(i);
			}
		}
		showIfNeeded();
	}

	private void showIfNeeded() {
		if (customIDs.size() > 0) {
			show(true, customIDs.size() - 1);
		} else if (ids.size() > 0) {
			show(false, ids.size() - 1);
		} else {
			hide();
		}
	}

	public void clearProgress(NetworkRequest req) {
		int dlgIndex = req.getDialogIndex();
		if(req.getWaitingMessage() != 0)
			clearProgress(dlgIndex);
	}

	public void clearProgress(int id) {
		for (int i = 0; i < ids.size(); i++) {
			if (ids.get(i).equals(id)) {
				ids.remove(i);
				texts.remove(i);
			}
		}
		showIfNeeded();
	}

	public void show(boolean custom, int index) {
		this.id = custom ? customIDs.get(index) : ids.get(index);
		this.title = custom ? customTexts.get(index) : texts.get(index);
		this.custom = custom;
		tvProgressMessage.setText(title);
		// After a restore, showing can be true while the freshly inflated view is still invisible,
		// so visibility is checked too.
		if (!showing || view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			showing = true;
		}
	}

	public void hide() {
		if (showing) {
			view.setVisibility(View.INVISIBLE);
			showing = false;
		}
	}

}
