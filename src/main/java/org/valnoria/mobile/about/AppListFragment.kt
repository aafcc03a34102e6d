/*
 * Shows featured apps in a grid and opens a tapped app's store listing. onViewCreated sizes the
 * columns from the screen width and attaches the layout manager, spacing decoration and adapter.
 * onActivityCreated then starts the loader, whose list is handed to that adapter. The store is
 * picked from the package that installed this app.
 */
package org.valnoria.mobile.about

import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import org.valnoria.mobile.about.adapter.AppListAdapter
import org.valnoria.mobile.about.loader.AppListLoader

/**
 * A fragment that displays a grid of featured apps and opens the selected one in the app store.
 */
class AppListFragment : Fragment(), AppListAdapter.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<FeaturedApp>> {

    /**
     * Created in setupRecyclerView; onLoadFinished uses a safe call, so data is dropped if the
     * adapter does not exist yet.
     */
    private var adapter: AppListAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_app_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initLoader reuses a loader already registered under this id, so after recreation the
        // last result is delivered again rather than loaded anew.
        loaderManager.initLoader(LOADER_ID, null, this)
    }

    override fun onItemClick(featuredApp: FeaturedApp) {
        val marketBaseUri = if (appInstalledFromAmazonAppStore()) AMAZON_MARKET_BASE_URI else GOOGLE_MARKET_BASE_URI
        val appStoreUri = Uri.parse(marketBaseUri + featuredApp.packageName)
        val intent = Intent(Intent.ACTION_VIEW, appStoreUri)
        context?.let {
            // The activity is started only if something can handle the intent; otherwise the tap
            // does nothing.
            if (intent.resolveActivity(it.packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    fun appInstalledFromAmazonAppStore(): Boolean {
        // The installer can be null, for example when the app was sideloaded. Null and Play both
        // return false, so only the Amazon installer yields true.
        val installerPackageName = context?.packageManager?.getInstallerPackageName(context?.packageName)
        return when {
            "com.android.vending" == installerPackageName -> false
            "com.amazon.venezia" == installerPackageName -> true
            else -> false
        }
    }

    private fun setupRecyclerView() {
        val spacing = resources.getDimensionPixelSize(R.dimen.about_grid_space)
        val spanCount = calculateSpanCount(spacing)
        val layoutManager = GridLayoutManager(context, spanCount)

        // Every item fills one span, and its column is position mod spanCount; with 3 spans, item
        // 7 lands in column 1.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return 1
            }

            override fun getSpanIndex(position: Int, spanCount: Int): Int {
                return position % spanCount
            }
        }

        requireView().findViewById<RecyclerView>(R.id.aboutRecyclerView).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.aboutRecyclerView).addItemDecoration(Decorator(spacing, spanCount))
        adapter = AppListAdapter(Glide.with(this)).apply { setOnItemClickListener(this@AppListFragment) }
        requireView().findViewById<RecyclerView>(R.id.aboutRecyclerView).adapter = adapter
    }

    private fun calculateSpanCount(horizontalSpacing: Int): Int {
        val minAppCardWidth = resources.getDimensionPixelSize(R.dimen.about_min_app_card_width)
        var dm = resources.displayMetrics
        var screenWidth = dm.widthPixels - ViewCompat.getPaddingStart(requireView().findViewById<RecyclerView>(R.id.aboutRecyclerView)) -
                ViewCompat.getPaddingEnd(requireView().findViewById<RecyclerView>(R.id.aboutRecyclerView))
        // Each card needs its minimum width plus spacing on both sides. For example, width 1080,
        // no padding, card 300 and spacing 20 give 1080 / 340 = 3 columns. A screen narrower than
        // one card gives 0, which is raised to 1.
        val spanCount = screenWidth / (minAppCardWidth + horizontalSpacing * 2)
        return if (spanCount <= 0) 1 else spanCount
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<FeaturedApp>> {
        // Throws if the fragment is no longer attached to a context.
        return AppListLoader(context ?: throw NullPointerException())
    }

    override fun onLoadFinished(loader: Loader<List<FeaturedApp>>, data: List<FeaturedApp>) {
        adapter?.setApps(data)
    }

    /**
     * The adapter keeps its current list when the loader is reset.
     */
    override fun onLoaderReset(loader: Loader<List<FeaturedApp>>) {

    }

    private class Decorator(private val space: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: android.view.View, parent: RecyclerView, state: RecyclerView.State) {
            val adapterSize = parent.adapter?.itemCount ?: -1
            // The first row gets double top spacing and the last row double bottom spacing. For
            // example, 7 items in 3 columns give maxItemRow 2, so item 6 gets the doubled bottom.
            // With a single row, the row-0 branch wins and the bottom is not doubled.
            val maxItemRow = (adapterSize - 1) / spanCount
            val position = parent.getChildAdapterPosition(view)
            val positionRow = position / spanCount

            if (positionRow == 0) {
                outRect.set(space, space * 2, space, space)
            } else if (positionRow == maxItemRow) {
                outRect.set(space, space, space, space * 2)
            } else {
                outRect.set(space, space, space, space)
            }
        }
    }

    companion object {
        @JvmField
        val TAG = AppListFragment::class.java.simpleName

        private val LOADER_ID = 0
        /**
         * The target app's package name is appended to whichever base URI onItemClick picks.
         */
        private val GOOGLE_MARKET_BASE_URI = "market://details?id="
        private val AMAZON_MARKET_BASE_URI = "http://www.amazon.com/gp/mas/dl/android?p="
    }

}
