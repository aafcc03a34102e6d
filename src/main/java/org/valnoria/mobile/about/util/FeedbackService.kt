/*
 * Retrofit interface that posts a feedback request to one of two relative paths, with or without
 * attachments. Each method returns a Call that has not run yet and yields the raw response body.
 */
package org.valnoria.mobile.about.util

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface FeedbackService {

    @POST("ws/email/v2.0/rest/sendAdHoc")
    fun sendFeedbackWithoutAttachments(@Body requestBody: DtoFeedbackRequest): Call<ResponseBody>

    @POST("ws/email/v2.0/rest/sendAdHoc/attachments")
    fun sendFeedbackWithAttachments(@Body requestBody: DtoFeedbackRequest): Call<ResponseBody>
}
