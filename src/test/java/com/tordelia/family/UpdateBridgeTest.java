/*
 * Tests the AndroidUpdater bridge against a real local HTTP server. A fresh server on a free port
 * is created for each test, serves a fixed byte array at /family-2.apk, and is stopped in
 * tearDown; any other path gets the server's default 404. A successful install call returns an
 * empty string and downloads in the background, so the tests wait through AppHost.await for the
 * installer intent or for the page's __muUpdateResult script. Refusals return a non-empty reason
 * at once.
 */
package com.tordelia.family;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UpdateBridgeTest {

    /**
     * The served bytes, compared in full against what the installer's URI yields.
     */
    private static final byte[] APK = {'P', 'K', 3, 4, 42, 7, 0, 1};

    private HttpServer server;
    private String base;
    private MainActivity activity;
    private UpdateBridge updater;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/family-2.apk", exchange -> {
            // The length is fixed to the array size, so the body is sent with a known
            // Content-Length.
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(APK);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = AppHost.launch().get();
        updater = AppHost.bridge(activity, "AndroidUpdater");
        // Installs are allowed by default; the blocked case turns this off.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void installDownloadsTheApkAndOpensTheSystemInstallerOnIt() throws Exception {
        assertEquals("", updater.install(base + "/family-2.apk"));
        // The download is asynchronous, so the test polls for the installer intent.
        Intent installer = AppHost.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The APK is served through the app's FileProvider authority with read permission granted,
        // and reading it back through the content resolver must give exactly the served bytes.
        assertEquals("com.tordelia.family.fileprovider", installer.getData().getAuthority());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void aBadAddressOrABlockedInstallReturnsAReasonAndDownloadsNothing() {
        ShadowActivity screen = shadowOf(activity);
        // Empty, null and non-HTTP addresses are all refused before any screen is started.
        assertNotEquals("", updater.install(""));
        assertNotEquals("", updater.install(null));
        assertNotEquals("", updater.install("ftp://127.0.0.1/family-2.apk"));
        assertNull(screen.getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // When installs from unknown sources are not allowed, install returns a reason and opens
        // only this app's settings screen.
        assertNotEquals("", updater.install(base + "/family-2.apk"));
        Intent settings = screen.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.tordelia.family", settings.getDataString());
        assertNull(screen.getNextStartedActivity());
    }

    @Test
    public void aFailedDownloadTellsThePageAndLeavesNoFile() throws Exception {
        ShadowWebView page = shadowOf(activity.getBridge().getWebView());
        // The call itself succeeds; the 404 is reported to the page later.
        assertEquals("", updater.install(base + "/missing.apk"));
        String js = AppHost.await(() -> {
            String last = page.getLastEvaluatedJavascript();
            return last != null && last.contains("__muUpdateResult") ? last : null;
        });
        assertTrue(js, js.contains("\"ok\":false"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No partial download may remain at updates/update.apk in the cache directory.
        assertFalse(new java.io.File(activity.getCacheDir(), "updates/update.apk").exists());
    }
}
