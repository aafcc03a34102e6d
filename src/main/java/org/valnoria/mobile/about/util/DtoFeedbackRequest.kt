/*
 * Request body for the feedback calls. html, text and attachments can still be changed after
 * construction.
 */
package org.valnoria.mobile.about.util

data class DtoFeedbackRequest constructor(val email: String, val fromAddress: String, val bounceBack: String, val replyTo: String, val subject: String, var html: String, var text: String, val fromPersonal: String = "", var attachments: Map<String, String> = emptyMap())
