/*
 * Robolectric tests of FeedbackFragment as hosted by FeedbackHost: form validation, image
 * attachments picked through the Gallery provider, and sending. A submitted form is handed to
 * WorkManager as FeedbackWorker work, which posts it to the local server; the server writes each
 * post as a JSON file into inbox. openFeedback must run its steps in order: the server first, then
 * the manifest providers so WorkManager exists, then a validated network so the work may run, then
 * the gallery, and only then the fragment. received waits on the work by tag and parses the file
 * it produced. The form binding is the tests' handle on the fields, errors and attachment bubbles.
 */
package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.valnoria.mobile.about.FeedbackFragment;
import org.valnoria.mobile.about.databinding.FragmentFeedbackBinding;
import org.valnoria.mobile.about.util.AdditionalDetails;
import org.valnoria.mobile.about.util.ApplicationInformation;
import org.valnoria.mobile.about.util.Categories;
import org.valnoria.mobile.about.util.Endpoint;
import org.valnoria.mobile.about.util.FeedbackDetail;
import org.valnoria.mobile.about.util.FeedbackWorker;
import org.valnoria.mobile.about.util.ServiceLane;
import org.valnoria.mobile.about.util.Version;
import org.valnoria.mobile.about.widget.BubbleTextView;

public class FeedbackTest extends AppTestBase {

    /**
     * This is the authority Gallery is registered under, and every URI that image builds uses it.
     */
    private static final String IMAGES = "org.valnoria.bom.test.images";
    /**
     * The same bytes are served for every image whatever its name, so an attachment's type comes
     * only from the file name, through Gallery.getType.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};

    /** A caller of the library: an AppCompat activity (with the app's theme) showing the screen. */
    public static class FeedbackHost extends AppCompatActivity {
    }

    /**
     * The gallery's provider: names and types its images by their file name. Their bytes are
     * registered with the host's content resolver, since Robolectric's file descriptors fail on
     * Java 17.
     */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // Only the suffix decides the type, for example "moving.gif" gives image/gif and
            // "notes.txt" gives text/plain.
            return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                    : name.endsWith(".gif") ? "image/gif" : "text/plain";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider only answers reads, and every write is a no-op.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The server started on this folder writes each post it receives here, under the name that
     * received reads.
     */
    private File inbox;
    private FeedbackHost host;
    private FragmentFeedbackBinding form;

    @Before
    public void openFeedback() throws Exception {
        inbox = temp.newFolder();
        String server = startServer(inbox);
        // This must come before the fragment is built, because sending enqueues work on the
        // WorkManager that a manifest provider initialises.
        createManifestProviders();
        connectValidatedNetwork();
        Robolectric.setupContentProvider(Gallery.class, IMAGES);

        // The categories start with a prompt entry, so selection 0 means no category. The
        // additional details appear in the mail body as "Language: English".
        FeedbackDetail detail = new FeedbackDetail(
                new ApplicationInformation(app.getString(R.string.app_name), new Version("1.0.0", 1), "2020-01-01", app.getPackageName(), "test"),
                new Endpoint("feedback", "secret", new ServiceLane.Custom(Uri.parse(server + "/"))),
                "feedback@reader.example",
                new Categories(new ArrayList<>(Arrays.asList("Choose a category", "Bug", "Idea"))),
                new AdditionalDetails(new ArrayList<>(Collections.singletonList(new Pair<>("Language", "English")))));
        host = Robolectric.buildActivity(FeedbackHost.class).setup().get();
        FeedbackFragment fragment = FeedbackFragment.Companion.newInstance(detail);
        // commitNow creates the fragment's view at once, and idling the main looper runs posted
        // tasks before the binding is read.
        host.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        form = DataBindingUtil.getBinding(fragment.getView());
    }

    /**
     * A device creates the manifest's content providers when the app's process starts (WorkManager
     * is initialised by one of them); Robolectric creates none. The process is fresh, so
     * WorkManager's singleton is cleared first.
     */
    @SuppressWarnings("unchecked")
    private void createManifestProviders() throws Exception {
        // Both static instances are cleared through reflection so that getInstance builds a
        // WorkManager for this test's application, not one left by an earlier test.
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            // Passing the manifest's ProviderInfo to create keeps each provider's authority as
            // declared.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /**
     * Robolectric's network is connected but not validated; on API 26+ WorkManager's
     * NetworkType.CONNECTED waits for a validated network, as a device's is once it reaches the internet.
     */
    private void connectValidatedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to the currently active network, the one WorkManager's
        // constraint checks.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    private Uri image(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://" + IMAGES + "/images/" + name);
        // The supplier makes a new stream for each open, so the same image can be read more than
        // once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    private void fill(String email, int category, String description) {
        form.feedbackNameTextInputEditText.setText("Ada Reader");
        form.feedbackEmailTextInputEditText.setText(email);
        form.feedbackCategorySpinner.setSelection(category);
        form.feedbackDescriptionEditText.setText(description);
        // Idling delivers the spinner selection and text-change callbacks before a test submits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult openPicker() {
        shadowOf(host).clickMenuItem(R.id.feedback_attach);
        // This expects the read permission to be granted already, so the attach item starts the
        // picker directly.
        return shadowOf(host).getNextStartedActivityForResult();
    }

    /** Waits until the sending work has finished and returns the post the stand-in received. */
    private JSONObject received(String name) throws Exception {
        WorkManager workManager = WorkManager.getInstance(app);
        String tag = FeedbackWorker.class.getName();
        waitFor(() -> {
            try {
                // Work is looked up by tag, the worker's class name. Each test submits at most
                // once, so the first entry is the one to check.
                List<WorkInfo> infos = workManager.getWorkInfosByTag(tag).get();
                return !infos.isEmpty() && infos.get(0).getState().isFinished();
            } catch (Exception e) {
                // Wrapping the failure as an AssertionError ends the wait with the cause instead
                // of polling until the time limit.
                throw new AssertionError(e);
            }
        });
        // isFinished is also true for FAILED and CANCELLED, so success is asserted separately.
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfosByTag(tag).get().get(0).getState());
        // The file name depends on the post, as the tests use it: "1-attachments.json" for a post
        // with attachments and "1.json" for one without.
        return new JSONObject(new String(Files.readAllBytes(new File(inbox, name).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void formWithAnImageReachesTheEmailServiceAndTheScreenCloses() throws Exception {
        fill("ada@reader.example", 1, "The lantern page\nis blank.");

        // attaching asks for the permission first, then opens the picker
        shadowOf(host).clickMenuItem(R.id.feedback_attach);
        ShadowActivity.PermissionsRequest request = shadowOf(host).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The first click only asks for the permission. Whatever was started is not the picker's
        // chooser.
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(host).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the grant is delivered to the
        // activity by hand.
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        // The chooser wraps the actual GET_CONTENT request in EXTRA_INTENT.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // A single pick comes back as the result's data URI rather than as clip data.
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image("page.png", PNG)));
        assertEquals(1, form.attachmentsFlexboxLayout.getChildCount());
        assertEquals("page.png", ((BubbleTextView<?>) form.attachmentsFlexboxLayout.getChildAt(0)).getText());

        shadowOf(host).clickMenuItem(R.id.feedback_submit);
        // The thank-you toast and finishing the screen happen on submit, before the queued work
        // runs.
        assertEquals("Thank you for your feedback on Book Reader.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());

        JSONObject post = received("1-attachments.json");
        assertEquals("feedback@reader.example", post.getString("email"));
        assertEquals("ada@reader.example", post.getString("replyTo"));
        assertEquals("Ada Reader", post.getString("fromPersonal"));
        // The subject joins the app name, the platform, the version name and the chosen category,
        // where index 1 is "Bug".
        assertEquals("Book Reader: Android: 1.0.0: Bug", post.getString("subject"));
        // Line breaks in the description become <br/> in the HTML part, while the text part keeps
        // them as plain newlines.
        assertTrue(post.getString("html"), post.getString("html").contains("The lantern page<br/>is blank."));
        assertTrue(post.getString("html").contains("Language: English"));
        assertTrue(post.getString("text"), post.getString("text").contains("The lantern page\nis blank."));
        assertFalse(post.getString("text").contains("<br"));
        // Each attachment is keyed by its display name and holds its bytes as unwrapped Base64.
        assertEquals(Base64.encodeToString(PNG, Base64.NO_WRAP), post.getJSONObject("attachments").getString("page.png"));
    }

    @Test
    public void eachInvalidFieldShowsItsErrorAndNothingIsSent() throws Exception {
        // "ada@reader" has no domain suffix, category 0 is the prompt, and the description is
        // empty, so all three fields fail at once.
        fill("ada@reader", 0, "");
        shadowOf(host).clickMenuItem(R.id.feedback_submit);
        assertEquals(app.getString(R.string.feedback_email_reminder), String.valueOf(form.feedbackEmailTextInputLayout.getError()));
        assertEquals(app.getString(R.string.feedback_category_reminder), String.valueOf(form.feedbackCategorySpinner.getError()));
        assertEquals(app.getString(R.string.feedback_description_error), String.valueOf(form.feedbackDescriptionTextInputLayout.getError()));

        // At 1001 characters the description fails the length check, while the full address and
        // category 2 pass.
        char[] tooLong = new char[1001];
        Arrays.fill(tooLong, 'a');
        fill("ada@reader.example", 2, new String(tooLong));
        shadowOf(host).clickMenuItem(R.id.feedback_submit);
        // The e-mail error set by the first attempt is cleared once the address is valid.
        assertNull(form.feedbackEmailTextInputLayout.getError());
        assertEquals(app.getString(R.string.feedback_description_length_error), String.valueOf(form.feedbackDescriptionTextInputLayout.getError()));

        assertFalse(host.isFinishing());
        // A form that fails validation enqueues no work at all.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(FeedbackWorker.class.getName()).get().isEmpty());
    }

    @Test
    public void sendtoLineInTheDescriptionRedirectsTheRecipient() throws Exception {
        // A "sendto:" line in the description replaces the configured recipient. Category 2 is
        // "Idea".
        fill("ada@reader.example", 2, "Please pass this on.\nsendto: editor@reader.example");
        shadowOf(host).clickMenuItem(R.id.feedback_submit);

        JSONObject post = received("1.json");
        assertEquals("editor@reader.example", post.getString("email"));
        assertEquals("Book Reader: Android: 1.0.0: Idea", post.getString("subject"));
    }

    @Test
    public void onlyImagesAreAttachedAndABubbleOpensOrDeletesItsImage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowActivity.IntentForResult picker = openPicker();
        // "notes.txt" is typed text/plain, so it is refused with a toast and nothing is added.
        shadowOf(host).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image("notes.txt", PNG)));
        assertEquals(app.getString(R.string.feedback_form_attachment_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, form.attachmentsFlexboxLayout.getChildCount());

        // of several picks, those before the first one that is not PNG or JPEG are attached
        Intent picks = new Intent();
        // Picks in the order png, gif, jpg: the gif stops the run, so photo.jpg is not attached
        // even though it is a JPEG.
        ClipData clip = ClipData.newRawUri("images", image("page.png", PNG));
        clip.addItem(new ClipData.Item(image("moving.gif", PNG)));
        clip.addItem(new ClipData.Item(image("photo.jpg", PNG)));
        picks.setClipData(clip);
        shadowOf(host).receiveResult(openPicker().intent, Activity.RESULT_OK, picks);
        assertEquals(1, form.attachmentsFlexboxLayout.getChildCount());
        BubbleTextView<?> bubble = (BubbleTextView<?>) form.attachmentsFlexboxLayout.getChildAt(0);
        assertEquals("page.png", bubble.getText());

        // Tapping the bubble opens the attachment's original content URI for viewing.
        bubble.findViewById(R.id.bubbleLayout).performClick();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://" + IMAGES + "/images/page.png", view.getDataString());

        // The delete icon removes the bubble and, with it, the attachment.
        bubble.findViewById(R.id.bubbleDeleteImageView).performClick();
        assertEquals(0, form.attachmentsFlexboxLayout.getChildCount());

        // a picked file that no provider serves is named by its path; an address without a path
        // is not an image
        shadowOf(host).receiveResult(openPicker().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Pictures/photo.png")));
        // A file URI has no provider to ask, so the bubble is labelled with the URI's path.
        assertEquals("/sdcard/Pictures/photo.png", ((BubbleTextView<?>) form.attachmentsFlexboxLayout.getChildAt(0)).getText());
        // The toast record is reset so that the next check sees only a toast from the following
        // pick.
        ShadowToast.reset();
        shadowOf(host).receiveResult(openPicker().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file://sdcard")));
        assertEquals(app.getString(R.string.feedback_form_attachment_failed), ShadowToast.getTextOfLatestToast());
        // The refused pick leaves the earlier attachment in place.
        assertEquals(1, form.attachmentsFlexboxLayout.getChildCount());
    }
}
