package org.valnoria.mobile.about

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_about.*

import org.valnoria.mobile.about.adapter.AboutAdapter
import org.valnoria.mobile.about.loader.LegalDataLoader
import org.valnoria.mobile.about.prefs.AboutPrefs
import org.valnoria.mobile.about.util.DrawableUtil

class AboutFragment : Fragment(), AboutAdapter.OnAboutClickListener {

    var copyright: String? = null
    private var logoResId: Int = 0
    /**
     * A value of 0 means no tint is applied, so a fully transparent tint colour cannot be
     * requested.
     */
    private var logoTintColor: Int = 0
    var privacy: Privacy? = null
    var terms: Terms? = null
    private lateinit var aboutCommonLibraries: ArrayList<CommonLibrary>
    private lateinit var aboutCustomLibraries: ArrayList<Library>
    private var devModeListener: DevModeListener? = null

    /**
     * A single instance handles every load, because initLoader is always called with LOADER_ID.
     */
    private val loaderCallbacks = LoaderCallbacks()

    private val aboutPrefs by lazy { AboutPrefs(requireContext()) }
    private var preferences: SharedPreferences? = null

    /**
     * Neither counter is ever reset, so the counts keep growing for as long as this fragment
     * instance lives.
     */
    private var devCount = 0
    private var devLongCount = 0

    fun setDevModeListener(devModeListener: DevModeListener) {
        this.devModeListener = devModeListener
    }

    companion object {

        @JvmField
        val TAG: String = AboutFragment::class.java.simpleName

        private const val LOADER_ID = 0
        /**
         * Resolves to 1 ms, so a new load starts on almost every screen open. With no stored check
         * time the default 0 is used, so the first open always loads because the current time is
         * far above 0 + 1.
         */
        private val CHECK_INTERVAL = TimeUnit.MILLISECONDS.toMillis(1)
        private const val DEFAULT_PRIVACY = ""
        private const val DEFAULT_TERMS = ""

        private const val ARG_COPYRIGHT = "ARG_COPYRIGHT"
        private const val ARG_LOGO_RES_ID = "ARG_LOGO_RES_ID"
        private const val ARG_LOGO_TINT = "ARG_LOGO_TINT"
        private const val ARG_PRIVACY = "ARG_PRIVACY"
        private const val ARG_TERMS = "ARG_TERMS"
        private const val ARG_ABOUT_COMMON_LIBRARIES = "ARG_ABOUT_COMMON_LIBRARIES"
        private const val ARG_ABOUT_CUSTOM_LIBRARIES = "ARG_ABOUT_CUSTOM_LIBRARIES"

        /**
         * newInstance writes every key, including null values and a tint of 0 when logoTint is
         * null, so the optional containsKey checks in bindArguments always pass.
         */
        fun newInstance(copyright: String?, logoResId: Int, logoTint: Int?, privacy: Privacy?, terms: Terms?, commonLibraries: ArrayList<CommonLibrary>, customLibraries: ArrayList<Library>): AboutFragment {
            return AboutFragment().apply {
                val args = Bundle()
                arguments = args.apply {
                    putString(ARG_COPYRIGHT, copyright)
                    putInt(ARG_LOGO_RES_ID, logoResId)
                    putInt(ARG_LOGO_TINT, logoTint ?: 0)
                    putSerializable(ARG_PRIVACY, privacy)
                    putSerializable(ARG_TERMS, terms)
                    putParcelableArrayList(ARG_ABOUT_COMMON_LIBRARIES, commonLibraries)
                    putSerializable(ARG_ABOUT_CUSTOM_LIBRARIES, customLibraries)
                }
            }
        }
    }

    interface DevModeListener {
        fun onClick(count: Int)

        /** @return true if the event is consumed */
        fun onLongClick(count: Int) :Boolean
    }

    /**
     * Each setter returns the same Builder. The library lists accumulate across repeated add calls
     * and are handed to newInstance when build runs.
     */
    class Builder(@DrawableRes
                  private val logoResId: Int = R.drawable.img_church_logo_eng) {
        private var copyright: String? = null
        @ColorInt
        private var logoTint: Int? = null
        private var privacy: Privacy? = null
        private var terms: Terms? = null
        private val commonLibraries = ArrayList<CommonLibrary>()
        private val customLibraries = ArrayList<Library>()

        fun setPrivacyAndTerms(privacy: Privacy, terms: Terms) = apply {
            this.privacy = privacy
            this.terms = terms
        }

        fun setLogoTint(@ColorInt tint: Int) = apply { logoTint = tint }

        fun setCopyright(copyright: String) = apply { this.copyright = copyright }

        fun addCommonLibrary(vararg commonLibraries: CommonLibrary) = apply { this.commonLibraries.addAll(commonLibraries) }

        fun addCustomLibrary(vararg customLibraries: Library) = apply { this.customLibraries.addAll(customLibraries) }

        fun build() : AboutFragment {
            return newInstance(copyright, logoResId, logoTint, privacy, terms, commonLibraries, customLibraries)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val aboutList = view.findViewById<RecyclerView>(R.id.aboutRecyclerView)
        aboutList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The theme is checked only on a fresh creation, not when state is being restored.
        if (savedInstanceState == null) {
            validateTheme(requireActivity().theme)
        }

        // Throws if the fragment was created without arguments, so instances must come from
        // newInstance or Builder.
        arguments!!.also { bindArguments(it) }

        preferences = PreferenceManager.getDefaultSharedPreferences(context)

        aboutLogo.setImageResource(logoResId)
        aboutLogo.setOnClickListener {
            onDevClick()
        }
        aboutLogo.setOnLongClickListener {
            onDevLongClick()
        }
        if (logoTintColor != 0) {
            ImageViewCompat.setImageTintList(aboutLogo, ColorStateList.valueOf(logoTintColor))
        }

        // If any one of the three values is missing, all legal data is replaced from the loader or
        // the cache, including values that were supplied.
        if (this.terms == null || this.privacy == null || this.copyright == null) {
            val time = System.currentTimeMillis()
            // Example: if the last check was stored at 1000, a load starts only when the current
            // time exceeds 1001. Otherwise the cached strings are used without loading.
            if (time > preferences!!.getLong("KEY_LEGAL_LAST_CHECK", 0) + CHECK_INTERVAL) {
                loaderManager.initLoader(LOADER_ID, null, loaderCallbacks)
            } else {
                terms = Terms.LdsTerms(preferences!!.getString("KEY_TERMS_UPDATED", DEFAULT_TERMS))
                privacy = Privacy.LdsPrivacy(preferences!!.getString("KEY_PRIVACY_UPDATED", DEFAULT_PRIVACY))
                copyright = getString(R.string.about_iri_copyright, preferences!!.getLong("KEY_COPYRIGHT", 2018L).toString())
                setAdapter()
                aboutCopyright.text = copyright
            }
        } else {
            setAdapter()
            aboutCopyright.text = copyright
        }
    }

    /**
     * Checks every listed attribute, resolving references, but reports only the first missing one
     * by name in a Resources.NotFoundException.
     */
    private fun validateTheme(theme: Resources.Theme, attrs: List<Pair<Int, String>> =
            listOf(Pair(R.attr.aboutBackgroundColor, "aboutBackgroundColor"),
                    Pair(R.attr.aboutCopyrightColor, "aboutCopyrightColor"),
                    Pair(R.attr.aboutPopupTheme, "aboutPopupTheme"),
                    Pair(R.attr.aboutSubtitleColor, "aboutSubtitleColor"),
                    Pair(R.attr.aboutTitleColor, "aboutTitleColor"),
                    Pair(R.attr.aboutToolbarTheme, "aboutToolbarTheme"))) {
        val value = TypedValue()
        val missing = attrs.filter { !theme.resolveAttribute(it.first, value, true) }
        if (missing.isNotEmpty()) {
            throw Resources.NotFoundException("Couldn't find attribute \"${missing[0].second}\" in theme")
        }
    }

    private inner class LoaderCallbacks : LoaderManager.LoaderCallbacks<LegalData> {
        /**
         * context!! is safe only while the fragment is attached, which holds when the loader is
         * created from onActivityCreated.
         */
        override fun onCreateLoader(id: Int, args: Bundle?): Loader<LegalData> = LegalDataLoader(context!!)

        override fun onLoadFinished(loader: Loader<LegalData>, legalData: LegalData?) {
            if (legalData != null) {
                val editor = preferences!!.edit()
                // Blank values are not written, so a previously cached value survives. However,
                // the in-memory terms and privacy below still receive the raw, possibly blank,
                // strings.
                legalData.termsUpdated.takeUnless(String?::isNullOrBlank)?.let { editor.putString("KEY_TERMS_UPDATED", it) }
                legalData.privacyUpdated.takeUnless(String?::isNullOrBlank)?.let { editor.putString("KEY_PRIVACY_UPDATED", it) }
                // Years of 0 or less are ignored, leaving the previous cached year or the 2018
                // default in effect.
                legalData.copyrightYear.takeIf { it > 0 }?.let { editor.putLong("KEY_COPYRIGHT", it) }
                // The check time comes from the loaded data rather than the device clock, and it
                // is written only on success. After a null result the next open tries again.
                editor.putLong("KEY_LEGAL_LAST_CHECK", legalData.timestamp)
                editor.apply()

                terms = Terms.LdsTerms(legalData.termsUpdated)
                privacy = Privacy.LdsPrivacy(legalData.privacyUpdated)
            } else {
                terms = Terms.LdsTerms("")
                privacy = Privacy.LdsPrivacy("")
            }

            copyright = getString(R.string.about_iri_copyright, preferences!!.getLong("KEY_COPYRIGHT", 2018L).toString())
            setAdapter()
            aboutCopyright.text = copyright
        }

        @Suppress("EmptyFunctionBlock")
        override fun onLoaderReset(loader: Loader<LegalData>) {
        }
    }

    /**
     * Does nothing once the fragment is detached. On TV the URL is opened in AboutTvWebActivity
     * via EXTRA_URL; elsewhere it goes to whichever app handles ACTION_VIEW.
     */
    override fun onTermsClick(terms: Terms) {
        val context = context
        if (context != null) {
            val intent: Intent
            if (AboutDeviceUtil.isTv(context)) {
                intent = Intent(context, AboutTvWebActivity::class.java).apply {
                    putExtra("EXTRA_URL", terms.url)
                }
            } else {
                val uriParsed = Uri.parse(terms.url)
                intent = Intent(Intent.ACTION_VIEW, uriParsed)
            }
            startActivity(intent)
        }
    }

    /**
     * Mirrors onTermsClick, using the privacy URL instead.
     */
    override fun onPrivacyClick(privacy: Privacy) {
        val context = context
        if (context != null) {
            val intent: Intent
            if (AboutDeviceUtil.isTv(context)) {
                intent = Intent(context, AboutTvWebActivity::class.java).apply {
                    putExtra("EXTRA_URL", privacy.url)
                }
            } else {
                val uriParsed = Uri.parse(privacy.url)
                intent = Intent(Intent.ACTION_VIEW, uriParsed)
            }
            startActivity(intent)
        }
    }

    /**
     * Both the TV and non-TV activities receive the same two extras. Common libraries travel as a
     * Parcelable list, while custom libraries travel as a Serializable list.
     */
    override fun onAcknowledgementsClick() {
        val context = context
        if (context != null) {
            val intent: Intent
            if (AboutDeviceUtil.isTv(context)) {
                intent = Intent(context, AboutTvLibrariesActivity::class.java)
                intent.putParcelableArrayListExtra("EXTRA_COMMON_LIBRARIES", aboutCommonLibraries)
                intent.putExtra("EXTRA_CUSTOM_LIBRARIES", aboutCustomLibraries)
            } else {
                intent = Intent(context, AboutLibrariesActivity::class.java)
                intent.putParcelableArrayListExtra("EXTRA_COMMON_LIBRARIES", aboutCommonLibraries)
                intent.putExtra("EXTRA_CUSTOM_LIBRARIES", aboutCustomLibraries)
            }
            startActivity(intent)
        }
    }

    /**
     * Requires both terms and privacy to be non-null and the view to exist. Callers set terms and
     * privacy just before calling it.
     */
    private fun setAdapter() {
        val adapter = AboutAdapter(terms!!, privacy!!)
        adapter.setOnAboutClickListener(this)
        val aboutList = view!!.findViewById<RecyclerView>(R.id.aboutRecyclerView)
        aboutList.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.about_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)

        context?.let { ctxt ->
            menu?.let {
                // Tints every icon in the menu using the colour resolved from the
                // aboutMenuIconsTint theme attribute.
                DrawableUtil.tintAllMenuIconsForTheme(ctxt, it, R.attr.aboutMenuIconsTint)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.about_info -> {
                // Shows the app instance ID from AboutPrefs. The copy button places the same ID on
                // the clipboard, labelled with the app_id string.
                AlertDialog.Builder(requireActivity())
                        .setTitle(R.string.app_id)
                        .setMessage(aboutPrefs.getAppInstanceId())
                        .setPositiveButton(R.string.ok) { _, _ -> }
                        .setNegativeButton(R.string.copy) { _, _ ->
                            val clipboard = requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_id), aboutPrefs.getAppInstanceId()))
                        }
                        .show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun onDevClick() {
        // The pre-increment means the first tap reports 1. The count advances only when a listener
        // is set.
        devModeListener?.onClick(++devCount)
    }

    /**
     * Returns the listener's answer. With no listener, false is returned and devLongCount is left
     * unchanged.
     */
    private fun onDevLongClick(): Boolean {
        devModeListener?.let {
            devLongCount++
            if (it.onLongClick(devLongCount)) {
                return true
            }
        }
        return false
    }

    private fun bindArguments(bundle: Bundle) {
        // Required argument logoResId. Value is a Int
        if (!bundle.containsKey(ARG_LOGO_RES_ID)) {
            throw IllegalStateException("Required Bundle value with key 'ARG_LOGO_RES_ID' was not found for 'logoResId'")
        }
        logoResId = bundle.getInt(ARG_LOGO_RES_ID)

        // Optional argument logoTintColor. Value is a Int
        if (bundle.containsKey(ARG_LOGO_TINT)) {
            logoTintColor = bundle.getInt(ARG_LOGO_TINT)
        }

        // Optional argument copyright. Value is a String
        if (bundle.containsKey(ARG_COPYRIGHT)) {
            copyright = bundle.getString(ARG_COPYRIGHT)
        }

        // Optional argument privacy. Value is a Serializable
        if (bundle.containsKey(ARG_PRIVACY)) {
            privacy = bundle.getSerializable(ARG_PRIVACY) as Privacy?
        }

        // Optional argument terms. Value is a Serializable
        if (bundle.containsKey(ARG_TERMS)) {
            terms = bundle.getSerializable(ARG_TERMS) as Terms?
        }

        // Required argument aboutCommonLibraries. Value is a ArrayList<CommonLibrary>
        if (!bundle.containsKey(ARG_ABOUT_COMMON_LIBRARIES)) {
            throw IllegalStateException("Required Bundle value with key 'ARG_ABOUT_COMMON_LIBRARIES' was not found for 'aboutCommonLibraries'")
        }
        // The common libraries are read as a Parcelable list and the custom libraries below as a
        // Serializable list, matching how newInstance stored them.
        aboutCommonLibraries = bundle.getParcelableArrayList(ARG_ABOUT_COMMON_LIBRARIES)

        // Required argument aboutCustomLibraries. Value is a ArrayList<Library>
        if (!bundle.containsKey(ARG_ABOUT_CUSTOM_LIBRARIES)) {
            throw IllegalStateException("Required Bundle value with key 'ARG_ABOUT_CUSTOM_LIBRARIES' was not found for 'aboutCustomLibraries'")
        }
        aboutCustomLibraries = bundle.getSerializable(ARG_ABOUT_CUSTOM_LIBRARIES) as ArrayList<Library>
    }
}
