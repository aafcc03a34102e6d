/*
 * Opens the language-specific book database file and keeps the handle in a static field, so every
 * helper instance shares one connection. getMLDatabase opens on demand. openBomDatabase resolves
 * the path from the language preference and copies the file in when it is missing. On open errors
 * other than disk I/O it falls back to language 1, then reads the css table into customCss before
 * publishing the handle. closeBomDatabase clears the handle so that the next getMLDatabase call
 * opens the file again.
 */
package org.valnoria.bom.domain;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.valnoria.bom.util.LanguageUtil;
import org.valnoria.bom.util.SdCardUtil;

public class MLOpenHelper {

    private static final String TAG = "bom.MLOpenHelper";

    private final Object syncObject = new Object();

    /**
     * Static, while the locks around it belong to each instance; null means closed or that the
     * last open failed.
     */
    private static SQLiteDatabase mMLDatabase;

    private final Context context;

    private String[] customCss;

    public MLOpenHelper(Context context) {
        this.context = context;
    }

    /**
     * Return the ML Database from this managed resource.
     */
    public synchronized SQLiteDatabase getMLDatabase() {
        // A failed open leaves the handle null, so each call retries the open.
        if (mMLDatabase == null) {
            openBomDatabase();
        }
        return mMLDatabase;
    }

    public synchronized void closeBomDatabase() {
        synchronized (syncObject) {
            if (mMLDatabase != null) {
                // Close errors are ignored; the field is cleared either way, so a later
                // getMLDatabase reopens the file.
                try {
                    mMLDatabase.close();
                } catch (Exception e) {
                }
                mMLDatabase = null;
            }
        }
    }

    /**
     * Open the database that will be used by this managed resource
     */
    public synchronized void openBomDatabase() {

        synchronized (syncObject) {
            SQLiteDatabase mMLDB = null;
            String dbPath = LanguageUtil.getLanguageDatabasePath(context, null);
            File file = SdCardUtil.getFile(dbPath, context);

            // always ensure we have a file, if not, try to copy it
            if (!file.exists()) {
                // Copies the file to the expected path and looks it up again; if it is still
                // missing, the handle stays null.
                SdCardUtil.copyFileOrDir(context, dbPath);
                file = SdCardUtil.getFile(dbPath, context);
            }

            if (file.exists()) {
                Log.i(TAG, "Opening database at " + file);
                try {
                    // NO_LOCALIZED_COLLATORS opens the file read-write without setting up the
                    // localized collator.
                    mMLDB = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } catch (SQLiteDiskIOException e) {
                    Log.e(TAG, "Error opening CLDatabase:" + dbPath, e);
                } catch (Exception e) {
                    Log.e(TAG, "Error opening CLDatabase:"
                            + dbPath
                            + " Reverting back to default English database.", e);
                    // Any other failure switches the preference to language 1, logged as English,
                    // and retries with that path once. If that one fails too, no database is open.
                    if (LanguageUtil.getPreferredLanguageId(context) != 1) {
                        LanguageUtil.setLanguagePreference(context, 1);
                        openBomDatabase();
                        // Returns so that this failed attempt does not overwrite the css and
                        // handle the retry has just set.
                        return;
                    }
                }
            } else {
                Log.e(TAG, "Database file does not exist at " + file);
            }

            // Runs even when opening failed: queryCss then returns null, and setCustomCss stores
            // an empty array. The handle is published only after the rules.
            setCustomCss(queryCss(mMLDB));

            mMLDatabase = mMLDB;
        }
    }

    /**
     * Keeps the non-empty values of the css column in row order. A missing table or column, or any
     * query error, leaves the list empty, and an empty list is returned as null rather than as an
     * empty array.
     */
    public String[] queryCss(SQLiteDatabase database) {

        if (database == null) {
            return null;
        }

        Cursor cursor = null;
        List<String> result = new ArrayList<String>();
        String css[] = null;

        try {
            cursor = database.query(MLDatabase.TB_CSS,
                    null, null, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int cssIndex = cursor.getColumnIndex(MLDatabase.CL_CSS);
                String rule;
                if (cssIndex > -1) {
                    do {
                        if (!StringUtils.isEmpty(rule = cursor.getString(cssIndex))) {
                            result.add(rule);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION: ", e);
        } finally {
            MLDatabase.closeCursor(cursor);
        }

        if (!result.isEmpty()) {
            css = new String[result.size()];
            result.toArray(css);
        }

        return css;
    }

    public String[] getCustomCss() {
        return customCss;
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach customCss; null becomes
     * an empty array.
     */
    public void setCustomCss(String[] rules) {

        if (rules == null) {
            customCss = new String[0];
        } else {
            customCss = Arrays.copyOf(rules, rules.length);
        }
    }
}
