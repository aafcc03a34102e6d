/*
 * Runs the app's read queries against the book database that MLOpenHelper keeps open: single nodes
 * by id or uri, the joined node and media rows that BookNodeDataList turns into a tree, a node's
 * content text, and the stylesheet rules the helper read when it opened the file. Row queries go
 * through a SQLiteQueryBuilder wrapper that returns either a cursor on its first row or null, so
 * callers never get an empty cursor. close and reload pass through to the helper and log failures
 * instead of throwing.
 */
package org.valnoria.bom.domain;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.HashMap;

/**
 * Provides access to the media library database.
 */
public class MLDatabase {

    private static final String TAG = "bom.MLDatabase";

    private static final String BOFM_URI = "/scriptures/bofm/";
    private static final String HALF_TITLE_URI = BOFM_URI + "half-title";

    private static final String TITLE_PAGE_URI = BOFM_URI + "title-page";
    private static final String PRONUNCIATION_URI = BOFM_URI + "pronunciation";
    /**
     * SQL fragment that keeps the half-title, title-page and pronunciation nodes out of the
     * navigation list; the caller prefixes it with a table alias, as in "n." + NOT_EXCLUDED.
     */
    private static final String NOT_EXCLUDED =
            "uri NOT IN ('" + PRONUNCIATION_URI + "', '" + TITLE_PAGE_URI + "', '" + HALF_TITLE_URI + "')";

    public static final String TB_NODE = "node";
    public static final String TB_MEDIA = "media";
    public static final String TB_CSS = "css";


    public static final String CL_ID = "id";
    public static final String CL_PARENT_ID = "parent_id";
    public static final String CL_TITLE = "title";
    public static final String CL_SUB_TITLE = "subtitle";
    public static final String CL_SHORT_TITLE = "short_title";
    public static final String CL_URI = "uri";
    public static final String CL_TYPE = "type";
    public static final String CL_LINK = "link";
    public static final String CL_HAS_CONTENT = "has_content";
    public static final String CL_DISPLAY_ORDER = "display_order";
    public static final String CL_CSS = "css";

    public static final String CL_CONTENT = "content";

    /**
     * Used by the single-node queries; with a null projection SQLiteQueryBuilder selects every
     * expression in this map, which gives the BookNode cursor constructor the columns it looks up
     * by name.
     */
    private static final HashMap<String, String> mBookNodeColumnMap = buildNodeColumnMap();

    private MLOpenHelper mlOpenHelper;

    public MLDatabase(Context context) {
        initialize(context);
    }

    /**
     * Makes the helper open the file, copying it in first if needed, now rather than on the first
     * query; the handle is stored by the helper, not here.
     */
    private void initialize(Context context) {
        this.mlOpenHelper = new MLOpenHelper(context);

        this.mlOpenHelper.getMLDatabase();
    }

    /**
     * Indicates whether the data is valid.
     */
    public boolean isValid() {
        // False when no database file could be opened; getMLDatabase also retries the open during
        // this call.
        return mlOpenHelper.getMLDatabase() != null;
    }

    /**
     * Builds a map for all columns that may be requested, which will be given to the SQLiteQueryBuilder. This is a good way to define aliases for column names,
     * but must include all columns, even if the value is the key.
     */
    private static HashMap<String, String> buildNodeColumnMap() {
        HashMap<String, String> values = new HashMap<String, String>();

        values.put(CL_ID, CL_ID);
        values.put(CL_PARENT_ID, CL_PARENT_ID);
        values.put(CL_TITLE, CL_TITLE);
        values.put(CL_SUB_TITLE, CL_SUB_TITLE);
        values.put(CL_SHORT_TITLE, CL_SHORT_TITLE);
        values.put(CL_URI, CL_URI);
        values.put(CL_CONTENT, CL_CONTENT);

        // The keys below are required for the Suggestion queries

        values.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);

        values.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS "
                + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        values.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS "
                + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);

        return values;
    }

    public void close() {
        try {
            mlOpenHelper.closeBomDatabase();
        } catch (Exception e) {
            Log.w(TAG, "UNABLE TO CLOSE DATABASE", e);
        }
    }

    /**
     * Reopening resolves the file path from the current language preference again, so later
     * queries and the stylesheet come from that language's database.
     */
    public void reload() {
        try {
            mlOpenHelper.closeBomDatabase();
            mlOpenHelper.openBomDatabase();
        } catch (Exception e) {
            Log.w(TAG, "UNABLE TO RELOAD DATABASE", e);
        }
    }

    /**
     * Null when no node has this id; the cursor is closed before returning.
     */
    public BookNode queryBookNode(Integer bookNodeId) {

        BookNode bookNode = null;
        Cursor c = queryBookNode(bookNodeId, null);

        if (c != null) {

            if (c.moveToFirst()) {
                bookNode = new BookNode(c);
            }

            c.close();
        }
        return bookNode;
    }

    /**
     * Binds the uri as an argument for an exact match and builds the node from the first matching
     * row only.
     */
    public BookNode queryBookNodeByUri(String uri) {

        BookNode bookNode = null;

        String selection = CL_URI + "=?";
        String[] selectionArgs = {uri};
        Cursor c = query(TB_NODE, mBookNodeColumnMap, selection, selectionArgs, null);

        if (c != null) {

            if (c.moveToFirst()) {
                bookNode = new BookNode(c);
            }

            c.close();
        }

        return bookNode;
    }

    public Cursor queryBookNode(Integer bookNodeId, String[] projectionIn) {

        String selection = CL_ID + "=?";
        String[] selectionArgs = {bookNodeId.toString()};

        return query(TB_NODE, mBookNodeColumnMap, selection, selectionArgs, projectionIn);
    }

    /**
     * The left join keeps nodes with no media row, giving null type and link, and repeats a node
     * once per media row. BookNodeDataList relies on the display-order sort to merge those repeats
     * and to meet each parent before its children. The column map is null, so the prefixed names
     * and the CASE expression are used as written.
     */
    public Cursor queryBookNodesForDataList() {

        String selection = "n." + NOT_EXCLUDED;
        String[] selectionArgs = null;

        String[] projectionIn = new String[]{"n." + CL_ID,
                "n." + CL_TITLE,
                "n." + CL_URI,
                "n." + CL_PARENT_ID,
                "m." + CL_TYPE,
                "m." + CL_LINK,
                "CASE WHEN n." + CL_CONTENT + " IS NOT NULL THEN 1 ELSE 0 END AS " + CL_HAS_CONTENT,

        };

        return query(TB_NODE + " n left join " + TB_MEDIA + " m on n.uri=m.uri",
                null, selection, selectionArgs, projectionIn,
                "n." + CL_DISPLAY_ORDER, null, null, null);
    }

    /**
     * The id is an Integer, so concatenating it gives plain digits; a NULL content value or no
     * matching row yields null.
     */
    public String queryContent(Integer bookNodeId) {
        String query = "SELECT " + CL_CONTENT + " FROM " + TB_NODE + " WHERE " + CL_ID + "="
                + bookNodeId;

        return simpleQueryForString(query);
    }

    /**
     * Each rule is followed by a line break. An empty rule set gives an empty string; null comes
     * back only if this helper never stored any rules.
     */
    public String getCustomCss() {
        String css[] = mlOpenHelper.getCustomCss();
        if (css != null) {
            StringBuilder returnCss = new StringBuilder();

            for (String rule : css) {
                returnCss.append(rule);
                returnCss.append("\n");
            }

            return returnCss.toString();
        }

        return null;
    }

    /**
     * SQLiteDoneException, thrown when the statement returns no row, is logged and becomes a null
     * result; the finally block closes the statement whether or not the query succeeded.
     */
    private String simpleQueryForString(String query) {
        String returnValue = null;
        SQLiteStatement compiledStatement = null;
        try {
            compiledStatement = mlOpenHelper.getMLDatabase().compileStatement(query);
            returnValue = compiledStatement.simpleQueryForString();
        } catch (SQLiteDoneException sqlDone) {
            Log.d(TAG, "Simple Query exception ", sqlDone);
        } finally {
            if (compiledStatement != null) {
                compiledStatement.close();
            }
        }
        return returnValue;
    }

    private Cursor query(String tables, HashMap<String, String> columnMap, String selection,
                         String[] selectionArgs, String[] projectionIn) {

        return query(tables, columnMap, selection, selectionArgs, projectionIn, null, null, null, null);
    }

    /**
     * Leaving the cursor on row zero lets callers read it at once or walk it with a do-while.
     */
    private Cursor query(String tables, HashMap<String, String> columnMap, String selection,
                         String[] selectionArgs, String[] projectionIn,
                         String sortOrder, String limit, String groupBy, String having) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables(tables);
        queryBuilder.setProjectionMap(columnMap);

        Cursor cursor = queryBuilder.query(mlOpenHelper.getMLDatabase(),
                projectionIn, selection, selectionArgs, groupBy, having,
                sortOrder, limit);

        // the cursor is null if the database is in use; empty results are
        // also reported as null
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Accepts null and already-closed cursors and logs instead of throwing, so it can run in
     * finally blocks.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && ! cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                Log.e(TAG, "closeCursor", e);
            }
        }
    }
}
