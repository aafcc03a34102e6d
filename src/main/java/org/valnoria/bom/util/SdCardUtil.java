/*
 * Resolves where the app's data files live and copies bundled assets into that place. getFile uses
 * a "bom" folder in the app's external files directory when external storage is mounted, and the
 * internal files directory otherwise. It records that choice in a static flag, which
 * hasEnoughFreeSpace reads, and saves the chosen directory in a shared preference.
 * copyFilesIfNoneExist starts copyFileOrDir, which walks the asset tree and hands each file to
 * copyFile. copyFile inflates .zbook assets and drops the .jpg extension from image names.
 * getSdCardInstance supplies the external directory through a lazily created nested subclass.
 */
package org.valnoria.bom.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

public abstract class SdCardUtil {

    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes. The computation stays within int range before widening
     * to long.
     */
    private static final long MIN_FREE_SPACE = 32 * 1024 * 1024;
    /**
     * Written only by getFile. Before the first getFile call it is false, so hasEnoughFreeSpace
     * checks internal storage.
     */
    private static boolean isOnExternalStorage;
    private static final String TAG = "bom.SdCardUtil";

    public static SdCardUtil getSdCardInstance() {
        return FroyoAndBeyondSDUtil.Holder.sInstance;
    }

    /**
     * Replaces each space with an underscore. For example, "Book One.txt" becomes "Book_One.txt".
     */
    public static String cleanFileName(String fileName) {
        return fileName.replaceAll(" ", "_");
    }

    public static final String APPLICATION_DIRECTORY_NAME = "bom";

    public static File getFile(String fn, Context context, boolean createDirs) {
        fn = cleanFileName(fn);
        File fdir = null;
        File res;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File storageDirectory = null;
            try {
                // If this throws, storageDirectory stays null and the File constructor below
                // treats "bom" as a relative path.
                storageDirectory = getSdCardInstance().getExternalStorageDir(context);
            } catch (Exception e) {
                Log.e(TAG, "Exception in getFile", e);
            }
            fdir = new File(storageDirectory, APPLICATION_DIRECTORY_NAME);
            res = new File(fdir, fn);
            isOnExternalStorage = true;
        } else {
            File filesDir = context.getFilesDir();
            res = new File(filesDir.getAbsolutePath() + File.separator + fn);
            // Here the recorded directory is the file's own parent, which is deeper than filesDir
            // when fn contains separators.
            fdir = res.getParentFile();
            isOnExternalStorage = false;
        }

        if (createDirs) {
            // Only the parent folders are created. The file itself is created later by whoever
            // writes it.
            res.getParentFile().mkdirs();
        }

        updateInstalledLocationSharedPref(context, fdir.getAbsolutePath());

        return res;
    }

    public static File getFile(String fn, Context context) {
        return getFile(fn, context, true);
    }

    /**
     * A change of location is only logged. The new directory then overwrites the stored one.
     */
    private static void updateInstalledLocationSharedPref(Context context, String currentFileDir) {
        if (context != null) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
            String oldInstallLoc = null;
            oldInstallLoc = p.getString("installed_library_location", null);
            if (oldInstallLoc != null) {
                if (oldInstallLoc.compareToIgnoreCase(currentFileDir) != 0) {
                    Log.e(TAG, "Install Location is different. Was : " + oldInstallLoc + " is : "
                            + currentFileDir);
                }
            }
            p.edit().putString("installed_library_location", currentFileDir).apply();
        }
    }

    /**
     * Deletes depth first and stops at the first child that fails, returning false. A missing path
     * also returns false.
     */
    public static boolean deleteDir(File path) {
        boolean res = true;
        if (!path.exists()) {
            Log.d(TAG, "Tried to delete directory that doesn't exist. " + path.getAbsolutePath());
            return false;
        }

        if (path.isDirectory()) {
            for (String fname : path.list()) {
                res = deleteDir(new File(path, fname));
                if (!res) {
                    break;
                }
            }
        }

        if (res) {
            return path.delete();
        } else {
            return false;
        }
    }

    /**
     * Example: 10,000 free blocks of 4,096 bytes gives 40,960,000 bytes, which is at least
     * 33,554,432, so the result is true.
     */
    public static boolean hasEnoughFreeSpace() {
        long size = 0;
        if (isOnExternalStorage) {
            size = getAvailableExternalStorageSize();
        } else {
            size = getAvailableInternalStorageSize();
        }
        return size >= MIN_FREE_SPACE;
    }

    public static long getAvailableInternalStorageSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both values are longs, so the product does not overflow on large volumes.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    public static long getAvailableExternalStorageSize() {
        File path = Environment.getExternalStorageDirectory();
        if (path != null) {
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        }
        return 0;
    }

    /**
     * The first lookup avoids creating folders just to test for the file. The second creates them
     * and confirms that the copy produced a file.
     */
    public static boolean copyFilesIfNoneExist(Context context, String assetFilename) {
        File outFile = getFile(assetFilename, context, false);
        if (outFile == null || !outFile.exists()) {
            copyFileOrDir(context, assetFilename);
        }

        outFile = getFile(assetFilename, context);
        return !(outFile == null || !outFile.exists());
    }

    public static void copyFileOrDir(Context context, String path) {
        AssetManager assetManager = context.getAssets();
        String assets[] = null;
        try {
            Log.i(TAG, "copyFileOrDir() " + path);
            assets = assetManager.list(path);
            // AssetManager lists nothing for a plain file, so an empty listing is treated as a
            // file to copy.
            if (assets.length == 0) {
                copyFile(context, path);
            } else {
                String fullPath = getFile(path, context).getAbsolutePath();
                Log.i(TAG, "path=" + fullPath);
                File dir = new File(fullPath);
                // Asset folders whose path starts with images, sounds or webkit are neither
                // created nor walked. Starting from the root "", a top-level "images" folder is
                // entered but its loop copies nothing.
                if (!dir.exists() && !path.startsWith("images") && !path.startsWith("sounds")
                        && !path.startsWith("webkit"))
                    if (!dir.mkdirs())
                        Log.i(TAG, "could not create dir " + fullPath);
                for (int i = 0; i < assets.length; ++i) {
                    String p;
                    // At the root no separator is added, so children become "a" rather than "/a".
                    if (path.equals(""))
                        p = "";
                    else
                        p = path + File.separator;

                    if (!path.startsWith("images") && !path.startsWith("sounds")
                            && !path.startsWith("webkit"))
                        copyFileOrDir(context, p + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, "I/O Exception", ex);
        }
    }

    private static void copyFile(Context context, String filename) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        OutputStream os = null;
        String endFile = null;
        try {
            Log.i(TAG, "copyFile() " + filename);
            // .zbook assets are zlib-compressed and are inflated while they are copied.
            if (filename.endsWith(".zbook")) {
                is = new InflaterInputStream(assetManager.open(filename));
            } else {
                is = assetManager.open(filename);
            }
            if (filename.endsWith(".jpg")) {
                // the target file name drops the trailing .jpg extension
                endFile = filename.substring(0, filename.length() - 4);
                endFile = getFile(endFile, context).getAbsolutePath();
            } else {
                endFile = getFile(filename, context).getAbsolutePath();
            }
            os = new FileOutputStream(endFile);
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            is.close();
            is = null;
            os.flush();
            os.close();
            os = null;
        } catch (Exception e) {
            Log.e(TAG, "Exception in copyFile() of " + endFile, e);
            // A partly written file would later count as copied.
            if (os != null) {
                new File(endFile).delete();
            }
        } finally {
            // Closes whatever the normal path left open. A failure while closing is logged and not
            // thrown.
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                    os = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "Exception", e);
            }
        }
    }

    /**
     * Returns null when the asset cannot be opened. The caller must close the stream it gets back.
     */
    public static InputStream openAssetFile(Context context, String filename) {
        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            Log.i(TAG, "openAssetFile() " + filename);
            if (filename.endsWith(".zbook")) {
                is = new InflaterInputStream(assetManager.open(filename));
            } else {
                is = assetManager.open(filename);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in openAssetFile() " + e.toString());
        }
        return is;
    }

    public abstract File getExternalStorageDir(Context context);

    private static class FroyoAndBeyondSDUtil extends SdCardUtil {
        @Override
        public File getExternalStorageDir(Context context) {
            return context.getExternalFilesDir(null);
        }

        private static class Holder {
            /**
             * The holder idiom creates the instance on first access to Holder, with thread safety
             * from the JVM's class initialization.
             */
            private static final FroyoAndBeyondSDUtil sInstance = new FroyoAndBeyondSDUtil();
        }
    }

}
