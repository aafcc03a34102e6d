/*
 * Shows a feedback form that collects a name, email address, category, description and image
 * attachments, then passes them to FeedbackViewModel for submission. The fragment gets a
 * FeedbackDetail from its arguments, and the detail's categories fill the spinner. The attach menu
 * item goes through the storage permission check before it opens an image picker. Picked images
 * are kept only if they are PNG or JPEG and are added to the view model, whose attachment LiveData
 * redraws the bubble chips. The submit item validates the form before it calls submitFeedback, and
 * a success event shows a toast and leaves the screen. The lateinit helpers and categories are set
 * up in onActivityCreated, so the menu handlers and result callbacks depend on it having run
 * first.
 */
package org.valnoria.mobile.about

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.util.Pair
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import java.util.Arrays

import org.valnoria.mobile.about.databinding.FragmentFeedbackBinding
import org.valnoria.mobile.about.util.DrawableUtil
import org.valnoria.mobile.about.util.FeedbackDetail
import org.valnoria.mobile.about.util.FeedbackUtil
import org.valnoria.mobile.about.util.MimeTypeUtil
import org.valnoria.mobile.about.widget.BubbleTextView

class FeedbackFragment : Fragment() {

    private lateinit var binding: FragmentFeedbackBinding
    /**
     * Set only by bindArguments from the ARG_FEEDBACK_DETAIL argument, so the fragment has to be
     * built through newInstance before onActivityCreated builds the spinner adapter from it.
     */
    private lateinit var feedbackCategories: ArrayList<String>
    /**
     * Created on first access and scoped to this fragment, so attachments and the feedback detail
     * outlive configuration changes.
     */
    private val viewModel: FeedbackViewModel by lazy {
        ViewModelProviders.of(this).get(FeedbackViewModel::class.java)
    }

    /**
     * Both helpers are built from the application in onActivityCreated. They are used by
     * validation and by result handling, which must not run before that point.
     */
    private lateinit var feedbackUtil: FeedbackUtil
    private lateinit var mimeTypeUtil: MimeTypeUtil

    companion object {
        /**
         * Request code for the storage permission prompt, matched in onRequestPermissionsResult.
         * SELECT_IMAGE_INTENT is the separate code for the picker result in onActivityResult.
         */
        const val GET_IMAGE_FROM_GALLERY_REQUEST = 1
        const val PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED
        private const val SELECT_IMAGE_INTENT = 100
        /**
         * Descriptions longer than this many characters fail validation, so 1000 passes and 1001
         * fails.
         */
        private const val FEEDBACK_DESC_MAX_LENGTH = 1000
        private const val ARG_FEEDBACK_DETAIL = "ARG_FEEDBACK_DETAIL"
        val TAG: String = FeedbackFragment::class.java.simpleName

        /**
         * The detail is stored as a Serializable under ARG_FEEDBACK_DETAIL, where bindArguments
         * reads it back.
         */
        fun newInstance(feedbackDetail: FeedbackDetail): FeedbackFragment {
            return FeedbackFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_FEEDBACK_DETAIL, feedbackDetail)
                }
            }
        }
    }

    /**
     * Pairs the display name with the content Uri so each BubbleTextView carries its attachment.
     */
    data class AttachmentBubbleTextView(val name: String, val uri: Uri)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Needed for onCreateOptionsMenu to be called, which adds the attach and submit items.
         */
        setHasOptionsMenu(true)
        activity?.setTitle(R.string.feedback_title)
        /**
         * The observers use the fragment as lifecycle owner, so they only deliver once it is
         * started, after onCreateView has set binding.
         */
        setupObservers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate<FragmentFeedbackBinding>(inflater, R.layout.fragment_feedback, container, false).apply {
            // Lets binding expressions that observe LiveData update with this fragment's
            // lifecycle.
            lifecycleOwner = this@FeedbackFragment
        }
        return binding.root
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.feedback_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
        // Tints the freshly inflated icons with the theme's feedbackMenuIconsTint attribute, and
        // only when the fragment is attached to a context.
        context?.let { context ->
            menu?.let { DrawableUtil.tintAllMenuIconsForTheme(context, it, R.attr.feedbackMenuIconsTint) }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState == null) {
            // Checks the theme only on first creation and throws if a required attribute is
            // missing, so a misconfigured theme fails at once.
            requireActivity().theme.validateTheme()
        }

        // Must run before the adapter below, because it fills feedbackCategories.
        arguments?.let { bindArguments(it) }

        val feedbackCategoryAdapter = ArrayAdapter(activity, R.layout.feedback_category_spinner_text_view, feedbackCategories)
        feedbackCategoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        binding.feedbackCategorySpinner.adapter = feedbackCategoryAdapter

        activity?.application?.run {
            feedbackUtil = FeedbackUtil(this)
            mimeTypeUtil = MimeTypeUtil(this.contentResolver)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.feedback_attach -> {
                // Three paths: with permission granted the picker opens at once, after an earlier
                // denial a rationale dialog asks first, and otherwise the system prompt is shown
                // directly.
                if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
                    getImageFromGallery()
                } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder(requireContext())
                        .setMessage(R.string.permission_rationale)
                        .setPositiveButton(R.string.ok) { _, _ ->
                            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), GET_IMAGE_FROM_GALLERY_REQUEST)
                        }
                        .show()
                } else {
                    requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), GET_IMAGE_FROM_GALLERY_REQUEST)
                }
            }
            R.id.feedback_submit -> {
                if (feedbackFormValidation()) {
                    val name = binding.feedbackNameTextInputEditText.text.toString()
                    val emailAddress = binding.feedbackEmailTextInputEditText.text.toString()
                    // MaterialSpinner's selectedItem is shifted by one for a hint, and this spinner has none
                    val category = feedbackCategories[binding.feedbackCategorySpinner.selectedItemPosition]
                    val description = binding.feedbackDescriptionEditText.text.toString()

                    viewModel.submitFeedback(name, emailAddress, category, description)
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        when (requestCode) {
            // The picker opens only when the first requested permission was granted, so a denial
            // leaves the screen unchanged.
            GET_IMAGE_FROM_GALLERY_REQUEST -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PERMISSION_GRANTED) {
                    getImageFromGallery()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELECT_IMAGE_INTENT) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // for multi-attachment
                if (data.clipData != null) {
                    val mClipData = data.clipData
                    // Stops at the first item that is not PNG or JPEG, and items added before it
                    // stay attached. For example, with three picks where the second is a GIF, the
                    // first is added, a toast is shown and the third is never checked.
                    for (i in 0 until mClipData!!.itemCount) {
                        val item = data.clipData!!.getItemAt(i)
                        val uri: Uri = item.uri

                        val mimeType = mimeTypeUtil.getMimeType(uri)
                        if (mimeType == MimeTypeUtil.MediaType.PNG.mimeType || mimeType == MimeTypeUtil.MediaType.JPEG.mimeType) {
                            viewModel.addAttachment(uri)
                        } else {
                            Toast.makeText(activity, getString(R.string.feedback_form_attachment_failed), Toast.LENGTH_LONG).show()
                            return
                        }
                    }
                } else if (data.data != null) {
                    val uri = data.data

                    // A null Uri gives a null mime type, which matches neither format and falls
                    // through to the failure toast.
                    val mimeType = uri?.let { mimeTypeUtil.getMimeType(it) }
                    if (mimeType == MimeTypeUtil.MediaType.PNG.mimeType || mimeType == MimeTypeUtil.MediaType.JPEG.mimeType) {
                        uri?.let { viewModel.addAttachment(uri) }
                    } else {
                        Toast.makeText(activity, getString(R.string.feedback_form_attachment_failed), Toast.LENGTH_LONG).show()
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled picker is reported as a failed load.
                Toast.makeText(activity, getText(R.string.feedback_unable_to_load_image), Toast.LENGTH_SHORT).show()
            }
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun setupObservers() {
        // Each emission clears the layout and rebuilds one bubble per attachment, so the chips
        // always mirror the view model's list.
        viewModel.attachmentListLiveData.observe(this, Observer { result ->
            result?.let { attachments ->
                context?.let { context ->
                    binding.attachmentsFlexboxLayout.removeAllViews()

                    for (attachment in attachments) {
                        val bubbleTextView = AttachmentBubbleTextView(attachment.name, attachment.uri)
                        BubbleTextView(context, item = bubbleTextView).apply {
                            onClickListener = {
                                showAttachmentInGallery(attachment.uri)
                            }
                            // Removal is by name, so attachments that share a name are removed
                            // together if the view model matches on name.
                            onDeleteListener = { viewModel.removeAttachment(attachment.name) }
                            setText(attachment.name)
                        }.also {
                            binding.attachmentsFlexboxLayout.addView(it)
                        }
                    }
                }
            }
        })
        // Only a true value triggers the toast and the back navigation, so false or null emissions
        // are ignored.
        viewModel.onFeedbackSuccessEvent.observe(this, Observer { result ->
            if (result == true) {
                // The success message is formatted with the application name from the feedback
                // detail set in bindArguments.
                Toast.makeText(activity, resources.getString(R.string.feedback_submit_success, viewModel.feedbackDetail.applicationInformation.name ), Toast.LENGTH_LONG).show()
                activity?.onBackPressed()
            }
        })
    }

    /**
     * Every check runs, with no early return, so all invalid fields show their errors at once,
     * while each valid field has its error cleared.
     */
    private fun feedbackFormValidation(): Boolean {
        var isFormValid = true

        // Validate Email address
        if (!feedbackUtil.isEmailValid(binding.feedbackEmailTextInputEditText.text.toString())) {
            isFormValid = false
            binding.feedbackEmailTextInputLayout.error = resources.getString(R.string.feedback_email_reminder)
        } else {
            binding.feedbackEmailTextInputLayout.isErrorEnabled = false
        }

        // Validate category dropdown
        if (binding.feedbackCategorySpinner.selectedItemPosition == 0) {
            isFormValid = false
            binding.feedbackCategorySpinner.error = resources.getString(R.string.feedback_category_reminder)
        } else {
            binding.feedbackCategorySpinner.enableErrorLabel = false
        }

        // Validate description
        if (binding.feedbackDescriptionEditText.text.isNullOrEmpty()) {
            isFormValid = false
            binding.feedbackDescriptionTextInputLayout.error = resources.getString(R.string.feedback_description_error)
        } else {
            binding.feedbackDescriptionTextInputLayout.isErrorEnabled = false

            // Validate description length
            if (binding.feedbackDescriptionEditText.text?.length ?: 0 > FEEDBACK_DESC_MAX_LENGTH) {
                isFormValid = false
                binding.feedbackDescriptionTextInputLayout.error = resources.getString(R.string.feedback_description_length_error)
            } else {
                binding.feedbackDescriptionTextInputLayout.isErrorEnabled = false
            }
        }

        return isFormValid
    }

    internal fun showAttachmentInGallery(uri: Uri) {
        // Opens the attachment in an external viewer, with read permission on the content Uri
        // granted to that app.
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            val parsedUri = Uri.parse(uri.toString())
            setDataAndType(parsedUri, "image/*")
        }
        startActivity(intent)
    }

    private fun getImageFromGallery() {
        val intent = Intent().apply {
            type = "image/*"
            action = Intent.ACTION_GET_CONTENT
            // Multiple selection is offered from API 18 on, and onActivityResult then reads the
            // picks from clipData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
        }
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGE_INTENT)
    }

    private fun bindArguments(bundle: Bundle) {
        // With the key missing, nothing is bound and feedbackCategories stays uninitialized.
        if (bundle.containsKey(ARG_FEEDBACK_DETAIL)) {
            // The detail is cast without a check.
            viewModel.feedbackDetail = bundle.getSerializable(ARG_FEEDBACK_DETAIL) as FeedbackDetail
            feedbackCategories = viewModel.feedbackDetail.categories
        }
    }

    /**
     * The default list maps each theme attribute to the name used in the error message. Callers
     * here pass no list, so every pair in it is checked.
     */
    private fun Resources.Theme.validateTheme(
        attrs: List<Pair<Int, String>> = Arrays.asList(
                Pair(R.attr.feedbackPopupBackgroundColor, "feedbackBackgroundColor"),
                Pair(R.attr.feedbackHintColor, "feedbackHintColor"),
                Pair(R.attr.feedbackPopupBackgroundColor, "feedbackSpinnerBackgroundColor"),
                Pair(R.attr.feedbackTextColor, "feedbackTextColor"),
                Pair(R.attr.feedbackSpinnerFloatingLabelColor, "feedbackSpinnerFloatingColor"),
                Pair(R.attr.feedbackSpinnerArrowColor, "feedbackSpinnerArrowColor"),
                Pair(R.attr.feedbackMenuIconsTint, "feedbackAttachFileTint"),
                Pair(R.attr.feedbackAttachmentBackgroundColor, "feedbackAttachmentBackgroundColor"),
                Pair(R.attr.feedbackAttachmentColor, "feedbackAttachmentColor"),
                Pair(R.attr.feedbackAttachmentTextColor, "feedbackAttachmentTextColor")
        )
    ) {
        val value = TypedValue()
        // Each attribute is resolved into one shared TypedValue, and the first one that fails to
        // resolve throws, which stops the remaining checks.
        attrs.filter { !resolveAttribute(it.first!!, value, true) }.forEach {
            throw Resources.NotFoundException("Couldn't find attribute \"${it.second}\" in theme")
        }
    }
}
