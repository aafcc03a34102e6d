/*
 * Writes documents into per-language Lucene indexes and searches them. Each language id maps to
 * one IndexManager, which is created on first use and cached in a static map that every
 * SearchIndex instance shares. insertContent builds one document from its arguments,
 * insertDirectory merges a whole index from disk, and searchContent runs a query sorted by book
 * order and then by order within the book. Errors are logged rather than thrown, so callers cannot
 * tell from the return whether a write or search succeeded.
 */
package org.valnoria.bom.search;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class SearchIndex {

	/**
	 * Field names used by every document. All but the content field hold single values that are
	 * stored and indexed unanalyzed, so each matches or sorts as one whole term.
	 */
	public static final String ID_FIELD = "id";
	public static final String ROOT_FOLDER_ID_FIELD = "rootfolderid";
    public static final String SORT_FIELD = "sortorder";
    public static final String BOOK_SORT_FIELD = "booksortorder";
	public static final String BOOK_ID_FIELD = "bookid";
	public static final String CONTENT_FIELD = "content";
	public static final String URI_FIELD = "uri";
    
	private static final String TAG = "bom.SearchIndex";
    /**
     * Keyed by language id and never cleared, so a manager lives as long as the process.
     */
    private static HashMap<Integer, IndexManager> managerMap = new HashMap<Integer,IndexManager>();
    private Context context;
    private Sort sort; 
    
    public SearchIndex(Context context) {
    	this.context = context;
    	this.sort = createSort();
    }
    /**
     * Creates the manager on the first request for a language and returns the cached one after
     * that.
     */
    private IndexManager getIndexManager (Integer languageId) {
    	// The map is shared by all instances, so its lock, not this instance's, guards it.
    	synchronized (managerMap) {
    		IndexManager manager = managerMap.get(languageId);
    		if (manager == null) {
    			manager = new IndexManager(context,languageId);
    			managerMap.put(languageId, manager);
    		}
    		return manager;
    	}
    }
    
    /**
     * Both fields are parsed as ints. A hit with book order 2 and order 5 comes after one with
     * book order 1 and order 90, and order 10 comes after order 9 rather than before it as text
     * would.
     */
    private static Sort createSort () {
        SortField bookSortField = new SortField(BOOK_SORT_FIELD,SortField.INT);
        SortField sortField = new SortField(SORT_FIELD,SortField.INT);
        return new Sort(bookSortField,sortField);
    }
	/**
	 * Each Integer argument is turned into text with toString, so a null one throws; the exception
	 * is logged and the document is dropped.
	 */
	public void insertContent(
			Integer languageId,
			Integer id,
            Integer sortOrder,
			String uri,
            Integer bookId,
            Integer bookSortOrder,
			Integer rootFolderId,
			String contents
			) {

		try {
	    	IndexManager indexManager = getIndexManager(languageId);
	    	Document doc = new Document();
	    	doc.add(new Field(ID_FIELD, id.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field(SORT_FIELD,sortOrder.toString(),Field.Store.YES, Field.Index.NOT_ANALYZED));
	        doc.add(new Field(BOOK_ID_FIELD, bookId.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
            doc.add(new Field(BOOK_SORT_FIELD,bookSortOrder.toString(),Field.Store.YES, Field.Index.NOT_ANALYZED));
	    	doc.add(new Field(URI_FIELD, uri, Field.Store.YES, Field.Index.NOT_ANALYZED));
	        doc.add(new Field(ROOT_FOLDER_ID_FIELD, rootFolderId.toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
	        doc.add(new Field(CONTENT_FIELD, contents, Field.Store.NO, Field.Index.ANALYZED, Field.TermVector.WITH_OFFSETS)); 
		 
	        if (indexManager.indexWriter != null) 
	        	indexManager.indexWriter.addDocument(doc); 
		} catch(Exception e) {
			Log.e(TAG,"Exception",e);
		}
	}
	public void insertDirectory(Integer languageId, File dir) {
        Log.i(TAG,"Start Merging index:" + dir);
		IndexManager indexManager = getIndexManager(languageId);
        // Merges an on-disk index into this language's index. Nothing is merged when the writer is
        // null. The directory is closed even when the merge fails.
        try (Directory aux = FSDirectory.open(dir)) {
        	if (indexManager.indexWriter != null)
        		indexManager.indexWriter.addIndexes(aux);
        } catch (Exception e) {
            Log.e(TAG,"Exception",e);
        }
        Log.i(TAG,"Finish Merging index:" + dir);
    }
	/**
	 * The manager is returned even when the search threw.
	 */
	public IndexManager searchContent(Integer languageId, String inQuery, int maxResults) {
    	IndexManager indexManager = getIndexManager(languageId);
        try {
        	indexManager.search(inQuery, maxResults, sort);
        }
        catch(IndexOutOfBoundsException e) {
			Log.e(TAG,"Error in searchContent:",e);
        }
        catch(Exception e) {
			Log.e(TAG,"Exception",e);
		}
        return indexManager;
    }
}
