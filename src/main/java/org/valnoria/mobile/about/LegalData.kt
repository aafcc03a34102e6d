package org.valnoria.mobile.about

data class LegalData(
        val termsUpdated: String,
        val privacyUpdated: String,
        val copyrightYear: Long,
        val timestamp: Long
) {
    companion object {
        /**
         * These strings act as storage keys. Changing a value stops earlier saved data from being
         * found.
         */
        const val KEY_LEGAL_LAST_CHECK = "KEY_LEGAL_LAST_CHECK"
        const val KEY_TERMS_UPDATED = "KEY_TERMS_UPDATED"
        const val KEY_PRIVACY_UPDATED = "KEY_PRIVACY_UPDATED"
        const val KEY_COPYRIGHT = "KEY_COPYRIGHT"
    }
}
