package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;
import org.valnoria.bom.api.Commands;
import org.valnoria.bom.api.WebServiceConfig;
import org.valnoria.bom.api.utils.LanguageManagerJob;
import org.valnoria.bom.domain.BookNodeDataList;
import org.valnoria.bom.domain.MLOpenHelper;
import org.valnoria.bom.inject.Injector;
import org.valnoria.bom.search.SearchIndex;
import org.valnoria.bom.ui.MainActivity;
import org.valnoria.bom.ui.ReaderActivity;
import org.valnoria.bom.util.LanguageUtil;
import org.valnoria.bom.util.MediaManager;
import org.valnoria.mobile.about.loader.AppListLoader;
import org.valnoria.mobile.about.loader.LegalDataLoader;
import org.valnoria.mobile.analytics.LDSAnalytics;

import stubserver.StubServer;

/**
 * Runs each test as in a freshly started app process: Robolectric keeps one class loader for all
 * tests, so the app's process-wide singletons are cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected App app;
    private StubServer server;

    @Before
    public void startProcess() throws Exception {
        setStatic(Injector.class, "appComponent", null);
        setStatic(LanguageManagerJob.class, "theLanguageManager", null);
        setStatic(Commands.class, "commandSingleton", null);
        setStatic(BookNodeDataList.class, "listSingleton", null);
        SQLiteDatabase database = (SQLiteDatabase) getStatic(MLOpenHelper.class, "mMLDatabase");
        if (database != null) {
            database.close();
        }
        setStatic(MLOpenHelper.class, "mMLDatabase", null);
        setStatic(LanguageUtil.class, "languages", null);
        setStatic(MediaManager.class, "instance", null);
        setStatic(SearchIndex.class, "managerMap", new HashMap<>());
        ((List<?>) getStatic(LDSAnalytics.class, "strategies")).clear();
        System.clearProperty(WebServiceConfig.CONTENT_SERVER_PROPERTY);
        System.clearProperty(LegalDataLoader.URL_PROPERTY);
        System.clearProperty(AppListLoader.LANG_URL_PROPERTY);
        System.clearProperty(AppListLoader.APP_URL_PROPERTY);

        // the host's storage: room for downloads (SdCardUtil.hasEnoughFreeSpace)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        app = (App) RuntimeEnvironment.getApplication();
        Injector.INSTANCE.init(app);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server stand-in on a free port and points the content-server setting at it. */
    protected String startServer(File inbox) throws Exception {
        server = new StubServer(new File("stubs/content"), inbox, "feedback", "secret");
        String baseUrl = server.start(0);
        System.setProperty(WebServiceConfig.CONTENT_SERVER_PROPERTY, baseUrl);
        return baseUrl;
    }

    protected void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** Starts the app as the launcher does and follows it into the reader, showing its first page. */
    protected ActivityController<ReaderActivity> startApp() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, next).setup();
        ReaderActivity reader = controller.get();
        waitFor(() -> pageHtml(reader, title(reader)) != null);
        return controller;
    }

    /** The title in the reader's action bar. */
    protected static String title(ReaderActivity reader) {
        return String.valueOf(reader.getSupportActionBar().getTitle());
    }

    /** The reader's page whose heading is the given title, or null. */
    protected static WebView pageView(ReaderActivity reader, String title) {
        ViewPager pager = reader.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView webView = pager.getChildAt(i).findViewById(R.id.webview);
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webView).getLastLoadDataWithBaseURL();
            if (loaded != null && loaded.data.contains("<h1 class=\"title\">" + title + "</h1>")) {
                return webView;
            }
        }
        return null;
    }

    /** The HTML loaded into the reader's page whose heading is the given title, or null. */
    protected static String pageHtml(ReaderActivity reader, String title) {
        WebView webView = pageView(reader, title);
        return webView == null ? null : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Gives the page the focus that a device's WebView takes when it is shown (Robolectric's
     * WebViews take none); the reader finds its current page by focus.
     */
    protected static void focus(WebView page) {
        ((ViewGroup) page.getParent()).requestChildFocus(page, page);
    }

    /** Runs the main looper (advancing its clock) until the condition holds, for at most 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!condition.getAsBoolean());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        return field(type, name).get(null);
    }
}
