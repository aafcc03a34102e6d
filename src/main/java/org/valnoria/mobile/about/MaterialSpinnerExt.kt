package org.valnoria.mobile.about

import fr.ganfra.materialspinner.MaterialSpinner

/**
 * The spinner's error-label switch under the name FeedbackFragment uses (its Java getter is
 * isEnableErrorLabel).
 */
var MaterialSpinner.enableErrorLabel: Boolean
    get() = isEnableErrorLabel
    set(value) = setEnableErrorLabel(value)
