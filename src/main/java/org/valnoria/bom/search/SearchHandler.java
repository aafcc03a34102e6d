/*
 * Runs a content search and presents each matched book node as a list row. getAllResults queries
 * the SearchIndex in the preferred language. processAllSearchResults then turns the score
 * documents into BookNodeSummarySearchResult objects, keeping one per node id. It processes the
 * first fifteen on the calling thread and hands the whole list to an AsyncTask that processes
 * every result. getItem also processes a row on demand, so a row reached before the background
 * task still gets processed before it is bound.
 */
package org.valnoria.bom.search;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.TermVectorOffsetInfo;
import org.apache.lucene.search.ScoreDoc;
import org.valnoria.bom.R;
import org.valnoria.bom.ui.SearchActivity;
import org.valnoria.bom.util.LanguageUtil;

public final class SearchHandler extends BaseAdapter {
    /**
     * Number of leading results processed on the calling thread before the background task takes
     * over.
     */
    private static final int MAX_PRE_PROCESS = 15;
    /**
     * Cap passed to the search as the maximum number of hits, and the bound on the positions
     * getItem serves.
     */
    public static final int MAX_RESULTS = 20000;
    private int currentLevel = 0;
    private QueryBundle queryBundle;
    private Integer languageId;
    private List<SearchResult> nodeResults;
    private SearchResult savedSearchResult = null;
    private SearchActivity searchActivity;
    /**
     * Sum of offsets across the kept results, so it counts term matches rather than documents: two
     * nodes with 3 and 4 offsets give 7.
     */
    private int totalResultCount = 0;
    /**
     * Static, so it is shared by all instances and holds the task most recently started by any of
     * them.
     */
    private static AsyncTask<Object, Void, Void> preprocessor;
    /**
     * True from the start of the background pass until it finishes or is cancelled.
     */
    private boolean processing = false;
    private IndexManager indexManager;
    private LayoutInflater inflater;

    public SearchHandler(final SearchActivity searchActivity, final QueryBundle queryBundle) {
        this.searchActivity = searchActivity;
        this.queryBundle = queryBundle;
        inflater = LayoutInflater.from(searchActivity);
    }

    private void bindView(final View view, final SearchResult item) {
        TextView text1 = (TextView) view.findViewById(R.id.search_listing_text1);
        text1.setText(item.getNamePlusCount());

        TextView text2 = (TextView) view.findViewById(R.id.search_listing_text2);
        // The snippet is parsed as HTML, so any markup it carries is shown as styling rather than
        // as text.
        text2.setText(Html.fromHtml(item.getSnippet()), TextView.BufferType.SPANNABLE);
    }

    private View createView(final ViewGroup parent) {
        final View view = inflater.inflate(R.layout.search_listing, parent, false);
        
        TextView text2 = (TextView)view.findViewById(R.id.search_listing_text2);
        // Long snippets are cut at the end with an ellipsis instead of wrapping past the row.
        text2.setEllipsize(TextUtils.TruncateAt.END);
        
        return view;
    }

    @Override
    public int getCount() {
        final List<SearchResult> searchResults = getSearchResults(this.currentLevel);
        if (searchResults == null) {
            return 0;
        }

        return searchResults.size();
    }

    private List<SearchResult> getSearchResults(final int level) {
        return this.nodeResults;
    }

    @Override
    public Object getItem(final int position) {
        Object object = null;

        final List<SearchResult> searchResults = getSearchResults(this.currentLevel);
        if (searchResults != null && searchResults.size() > 0) {

            // A position at or beyond MAX_RESULTS or the list size yields null.
            if (position < MAX_RESULTS) { // don't go over MAX_RESULTS
                if (position < searchResults.size()) {
                    object = searchResults.get(position);
                    
                    ((SearchResult)object).process();
                }
            }
        }

        return object;
    }

    public int getTotalCountReturned() {
        return totalResultCount;
    }

    public int getTotalDocumentsAvailable() {
        if (this.indexManager != null) {
            return this.indexManager.getTotalCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Get SearchResult object for this position
        View view = null;
        // Rows scrolled off screen come back as convertView and are reused, so only their text is
        // rebound.
        if (convertView == null) {
            view = createView(parent);
        } else {
            view = convertView;
        }
        bindView(view, (SearchResult) getItem(position));
        return view;
    }

    /**
     * Remember the given search result and refresh the search view
     *
     * @param savedSearchResult
     */
    public void setSavedSearchResult(final SearchResult savedSearchResult) {
        // The stored result changes only for a new non-null value, but refreshView runs on every
        // call, including null or the same result.
        if (savedSearchResult != null && savedSearchResult != this.savedSearchResult) {
            this.savedSearchResult = savedSearchResult;
        }
        this.searchActivity.refreshView();
    }

    /**
     * Retrieve all search results given a search on all content.
     */
    public void getAllResults() {
        final Context context = this.searchActivity.getApplicationContext();
        // Stored so that each result created below carries the language the search ran in.
        this.languageId = LanguageUtil.getPreferredLanguageId(context);
        
        this.indexManager = new SearchIndex(context).searchContent(languageId, this.queryBundle.getQueryPhrase(), MAX_RESULTS);
        processAllSearchResults();
    }

    /**
     * Build the results from the search, process the first few (blocking), and then queue up full processing.
     */
    private void processAllSearchResults() {
        final Map<Integer, BookNodeSummarySearchResult> bookNodeMap = new HashMap<Integer, BookNodeSummarySearchResult>();
        final String[] contentQueryTermValues = this.indexManager.getContentQueryTermValues();
        final ScoreDoc[] scoreDocs = this.indexManager.getScoreDocs();

        // The list is replaced before the null check, so a search with no hits leaves getCount at
        // 0 instead of showing the previous results.
        this.nodeResults = new ArrayList<SearchResult>();
        if (scoreDocs == null) {
            return;
        }

        int contentMatches = 0;
        for (final ScoreDoc scoreDoc : scoreDocs) {
            final int docIndex = scoreDoc.doc;
            final Document doc = this.indexManager.getDocument(docIndex);
            final TermVectorOffsetInfo[] offsets = this.indexManager.getDocumentOffsets(docIndex);

            // Stops at the first document the index can't read or give offsets for, keeping the
            // results gathered so far.
            if (doc == null || offsets == null) { // break if there's a problem with the index
                break;
            }

            final String idString = doc.get("id");
            // Documents whose id field is missing or not all digits are skipped without ending the
            // loop.
            if (!StringUtils.isNumeric(idString)) { // don't process invalid documents
                continue;
            }

            final Integer nodeId = Integer.valueOf(idString);
            final String uri = doc.get("uri");

            // don't add results twice!
            final BookNodeSummarySearchResult result = bookNodeMap.get(nodeId);
            // Later score documents for an already seen node id are dropped: if docs 4 and 9 both
            // carry id 12, only doc 4's result and offsets are kept and counted.
            if (result == null) {
                final BookNodeSummarySearchResult newResult = new BookNodeSummarySearchResult(searchActivity.getApplicationContext());
                newResult.setDocumentIndex(docIndex);
                newResult.setQueryTerms(contentQueryTermValues);
                newResult.setId(nodeId);
                newResult.setUri(uri);
                newResult.setLanguageId(languageId);
                newResult.setOffsets(offsets);
                contentMatches += offsets.length;
                bookNodeMap.put(nodeId, newResult);
                nodeResults.add(newResult);
            }
        }
        
        totalResultCount = contentMatches;

        // With 40 results, indices 0 to 14 are processed here, blocking the caller, before the
        // list is handed to the background task.
        preProcessResults(nodeResults, false);
        
        // Kick off full processing on AsyncTask so we don't hurt main UI thread
        // This execute method must be called on UI thread
        preprocessor = new ResultsProcessor().execute(nodeResults);
    }

    private void preProcessResults(final List<SearchResult> results, final boolean force) {
        // only process first MAX_PRE_PROCESS unless force is true
        for (int i = 0; i < results.size(); i++) {
            // When force is true, every index is processed regardless of MAX_PRE_PROCESS.
            if (force == true || i < MAX_PRE_PROCESS) {
                results.get(i).process();
            }
        }
    }

    private class ResultsProcessor extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(final Object... params) {
            processing = true;
            
            @SuppressWarnings("unchecked")
            final List<SearchResult> results = (List<SearchResult>)params[0];
            // Runs over the whole list, including the first fifteen; results that were already
            // processed return at once, because process does its work only once.
            preProcessResults(results, true);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            processing = false;
        }
        
        @Override
        protected void onCancelled() {
            processing = false;
        }
        
    }
}
