package org.valnoria.mobile.util

import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import javax.inject.Inject

/**
 * Unzips archives from the assets or from a stream into a folder.
 */
class LdsZipUtil @Inject constructor(private val assetManager: AssetManager) {

    /**
     * Unzips the asset into the folder. Returns false, after logging, when the asset is missing
     * or cannot be read.
     */
    fun unZipAsset(assetPath: String, destinationFolderPath: String): Boolean {
        return try {
            assetManager.open(assetPath).use { unZipFiles(it, destinationFolderPath) }
            true
        } catch (e: IOException) {
            Log.e(TAG, "Unable to unzip asset $assetPath", e)
            false
        }
    }

    /**
     * Writes every entry of the zip stream below the folder, creating folders as needed.
     */
    @Throws(IOException::class)
    fun unZipFiles(inputStream: InputStream, destinationFolderPath: String) {
        ZipInputStream(inputStream).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val file = File(destinationFolderPath, entry.name)
                if (entry.isDirectory) {
                    file.mkdirs()
                } else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
                entry = zip.nextEntry
            }
        }
    }

    companion object {
        private const val TAG = "LdsZipUtil"
    }
}
