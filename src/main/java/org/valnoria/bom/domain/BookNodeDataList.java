/*
 * Keeps one shared in-memory copy of the node tree for the preferred language: an id-to-node
 * index, the ordered list of nodes that have content, and a map from each such node's uri to its
 * position in that list. loadList builds all three from one joined query and rebuilds them only
 * when the language preference has changed, so it must run before the getters return anything
 * useful. Every access goes through one lock object, and the getters return the same collections
 * that a later reload clears and refills.
 */
package org.valnoria.bom.domain;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.valnoria.bom.App;
import org.valnoria.bom.util.LanguageUtil;

public class BookNodeDataList {

    private static final String TAG = "bom.BookNodeList";

    /**
     * Created by the first getInstance call; later calls ignore their context argument.
     */
    private static BookNodeDataList listSingleton;

    private MLDatabase mlDatabase;
    private Context context;

    private final Object syncObject = new Object();

    private List<BookNode> chapterNodes;
    private Map<String, Integer> chapterNodesMap;
    private SparseArray<BookNode> navigationList;
    private Integer languageId = 0;

    public BookNodeDataList(Context context) {
        this.context = context.getApplicationContext();
        mlDatabase = ((App) context.getApplicationContext()).getMlDatabase();
        navigationList = new SparseArray<BookNode>();
        chapterNodes = new ArrayList<BookNode>();
        chapterNodesMap = new HashMap<String, Integer>();
    }

    public static synchronized BookNodeDataList getInstance(final Context context) {
        if (listSingleton == null) {
            listSingleton = new BookNodeDataList(context);
        }
        return listSingleton;
    }

    public void loadList() {

        synchronized (syncObject) {
            final Integer newLanguage = LanguageUtil.getPreferredLanguageId(context);

            // An empty content list counts as not loaded, so a language with no content rows is
            // queried again on every call.
            if (chapterNodes.size() > 0) {
                if (languageId.equals(newLanguage)) {
                    return;
                }

                navigationList.clear();
                chapterNodes.clear();
                chapterNodesMap.clear();
            }

            languageId = newLanguage;

            Log.d(TAG, "***Reloading nodes for language: " + languageId + "***");

            // MLDatabase.query returns the cursor already on its first row, or null when there are
            // no rows, so the loop is a do-while with no moveToFirst. Column indexes 0 to 6 follow
            // the projection order: id, title, uri, parent_id, media type, media link,
            // has_content.
            Cursor cursor = mlDatabase.queryBookNodesForDataList();
            int nodeIndex = 0;
            BookNode bookNode = null;
            if (cursor != null) {
                // A synthetic root with id 0 and parent -1 collects the top-level rows, whose
                // parent_id is 0.
                BookNode rootNode = new BookNode();
                rootNode.setId(0);
                rootNode.setBookNodeParentId(-1);
                rootNode.setHasContent(false);
                navigationList.put(0, rootNode);

                do {
                    int id = cursor.getInt(0);
                    // A node with several media rows comes back once per row, the rows side by
                    // side. It is built from its first row, and a later row can only add the
                    // audio link.
                    if (bookNode != null && bookNode.getId() == id) {
                        if ("mp3".equals(cursor.getString(4))) {
                            bookNode.setAudioUrl(cursor.getString(5));
                        }
                        continue;
                    }
                    bookNode = new BookNode();
                    bookNode.setId(id);

                    bookNode.setTitle(cursor.getString(1));
                    bookNode.setUri(cursor.getString(2));

                    int parentId = cursor.getInt(3);
                    bookNode.setBookNodeParentId(parentId);

                    String mediaType = cursor.getString(4);
                    if (mediaType != null && mediaType.equals("mp3")) {
                        bookNode.setAudioUrl(cursor.getString(5));
                    }

                    bookNode.setHasContent(cursor.getInt(6) == 1);

                    navigationList.put(id, bookNode);

                    // root
                    if (parentId == 0) {
                        rootNode.addChild(bookNode);
                    } else {
                        // Relies on the display-order sort listing each parent before its
                        // children; a parent not yet in navigationList would make this lookup
                        // return null.
                        navigationList.get(parentId).addChild(bookNode);
                    }

                    if (bookNode.hasContent()) {
                        chapterNodes.add(bookNode);
                        // Values are list positions: the first three content nodes get 0, 1 and 2,
                        // and nodes without content take no slot.
                        chapterNodesMap.put(bookNode.getUri(), nodeIndex);
                        nodeIndex++;
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
    }

    /**
     * Returns the live list, not a copy, so its contents change when loadList reloads for another
     * language.
     */
    public List<BookNode> getList() {
        synchronized (syncObject) {
            return chapterNodes;
        }
    }

    public Map<String, Integer> getMap() {
        synchronized (syncObject) {
            return chapterNodesMap;
        }
    }

    public BookNode getNode(int id) {
        synchronized (syncObject) {
            return navigationList.get(id);
        }
    }
}
