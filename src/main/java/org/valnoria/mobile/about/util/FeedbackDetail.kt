/*
 * Serializable bundle of app details, an endpoint, a feedback address, categories and extra
 * key-value pairs.
 */
package org.valnoria.mobile.about.util

import java.io.Serializable

class FeedbackDetail constructor(val applicationInformation: ApplicationInformation, val endpoint: Endpoint,
                                 val feedbackEmail: String, val categories: Categories,
                                 val additionalDetails: AdditionalDetails) : Serializable
