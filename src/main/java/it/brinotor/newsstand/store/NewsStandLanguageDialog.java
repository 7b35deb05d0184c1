/*
 * Shows a checkbox for each stored language setting, with the "all" entry placed at the bottom of
 * the list. A running count of checked boxes enables the OK button only while at least one box is
 * checked. OK copies the checkbox states back into the settings, saves them, and marks the
 * newsstand as initialized, while Cancel leaves both untouched. The fromSettings flag selects
 * between a settings-screen variant with a back button and a first-run variant that cannot be
 * cancelled.
 */
package it.brinotor.newsstand.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.hd.TranslucentDialog;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Vector;

public class NewsStandLanguageDialog extends TranslucentDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Vector<StoreService.LanguageSetting> languages;
    private HashMap<StoreService.LanguageSetting, CompoundButton> checkboxes;
    private Context mContext;
    private Button okButton, cancelButton;
    /**
     * Counts the checked boxes, including those checked while the dialog is being built.
     */
    private int langSelected = 0;

    public NewsStandLanguageDialog(Context context, boolean fromSettings) {
        // fromSettings selects both the dialog style and, below, the layout and the title bar.
        super(context, fromSettings? R.style.TranslucentDialog : R.style.Dialog_BgBluStyle, fromSettings);
        mContext = context;
        languages = StoreUtils.loadLanguageSettings(context);
        checkboxes = new HashMap<StoreService.LanguageSetting, CompoundButton>();

        if (fromSettings) {
        	setContentView(R.layout.newsstand_settings_dialog);
        	setCloseAllOnTouchOutside(true);
    		TitleBarHandler handler = TitleBarHandler.createHandler(this);
        	if(handler != null){
        		handler.setBackButton(R.string.back, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
        		handler.setTitle(R.string.newsstand);
        		handler.closeHandler();
	    	}
		}else{
			setNoTitleFeature();
			setCancelable(false);
			getWindow().setBackgroundDrawableResource(R.drawable.ns_blu_dialog_bg);
	        setContentView(R.layout.newsstand_language_dialog);
		}
        
        LayoutInflater inflater = LayoutInflater.from(mContext);
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 10);
        
        ViewGroup allLangCheck = null;
        
        // With no stored settings, a single inactive "all" entry is offered.
        if (languages.size() == 0) {
            languages.add(new StoreService.LanguageSetting("all", "all", false));
        }
        
        for(StoreService.LanguageSetting lang : languages) {
        	try {
	        	ViewGroup dialogContent = (ViewGroup)inflater.inflate(R.layout.newsstand_select_languages, null, false);
	        	
	        	TextView languageText = (TextView)dialogContent.getChildAt(0);
	        	
	        	// the "all languages" row is added last, after the loop
	        	if (lang.getId().equals("all")) {
	        		languageText.setText(mContext.getText(R.string.all_languages));
	        		allLangCheck = dialogContent;
	        	} else {
		        	languageText.setText(lang.getName());
		        	((ViewGroup)findViewById(R.id.NewsStandLanguageList)).addView(dialogContent, lp);
	        	}
	        	
	        	CompoundButton cb = (CompoundButton)dialogContent.getChildAt(1);
	        	// The listener is attached before setChecked, so every initially active setting is
	        	// counted in langSelected. The tag carries the setting into saveLanguages.
	        	cb.setOnCheckedChangeListener(this);
	        	cb.setTag(lang);
	        	cb.setChecked(lang.isActive());
	        	
	        	checkboxes.put(lang, cb);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        ((ViewGroup)findViewById(R.id.NewsStandLanguageList)).addView(allLangCheck, lp);
        
        okButton = (Button)findViewById(R.id.NewsStandSettingsOK);
        okButton.setOnClickListener(this);
        
        cancelButton = (Button)findViewById(R.id.NewsStandSettingsCancel);
        cancelButton.setOnClickListener(this);

        checkActiveLanguages();
    }

    /**
     * Subclasses override this to continue once the user confirms, as PinArticleList does to load
     * its list.
     */
    protected void onDone() {
        dismiss();
        
        SharedPreferences sp =  mContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
        sp.edit().putInt("NEWSSTAND_INITIALIZED", 1).commit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.NewsStandSettingsOK:
                saveLanguages();
                onDone();
                break;
            case R.id.NewsStandSettingsCancel:
            	// cancel() skips onDone, so neither the settings nor the initialized flag are
            	// saved.
            	cancel();
            	break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // For example, two boxes start checked, giving a count of 2, and unchecking both brings it
        // to 0, which disables OK.
        if (isChecked) langSelected++;
        else langSelected--;

        if (okButton != null) {
        	if (langSelected < 1)
        		okButton.setEnabled(false);
        	else
                okButton.setEnabled(true);
        }
    }
    
    /**
     * Boxes are already checked from construction, and CompoundButton notifies only on a real
     * change, so the count is not doubled. OK is then enabled unless nothing is selected.
     */
    private void checkActiveLanguages() {
        for (StoreService.LanguageSetting lang : languages) {
            if (lang.isActive())
                checkboxes.get(lang).setChecked(true);
        }

        if (!okButton.isEnabled()) okButton.setEnabled(true);
        if (langSelected < 1) okButton.setEnabled(false);
    }

    private boolean saveLanguages() {
        for (CompoundButton cb : checkboxes.values()) {
            if (cb.getTag() != null && (cb.getTag() instanceof StoreService.LanguageSetting))
                ((StoreService.LanguageSetting)cb.getTag()).setActive(cb.isChecked());
        }
        // Each setting's active flag is updated from its checkbox first, so the saved vector
        // reflects the dialog's state.
        return StoreUtils.saveLanguageSettings(mContext, languages, true);
    }
}
