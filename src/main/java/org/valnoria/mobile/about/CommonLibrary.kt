package org.valnoria.mobile.about

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes

enum class CommonLibrary(
        @StringRes val nameId: Int,
        @StringRes val copyright: Int,
        val license: License
) : Parcelable {

    ANDROID_SUPPORT(R.string.about_android_support, R.string.about_android_support_copyright, License.APACHE_V2),
    ANDROID_ARCH_COMPONENTS(R.string.about_android_arch_components, R.string.about_android_arch_components_copyright, License.APACHE_V2),
    DAGGER_GOOGLE(R.string.about_dagger, R.string.about_dagger_google_copyright, License.APACHE_V2),
    DB_TOOLS(R.string.about_dbtools, R.string.about_dbtools_copyright, License.APACHE_V2),

    NANO_HTTPD(R.string.about_nano_httpd, R.string.about_nano_httpd_copyright, License.NANO_HTTPD),
    OK_HTTP(R.string.about_ok_http, R.string.about_ok_http_copyright, License.APACHE_V2),
    RETROFIT(R.string.about_retrofit, R.string.about_retrofit_copyright, License.APACHE_V2),

    EXO_MEDIA(R.string.about_exo_media, R.string.about_exo_media_copyright, License.APACHE_V2),
    PLAYLIST_CORE(R.string.about_playlist_core, R.string.about_playlist_copyright, License.APACHE_V2),
    /**
     * GLIDE is the ninth-indexed constant (ordinal 9), so a parcel holding 9 reads back as GLIDE
     * while declaration order stays as it is.
     */
    GLIDE(R.string.about_glide, R.string.about_glide_copyright, License.GLIDE),
    THREE_TEN_ABP(R.string.about_three_ten_abp, R.string.about_three_ten_abp_copyright, License.APACHE_V2),

    APP_INTRO(R.string.about_app_intro, R.string.about_app_intro_copyright, License.APACHE_V2),
    TIMBER(R.string.about_timber, R.string.about_timber_copyright, License.APACHE_V2),

    KOTLIN(R.string.about_kotlin, R.string.about_kotlin_copyright, License.APACHE_V2),
    KOTLIN_ANDROID_EXTRAS_DELEGATES(R.string.about_kotlin_android_extra_delegates, R.string.about_kotlin_android_extra_delegates_copyright, License.MIT),
    MATERIAL_DIALOGS(R.string.about_material_dialogs, R.string.about_material_dialogs_copyright, License.MIT),

    MATERIAL_SPINNER(R.string.about_material_spinner, R.string.about_material_spinner_copyright, License.APACHE_V2),
    RECYCLERVIEW_FASTSCROLL(R.string.about_recyclerview_fastscroll, R.string.about_recyclerview_fastscroll_copyright, License.APACHE_V2),
    GSON(R.string.about_gson, R.string.about_gson_copyright, License.APACHE_V2),
    PHOTO_VIEW(R.string.about_photo_view, R.string.about_photo_view_copyright, License.APACHE_V2),
    SLIDING_UP_PANEL(R.string.about_sliding_up_panel, R.string.about_sliding_up_panel_copyright, License.APACHE_V2),
    BOTTOM_NAVIGATION_BAR(R.string.about_bottom_navigation_bar, R.string.about_bottom_navigation_bar_copyright, License.APACHE_V2),
    RX_JAVA(R.string.about_rxjava, R.string.about_rxjava_copyright, License.APACHE_V2),
    RX_ANDROID(R.string.about_rx_android, R.string.about_rx_android_copyright, License.APACHE_V2),
    RX_BINDING(R.string.about_rx_binding, R.string.about_rx_binding_copyright, License.APACHE_V2),
    JACKSON(R.string.about_jackson, R.string.about_jackson_copyright, License.APACHE_V2),
    JODA_TIME(R.string.about_joda_time, R.string.about_joda_time_copyright, License.APACHE_V2),
    JODA_TIME_ANDROID(R.string.about_joda_time_android, R.string.about_joda_time_android_copyright, License.APACHE_V2),
    APACHE_COMMONS_LANG(R.string.about_apache_commons_lang, R.string.about_apache_commons_lang_copyright, License.APACHE_V2),
    APACHE_COMMONS_IO(R.string.about_apache_commons_io, R.string.about_apache_commons_io_copyright, License.APACHE_V2),
    RECYCLER_EXTENSIONS(R.string.about_recycler_extensions, R.string.about_recycler_extensions_copyright, License.APACHE_V2),
    POCKET_KNIFE(R.string.about_pocket_knife, R.string.about_pocket_knife_copyright, License.APACHE_V2),
    POCKET_BUS(R.string.about_pocket_bus, R.string.about_pocket_bus_copyright, License.APACHE_V2),
    DISK_LRU_CACHE(R.string.about_disk_lru_cache, R.string.about_disk_lru_cache_copyright, License.APACHE_V2),

    BUTTER_KNIFE(R.string.about_butter_knife, R.string.about_butter_knife_copyright, License.APACHE_V2),
    HTTP_REQUEST(R.string.about_http_request, R.string.about_http_request_copyright, License.MIT),
    ANDROID_JOB(R.string.about_android_job, R.string.about_android_job_copyright, License.APACHE_V2);

    /**
     * Resolves both strings in the given Context's current locale on every call, so the result is
     * not cached; an id with no matching resource makes getString throw
     * Resources.NotFoundException.
     */
    fun getLibrary(context: Context): Library {
        return Library(context.getString(nameId), context.getString(copyright), license)
    }

    /**
     * Only the ordinal is stored. Inserting, removing or reordering constants changes the
     * ordinals, so data parceled before such a change would read back as another constant.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(ordinal)
    }

    /**
     * Zero because the parcel holds only an int and no file descriptors.
     */
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CommonLibrary> {
            // Indexes values() with the stored ordinal; a number outside 0 until values().size
            // throws ArrayIndexOutOfBoundsException rather than returning null.
            override fun createFromParcel(parcel: Parcel): CommonLibrary {
                return values()[parcel.readInt()]
            }

            // Returns empty slots sized for the framework to fill with createFromParcel results.
            override fun newArray(size: Int): Array<CommonLibrary?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * GLIDE is also in MEDIA_CORE, so joining this array with MEDIA_CORE yields a duplicate
         * unless the caller removes it.
         */
        @JvmField
        val STANDARD_CORE_V3 = arrayOf(
                ANDROID_SUPPORT,
                ANDROID_ARCH_COMPONENTS,
                TIMBER,
                DB_TOOLS,
                KOTLIN,
                MATERIAL_DIALOGS,
                THREE_TEN_ABP,
                DAGGER_GOOGLE,
                GLIDE,
                KOTLIN_ANDROID_EXTRAS_DELEGATES
        )

        /**
         * Same as NETWORK_CORE except that GSON takes the place of JACKSON.
         */
        @JvmField
        val NETWORK_CORE_V2 = arrayOf(
                RETROFIT,
                OK_HTTP,
                GSON
        )

        @JvmField
        val MEDIA_CORE = arrayOf(
                EXO_MEDIA,
                PLAYLIST_CORE,
                GLIDE
        )

        /**
         * Unlike STANDARD_CORE_V3, this set has RECYCLER_EXTENSIONS and POCKET_KNIFE and lacks
         * ANDROID_ARCH_COMPONENTS and KOTLIN_ANDROID_EXTRAS_DELEGATES.
         */
        @Deprecated("STARTDARD_CORE_V3")
        @JvmField
        val STANDARD_CORE = arrayOf(
                ANDROID_SUPPORT,
                TIMBER,
                DB_TOOLS,
                KOTLIN,
                MATERIAL_DIALOGS,
                RECYCLER_EXTENSIONS,
                THREE_TEN_ABP,
                POCKET_KNIFE,
                DAGGER_GOOGLE,
                GLIDE
        )

        /**
         * Matches STANDARD_CORE_V3 plus RECYCLER_EXTENSIONS.
         */
        @Deprecated("STARTDARD_CORE_V3")
        @JvmField
        val STANDARD_CORE_V2 = arrayOf(
                ANDROID_SUPPORT,
                ANDROID_ARCH_COMPONENTS,
                TIMBER,
                DB_TOOLS,
                KOTLIN,
                MATERIAL_DIALOGS,
                RECYCLER_EXTENSIONS,
                THREE_TEN_ABP,
                DAGGER_GOOGLE,
                GLIDE,
                KOTLIN_ANDROID_EXTRAS_DELEGATES
        )

        /**
         * Groups the three RX constants, which no non-deprecated set here includes.
         */
        @Deprecated("Remove")
        @JvmField
        val RX_CORE = arrayOf(
                RX_JAVA,
                RX_ANDROID,
                RX_BINDING
        )

        /**
         * JsonField-style export as a static field lets Java callers read it without going through
         * the companion.
         */
        @Deprecated("NETWORK_CORE_V2")
        @JvmField
        val NETWORK_CORE = arrayOf(
                RETROFIT,
                OK_HTTP,
                JACKSON
        )
    }
}
