/*
 * Lists the bundled licenses, each with a display-name string resource and the asset file that
 * holds its text. Values are parcelled as their ordinal alone, so they can travel inside
 * Parcelable lists.
 */
package org.valnoria.mobile.about

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

enum class License private constructor(@StringRes val nameId: Int, val assetName: String) : Parcelable {

    APACHE_V2(R.string.apache_v2, "apache_v2.txt"),
    MIT(R.string.mit, "mit_license.txt"),
    NANO_HTTPD(R.string.about_nano_httpd, "nanohttpd.txt"),
    GLIDE(R.string.about_glide, "glide.txt");

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @kotlin.jvm.JvmField
        val CREATOR: Parcelable.Creator<License> = object : Parcelable.Creator<License> {
            override fun createFromParcel(parcelIn: Parcel): License {
                // Reads back the ordinal written by writeToParcel. Reordering or inserting
                // constants changes which license an earlier parcel decodes to.
                return License.values()[parcelIn.readInt()]
            }

            override fun newArray(size: Int): Array<License?> {
                return arrayOfNulls(size)
            }
        }
    }
}
