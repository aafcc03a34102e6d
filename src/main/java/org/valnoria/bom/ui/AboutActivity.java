/*
 * Shows one about screen in a single fragment slot, chosen by the view type that the launching
 * intent carries. onCreate injects dependencies, sets the layout and then binds the extra, so
 * viewType is set before the title and fragment are picked. The fragment is added only on a fresh
 * start; on recreation the fragment manager restores the one already shown.
 */
package org.valnoria.bom.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.valnoria.bom.R;
import org.valnoria.bom.inject.Injector;
import org.valnoria.mobile.about.AboutFragment;
import org.valnoria.mobile.about.AppListFragment;
import org.valnoria.mobile.about.CommonLibrary;
import org.valnoria.mobile.about.Library;
import org.valnoria.mobile.about.License;

import pocketknife.BindExtra;
import pocketknife.PocketKnife;

public class AboutActivity extends AppCompatActivity {
    public static final String EXTRA_VIEW_TYPE = "EXTRA_VIEW_TYPE";

    /**
     * Only ABOUT and OTHER_APPS get a fragment and a title; for LIBRARIES, getTitle throws
     * IllegalArgumentException.
     */
    public enum ViewType
    {
        ABOUT,
        LIBRARIES,
        OTHER_APPS
    }

    @BindExtra(EXTRA_VIEW_TYPE)
    ViewType viewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Injector.INSTANCE.get().inject(this);

        setContentView(R.layout.activity_general_single_fragment_basic);

        // Throws IllegalStateException when the intent has no view type.
        PocketKnife.bindExtras(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getTitle(viewType));
        }

        if (savedInstanceState == null) {
            switch (viewType) {
                case ABOUT:
                    loadAboutFragment();
                    break;
                case OTHER_APPS:
                    loadOtherAppsFragment();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadAboutFragment() {

        // Lists the shared libraries plus a custom entry for Lucene, which the search code uses.
        AboutFragment fragment = new AboutFragment.Builder()
                .addCommonLibrary(CommonLibrary.ANDROID_SUPPORT,
                        CommonLibrary.APACHE_COMMONS_LANG,
                        CommonLibrary.APACHE_COMMONS_IO,
                        CommonLibrary.DAGGER_GOOGLE,
                        CommonLibrary.MATERIAL_DIALOGS
                )
                .addCustomLibrary(new Library("Apache Lucene",
                        "Copyright 2015 The Apache Software Foundation",
                        License.APACHE_V2))
                .build();

        // Replace, not add, so the slot holds one fragment; the tag lets it be found later.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_pos1, fragment, AboutFragment.TAG).commit();
    }

    private void loadOtherAppsFragment() {

        AppListFragment fragment = new AppListFragment();

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_pos1, fragment, AppListFragment.TAG).commit();
    }

    /**
     * Returns a string resource id for the action bar title.
     */
    @StringRes
    private int getTitle(ViewType viewType) {
        switch (viewType)
        {
            case ABOUT:
                return R.string.about_title;
            case OTHER_APPS:
                return R.string.about_featured_apps;
        }

        throw new IllegalArgumentException("Invalid View Type: " + viewType);
    }
}
