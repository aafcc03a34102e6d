/*
 * Reports the total and free bytes of the data directory and of the external storage directory.
 * Each getter builds a new StatFs, so every read reflects the storage at that moment.
 */
package org.valnoria.mobile.util

import android.os.Environment
import android.os.StatFs

/**
 * Sizes in bytes of the internal and the external storage.
 */
class LdsStorageUtil {

    val totalInternalStorageSize: Long
        get() = StatFs(Environment.getDataDirectory().path).totalBytes

    val availableInternalStorageSize: Long
        get() = StatFs(Environment.getDataDirectory().path).availableBytes

    val totalExternalStorageSize: Long
        get() = StatFs(Environment.getExternalStorageDirectory().path).totalBytes

    val availableExternalStorageSize: Long
        get() = StatFs(Environment.getExternalStorageDirectory().path).availableBytes
}
