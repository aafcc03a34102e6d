/*
 * Shows the app's third-party libraries as a grid of cards and opens a license screen when one is
 * tapped. newInstance packs two lists into the arguments. onViewCreated then builds the grid,
 * picking a column count from the screen width and spacing cells with Decorator. onActivityCreated
 * reads the lists back, merges them through LibraryUtil and installs the adapter, which reports
 * taps to onLibraryClick. The grid setup runs before the adapter is attached, because Android
 * calls onViewCreated before onActivityCreated.
 */
package org.valnoria.mobile.about

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.content.Intent
import kotlinx.android.synthetic.main.fragment_libraries.*
import org.valnoria.mobile.about.adapter.LibrariesAdapter
import org.valnoria.mobile.about.util.LibraryUtil

class LibrariesFragment : Fragment(), LibrariesAdapter.OnLibraryClickListener {

    /**
     * Set only by bindArguments from the Parcelable list, so reading it before onActivityCreated
     * throws an uninitialized-property error.
     */
    lateinit var commonLibraries: ArrayList<CommonLibrary>

    lateinit var customLibraries: ArrayList<Library>

    /**
     * Starts empty so setAdapter still works when there is no activity to run LibraryUtil; the
     * empty-state text then shows.
     */
    private var libraries: List<Library> = ArrayList()

    /**
     * Gives every cell `space` on each side, so neighbouring cells end up 2 * space apart. The
     * first and last rows double their outer edge to match that gap.
     */
    private class Decorator internal constructor(
        private val space: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Example: 10 items in 3 columns gives largest position 9 and lastRow 3, so rows run
            // 0..3 and only position 9 is in the bottom row.
            val totalItemCount = if (parent.adapter != null) parent.adapter!!.itemCount else -1
            val largestSpanPosition = totalItemCount - 1
            val lastRow = largestSpanPosition / spanCount

            // When all items fit in one row, lastRow is 0 and the top-row branch wins, so that
            // row's bottom gets only `space`.
            val itemPosition = parent.getChildAdapterPosition(view)
            val row = itemPosition / spanCount
            if (row == 0) {
                // Top row
                outRect.set(space, space * 2, space, space)
            } else if (row == lastRow) {
                // Bottom row
                outRect.set(space, space, space, space * 2)
            } else {
                outRect.set(space, space, space, space)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_libraries, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        setupRecyclerView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A fragment made without arguments, rather than through newInstance, fails here with a
        // NullPointerException.
        bindArguments(arguments!!)

        // If the fragment is detached there is no activity, and `libraries` keeps its empty
        // default.
        activity?.let { libraries = LibraryUtil(it.application).getLibraries(commonLibraries, customLibraries) }

        setAdapter()
    }

    override fun onLibraryClick(library: Library) {

        // The enum license's asset is used first. Libraries built with the four-argument
        // constructor have no enum license and fall back to their own asset name.
        val assetName = library.license?.assetName ?: library.licenseAssetName

        // Start the license screen
        startActivity(getIntent(assetName, library))
    }

    @Suppress("UNCHECKED_CAST")
    private fun bindArguments(bundle: Bundle) {
        if (!bundle.containsKey(ARG_COMMON_LIBRARIES)) {
            throw IllegalStateException("Required Bundle value with key 'ARG_COMMON_LIBRARIES' was not found for 'commonLibraries'. If this field is not required add '@NotRequired' annotation")
        }
        commonLibraries = bundle.getParcelableArrayList(ARG_COMMON_LIBRARIES)

        if (!bundle.containsKey(ARG_CUSTOM_LIBRARIES)) {
            throw IllegalStateException("Required Bundle value with key 'ARG_CUSTOM_LIBRARIES' was not found for 'customLibraries'. If this field is not required add '@NotRequired' annotation")
        }
        // The custom list travels as a Serializable, so it comes back untyped; the @Suppress
        // covers this unchecked cast.
        customLibraries = bundle.getSerializable(ARG_CUSTOM_LIBRARIES) as ArrayList<Library>
    }

    private fun getIntent(assetName: String?, library: Library): Intent {

        // Only the target activity differs between TV and other devices; both intents carry the
        // same two extras.
        return when (AboutDeviceUtil.isTv(context!!)) {
            true -> {
                Intent(context, AboutTvLicenseActivity::class.java).apply {
                    putExtra("EXTRA_ASSET_NAME", assetName)
                    putExtra("EXTRA_LIBRARY_NAME", library.name)
                }
            }
            false -> {
                Intent(context, AboutLicenseActivity::class.java).apply {
                    putExtra("EXTRA_ASSET_NAME", assetName)
                    putExtra("EXTRA_LIBRARY_NAME", library.name)
                }
            }
        }
    }

    private fun setupRecyclerView() {

        val space = resources.getDimensionPixelSize(R.dimen.about_grid_space)
        val spanCount = calculateSpanCount(space)

        // Create layout manager
        val layoutManager = GridLayoutManager(context, spanCount)
        // Each item takes exactly one column, and its column is position mod spanCount. For
        // example, position 7 with 3 columns sits in column 1.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {

            // calculate span size
            override fun getSpanSize(position: Int): Int {
                return 1
            }

            override fun getSpanIndex(position: Int, spanCount: Int): Int {
                return position % spanCount
            }
        }

        aboutLibrariesRecyclerView.layoutManager = layoutManager
        // Decorator gets the same spanCount as the layout manager so that its row numbers match
        // the grid.
        aboutLibrariesRecyclerView.addItemDecoration(Decorator(space, spanCount))
    }

    private fun calculateSpanCount(space: Int): Int {

        // Calculate span count
        val recyclerViewContentWidth = (resources.displayMetrics.widthPixels
                - ViewCompat.getPaddingStart(aboutLibrariesRecyclerView)
                - ViewCompat.getPaddingEnd(aboutLibrariesRecyclerView))
        val minColumnWidth = resources.getDimensionPixelSize(R.dimen.about_min_library_card_width)
        // Divides the full display width, minus the view's start and end padding, by a card's
        // minimum width plus its margins. Example: 1080 px wide, no padding, 300 px minimum and
        // space 8 gives 1080 / 316 = 3 columns.
        var spanCount = recyclerViewContentWidth / (minColumnWidth + space * 2)
        // Screens narrower than one card plus margins give 0, which GridLayoutManager can't use,
        // so at least one column is kept.
        if (spanCount <= 0) {
            spanCount = 1
        }
        return spanCount
    }

    private fun setAdapter() {

        // Create the adapter
        val ad = LibrariesAdapter(resources, libraries)
        ad.setOnLibraryClickListener(this)
        aboutLibrariesRecyclerView.adapter = ad

        // This only shows the empty text; nothing here hides it again.
        if (ad.itemCount == 0) {
            aboutEmptyText.visibility = View.VISIBLE
        }
    }

    companion object {

        @kotlin.jvm.JvmField
        val TAG = LibrariesFragment::class.java.simpleName
        private const val ARG_COMMON_LIBRARIES = "ARG_COMMON_LIBRARIES"
        private const val ARG_CUSTOM_LIBRARIES = "ARG_CUSTOM_LIBRARIES"

        /**
         * Use this to create the fragment, since bindArguments throws unless both keys are
         * present.
         */
        fun newInstance(commonLibraries: ArrayList<CommonLibrary>, customLibraries: ArrayList<Library>): LibrariesFragment {
            val fragment = LibrariesFragment()
            val args = Bundle()
            args.putParcelableArrayList(ARG_COMMON_LIBRARIES, commonLibraries)
            args.putSerializable(ARG_CUSTOM_LIBRARIES, customLibraries)
            fragment.arguments = args
            return fragment
        }
    }
}
