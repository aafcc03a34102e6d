/*
 * Backs a feedback form: it collects attachments in LiveData, hands them and the form fields to
 * FeedbackUtil, then signals success through an event LiveData. feedbackDetail must be assigned
 * before submitFeedback runs, or the lateinit access throws.
 */
package org.valnoria.mobile.about

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import org.valnoria.mobile.about.util.FeedbackDetail
import org.valnoria.mobile.about.util.FeedbackUtil

class FeedbackViewModel(application: Application) : AndroidViewModel(application) {
    val onFeedbackSuccessEvent = MutableLiveData<Boolean>()
    private val feedbackUtil = FeedbackUtil(application)
    lateinit var feedbackDetail: FeedbackDetail

    val attachmentListLiveData: MutableLiveData<List<AttachmentItem>> = MutableLiveData()

    /**
     * Equality covers both name and uri, which is what addAttachment's duplicate check relies on.
     */
    data class AttachmentItem(val name: String, val uri: Uri)

    fun submitFeedback(senderName: String,
                       senderEmail: String,
                       category: String,
                       description: String) {

        // Passes a fresh copy of the attachment list, or null when none were ever added, so
        // FeedbackUtil cannot change the LiveData's list.
        feedbackUtil.sendFeedback(feedbackDetail, senderName, senderEmail, category, description,
                attachmentListLiveData.value?.toMutableList())

        // Set right after sendFeedback returns, with no check of its outcome; setting value must
        // happen on the main thread.
        onFeedbackSuccessEvent.value = true
    }

    fun addAttachment(uri: Uri) {
        val name = feedbackUtil.getImageName(uri)
        val attachments = attachmentListLiveData.value?.toMutableList() ?: mutableListOf()
        val item = AttachmentItem(name, uri)
        // Re-adding the same uri under the same name is ignored and posts no update to observers.
        if (!attachments.contains(item)) {
            attachments.add(item)
            attachmentListLiveData.value = attachments
        }
    }

    fun removeAttachment(name: String) {
        // Removes every item with that name, not just the first. A new list is posted even when
        // nothing matched, but nothing happens while no list exists yet.
        attachmentListLiveData.value?.toMutableList()?.apply {
            val iterator = iterator()
            while (iterator.hasNext()) {
                if (iterator.next().name == name) {
                    iterator.remove()
                }
            }
        }?.run { attachmentListLiveData.value = this }
    }
}
