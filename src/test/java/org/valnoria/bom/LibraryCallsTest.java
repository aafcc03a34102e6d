/*
 * Tests the app's library helpers against the stub server from the base class and hand-written
 * sockets: the download queue with its notification and status broadcasts, cancelling, the busy
 * flag's timeout, RxTask's thread hand-off, analytics forwarding, and HTTP body decoding and error
 * types. Each test that needs the network calls startServer on a fresh temporary folder. The two
 * download tests share the DownloadManager singleton, so the first stops it when done and the
 * second stops it and waits for its static field to clear before queueing. Raw ServerSocket
 * answers let a test hold a response open or cut it off halfway.
 */
package org.valnoria.bom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.localytics.android.Localytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.valnoria.bom.analytics.Analytics;
import org.valnoria.bom.api.utils.DownloadManager;
import org.valnoria.bom.api.utils.DownloadRequest;
import org.valnoria.bom.api.utils.Status;
import org.valnoria.bom.inject.AppModule;
import org.valnoria.bom.util.BusyChecker;
import org.valnoria.bom.util.HttpConnection;
import org.valnoria.bom.util.SdCardUtil;
import org.valnoria.bom.util.WebServiceException;
import org.valnoria.mobile.analytics.LDSAnalytics;
import org.valnoria.mobile.analytics.TestStrategy;
import org.valnoria.mobile.task.RxTask;

public class LibraryCallsTest extends AppTestBase {

    /**
     * Gives each test its own empty folder to hand to startServer.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void downloadQueueDownloadsFromTheStandInWithNotificationAndBroadcasts() throws Exception {
        String server = startServer(temp.newFolder());
        List<String> broadcasts = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(DownloadManager.DOWNLOAD_STATUS_CHANGED_ACTION));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Port 0 picks a free port, and the 20 second timeout makes accept fail instead of hanging
        // if the manager never connects.
        try (ServerSocket gate = new ServerSocket(0)) {
            gate.setSoTimeout(20000);
            // the first download waits on a server that answers only when the test lets it
            DownloadManager manager = DownloadManager.getInstance(app);
            String heldUrl = "http://localhost:" + gate.getLocalPort() + "/held";
            String bookUrl = server + "/mobile/glweb2/books/English/index.zip";
            // The held request is queued first and blocks the worker until the test answers, so
            // the book request behind it must stay DOWNLOAD_REQUESTED.
            Status held = manager.queueRequest(new DownloadRequest(app, "downloads/held.bin", heldUrl, DownloadRequest.Type.DOWNLOAD));
            Status book = manager.queueRequest(new DownloadRequest(app, "downloads/index.zip", bookUrl, DownloadRequest.Type.DOWNLOAD));
            assertEquals(Status.State.DOWNLOAD_REQUESTED, book.getState());

            // Accept returns once the manager has opened the held URL, so this is the point where
            // the held request is DOWNLOADING and one notification is showing.
            try (Socket connection = gate.accept()) {
                assertEquals(Status.State.DOWNLOADING, held.getState());
                assertEquals(Status.State.DOWNLOAD_REQUESTED, manager.getCurrentDownloadStatus(bookUrl).getState());
                assertEquals(1, shadowOf(notifications).getAllNotifications().size());
                // The request head is read first, so the reply is written only after the whole
                // request has been consumed.
                OutputStream out = answer(connection);
                // Content-Length 2 matches the two-byte body "ok", and Connection: close ends the
                // exchange after it.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // Both downloads must be finished, so the test waits for the book to go back to
                // NONE, for two status broadcasts and for the busy flag to clear.
                waitFor(() -> book.getState() == Status.State.NONE && broadcasts.size() == 2 && !manager.isBusy());
            }
            assertNull(manager.getCurrentDownloadStatus(bookUrl));
            // The saved file must be byte-for-byte as long as the stub file that the server sent.
            assertEquals(new File("stubs/content/mobile/glweb2/books/English/index.zip").length(),
                    SdCardUtil.getFile("downloads/index.zip", app).length());
            // The notification is removed only after the queue drains, which can happen later than
            // the busy flag clears.
            waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());
            // Stops the singleton so its worker doesn't carry over into later tests.
            manager.stop();
        }
    }

    @Test
    public void requestOfTheOtherTypeCancelsTheQueuedOneAndCancelAllEmptiesTheQueue() throws Exception {
        DownloadManager manager = DownloadManager.getInstance(app);
        manager.stop();
        // Polls the private static downloadManager field until it is null, so the requests below
        // start from an empty queue.
        waitFor(() -> getStaticQuietly() == null);

        String url = "https://content.example/mobile/glweb2/books/English/bom.en.1.zbook";
        Status queued = manager.queueRequest(new DownloadRequest(app, "a.zbook", url, DownloadRequest.Type.DOWNLOAD));
        assertEquals(Status.State.DOWNLOAD_REQUESTED, queued.getState());
        // new String(url) is equal to url but is a different object, so a REMOVE request for the
        // same path and URL is matched by value. It cancels the queued DOWNLOAD and returns no
        // status of its own.
        assertNull(manager.queueRequest(new DownloadRequest(app, "a.zbook", new String(url), DownloadRequest.Type.REMOVE)));
        assertEquals(Status.State.NONE, queued.getState());
        assertEquals(0, manager.getQueueArray().length);

        // The "?b" suffix makes a different URL, so this request doesn't match the one cancelled
        // above.
        Status other = manager.queueRequest(new DownloadRequest(app, "b.zbook", url + "?b", DownloadRequest.Type.DOWNLOAD));
        manager.cancelAll();
        assertEquals(Status.State.NONE, other.getState());
        assertEquals(0, manager.getQueueArray().length);
        assertNull(manager.getCurrentDownloadStatus(url + "?b"));
    }

    /** Reads the request head from the connection and returns the stream for the answer. */
    private static OutputStream answer(Socket connection) throws Exception {
        // Reads one byte at a time until the blank line "\r\n\r\n" that ends an HTTP request head,
        // and ignores any body.
        InputStream in = connection.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            head.append((char) in.read());
        }
        return connection.getOutputStream();
    }

    /**
     * Turns the checked exceptions of getStatic into an AssertionError, so the waitFor lambda
     * needs no try block.
     */
    private static Object getStaticQuietly() {
        try {
            return getStatic(DownloadManager.class, "downloadManager");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void busyFlagClearsAboutThreeSecondsAfterTheLastCall() throws Exception {
        // Timeline: busy at 0 s and again at 1.5 s, still busy at 3.0 s (1.5 s after the last
        // call) and clear at 5.5 s (4 s after it). So the flag clears between 1.5 s and 4 s after
        // the last call.
        BusyChecker busyChecker = new BusyChecker();
        busyChecker.notifyBusy(true);
        assertTrue(busyChecker.isBusy());
        Thread.sleep(1500);
        busyChecker.notifyBusy(true);
        Thread.sleep(1500);
        assertTrue(busyChecker.isBusy());
        Thread.sleep(2500);
        assertFalse(busyChecker.isBusy());
    }

    @Test
    public void rxTaskRunsOnIoAndDeliversOnMainThreadAndNullBecomesAnError() {
        AtomicReference<String> runThread = new AtomicReference<>();
        AtomicReference<String> resultThread = new AtomicReference<>();
        // run is expected on an RxJava cached-pool thread and onResult on the thread running the
        // test, which is Robolectric's main looper thread.
        new RxTask<String>() {
            @Override
            protected String run() {
                runThread.set(Thread.currentThread().getName());
                return "done";
            }

            @Override
            protected void onResult(String result) {
                resultThread.set(Thread.currentThread().getName() + ":" + result);
            }
        }.execute();
        waitFor(() -> resultThread.get() != null);
        assertTrue(runThread.get(), runThread.get().startsWith("RxCachedThreadScheduler"));
        assertEquals(Thread.currentThread().getName() + ":done", resultThread.get());

        AtomicReference<Throwable> error = new AtomicReference<>();
        // A null result from run must reach onSubscribeError as an IllegalStateException rather
        // than reaching onResult.
        new RxTask<String>() {
            @Override
            protected String run() {
                return null;
            }

            @Override
            protected void onResult(String result) {
            }

            @Override
            protected void onSubscribeError(Throwable throwable) {
                error.set(throwable);
            }
        }.execute();
        waitFor(() -> error.get() != null);
        assertTrue(error.get() instanceof IllegalStateException);
    }

    @Test
    public void analyticsForwardToLocalyticsWhichBatchesUploads() {
        Analytics analytics = new AppModule(app).provideAnalytics(app);
        // Localytics keeps its recorded calls across tests, so only the calls made after this
        // index are checked.
        int start = Localytics.getCalls().size();

        Map<String, String> attributes = new HashMap<>();
        attributes.put("source", "menu");
        analytics.logEvent("Opened", attributes);
        analytics.logEvent("Closed");
        analytics.logScreen("Reader");
        analytics.setDimensions(java.util.Arrays.asList("en"));
        analytics.enableInAppNotifications(true);
        analytics.upload();

        List<String> calls = Localytics.getCalls().subList(start, Localytics.getCalls().size());
        // Expected order: an event with attributes is followed at once by an upload, an event
        // without attributes is not, and the explicit upload comes last.
        assertEquals(java.util.Arrays.asList(
                "tagEvent Opened {source=menu}",
                "upload",
                "tagEvent Closed {}",
                "tagScreen Reader",
                "setCustomDimension 0 en",
                "setProfileAttribute Allow In-App Notifications true APPLICATION",
                "upload"), calls);

        // TestStrategy reports by printing, so System.out is captured here and restored in
        // finally, even if logging throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            LDSAnalytics.INSTANCE.register(new TestStrategy());
            LDSAnalytics.INSTANCE.logEvent("Searched", attributes);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("TestStrategy: Sending to analytics: {Searched={source=menu}}"));
    }

    @Test
    public void httpHelpersReadPlainGzipAndZlibBodiesAndReportErrors() throws Exception {
        String server = startServer(temp.newFolder());
        HttpConnection connection = new HttpConnection(app);

        // The same helper reads a plain text file, a gzip-encoded JSON file and a zlib-compressed
        // JSON file from the stub server.
        assertTrue(connection.getAsString(server + "/mobile/glweb2/readme.txt").startsWith("This folder is what the stub server"));
        JSONObject gzipped = connection.getAsJSONobject(server + "/mobile/config/legal/dates.json");
        assertEquals(2026, gzipped.getInt("copyright"));
        JSONObject zlib = connection.getAsJSONobject(server + "/mobile/config/legal/dates.json.zlib");
        assertEquals("2026-03-01", zlib.getString("terms"));

        // Plain text that isn't JSON gives INVALID_DATA, while port 1, where nothing listens,
        // gives OTHER.
        assertErrorType(WebServiceException.ErrorType.INVALID_DATA, connection, server + "/mobile/glweb2/readme.txt");
        assertErrorType(WebServiceException.ErrorType.OTHER, connection, "http://localhost:1/nothing.json");

        // the connection drops halfway through a gzipped body: a network error, not a short text
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(body)) {
            out.write(Files.readAllBytes(Paths.get("stubs/content/mobile/config/apps/android/eng.json")));
        }
        try (ServerSocket cut = new ServerSocket(0)) {
            Thread answer = new Thread(() -> {
                try (Socket socket = cut.accept()) {
                    OutputStream out = answer(socket);
                    out.write("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // Only the first half of the compressed bytes is written, and then the socket
                    // closes, so the gzip stream ends early.
                    out.write(body.toByteArray(), 0, body.size() / 2);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            answer.start();
            assertErrorType(WebServiceException.ErrorType.OTHER, connection, "http://localhost:" + cut.getLocalPort() + "/eng.json");
            // Joins the answering thread so it has finished before the ServerSocket is closed.
            answer.join();
        }
    }

    /**
     * Fails when no exception is thrown. Only WebServiceException is caught, so any other
     * exception fails the test as it is.
     */
    private static void assertErrorType(WebServiceException.ErrorType expected, HttpConnection connection, String url) {
        try {
            connection.getAsJSONobject(url);
            throw new AssertionError("no exception for " + url);
        } catch (WebServiceException e) {
            assertEquals(expected, e.getErrorType());
        }
    }
}
