package org.valnoria.bom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.valnoria.bom.search.IndexManager;
import org.valnoria.bom.search.SearchIndex;
import org.valnoria.bom.ui.ReaderActivity;
import org.valnoria.bom.ui.ReaderFragment;
import org.valnoria.bom.ui.SearchActivity;

@Config(shadows = SearchTest.ShadowRecordingWebView.class)
public class SearchTest extends AppTestBase {

    /** The host's WebView, keeping every URL it was asked to load (Robolectric keeps only the last). */
    @Implements(WebView.class)
    public static class ShadowRecordingWebView extends ShadowWebView {
        final List<String> loadedUrls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loadedUrls.add(url);
            super.loadUrl(url);
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ReaderActivity reader;
    private SearchActivity search;

    @Before
    public void openSearch() throws Exception {
        // an online start installs the book's search index
        startServer(temp.newFolder());
        reader = startApp().get();
        shadowOf(reader).clickMenuItem(R.id.menu_search);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private ListView searchFor(String query) {
        EditText queryText = search.findViewById(R.id.search_query);
        queryText.setText(query);
        queryText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return search.findViewById(R.id.search_results);
    }

    private static TextView rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(id);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(rowText(list, i, R.id.search_listing_text1).getText().toString());
        }
        return names;
    }

    @Test
    public void wordInTwoChaptersListsBothAndAHitOpensTheReaderThereHighlighted() {
        ListView results = searchFor("lantern");
        assertEquals(List.of("Alder 1 (3)", "Brenna 2 (2)"), names(results));

        TextView snippet = rowText(results, 1, R.id.search_listing_text2);
        String text = snippet.getText().toString();
        assertEquals("...no guest came. 2 Then she took the lantern from her pack and set it upon the table, and the dark corners of the hall grew bright. 3 Out of...",
                text);
        Spanned spanned = (Spanned) snippet.getText();
        StyleSpan[] bold = spanned.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("lantern", text.substring(spanned.getSpanStart(bold[0]), spanned.getSpanEnd(bold[0])));

        results.performItemClick(null, 1, 1);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("/scriptures/bofm/brenna/2", intent.getStringExtra("NodeUri"));
        assertEquals("/scriptures/bofm/brenna/2.2", intent.getStringExtra("BlockUri"));
        assertArrayEquals(new String[] {"lantern"}, intent.getStringArrayExtra("KeyWords"));

        ReaderActivity hit = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        waitFor(() -> pageHtml(hit, "Brenna 2") != null);
        assertEquals("Brenna 2", title(hit));

        // the page reports that it has loaded: the reader highlights the words and scrolls to the verse
        WebView page = pageView(hit, "Brenna 2");
        focus(page);
        shadowOf(page).getWebViewClient().onPageFinished(page, ReaderFragment.BASE_URL);
        ((WebView.PictureListener) shadowOf(page).getWebViewClient()).onNewPicture(page, null);
        assertEquals(List.of("javascript:highlightKeywords(\"lantern\", \"||\")",
                        "javascript:scrollToElementUri('\\u002fscriptures\\u002fbofm\\u002fbrenna\\u002f2\\u002e2')"),
                ((ShadowRecordingWebView) shadowOf(page)).loadedUrls);
    }

    @Test
    public void unbalancedQuoteAndSpecialCharacterAreEscapedAndAnUnknownWordFindsNothing() {
        assertEquals(List.of(), names(searchFor("lighthouse")));
        // the phrase query cannot be parsed: the escaped words are searched
        assertEquals(List.of("Brenna 3"), names(searchFor("\"harvest")));
        // a lone special character is searched escaped, finding nothing (not the last results)
        assertEquals(List.of(), names(searchFor("?")));
    }

    @Test
    public void aNewSearchClosesTheIndexReaderOfTheLastOne() throws Exception {
        searchFor("lantern");
        IndexReader first = searcher().getIndexReader();
        searchFor("hall");
        assertEquals(0, first.getRefCount());
        assertEquals(1, searcher().getIndexReader().getRefCount());
    }

    @SuppressWarnings("unchecked")
    private static IndexSearcher searcher() throws Exception {
        IndexManager manager = ((Map<Integer, IndexManager>) getStatic(SearchIndex.class, "managerMap")).get(1);
        Field field = IndexManager.class.getDeclaredField("searcher");
        field.setAccessible(true);
        return (IndexSearcher) field.get(manager);
    }
}
