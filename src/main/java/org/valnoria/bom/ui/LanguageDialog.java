/*
 * Lists the available languages. When one is tapped, it starts a background switch to that
 * language unless it is already the preferred one, then closes.
 */
package org.valnoria.bom.ui;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.valnoria.bom.App;
import org.valnoria.bom.R;
import org.valnoria.bom.api.utils.LanguageManagerJob;
import org.valnoria.bom.domain.LanguageData;
import org.valnoria.bom.ui.adapter.LanguagesAdapter;
import org.valnoria.bom.util.LanguageUtil;

@SuppressWarnings("deprecation")
public class LanguageDialog extends ListActivity {
	
	private static final String TAG = App.Companion.createTag(LanguageDialog.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_language);
        loadView();
	}
	
	private void loadView() {
		List<LanguageData> languages = LanguageUtil.getLanguages(this);
		setListAdapter(new LanguagesAdapter(this, R.layout.language_item, languages));

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// The list is fetched again, so the tapped position is valid only if getLanguages returns
		// the same order as when the list was shown.
		List<LanguageData> languages = LanguageUtil.getLanguages(this);
		LanguageData ld = languages.get(position);
		
		Log.d(TAG, "Selected language with id " + ld.getLanguageId());
		Integer curId = LanguageUtil.getPreferredLanguageId(LanguageDialog.this);
		
		// A null current id never equals the chosen id, so a switch starts.
		if (!ld.getLanguageId().equals(curId)) {
			LanguageManagerJob.getInstance(this).switchLanguageInThread(ld);
		}
		// Closes whether or not a switch was started.
		finish();
	}

}
