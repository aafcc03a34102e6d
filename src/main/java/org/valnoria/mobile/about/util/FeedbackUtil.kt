/*
 * Builds and queues a user feedback message. sendFeedback assembles an HTML report from the user's
 * description, device details, application details and storage figures, and makes a plain-text
 * copy of it with Jsoup. It then picks a recipient and hands everything to FeedbackWorker as a
 * one-time WorkManager job that waits for a network connection. The device and storage helpers
 * created with the class are shared by the report builder. The other public methods validate
 * addresses and resolve attachment display names for callers.
 */
package org.valnoria.mobile.about.util

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore.MediaColumns
import android.provider.OpenableColumns
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkRequest
import java.util.Locale
import java.util.regex.Pattern
import kotlin.text.RegexOption
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.safety.Whitelist
import org.valnoria.mobile.about.FeedbackViewModel
import org.valnoria.mobile.util.LdsDeviceUtil
import org.valnoria.mobile.util.LdsFeedbackUtil
import org.valnoria.mobile.util.LdsStorageUtil

class FeedbackUtil(private val application: Application) {

    private val deviceUtil = LdsDeviceUtil(application)
    private val ldsStorageUtil = LdsStorageUtil()
    /**
     * ldsFeedbackUtil gets the same storage and device helpers that feedbackHtml also reads
     * directly.
     */
    private val ldsFeedbackUtil = LdsFeedbackUtil(application, ldsStorageUtil, deviceUtil)

    /**
     * Blank input is rejected before the pattern runs; matches() requires the whole string to fit,
     * so leading or trailing spaces make an address invalid.
     */
    fun isEmailValid(email: String) = !email.isBlank() && EMAIL_ADDRESS_PATTERN.matcher(email).matches()

    fun getImageName(selectedImageUri: Uri): String {
        val projection = arrayOf(MediaColumns.DATA, OpenableColumns.DISPLAY_NAME)
        // in order to get the file name
        val correctUri = if (selectedImageUri.toString().startsWith("content://com.android.gallery3d.provider")) {
            // Only URIs under the gallery3d provider authority are rewritten, by plain string
            // replacement of the authority; every other URI is queried as given.
            Uri.parse(selectedImageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"))
        } else selectedImageUri
        // The query asks for both the file path and the display name; the column read below
        // depends on the URI scheme. Without a cursor (a file URI has no provider) the path is
        // the name.
        val cursor = application.contentResolver.query(correctUri, projection, null, null, null)
                ?: return correctUri.path.orEmpty()
        cursor.moveToFirst()
        val columnIndex =
            if (correctUri.toString().startsWith("content://")) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            } else {
                cursor.getColumnIndex(MediaColumns.DATA)
            }
        val imageName = cursor.getString(columnIndex)
        cursor.close()
        return imageName
    }

    /**
     * Always returns true once the request is enqueued; delivery happens later in FeedbackWorker,
     * so a failed send is not reflected in this result.
     */
    fun sendFeedback(feedbackDetail: FeedbackDetail, senderName: String, senderEmail: String, category: String, description: String, attachments: List<FeedbackViewModel.AttachmentItem>?): Boolean {
        // Attachments become a name-to-URI-string map; a null list gives an empty map, and if two
        // attachments share a name, toMap keeps the later one.
        val attachmentMap = attachments?.map { Pair(it.name, it.uri.toString()) }?.toMap() ?: emptyMap()
        val feedbackHtml = feedbackHtml(application, description, feedbackDetail)
        val feedbackPlainText = htmlToPlainText(feedbackHtml)
        // For example, application name "Notes", version "2.1" and category "Bug" give the subject
        // "Notes: Android: 2.1: Bug".
        val subject = "${feedbackDetail.applicationInformation.name}: Android: ${feedbackDetail.applicationInformation.version.name}: $category"

        // The job stays queued until some network is connected.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // The recipient may be overridden from the description (see getRecipientAddress), while
        // the configured feedback address is also passed on its own.
        val request: WorkRequest =
            OneTimeWorkRequest.Builder(FeedbackWorker::class.java)
                .setConstraints(constraints)
                .setInputData(FeedbackWorker.createInputData(feedbackDetail.endpoint.username,
                    feedbackDetail.endpoint.password,
                    feedbackDetail.endpoint.serviceLane,
                    getRecipientAddress(description, feedbackDetail.feedbackEmail),
                    senderEmail,
                    feedbackDetail.feedbackEmail,
                    subject,
                    feedbackHtml,
                    feedbackPlainText,
                    senderName,
                    attachmentMap))
                .build()
        WorkManager.getInstance().enqueue(request)
        return true
    }

    @Suppress("SameParameterValue")
    private fun getRecipientAddress(description: String, defaultRecipientAddress: String) : String {
        // MULTILINE lets $ end the capture at the end of any line, so the capture is the rest of
        // the line after "sendto:" and any spaces; for example, a line "SendTo:   x" captures "x".
        // Only the first match is checked, and an invalid capture, including one with trailing
        // spaces, falls back to the default.
        val pattern = Regex("sendto: *(.*)$", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
        val match = pattern.find(description)
        if (match != null) {
            val email = match.groupValues[1]
            if (isEmailValid(email)) {
                return email
            }
        }

        return defaultRecipientAddress
    }

    private fun htmlToPlainText(html: String): String {
        // The first pass strips every tag except br and p, and pretty printing puts line breaks
        // around those. The second pass strips the rest, so the report's line structure survives
        // as newlines in the plain text.
        val clearPretty = Jsoup.clean(html, "", Whitelist.none().addTags("br", "p"), Document.OutputSettings().prettyPrint(true))
        return Jsoup.clean(clearPretty, "", Whitelist.none(), Document.OutputSettings().prettyPrint(false))
    }

    private fun feedbackHtml(context: Context, description: String, feedbackDetail: FeedbackDetail): String {
        val stringBuilder = StringBuilder()

        // add html open tag
        stringBuilder.append("<html>")

        // add body open tag
        stringBuilder.append("<body>")

        // Newlines in the user's text become <br/> so they still break lines in the HTML body.
        val feedbackDescription = description.replace("\n", DETAIL_LINE_START)
        stringBuilder.append("<b>Description</b>")
        stringBuilder.append("$DETAIL_LINE_START$DETAIL_LINE_START")
        stringBuilder.append(feedbackDescription).append(DETAIL_LINE_START).append(DETAIL_LINE_START)

        // add device/user information
        stringBuilder.append("<b>Device/User Information</b>")
        stringBuilder.append("$DETAIL_LINE_START$DETAIL_LINE_START")
        stringBuilder.append("Android Version: ").append(Build.VERSION.RELEASE).append(DETAIL_LINE_START)
        stringBuilder.append("Kernel: ").append(System.getProperty("os.version")).append(DETAIL_LINE_START)
        stringBuilder.append("Device Board: ").append(Build.BOARD).append(DETAIL_LINE_START)
        stringBuilder.append("Device Brand: ").append(Build.BRAND).append(DETAIL_LINE_START)
        stringBuilder.append("Device Name: ").append(Build.DEVICE).append(DETAIL_LINE_START)
        stringBuilder.append("Device Model: ").append(Build.MODEL).append(DETAIL_LINE_START)
        stringBuilder.append("Device Display: ").append(deviceUtil.getDisplaySizeText(context)).append(DETAIL_LINE_START)
        stringBuilder.append("Device Screen Density: ").append(context.resources.displayMetrics.density).append(DETAIL_LINE_START)
        stringBuilder.append("Device Network: ").append(deviceUtil.networkInfoText).append(DETAIL_LINE_START)
        // No trailing break here; the next section's leading pair of breaks supplies the spacing.
        stringBuilder.append("Locale Language: ").append(Locale.getDefault().displayLanguage)

        // add application information
        stringBuilder.append("$DETAIL_LINE_START$DETAIL_LINE_START<b>Application Information</b>")
        stringBuilder.append("$DETAIL_LINE_START$DETAIL_LINE_START")
        stringBuilder.append("Application Version: ").append(feedbackDetail.applicationInformation.version.name).append(DETAIL_LINE_START)
        stringBuilder.append("Application Version Code: ").append(feedbackDetail.applicationInformation.version.code).append(DETAIL_LINE_START)
        stringBuilder.append("Application Build Time: ").append(feedbackDetail.applicationInformation.buildTime).append(DETAIL_LINE_START)
        stringBuilder.append("Application Package: ").append(feedbackDetail.applicationInformation.packageName).append(DETAIL_LINE_START)
        stringBuilder.append("Application Install Source: ").append(feedbackDetail.applicationInformation.installSource)

        // additional details
        stringBuilder.append("$DETAIL_LINE_START$DETAIL_LINE_START<b>Additional Details</b>").append(DETAIL_LINE_START)
        // Each extra detail is written as "first: second" on its own line, with the break placed
        // before it.
        feedbackDetail.additionalDetails.forEach { detail ->
            stringBuilder.append(DETAIL_LINE_START).append(detail.first).append(": ").append(detail.second)
        }

        // storage information
        stringBuilder.append(DETAIL_LINE_START).append("Internal Storage: ").append(ldsFeedbackUtil.formatStorage(ldsStorageUtil.totalInternalStorageSize, ldsStorageUtil.availableInternalStorageSize)).append(DETAIL_LINE_START)
        // Both storage lines pass a total and an available size to ldsFeedbackUtil.formatStorage.
        stringBuilder.append("External Storage: ").append(ldsFeedbackUtil.formatStorage(ldsStorageUtil.totalExternalStorageSize, ldsStorageUtil.availableExternalStorageSize)).append(DETAIL_LINE_START)

        // add body close tag
        stringBuilder.append("</body>")
        stringBuilder.append(DETAIL_LINE_START)

        // add html close tag
        stringBuilder.append("</html>")

        return stringBuilder.toString()
    }

    companion object {
        /**
         * Accepts a local part of 1 to 256 allowed characters, an @, and a domain of at least two
         * dot-separated labels, each starting with a letter or digit.
         */
        private val EMAIL_ADDRESS_PATTERN: Pattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+")
        private const val COMPRESSED_IMAGE_QUALITY = 100
        /**
         * Line-break marker used throughout the HTML report and in place of newlines from the
         * description.
         */
        private const val DETAIL_LINE_START = "<br/>"
    }
}
