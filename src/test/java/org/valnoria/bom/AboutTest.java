/*
 * Drives the About screen and the screens it opens under Robolectric. It checks the legal update
 * dates fetched from the local test server and their empty form offline, the terms link, the
 * sorted library acknowledgements and their license pages, the television screens and the copied
 * app id. Helpers open the activity, read a row's text by adapter position and click a row to
 * capture the Intent it starts. Each test then builds that Intent's activity itself, because
 * Robolectric only records started activities.
 */
package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.valnoria.bom.ui.AboutActivity;
import org.valnoria.mobile.about.AboutLibrariesActivity;
import org.valnoria.mobile.about.AboutLicenseActivity;
import org.valnoria.mobile.about.AboutTvLibrariesActivity;
import org.valnoria.mobile.about.AboutTvLicenseActivity;
import org.valnoria.mobile.about.AboutTvWebActivity;
import org.valnoria.mobile.about.loader.LegalDataLoader;

public class AboutTest extends AppTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Waits until the adapter is attached and three rows are laid out. The rows arrive
     * asynchronously, and row() can only read view holders that exist after layout.
     */
    private AboutActivity openAbout() {
        Intent intent = new Intent(app, AboutActivity.class).putExtra(AboutActivity.EXTRA_VIEW_TYPE, AboutActivity.ViewType.ABOUT);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        waitFor(() -> rows(about).getAdapter() != null && rows(about).getChildCount() == 3);
        return about;
    }

    private static RecyclerView rows(AppCompatActivity activity) {
        return activity.findViewById(R.id.aboutRecyclerView);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row not yet laid out, so callers read
     * only the rows openAbout waited for.
     */
    private static String row(AppCompatActivity activity, int position, int textId) {
        return ((TextView) rows(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(textId)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the recorded Intent, so each click's Intent can be read only
     * once, in order.
     */
    private static Intent clickRow(AppCompatActivity activity, int position) {
        rows(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutShowsTheFetchedLegalDatesAndYearAndEmptyDatesOffline() throws Exception {
        // Set before the activity opens so that its legal-data loader fetches the dates file from
        // the server started here. AppTestBase clears this property before each test.
        System.setProperty(LegalDataLoader.URL_PROPERTY, startServer(temp.newFolder()) + "/mobile/config/legal/dates.json");
        AboutActivity about = openAbout();
        assertEquals("About", about.getSupportActionBar().getTitle().toString());
        assertEquals("Terms of Use", row(about, 0, R.id.aboutTitleText));
        assertEquals("Updated 2026-03-01", row(about, 0, R.id.aboutSubtitleText));
        assertEquals("Updated 2026-04-15", row(about, 1, R.id.aboutSubtitleText));
        assertEquals("Acknowledgements", row(about, 2, R.id.aboutTitleText));
        assertEquals("© 2026 Valnoria Publishing. All rights reserved.", ((TextView) about.findViewById(R.id.aboutCopyright)).getText().toString());

        goOffline();
        AboutActivity offline = openAbout();
        assertEquals("Updated ", row(offline, 0, R.id.aboutSubtitleText));
        assertEquals("Updated ", row(offline, 1, R.id.aboutSubtitleText));
        assertEquals("© 2026 Valnoria Publishing. All rights reserved.", ((TextView) offline.findViewById(R.id.aboutCopyright)).getText().toString());
    }

    @Test
    public void termsOpenTheirUrlAndAcknowledgementsListTheLicensedLibrariesSorted() throws Exception {
        // Run offline: the terms link still opens, so its URL does not depend on fetched data.
        goOffline();
        AboutActivity about = openAbout();
        Intent terms = clickRow(about, 0);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.org-site.example/legal/terms?lang=eng", terms.getDataString());

        Intent acknowledgements = clickRow(about, 2);
        assertEquals(AboutLibrariesActivity.class.getName(), acknowledgements.getComponent().getClassName());
        AboutLibrariesActivity libraries = Robolectric.buildActivity(AboutLibrariesActivity.class, acknowledgements).setup().get();
        RecyclerView grid = libraries.findViewById(R.id.aboutLibrariesRecyclerView);
        waitFor(() -> grid.getChildCount() > 0);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Binds every adapter position into a newly created holder instead of reading laid-out
            // children. This checks cards beyond the visible part of the grid too. View type 0 is
            // passed for every card.
            RecyclerView.ViewHolder card = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(card, i);
            TextView name = card.itemView.findViewById(R.id.libraryName);
            TextView license = card.itemView.findViewById(R.id.licenseName);
            cards.add(name.getText() + " / " + license.getText());
        }
        // Expected in alphabetical order by library name, so the screen must sort them.
        assertEquals(java.util.Arrays.asList(
                "Android Support Library / Apache License 2.0",
                "Apache Commons IO / Apache License 2.0",
                "Apache Commons Lang / Apache License 2.0",
                "Apache Lucene / Apache License 2.0",
                "Dagger / Apache License 2.0",
                "Material Dialogs / MIT License"), cards);

        // Position 5 is the last card, Material Dialogs. Scrolling lays it out so that its view
        // holder exists before the click.
        grid.scrollToPosition(5);
        waitFor(() -> grid.findViewHolderForAdapterPosition(5) != null);
        grid.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.libraryCard).performClick();
        Intent licenseIntent = shadowOf(libraries).getNextStartedActivity();
        AboutLicenseActivity license = Robolectric.buildActivity(AboutLicenseActivity.class, licenseIntent).setup().get();
        assertEquals("Material Dialogs", license.getTitle().toString());
        // The license page loads its text from the app's assets, and the asset itself is opened to
        // check that it holds the MIT text.
        assertEquals("file:///android_asset/mit_license.txt", shadowOf((android.webkit.WebView) license.findViewById(R.id.aboutWebView)).getLastLoadedUrl());
        try (java.io.InputStream text = app.getAssets().open("mit_license.txt")) {
            assertEquals(true, new String(text.readAllBytes(), "UTF-8").contains("MIT License"));
        }
    }

    /**
     * The television qualifier makes the same rows open the TV activities. Terms opens a web
     * screen, and acknowledgements opens a TV library list whose first card, the alphabetically
     * first library, opens the TV license screen.
     */
    @Test
    @Config(qualifiers = "television")
    public void onATelevisionTheTvScreensOpen() {
        goOffline();
        AboutActivity about = openAbout();
        Intent terms = clickRow(about, 0);
        assertEquals(AboutTvWebActivity.class.getName(), terms.getComponent().getClassName());
        AboutTvWebActivity web = Robolectric.buildActivity(AboutTvWebActivity.class, terms).setup().get();
        assertEquals("https://www.org-site.example/legal/terms?lang=eng",
                shadowOf((android.webkit.WebView) web.findViewById(R.id.about_web_view)).getLastLoadedUrl());

        Intent acknowledgements = clickRow(about, 2);
        AboutTvLibrariesActivity libraries = Robolectric.buildActivity(AboutTvLibrariesActivity.class, acknowledgements).setup().get();
        RecyclerView grid = libraries.findViewById(R.id.aboutLibrariesRecyclerView);
        waitFor(() -> grid.getChildCount() > 0);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.libraryCard).performClick();
        Intent license = shadowOf(libraries).getNextStartedActivity();
        assertEquals(AboutTvLicenseActivity.class.getName(), license.getComponent().getClassName());
        AboutTvLicenseActivity tvLicense = Robolectric.buildActivity(AboutTvLicenseActivity.class, license).setup().get();
        assertEquals("Android Support Library", tvLicense.getTitle().toString());
    }

    /**
     * The app id shown in the dialog is copied to the clipboard, has 36 characters and is the same
     * when the dialog is opened a second time.
     */
    @Test
    public void appIdDialogCopiesTheSameIdEachTime() {
        goOffline();
        AboutActivity about = openAbout();
        String first = copyAppId(about);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(36, first.length());
        assertEquals(first, copyAppId(about));
    }

    /**
     * Opens the info dialog from the menu, reads its message and closes it with the negative
     * button. It waits until the dialog is gone, so a second call gets a new dialog from
     * getLatestDialog.
     */
    private static String copyAppId(AboutActivity about) {
        shadowOf(about).clickMenuItem(R.id.about_info);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String id = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        return id;
    }
}
