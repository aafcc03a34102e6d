/*
 * Robolectric tests of the About screen's featured-apps grid and of the reader's outbound links.
 * openFeaturedApps starts AboutActivity in its OTHER_APPS view and waits until the grid is filled,
 * and appNames then reads every title the adapter holds. Some tests change the default locale, and
 * restoreLocale puts it back after each test. The fetched-list test points AppListLoader at the
 * local server through two system properties before opening the screen. The link test drives the
 * reader's menu and the ask-a-question dialog, and reads each intent the reader starts.
 */
package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.valnoria.bom.ui.AboutActivity;
import org.valnoria.bom.ui.ReaderActivity;
import org.valnoria.mobile.about.loader.AppListLoader;

public class FeaturedAppsAndLinksTest extends AppTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit creates a new instance for each test, so this captures the locale before that test
     * changes it.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Without this reset, a later test in the same JVM would run under Spanish or German.
        Locale.setDefault(locale);
    }

    private AboutActivity openFeaturedApps() {
        Intent intent = new Intent(app, AboutActivity.class).putExtra(AboutActivity.EXTRA_VIEW_TYPE, AboutActivity.ViewType.OTHER_APPS);
        AboutActivity apps = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        // The list loads asynchronously, so returning earlier would read an empty adapter.
        waitFor(() -> grid(apps).getChildCount() > 0);
        return apps;
    }

    private static RecyclerView grid(AboutActivity apps) {
        return apps.findViewById(R.id.aboutRecyclerView);
    }

    private static List<String> appNames(AboutActivity apps) {
        RecyclerView grid = grid(apps);
        List<String> names = new ArrayList<>();
        // It binds a fresh holder for each position instead of looking up laid-out holders, so
        // titles scrolled out of view are read too. View type 0 is passed for every position.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getAdapter().createViewHolder(grid, 0);
            grid.getAdapter().bindViewHolder(holder, i);
            names.add(((TextView) holder.itemView.findViewById(R.id.appName)).getText().toString());
        }
        return names;
    }

    @Test
    public void offlineWithNothingCachedTheBuiltInAppsShowWithoutThisAppSorted() {
        goOffline();
        AboutActivity apps = openFeaturedApps();
        // With no network and no cached list, the screen still shows its title and a list built
        // into the app.
        assertEquals("Featured Apps", apps.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Bible Videos", "Channel", "Doctrinal Mastery", "Gospel Library", "Media Library", "Music", "Tools"),
                appNames(apps));
    }

    @Test
    public void fetchedListForTheDeviceLanguageShowsAndATapOpensTheStore() throws Exception {
        String server = startServer(temp.newFolder());
        // Both loader URLs point at the server serving the temp folder: one for the index of
        // languages and one as a template with a single %s slot.
        System.setProperty(AppListLoader.LANG_URL_PROPERTY, server + "/mobile/config/apps/android/index.json");
        System.setProperty(AppListLoader.APP_URL_PROPERTY, server + "/mobile/config/apps/android/%s.json");

        // Each openFeaturedApps call builds a new activity, so the loader runs again under the
        // locale set here.
        Locale.setDefault(new Locale("es"));
        assertEquals(Arrays.asList("Atlas del río", "Calendario de fiestas", "Cantos de la orilla"), appNames(openFeaturedApps()));

        Locale.setDefault(Locale.GERMAN);
        AboutActivity apps = openFeaturedApps();
        // German yields titles different from the Spanish list, in the same order the test
        // expects.
        assertEquals(Arrays.asList("River Atlas", "Songs of the Lakeshore", "Travel Journal"), appNames(apps));
        // Position 0 has a laid-out holder because openFeaturedApps waited for the grid to have
        // children.
        ImageView icon = grid(apps).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.appIcon);
        // The icon arrives after the names, so this polls until one pixel matches the served icon
        // file rather than a placeholder drawable.
        waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(1, 1) == 0xff2e6b8f); // stubs/.../icons/atlas.png

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.valnoria.atlas"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.example";
        storeApp.activityInfo.name = "store.example.Details";
        // Registering a handler for the market URI lets the click resolve to a store activity in
        // Robolectric's package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        grid(apps).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("market://details?id=org.valnoria.atlas", shadowOf(apps).getNextStartedActivity().getDataString());
    }

    @Test
    public void linksOutStartTheirPagesAndAskAQuestionStartsTheChat() {
        // Offline, startApp brings up the reader without fetching anything.
        goOffline();
        ReaderActivity reader = startApp().get();
        shadowOf(reader).clickMenuItem(R.id.menu_learn_more);
        // Each outbound link carries a src query parameter naming the app and platform.
        assertEquals("https://site.example/learn-more?src=BookOfMormonAppAndroid", shadowOf(reader).getNextStartedActivity().getDataString());
        shadowOf(reader).clickMenuItem(R.id.menu_worship_with_us);
        assertEquals("https://site.example/worship?src=BookOfMormonAppAndroid", shadowOf(reader).getNextStartedActivity().getDataString());

        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(4);
        // Page 4 is selected first because the chat URL's source names the page being read, here
        // Alder 3.
        MaterialDialog dialog = askAQuestion(reader);
        assertEquals("", dialog.getInputEditText().getText().toString());
        // An empty name keeps the send button disabled.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("Ann Lee");
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent chat = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The name's space is encoded as "+", and language and alias follow as fixed parameters.
        assertEquals("https://chat.site.example?source=BookOfMormonAppAndroid:Alder+3&name=Ann+Lee&lang=eng&alias=engchat", chat.getDataString());

        MaterialDialog again = askAQuestion(reader);
        // The name typed before is filled in again when the dialog reopens.
        assertEquals("Ann Lee", again.getInputEditText().getText().toString());
        again.getInputEditText().setText("  ");
        // A name of only spaces counts as empty and disables sending again.
        assertFalse(again.getActionButton(DialogAction.POSITIVE).isEnabled());
    }

    private static MaterialDialog askAQuestion(ReaderActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.menu_ask_a_question);
        // The dialog shows asynchronously, and getLatestDialog may still return an earlier dialog,
        // so both the type and isShowing are checked.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }
}
