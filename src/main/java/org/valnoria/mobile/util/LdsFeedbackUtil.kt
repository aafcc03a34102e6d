package org.valnoria.mobile.util

import android.app.Application
import android.text.format.Formatter

/**
 * Formats device details for feedback reports.
 */
class LdsFeedbackUtil(private val application: Application, private val storageUtil: LdsStorageUtil, private val deviceUtil: LdsDeviceUtil) {

    /** e.g. "1.20 GB free of 8.00 GB". */
    fun formatStorage(totalBytes: Long, availableBytes: Long): String {
        return "${Formatter.formatFileSize(application, availableBytes)} free of ${Formatter.formatFileSize(application, totalBytes)}"
    }
}
