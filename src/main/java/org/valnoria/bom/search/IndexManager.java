package org.valnoria.bom.search;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermPositionVector;
import org.apache.lucene.index.TermVectorOffsetInfo;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.valnoria.bom.App;
import org.valnoria.bom.domain.LanguageData;
import org.valnoria.bom.util.LanguageUtil;
import org.valnoria.bom.util.SdCardUtil;

/**
 * Searches the index of one language. query and topDocs describe the last search, but checkValid
 * tests only topDocs.
 */
public class IndexManager {
    /** Logging identifier */
    private static final String TAG = App.Companion.createTag(IndexManager.class);

    private static final int searchProximityWide = 30;
    /**
     * Phrase slop: the words may sit apart or swap order within two position moves in total.
     */
    private static final int searchProximityNarrow = 2;
    
    /**
     * True while the last query was built as a sloppy phrase. getDocumentOffsets then collects
     * offsets for one term only.
     */
    public boolean isProximitySearch;

    public static final Version LUCENE_VERSION = Version.LUCENE_35;

    public LanguageData languageData;
    public Analyzer analyzer;
    public QueryParser parser;
    private Context context;

    private IndexSearcher searcher;
    public IndexWriter indexWriter;

    public Object syncObject = new Object();
    /** Reference to the objects in the result set */
    public TopFieldDocs topDocs;
    public Query query;
    

    /**
     * Create a new index manager
     */
    public IndexManager(final Context context, final Integer languageId) {
        this.context = context;
        
        this.languageData = LanguageUtil.getLanguage(context, languageId);
        this.analyzer = getAnalyzer();
        // Unqualified terms target the "content" field, the same field whose term vectors
        // getDocumentOffsets reads.
        this.parser = new QueryParser(LUCENE_VERSION, "content", this.analyzer);
    }

    /**
     * Return the Analyzer for the current query language
     *
     * @return the current Analyzer
     */
    private Analyzer getAnalyzer() {
        // Only the first two characters choose the analyzer, so "pt-BR" and "pt" both give "pt". A
        // shorter code makes substring throw.
        final String languageCode = languageData.getCode().substring(0, 2);
        return new CustomAnalyzer(languageCode);
    }

    /**
     * Open a searcher on the index of the current language
     *
     * @return the searcher, or the previous one if opening failed
     */
    public IndexSearcher getSearcher() {
        // Opens a new reader on every call and closes the one it replaces. If opening fails, the
        // previously opened searcher is returned, which may be null.
        try {
            final File indexDirectory = getIndexDirectory(this.languageData.getLanguageId());
            Log.i(TAG, "Index File: " + indexDirectory.getAbsolutePath());

            final FSDirectory fsdir = FSDirectory.open(indexDirectory);
            final IndexSearcher previous = searcher;
            searcher = new IndexSearcher(IndexReader.open(fsdir, true));
            if (previous != null) {
                previous.getIndexReader().close();
            }

        } catch (final Exception e) {
            Log.e(TAG, "Exception", e);
        }
        
        return searcher;
    }

    private File getIndexDirectory(final Integer languageId) {
        final File indexDirectory = SdCardUtil.getFile(LanguageUtil.getLanguageIndexFolderPath(context, languageId, null), context);
        // Creates the folder when it is absent. An empty folder still fails at IndexReader.open,
        // and getSearcher logs that failure.
        if (!indexDirectory.exists()) {
            indexDirectory.mkdirs();
            indexDirectory.mkdir();
        }
        return indexDirectory;
    }

    public void invalidateCurrentResults() {
        this.query = null;
        this.topDocs = null;
    }

    /**
     * topDocs is null until a search succeeds, and again after invalidateCurrentResults.
     */
    private boolean checkValid() {
        if (this.topDocs == null) {
            return false;
        }

        return true;
    }

    public int getTotalCount() {
        if (this.topDocs == null) {
            return 0;
        }

        return this.topDocs.totalHits;
    }

    public Document getDocument(final int index) {
        if (!checkValid()) {
            return null;
        }

        Document document = null;
        try {
            // index is a Lucene document number taken from a ScoreDoc, not a position in the
            // result list.
            document = searcher.doc(index);

        } catch (final Exception e) {
            Log.e(TAG, "Unable to retrieve document: " + e);
        }

        return document;
    }

    public ScoreDoc[] getScoreDocs() {
        if (!checkValid()) {
            return null;
        }

        return this.topDocs.scoreDocs;
    }

    /**
     * Parse failures from buildQuery propagate to the caller. The previous results are dropped
     * first, so a search that fails or finds no searcher leaves none.
     */
    public void search(final String queryString, final int maxResults, final Sort sort) throws Exception {
        this.topDocs = null;
        // build the Query object
        this.query = buildQuery(queryString, false);

        try {
            final IndexSearcher searcher = getSearcher();
            if (searcher != null) {
                // Returns the top maxResults hits in sort order. totalHits may exceed
                // scoreDocs.length.
                this.topDocs = searcher.search(this.query, null, maxResults, sort);
                Log.d(TAG, "Search results for " + queryString + ": " + this.topDocs.totalHits);
            }
        } catch (final IOException e) {
            Log.e(TAG, "Search failed -- Index is corrupt", e);
        }
    }

    /**
     * Extract all query terms from our query
     *
     * @return the terms from the query
     */
    public Set<Term> getTerms() {
        final Set<Term> terms = new HashSet<Term>();
        if (!checkValid()) {
            return terms;
        }

        // The terms land in a HashSet, so their iteration order is unspecified, and so is which
        // term counts as "first" later.
        this.query.extractTerms(terms);

        return terms;
    }

    /**
     * Return the content Term values.
     *
     * @return content terms
     */
    public String[] getContentQueryTermValues() {
        // get the relevant terms
        final List<String> resultArray = new ArrayList<String>();

        // for each relevant field add all content values
        final Set<Term> terms = getTerms();
        synchronized (terms) {
            for (final Term searchTerm : terms) {
                if ("content".equals(searchTerm.field())) {
                    resultArray.add(searchTerm.text());
                }
            }
        }

        return resultArray.toArray(new String[resultArray.size()]);
    }

    /**
     * Get the term offset information stored with the document.
     *
     * @param index the document index for which to return offsets
     * @return TermVectorOffsetInfo[] for offsets matching the given document
     */
    public TermVectorOffsetInfo[] getDocumentOffsets(final int index) {
        try {
            if (!checkValid()) {
                return null;
            }

            // The content field must be stored with positions and offsets. Otherwise the cast or a
            // null vector fails and null is returned.
            final TermPositionVector vector = (TermPositionVector) this.searcher.getIndexReader().getTermFreqVector(index, "content");
            TermVectorOffsetInfo[] offsets = new TermVectorOffsetInfo[0];

            for (final Term term : getTerms()) {
                final int termIndex = vector.indexOf(term.text());
                if (termIndex != -1) {
                    final TermVectorOffsetInfo[] termOffsets = vector.getOffsets(termIndex);

                    // add term offsets to list
                    final TermVectorOffsetInfo[] newTermOffsets = new TermVectorOffsetInfo[offsets.length + termOffsets.length];
                    // Concatenates the arrays, e.g. 3 existing offsets plus 2 new ones give 5.
                    // Results are grouped by term, not sorted by position.
                    System.arraycopy(offsets, 0, newTermOffsets, 0, offsets.length);
                    System.arraycopy(termOffsets, 0, newTermOffsets, offsets.length, termOffsets.length);
                    offsets = newTermOffsets;
                }

                // we only look at the first term if we're doing proximity searches
                if (isProximitySearch) {
                    break;
                }
            }

            return offsets;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e(TAG, "getDocumentOffets - ArrayIndexOutOfBounds", e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "getDocumentOffets - OutOfMemory", e);
            return null;
        } catch (Exception e) {
            Log.e(TAG, "getDocumentOffets - Exception", e);
            return null;
        }
    }

    /**
     * Build a query matching the given search criteria
     *
     * @param queryText the given query text
     * @return the parsed query
     * @throws Exception
     */
    private Query buildQuery(final String queryText, final boolean isAuthorSearch) throws Exception {
        Query query = null;

        // try to build fancy queries first
        query = buildQueryStringQuery(queryText, isAuthorSearch);

        if (App.Companion.getDEBUG()) {
            Log.d(TAG, "Parsed Query:" + query.toString());
        }
        return query;
    }

    /**
     * Attempt to build fancy query first (boolean queries, wildcards, etc)
     *
     * @param queryText
     * @param isAuthorSearch
     * @return
     */
    private Query buildQueryStringQuery(final String queryText, final boolean isAuthorSearch) throws Exception {
        Query query;
        this.isProximitySearch = false;
        try {
            // try to prevent search errors in typical cases
            if (!Pattern.matches("[\\+\\-&|!(){}\\[\\]^\\\"~\\*\\?:\\\\]", queryText)) { // the query is not a single special character
                // The text becomes a phrase with slop 2, e.g. faith hope turns into "faith
                // hope"~2.
                query = this.parser.parse("\"" + queryText + "\"~" + searchProximityNarrow);

                // note whether we're doing a proximity search.  Proximity searches are
                // much simpler to traverse all offsets than boolean queries (although
                // more imprecise)
                this.isProximitySearch = true;

            } else { // the query is a single special character
                query = this.parser.parse(queryText);
            }
        } catch (final ParseException e) {
            // Quotes or operators in the text can break the phrase parse. This retry escapes them,
            // and a second ParseException still reaches the caller.
            query = this.parser.parse(QueryParser.escape(queryText));
        }

        return query;
    }

}
