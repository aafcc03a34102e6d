/*
 * Adapts a list of LanguageData to rows for a spinner or list. Each row shows the language's own
 * name and its English name, plus a download icon that is hidden once some version of the language
 * is installed. Row views are inflated fresh from the language_item layout on every call, and item
 * ids come from language ids rather than positions.
 */
package org.valnoria.bom.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.valnoria.bom.R;
import org.valnoria.bom.domain.LanguageData;

public class LanguagesAdapter extends ArrayAdapter<LanguageData> {
    private List<LanguageData> languages;

    public LanguagesAdapter(Context context, int textViewResourceId, List<LanguageData> objects) {
        super(context, textViewResourceId, objects);
        languages = objects;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the language's own id, not its position, so a selected id identifies the
        // language directly.
        return getItem(position).getLanguageId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call rather than reusing convertView.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.language_item, parent, false);
        bindView(convertView, position);
        return convertView;
    }

    private void bindView(View view, int position) {
        LanguageData currentLanguage = languages.get(position);

        TextView text = (TextView) view.findViewById(R.id.language_spinner_text);
        text.setText(currentLanguage.getName());

        TextView englishText = (TextView) view.findViewById(R.id.language_spinner_english_text);
        englishText.setText(currentLanguage.getEnglishName());

        ImageView download = (ImageView) view.findViewById(R.id.language_spinner_image);
        // A null, zero or negative installed version counts as not installed. For example, version
        // 3 hides the icon, while null or 0 shows it.
        if (currentLanguage.getInstalledVersion() != null && currentLanguage.getInstalledVersion() > 0)
            download.setVisibility(View.GONE);
        else
            download.setVisibility(View.VISIBLE);
    }
}
