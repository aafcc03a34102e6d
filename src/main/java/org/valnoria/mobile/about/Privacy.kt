/*
 * Holds a privacy policy's update text and address. LdsPrivacy appends the default locale's
 * three-letter language code to the address.
 */
package org.valnoria.mobile.about

import java.io.Serializable
import java.util.Locale

open class Privacy(val updated: String, val url: String) : Serializable {

    class LdsPrivacy(updated: String) : Privacy(updated, "https://www.org-site.example/legal/privacy?lang=" + Locale.getDefault().isO3Language)
}
