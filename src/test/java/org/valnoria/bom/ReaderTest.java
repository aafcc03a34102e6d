package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.valnoria.bom.domain.BookNodeDataList;
import org.valnoria.bom.domain.MLOpenHelper;
import org.valnoria.bom.ui.AboutActivity;
import org.valnoria.bom.ui.LanguageDialog;
import org.valnoria.bom.ui.ReaderActivity;
import org.valnoria.bom.ui.SearchActivity;
import org.valnoria.bom.ui.adapter.NavigationAdapter;

public class ReaderTest extends AppTestBase {

    private ActivityController<ReaderActivity> controller;
    private ReaderActivity reader;

    @Before
    public void openReader() {
        goOffline();
        controller = startApp();
        reader = controller.get();
    }

    @Test
    public void pagingChangesTheTitleAndRecreationKeepsTheChapter() {
        ViewPager pager = reader.findViewById(R.id.pager);
        pager.setCurrentItem(3);
        assertEquals("Alder 2", title(reader));
        waitFor(() -> pageHtml(reader, "Alder 2") != null);

        controller.recreate();
        reader = controller.get();
        waitFor(() -> pageHtml(reader, "Alder 2") != null);
        assertEquals("Alder 2", title(reader));
        assertEquals(3, ((ViewPager) reader.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void drawerListsBooksAndChaptersAndOpensTheTappedChapter() {

        ExpandableListView contents = reader.findViewById(R.id.navigation_list);
        NavigationAdapter adapter = (NavigationAdapter) contents.getExpandableListAdapter();
        assertEquals(4, adapter.getGroupCount());
        assertEquals("Alder", adapter.getGroup(2).getTitle());
        assertEquals("Brenna", adapter.getGroup(3).getTitle());

        contents.performItemClick(null, 2, 0);
        assertTrue(contents.isGroupExpanded(2));
        assertEquals(3, adapter.getChildrenCount(2));
        TextView row = adapter.getChildView(2, 2, true, null, contents).findViewById(R.id.contents_title);
        assertEquals("Chapter 3", row.getText().toString());

        contents.performItemClick(null, 5, 0);
        assertEquals("Alder 3", title(reader));
    }

    @Test
    public void referenceLinkOpensItsChapterAtTheVerseAndBackReturns() {
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("Reference Guide", title(reader));
        waitFor(() -> pageHtml(reader, "Reference Guide") != null);
        WebView guide = pageView(reader, "Reference Guide");
        shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, "file:///scriptures/bofm/alder/2.2");
        assertEquals("Alder 2", title(reader));

        // the page reports that it has loaded: the reader scrolls to the linked verse and marks it
        waitFor(() -> pageHtml(reader, "Alder 2") != null);
        WebView chapter = pageView(reader, "Alder 2");
        focus(chapter);
        shadowOf(chapter).getWebViewClient().onPageFinished(chapter, org.valnoria.bom.ui.ReaderFragment.BASE_URL);
        ((WebView.PictureListener) shadowOf(chapter).getWebViewClient()).onNewPicture(chapter, null);
        assertEquals("javascript:scrollToElementUri('\\u002fscriptures\\u002fbofm\\u002falder\\u002f2\\u002e2', '2')",
                shadowOf(chapter).getLastLoadedUrl());

        reader.onBackPressed();
        assertEquals("Reference Guide", title(reader));
        // a link to several verses opens their chapter too
        shadowOf(guide).getWebViewClient().shouldOverrideUrlLoading(guide, "file:///scriptures/bofm/alder/3.2.4");
        assertEquals("Alder 3", title(reader));
        reader.onBackPressed();
        assertEquals("Reference Guide", title(reader));
        assertFalse(reader.isFinishing());
        reader.onBackPressed();
        assertTrue(reader.isFinishing());
    }


    @Test
    public void aChapterWithSeveralMediaRowsIsListedOnceWithItsAudio() throws Exception {
        SQLiteDatabase book = (SQLiteDatabase) getStatic(MLOpenHelper.class, "mMLDatabase");
        book.execSQL("INSERT INTO media (uri, type, link) VALUES ('/scriptures/bofm/alder/1', 'pdf', 'alder-1.pdf')");
        BookNodeDataList list = new BookNodeDataList(app);
        list.loadList();
        assertEquals(8, list.getList().size());
        assertEquals("https://content.example/mobile/glweb2/audio/English/alder-1.mp3", list.getList().get(2).getAudioUrl());
        assertEquals(3, list.getNode(3).getChildren().size());
    }

    @Test
    public void menuItemsStartTheirScreens() {
        assertEquals(SearchActivity.class.getName(), startedBy(R.id.menu_search).getComponent().getClassName());
        assertEquals(LanguageDialog.class.getName(), startedBy(R.id.menu_language).getComponent().getClassName());
        assertEquals(Preferences.class.getName(), startedBy(R.id.menu_settings).getComponent().getClassName());
        Intent about = startedBy(R.id.menu_about);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(AboutActivity.ViewType.ABOUT, about.getSerializableExtra(AboutActivity.EXTRA_VIEW_TYPE));
        assertEquals(AboutActivity.ViewType.OTHER_APPS, startedBy(R.id.menu_featured_apps).getSerializableExtra(AboutActivity.EXTRA_VIEW_TYPE));
    }

    private Intent startedBy(int menuItem) {
        shadowOf(reader).clickMenuItem(menuItem);
        return shadowOf(reader).getNextStartedActivity();
    }
}
