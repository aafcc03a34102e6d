/*
 * Holds terms-of-use update text and an address, mirroring Privacy; LdsTerms builds its address
 * per locale.
 */
package org.valnoria.mobile.about

import java.io.Serializable
import java.util.Locale

/**
 * Data representation of Terms information
 */
open class Terms(val updated: String, val url: String) : Serializable {

    /**
     * isO3Language yields three-letter codes, for example "eng" for English, read when the object
     * is created.
     */
    class LdsTerms(updated: String) : Terms(updated, "https://www.org-site.example/legal/terms?lang=" + Locale.getDefault().isO3Language)
}
