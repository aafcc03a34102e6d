/*
 * Robolectric tests of switching the book's language through LanguageDialog and
 * LanguageManagerJob, and of refreshing the language list through app.updateLanguages. listen
 * records the action of each matching broadcast in broadcasts, and tests wait on that list to
 * learn when background work has ended. startAppOffline saves the active network before going
 * offline so that goOnline can restore it later. Results are checked through files under
 * SdCardUtil, LanguageUtil's preferred language and language list, and the KEY_LAST_REFRESH_DATE
 * preference, which a refresh sets only when it succeeds. A test picks its content server either
 * with startServer or with a StubServer whose address is set in CONTENT_SERVER_PROPERTY.
 */
package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.valnoria.bom.api.WebServiceConfig;
import org.valnoria.bom.api.utils.LanguageManagerJob;
import org.valnoria.bom.domain.BookNode;
import org.valnoria.bom.ui.LanguageDialog;
import org.valnoria.bom.ui.ReaderActivity;
import org.valnoria.bom.util.LanguageUtil;
import org.valnoria.bom.util.SdCardUtil;

import stubserver.StubServer;

public class LanguagesTest extends AppTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Actions arrive in the order they were broadcast, and every receiver a test registers adds to
     * this one list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The network is null until startAppOffline saves it. goOnline puts this value back.
     */
    private NetworkInfo network;

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the app offline: the shipped English book is installed and no refresh runs. */
    private ReaderActivity startAppOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        goOffline();
        return startApp().get();
    }

    private void goOnline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** Opens the language dialog from the reader's menu. */
    private LanguageDialog openLanguageDialog(ReaderActivity reader) {
        shadowOf(reader).clickMenuItem(R.id.menu_language);
        // The menu item only starts an intent, so the dialog activity is built from that intent to
        // receive its extras.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(LanguageDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LanguageDialog.class, intent).setup().get();
    }

    private static View row(ListView list, int position) {
        // Passing no convertView inflates a new row on each call, so each row call returns a
        // separate view.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void switchingToSpanishDownloadsItsBookAndIndexAndTheReaderShowsIt() throws Exception {
        startServer(temp.newFolder());
        ReaderActivity reader = startAppOffline();
        goOnline();
        listen(LanguageManagerJob.LANGUAGE_SWITCH_SUCCESSFUL, LanguageManagerJob.LANGUAGE_SWITCH_FAILED);

        LanguageDialog dialog = openLanguageDialog(reader);
        ListView list = dialog.getListView();
        assertEquals("English", ((TextView) row(list, 0).findViewById(R.id.language_spinner_text)).getText().toString());
        // The image is hidden for English, whose book is installed, and shown for Spanish. After
        // the download it is hidden for Spanish too.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.language_spinner_image).getVisibility());
        View spanish = row(list, 1);
        assertEquals("Spanish", ((TextView) spanish.findViewById(R.id.language_spinner_english_text)).getText().toString());
        assertEquals(View.VISIBLE, spanish.findViewById(R.id.language_spinner_image).getVisibility());

        // Choosing a row finishes the dialog at once. The switch runs in the background and
        // reports by broadcast.
        shadowOf(list).performItemClick(1);
        assertTrue(dialog.isFinishing());
        waitFor(() -> !broadcasts.isEmpty());
        assertEquals(LanguageManagerJob.LANGUAGE_SWITCH_SUCCESSFUL, broadcasts.get(0));

        // The preferred id changes from 1 (English) to 2 (Spanish) only after the switch
        // succeeded.
        assertEquals(2, LanguageUtil.getPreferredLanguageId(app));
        assertTrue(SdCardUtil.getFile("books/Spanish/bom.es.1.zbook", app).isFile());
        assertTrue(SdCardUtil.getFile("books/Spanish/index/segments_1", app).isFile());
        // The reader reloads its pages asynchronously, so the test polls until the Spanish
        // introduction page is rendered.
        waitFor(() -> pageHtml(reader, "Introducción") != null);
        assertTrue(pageHtml(reader, "Introducción").contains("Este libro de muestra cuenta"));
        assertEquals("Introducción", title(reader));
        ExpandableListView contents = reader.findViewById(R.id.navigation_list);
        assertEquals("Guía de referencia", ((BookNode) contents.getExpandableListAdapter().getGroup(1)).getTitle());

        dialog = openLanguageDialog(reader);
        assertEquals(View.GONE, row(dialog.getListView(), 1).findViewById(R.id.language_spinner_image).getVisibility());
    }

    @Test
    public void switchFailsWithThePreferenceUnchangedOfflineWithTheServerDownOrWithoutTheBook() throws Exception {
        ReaderActivity reader = startAppOffline();
        listen(LanguageManagerJob.LANGUAGE_SWITCH_SUCCESSFUL, LanguageManagerJob.LANGUAGE_SWITCH_FAILED);

        // offline and the Spanish book not on the device
        shadowOf(openLanguageDialog(reader).getListView()).performItemClick(1);
        // Offline, the switch fails with a toast. The later check shows that no broadcast was
        // sent.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.network_required), ShadowToast.getTextOfLatestToast());

        // online, but nothing answers at the server's address
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(WebServiceConfig.CONTENT_SERVER_PROPERTY, "http://localhost:" + closedPort);
        goOnline();
        shadowOf(openLanguageDialog(reader).getListView()).performItemClick(1);
        waitFor(() -> !broadcasts.isEmpty());
        // Only one action is recorded, which confirms the offline attempt broadcast nothing.
        assertEquals(Arrays.asList(LanguageManagerJob.LANGUAGE_SWITCH_FAILED), broadcasts);
        assertEquals(app.getString(R.string.error_switching_language), ShadowToast.getTextOfLatestToast());

        // After the failures the preference is still 1, English.
        assertEquals(1, LanguageUtil.getPreferredLanguageId(app));

        // the server has the Spanish index but not the book
        File content = temp.newFolder();
        File index = new File(content, "mobile/glweb2/books/Spanish/index.zip");
        index.getParentFile().mkdirs();
        // Only the index is copied into the new content folder, so a request for the Spanish book
        // finds nothing.
        Files.copy(Paths.get("stubs/content/mobile/glweb2/books/Spanish/index.zip"), index.toPath());
        StubServer server = new StubServer(content, temp.newFolder(), "feedback", "secret");
        System.setProperty(WebServiceConfig.CONTENT_SERVER_PROPERTY, server.start(0));
        try {
            shadowOf(openLanguageDialog(reader).getListView()).performItemClick(1);
            // The count of 2 includes the failure already recorded by the closed-port attempt.
            waitFor(() -> broadcasts.size() == 2);
        } finally {
            // Stopping in finally shuts the server even if the wait times out.
            server.stop();
        }
        assertEquals(LanguageManagerJob.LANGUAGE_SWITCH_FAILED, broadcasts.get(1));
        assertEquals(1, LanguageUtil.getPreferredLanguageId(app));
        // A failed download leaves no partial book behind.
        assertFalse(SdCardUtil.getFile("books/Spanish/bom.es.1.zbook", app).exists());
        // Spanish still shows the image, so it is still treated as not on the device.
        assertEquals(View.VISIBLE, row(openLanguageDialog(reader).getListView(), 1).findViewById(R.id.language_spinner_image).getVisibility());
    }

    @Test
    public void startOnANewVersionSwapsInTheChangedBookAndIndexAndLaterRefreshesWaitADayUnlessForced() throws Exception {
        startServer(temp.newFolder());
        // Started online against the server, the app refreshes at launch and replaces the shipped
        // version 1 book with version 2.
        ReaderActivity reader = startApp().get();

        assertFalse(SdCardUtil.getFile("books/English/bom.en.1.zbook", app).exists());
        assertTrue(SdCardUtil.getFile("books/English/bom.en.2.zbook", app).isFile());
        // The temporary index folder is removed once the new index has been swapped in.
        assertFalse(SdCardUtil.getFile("books/English/index_tmp", app).exists());
        try (ZipFile served = new ZipFile("stubs/content/mobile/glweb2/books/English/index.zip")) {
            for (ZipEntry entry : Collections.list(served.entries())) {
                File file = SdCardUtil.getFile("books/English/index/" + entry.getName(), app);
                // Each file of the served index must exist with the same size, and the entry name
                // is the failure message.
                assertEquals(entry.getName(), entry.getSize(), file.length());
            }
        }
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(2);
        // Page 2 shows Alder 1, whose refreshed text contains "renewed".
        waitFor(() -> pageHtml(reader, "Alder 1") != null);
        assertTrue(pageHtml(reader, "Alder 1").contains("renewed"));

        // a refresh within a day of the last one does nothing
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long lastRefresh = prefs.getLong(Preferences.KEY_LAST_REFRESH_DATE, 0);
        assertTrue(lastRefresh > 0);
        listen(App.Companion.getUPDATE_LANGUAGES_COMPLETE());
        // Joining the threads it starts ensures the unforced refresh has ended before the test
        // checks that no broadcast came.
        joinNewThreads(() -> app.updateLanguages(false));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.isEmpty());
        assertEquals(lastRefresh, prefs.getLong(Preferences.KEY_LAST_REFRESH_DATE, 0));

        // unless forced
        app.updateLanguages(true);
        // A forced refresh ignores the one-day limit and records a newer date.
        waitFor(() -> !broadcasts.isEmpty());
        assertTrue(prefs.getLong(Preferences.KEY_LAST_REFRESH_DATE, 0) > lastRefresh);
    }

    @Test
    public void aRefreshWithAnUnreadableListOrWithoutTheNewBookChangesNothingAndIsNotRecorded() throws Exception {
        // the server answers the language list with a page that is not JSON
        File content = temp.newFolder();
        File list = new File(content, "mobile/glweb2/languages.bom.18.json");
        list.getParentFile().mkdirs();
        // An HTML body where JSON is expected makes the launch refresh fail.
        Files.write(list.toPath(), "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        StubServer server = new StubServer(content, temp.newFolder(), "feedback", "secret");
        System.setProperty(WebServiceConfig.CONTENT_SERVER_PROPERTY, server.start(0));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        try {
            startApp();
            // The two languages known before the refresh stay, and no refresh date is stored.
            assertEquals(2, LanguageUtil.getLanguages(app).size());
            assertEquals(0, prefs.getLong(Preferences.KEY_LAST_REFRESH_DATE, 0));

            // the list names a new English book that the server lacks, and no longer Spanish
            String english = Files.readAllLines(Paths.get("stubs/content/mobile/glweb2/languages.bom.18.json")).get(1);
            // The second line of the served list is the English entry. Its trailing comma is
            // stripped so that the one-element array parses.
            Files.write(list.toPath(), ("{\"languages\":[" + english.replaceAll(",$", "") + "]}").getBytes(StandardCharsets.UTF_8));
            listen(App.Companion.getUPDATE_LANGUAGES_COMPLETE());
            app.updateLanguages(true);
            waitFor(() -> !broadcasts.isEmpty());
        } finally {
            server.stop();
        }
        // The new English book cannot be downloaded, so the version 1 book and its index stay in
        // place.
        assertTrue(SdCardUtil.getFile("books/English/bom.en.1.zbook", app).isFile());
        assertTrue(LanguageUtil.indexFolderHasFiles(app, 1));
        // Spanish is still listed even though the new list dropped it, since the refresh failed as
        // a whole.
        assertEquals(2, LanguageUtil.getLanguages(app).size());
        assertEquals(0, prefs.getLong(Preferences.KEY_LAST_REFRESH_DATE, 0));
    }

    /** Runs the action and waits for the plain threads it started to end. */
    private static void joinNewThreads(Runnable action) throws InterruptedException {
        // The set of live threads before the action, so that only threads started after it are
        // joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only default-named "Thread-" threads are joined, each for at most 20 seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(20000);
            }
        }
    }
}
