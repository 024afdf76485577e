/*
 * Robolectric tests of how FileDownloader handles one download intent, built with the same extras
 * AudioCacheService uses, against a local HTTP server. Each run calls onHandleIntent on the test
 * thread, drains the service's worker looper and then the main looper, and returns the local
 * broadcast actions recorded since the run began. The tests cover success with the Accept header
 * passed through, errors for a refused type, a 404 or a missing destination path, and a cancel
 * partway through a large body.
 */
package com.telrevel.nabil7;

import static com.telrevel.nabil7.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final File dest = new File(app.getCacheDir(), "a.mp3");
    private HttpServer server;
    /**
     * Written by the server thread and read by the test, hence volatile; service is volatile too
     * because the /big handler reads it.
     */
    private volatile String accept;
    private volatile FileDownloader service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> {
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", new byte[] {1, 2, 3});
        });
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", new byte[] {'<'}));
        // Cancels after 1 MB, before the 2 MB progress step.
        server.createContext("/big", ex -> {
            // Announces a fixed length of 3 MB (3 << 20 bytes), more than the client receives
            // before the cancel takes effect.
            ex.sendResponseHeaders(200, 3 << 20);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[1 << 20]);
            // The cancel names the URI being fetched and goes through onStartCommand from the
            // server thread while the client is still reading.
            service.onStartCommand(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, url("/big")), 0, 2);
            // May fail: the client hangs up at 2 MB.
            out.write(new byte[2 << 20]);
            ex.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADING);
        filter.addAction(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_ERROR);
        filter.addAction(BROADCAST_CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Shared with AudioCacheServiceTest: sends a fixed-length reply with the given Content-Type
     * and closes the exchange after writing.
     */
    static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs an intent made as AudioCacheService makes it; returns the broadcast actions. */
    private List<String> download(String path, boolean withToPath) {
        // When withToPath is false the path extra is null, which the service must reject before
        // downloading anything.
        Intent intent = new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, url(path))
                .putExtra(EXTRA_ACCEPT_HEADER, "audio/*").putExtra(EXTRA_OVERWRITE, false)
                .putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
                .putExtra(EXTRA_TO_PATH, withToPath ? dest.getPath() : null)
                .putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(asList("text/html")));
        // Cleared on each call, so the returned actions belong to this run only.
        broadcasts.clear();
        // service is assigned before the run so that the /big handler can reach it.
        service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
        service.onHandleIntent(intent);
        // Waits for the worker thread to handle any intent queued by a cancel.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    private String lastError() {
        return broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA_ERROR_MESSAGE);
    }

    @Test
    public void downloadsTheFileWithTheAcceptHeader() throws IOException {
        assertEquals(asList(BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED), download("/a.mp3", true));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dest.toPath()));
        assertEquals("audio/*", accept);
    }

    @Test
    public void refusedAnswersAndMissingPathGiveErrorAndNoFile() {
        List<String> expected = asList(BROADCAST_DOWNLOADING, BROADCAST_ERROR);
        // The server sends "text/html; charset=utf-8"; once the parameter is stripped it matches
        // the unacceptable type.
        assertEquals(expected, download("/page", true));
        assertTrue(lastError().contains("text/html"));
        // No context serves /missing, so the server answers 404.
        assertEquals(expected, download("/missing", true));
        assertTrue(lastError().contains("404"));
        assertFalse(dest.exists());
        // Without a destination path no DOWNLOADING is sent, only an error carrying the
        // invalid-parameters text.
        assertEquals(asList(BROADCAST_ERROR), download("/a.mp3", false));
        assertEquals(app.getString(R.string.error_invalid_parameters), lastError());
    }

    @Test
    public void cancelForTheRunningUriStopsTheDownload() {
        List<String> actions = download("/big", true);
        assertTrue(actions.contains(BROADCAST_CANCELLED));
        assertFalse(actions.contains(BROADCAST_DOWNLOADED));
        assertFalse(actions.contains(BROADCAST_ERROR));
        // Neither the destination nor its .tmp sibling may remain after a cancel.
        assertFalse(dest.exists());
        assertFalse(new File(dest.getPath() + ".tmp").exists());
    }
}
