/*
 * Drives the nettools classes under Robolectric against a local MockWebServer and checks what
 * actually went over the wire. Most requests go through the offline queue: replay cuts the shadow
 * network, calls init so NetStatusManager stores the request, then restores the network and fires
 * the registered callbacks. finish then pumps the main looper until the Result records an outcome.
 * Each test gets a fresh activity, temp directory and server, and the NetStatusManager singleton
 * is cleared first.
 */
package com.ralnodor.tools.nettools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class NetToolsTest {

    /**
     * JUnit makes one instance per test method, so each test gets its own server, which tearDown
     * closes.
     */
    private final MockWebServer server = new MockWebServer();
    private Activity activity;
    private ConnectivityManager connectivity;
    private File dir;

    /**
     * Records whichever callback ran; finish polls these fields, and both null means there is no
     * outcome yet.
     */
    static class Result implements NetCallBack {
        String success;
        String failure;

        @Override
        public void onSuccess(String result) {
            success = result;
        }

        @Override
        public void onFailure(String message) {
            failure = message;
        }
    }

    @Before
    public void setUp() throws Exception {
        // NetStatusManager registers its callback once per JVM; Robolectric forgets callbacks after each test.
        Field instance = NetStatusManager.class.getDeclaredField("netStatusManager");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        dir = Files.createTempDirectory("nettools").toFile();
        server.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the main looper until the request's callback has been called. */
    private static void finish(Result result) throws InterruptedException {
        // After 10 seconds it gives up and leaves both fields null, so the asserts fail rather
        // than hang.
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(10);
            // idle runs the tasks posted to the paused main looper, which includes run's result
            // post.
            shadowOf(Looper.getMainLooper()).idle();
        } while (result.success == null && result.failure == null && System.currentTimeMillis() < end);
    }

    /**
     * method, param and the other fields keep Request's defaults; callers set fields before
     * starting.
     */
    private Request request(String mode, String path, Result back) {
        Request request = new Request();
        request.requestMode = mode;
        request.url = server.url(path).toString();
        request.context = new WeakReference<>(activity);
        request.back = back;
        return request;
    }

    private NetworkInfo goOffline() {
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is what init takes as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        return online;
    }

    private void goOnline(NetworkInfo online) {
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The loop runs over a copy of the shadow's callback list, so a callback that changes the
        // set during onAvailable does not disturb it.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Starts the request with no network and lets the registered callback replay it. */
    private void replay(ConnectHttp connect, Request request) {
        NetworkInfo online = goOffline();
        connect.init(request);
        goOnline(online);
    }

    /**
     * Returns the same Result the request was built with, after waiting on it.
     */
    private Result throughQueue(ConnectHttp connect, Request request) throws InterruptedException {
        replay(connect, request);
        finish((Result) request.back);
        return (Result) request.back;
    }

    private File file(String name, String text) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Uses the public UploadConfig builder without the queue; the dialog must be showing before
     * finish runs the looper and gone once the result is delivered.
     */
    @Test
    public void uploadSendsFilesFieldsHeadersAndCookieBehindADialog() throws Exception {
        server.enqueue(new MockResponse(200, Headers.of(), "stored"));
        HashMap<String, Object> params = new HashMap<>();
        params.put("album", "trip");
        params.put("count", 2);
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("X-Token", 42);
        Result result = new Result();
        // The global cookie is set only while the config is built and started, and restored in
        // finally, so other tests still see an empty default.
        NetConfig.cookie = "session=abc";
        try {
            new UploadConfig().doUpload(server.url("/upload").toString(), "photo", params, new ArrayList<>(Arrays.asList(
                    file("a.txt", "first file").getPath(), file("b.txt", "second file").getPath())))
                    .headers(headers).showLoadingDialog("Uploading").start(activity, result);
        } finally {
            NetConfig.cookie = "";
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        finish(result);
        assertFalse(dialog.isShowing());
        assertEquals("stored", result.success);

        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        // The integer header and field values arrive as their string forms.
        assertEquals("42", recorded.getHeaders().get("X-Token"));
        assertEquals("session=abc", recorded.getHeaders().get("Cookie"));
        assertTrue(recorded.getHeaders().get("Content-Type").startsWith("multipart/form-data; boundary="));
        String body = recorded.getBody().utf8();
        // HashMap order is unspecified, so the body is checked for each part rather than as one
        // string.
        for (String part : new String[]{"name=\"album\"\r\n\r\ntrip\r\n", "name=\"count\"\r\n\r\n2\r\n",
                "name=\"photo\"; filename=\"a.txt\"", "first file\r\n", "name=\"photo\"; filename=\"b.txt\"", "second file\r\n"}) {
            assertTrue(part, body.contains(part));
        }
    }

    /**
     * An UploadConfig with no URL throws at start; a missing file fails inside the worker, where
     * the FileNotFoundException text names the path.
     */
    @Test
    public void uploadRejectsAnEmptyUrlAndFailsOnAMissingFile() throws Exception {
        Result result = new Result();
        assertThrows(IllegalArgumentException.class, () -> new UploadConfig().start(activity, result));

        new UploadConfig().doUpload(server.url("/upload").toString(), "photo", null,
                new ArrayList<>(Arrays.asList(new File(dir, "missing.txt").getPath()))).start(activity, result);
        finish(result);
        assertNull(result.success);
        assertTrue(result.failure.contains("missing.txt"));
        // The failure comes while the multipart body is being written, before any response is
        // read, so the server records no request.
        assertEquals(0, server.getRequestCount());
    }

    /**
     * Two equal requests are queued while offline, plus one whose context reference is cleared.
     * After going online only the first reaches the server, the duplicate gets no callback, and
     * the cleared one is never sent.
     */
    @Test
    public void queueWaitsForANetworkSkipsDuplicatesAndDropsGoneContexts() throws Exception {
        server.enqueue(new MockResponse(200, Headers.of(), "late"));
        Result first = new Result();
        Result duplicate = new Result();
        Request request = request("http", "/queued", first);
        request.param = "q=1";
        Request same = request("http", "/queued", duplicate);
        same.param = "q=1";
        Request gone = request("http", "/gone", new Result());
        gone.context.clear();

        NetworkInfo online = goOffline();
        new ConnectHttp().init(request);
        new ConnectHttp().init(same);
        NetStatusManager.getInstance(activity).addRequest(gone);
        // The pause gives any started worker time to reach the server, so a zero count shows
        // nothing was sent while offline.
        Thread.sleep(100);
        assertEquals(0, server.getRequestCount());

        goOnline(online);
        finish(first);
        assertEquals("late", first.success);
        assertNull(duplicate.success);
        assertNull(duplicate.failure);
        assertEquals(1, server.getRequestCount());
        // No method was set, and the target shows param appended as a query, which is the GET path
        // in connect.
        assertEquals("/queued?q=1", server.takeRequest().getTarget());
    }

    @Test
    public void httpSendsQueryAndBodyAndRetriesFailedAttempts() throws Exception {
        server.enqueue(new MockResponse(200, Headers.of(), "got"));
        Request get = request("http", "/items", new Result());
        get.param = "page=2";
        assertEquals("got", throughQueue(new ConnectHttp(), get).success);
        assertEquals("/items?page=2", server.takeRequest().getTarget());

        server.enqueue(new MockResponse(200, Headers.of(), "posted"));
        Request post = request("http", "/items", new Result());
        post.method = "POST";
        post.param = "name=pen&price=3";
        assertEquals("posted", throughQueue(new ConnectHttp(), post).success);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("name=pen&price=3", recorded.getBody().utf8());
        assertEquals("application/x-www-form-urlencoded", recorded.getHeaders().get("Content-Type"));

        // The 500 fails the first attempt in response, and reTry 1 lets the second attempt read
        // the 200.
        server.enqueue(new MockResponse.Builder().code(500).build());
        server.enqueue(new MockResponse(200, Headers.of(), "second try"));
        Request retried = request("http", "/flaky", new Result());
        retried.reTry = 1;
        assertEquals("second try", throughQueue(new ConnectHttp(), retried).success);

        server.enqueue(new MockResponse.Builder().code(500).build());
        Result failed = throughQueue(new ConnectHttp(), request("http", "/flaky", new Result()));
        assertNull(failed.success);
        assertTrue(failed.failure.contains("500"));
        // One each for the GET and the POST, two for the retried request and one for the last,
        // which made a single attempt.
        assertEquals(4 + 1, server.getRequestCount());
    }

    @Test
    public void httpsTrustsTheCertificateInSslFilePath() throws Exception {
        // A self-signed certificate for the server's host name; its PEM file is the only trust
        // anchor the first request gets.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(server.getHostName()).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.enqueue(new MockResponse(200, Headers.of(), "secret"));

        Request trusted = request("https", "/secure", new Result());
        trusted.sslFilePath = file("server.pem", certificate.certificatePem()).getPath();
        assertEquals("secret", throughQueue(new ConnectHttps(), trusted).success);

        // Without sslFilePath the default trust rejects the self-signed certificate, so the
        // handshake error reaches onFailure.
        Result untrusted = throughQueue(new ConnectHttps(), request("https", "/secure", new Result()));
        assertNull(untrusted.success);
        assertNotNull(untrusted.failure);
    }

    @Test
    public void downloadSavesTheBodyWithAProgressNotification() throws Exception {
        StringBuilder content = new StringBuilder();
        // 3000 lines make a body over three 8 KB buffers long, so the download loop runs several
        // times.
        for (int i = 0; i < 3000; i++) content.append("line ").append(i).append('\n');
        server.enqueue(new MockResponse(200, Headers.of(), content.toString()));
        File target = new File(dir, "saved.txt");
        Request request = request("DOWNLOAD", "/file", new Result());
        request.filePathList = new ArrayList<>(Arrays.asList(target.getPath()));
        request.isShowDownDialog = true;
        request.notificationResId = android.R.drawable.stat_sys_download;

        replay(new ConnectDownload(), request);
        // The result is posted to the main looper; the notification stays until it runs.
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every post uses the same URL-derived id, so the list holds the latest one, posted at
        // 100% with max and progress both equal to the body length.
        Notification progress = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(content.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(content.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));

        // Running the posted task calls end, which cancels the notification, and then onSuccess
        // with the path.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(target.getPath(), ((Result) request.back).success);
        // The saved bytes match the served text exactly.
        assertEquals(content.toString(), new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
