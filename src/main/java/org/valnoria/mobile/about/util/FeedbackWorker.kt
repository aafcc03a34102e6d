/*
 * Runs as a WorkManager job that posts one feedback message, with any attachments, to a
 * mail-sending web service. The caller packs every field into the job's Data with createInputData.
 * doWork unpacks the fields, reads each attachment URI into Base64 text and sends the request
 * synchronously through a Retrofit service whose base URL comes from the service lane. A read or
 * network IOException asks WorkManager to retry; an HTTP error status ends the job.
 */
package org.valnoria.mobile.about.util

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.IOException
import okhttp3.Credentials
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sends one feedback report, built by FeedbackUtil, to the e-mail service of the endpoint's service
 * lane, signed in with the endpoint's credentials. Attachments are read from their URIs and sent
 * Base64-encoded under their names.
 */
class FeedbackWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * A missing string becomes an empty string, never a null, so the request always has every
     * field. Missing attachment arrays become empty, which selects the endpoint without
     * attachments.
     */
    override fun doWork(): Result {
        val data = inputData
        val username = data.getString(KEY_USERNAME).orEmpty()
        val password = data.getString(KEY_PASSWORD).orEmpty()
        val names = data.getStringArray(KEY_ATTACHMENT_NAMES).orEmpty()
        val uris = data.getStringArray(KEY_ATTACHMENT_URIS).orEmpty()

        return try {
            // Names and URIs are paired by index. This relies on createInputData filling both
            // arrays from the same map, so position i of each belongs to one attachment. A URI
            // that cannot be read throws IOException, which leads to a retry.
            val attachments = names.indices.associate { i -> names[i] to readBase64(Uri.parse(uris[i])) }
            val request = DtoFeedbackRequest(
                    email = data.getString(KEY_RECIPIENT).orEmpty(),
                    fromAddress = data.getString(KEY_FEEDBACK_EMAIL).orEmpty(),
                    bounceBack = data.getString(KEY_FEEDBACK_EMAIL).orEmpty(),
                    replyTo = data.getString(KEY_SENDER_EMAIL).orEmpty(),
                    subject = data.getString(KEY_SUBJECT).orEmpty(),
                    html = data.getString(KEY_HTML).orEmpty(),
                    text = data.getString(KEY_TEXT).orEmpty(),
                    fromPersonal = data.getString(KEY_SENDER_NAME).orEmpty(),
                    attachments = attachments)

            // The interceptor rewrites every outgoing request with a Basic Authorization header,
            // replacing any header of that name.
            val client = OkHttpClient.Builder()
                    .addInterceptor { chain ->
                        chain.proceed(chain.request().newBuilder()
                                .header("Authorization", Credentials.basic(username, password))
                                .build())
                    }
                    .build()
            val service = Retrofit.Builder()
                    .baseUrl(data.getString(KEY_BASE_URL).orEmpty())
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(FeedbackService::class.java)
            val call = if (attachments.isEmpty()) service.sendFeedbackWithoutAttachments(request) else service.sendFeedbackWithAttachments(request)
            // execute() blocks until the response arrives; a Worker's doWork runs off the main
            // thread, so blocking here is allowed.
            val response = call.execute()
            // Closes the body so its connection is released; the body's content is not used.
            response.body()?.close()
            // A non-2xx status is final: the job fails instead of retrying, unlike a connection
            // error, which is retried.
            if (response.isSuccessful) Result.success() else Result.failure()
        } catch (e: IOException) {
            Result.retry()
        }
    }

    /**
     * Reads the whole stream into memory and encodes it on one line, since NO_WRAP adds no line
     * breaks. A null stream from the resolver is turned into an IOException, so it also leads to a
     * retry.
     */
    private fun readBase64(uri: Uri): String {
        val bytes = applicationContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("Unable to read $uri")
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    companion object {
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"
        private const val KEY_BASE_URL = "baseUrl"
        private const val KEY_RECIPIENT = "recipient"
        private const val KEY_SENDER_EMAIL = "senderEmail"
        private const val KEY_FEEDBACK_EMAIL = "feedbackEmail"
        private const val KEY_SUBJECT = "subject"
        private const val KEY_HTML = "html"
        private const val KEY_TEXT = "text"
        private const val KEY_SENDER_NAME = "senderName"
        private const val KEY_ATTACHMENT_NAMES = "attachmentNames"
        private const val KEY_ATTACHMENT_URIS = "attachmentUris"

        /**
         * Builds the job's input. The service lane supplies only the base URL. The attachment map
         * (name to URI string) is split into two parallel arrays, which doWork joins again by
         * index.
         */
        fun createInputData(username: String, password: String, serviceLane: ServiceLane, recipient: String,
                            senderEmail: String, feedbackEmail: String, subject: String, html: String, text: String,
                            senderName: String, attachments: Map<String, String>): Data {
            return Data.Builder()
                    .putString(KEY_USERNAME, username)
                    .putString(KEY_PASSWORD, password)
                    .putString(KEY_BASE_URL, serviceLane.baseUrl)
                    .putString(KEY_RECIPIENT, recipient)
                    .putString(KEY_SENDER_EMAIL, senderEmail)
                    .putString(KEY_FEEDBACK_EMAIL, feedbackEmail)
                    .putString(KEY_SUBJECT, subject)
                    .putString(KEY_HTML, html)
                    .putString(KEY_TEXT, text)
                    .putString(KEY_SENDER_NAME, senderName)
                    .putStringArray(KEY_ATTACHMENT_NAMES, attachments.keys.toTypedArray())
                    .putStringArray(KEY_ATTACHMENT_URIS, attachments.values.toTypedArray())
                    .build()
        }
    }
}
