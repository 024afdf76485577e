/*
 * Robolectric tests of the audio cache service's intents. DOWNLOAD, DELETE and SAVE_CACHE go
 * straight to onStartCommand, and the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater intents the service starts are taken off the started-service queue and run
 * synchronously on the test thread. A local HTTP server on a free port serves an audio body and an
 * HTML page. One local-broadcast receiver records every cache broadcast as a short string, with
 * its status extra when present, so each test can check the order of events, the last intent's
 * extras and whether the service left the foreground.
 */
package com.telrevel.nabil7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * A prefixes action names and X prefixes extra names. The receiver strips A plus the ten
     * characters of "broadcast.", so a STATUS_CHANGE broadcast with status QUEUED is recorded as
     * "STATUS_CHANGE:QUEUED".
     */
    private static final String A = "com.example.app.AudioCache.", X = "com.example.app.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> got = new ArrayList<>();
    private Intent last;
    private HttpServer server;
    /**
     * The field is volatile because the server thread reads it while a test may replace it between
     * downloads.
     */
    private volatile byte[] body = {1, 2, 3};
    /**
     * Kept so tearDown can restore the JVM property that setUp repoints.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    // Destroyed after each test, so their receivers do not answer the next test's broadcasts.
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // The host's part: Android points java.io.tmpdir at the app's cache folder when the app
        // starts (ActivityThread), Robolectric does not.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system choose a free port, and url reads back the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", ex -> FileDownloaderTest.reply(ex, "audio/mpeg", body));
        server.createContext("/page", ex -> FileDownloaderTest.reply(ex, "text/html", new byte[] {'<'}));
        server.start();
        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "STATUS_CHANGE", "SAVED", "LOADED"}) {
            f.addAction(A + "broadcast." + b);
        }
        // With the default category in the filter, broadcasts that carry that category still
        // match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String s = i.getStringExtra(X + "STATUS");
                got.add(i.getAction().substring(A.length() + 10) + (s == null ? "" : ":" + s));
                last = i;
            }
        }, f);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> c : started)
            c.destroy();
        server.stop(0);
        // Restores the value read when the test object was built, undoing setUp's change.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Creates the service and, as the activity does, binds it and selects the cache file. */
    @SuppressWarnings("unchecked")
    private AudioCacheService start(String cacheFile) {
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        started.add(c);
        AudioCacheService s = c.get();
        s = ((ServiceBinder<AudioCacheService>) s.onBind(new Intent(app, AudioCacheService.class))).getService();
        s.selectCacheFile(cacheFile, false);
        return s;
    }

    private static Intent action(String a) {
        return new Intent(A + "action." + a);
    }

    /** The next started service of the class, null when there is none. */
    private Intent next(Class<?> c) {
        Intent i;
        do {
            // Each call removes the intent from the queue, so intents for other classes are
            // discarded on the way.
            i = shadowOf(app).getNextStartedService();
        } while (i != null && !i.getComponent().getClassName().equals(c.getName()));
        return i;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends DOWNLOAD and runs the downloader it starts, if any. */
    private void download(AudioCacheService s, String uri, boolean overwrite) {
        // With OVERWRITE false, an already cached URI is not fetched again, as the second test
        // checks.
        download(s, action("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "OVERWRITE", overwrite));
    }

    private void download(AudioCacheService s, Intent request) {
        // startId 1 is used for every call; idle runs what the service posted to the main looper
        // before the queue of started services is read.
        s.onStartCommand(request, 0, 1);
        idle();
        Intent i = next(FileDownloader.class);
        // No downloader is started when the URI is already cached, and then the foreground check
        // is skipped.
        if (i != null) {
            // While a download is pending, the service must be in the foreground.
            assertTrue(shadowOf(s).getLastForegroundNotification() != null);
            Robolectric.buildIntentService(FileDownloader.class, i).create().get().onHandleIntent(i);
            idle();
        }
    }

    private void assertOutOfForeground(AudioCacheService s) {
        assertNull(shadowOf(s).getLastForegroundNotification());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void downloadEndsDownloadedInTheCacheFolderOutOfTheForeground() throws IOException {
        AudioCacheService s = start("dl.cache");
        String uri = url("/a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        download(s, action("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", play));
        // The autoplay PendingIntent must have been fired once the file was downloaded.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // The status changes and the downloader's own broadcasts must interleave in exactly this
        // order.
        assertEquals(Arrays.asList("STATUS_CHANGE:QUEUED", "STATUS_CHANGE:DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE:DOWNLOADED", "DOWNLOADED"), got);
        String path = s.getFilePath(uri);
        assertEquals(path, last.getStringExtra(X + "TO_PATH"));
        // The file is stored in an audio_cache folder directly under the app's cache folder.
        assertEquals(new File(app.getCacheDir(), "audio_cache"), new File(path).getParentFile());
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertOutOfForeground(s);
        assertTrue(s.isAvailable(uri) && s.hasFile(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, s.getItem(uri).status);
    }

    @Test
    public void cachedUriIsAlreadyInCacheWithoutForegroundUnlessOverwritten() throws IOException {
        AudioCacheService s = start("again.cache");
        String uri = url("/a.mp3");
        download(s, uri, false);
        // The second request finds the file cached and ends with ALREADY_IN_CACHE without starting
        // a downloader.
        download(s, uri, false);
        assertEquals("ALREADY_IN_CACHE", got.get(got.size() - 1));
        assertOutOfForeground(s);
        // The server now serves a different body, so the bytes read back show that overwrite
        // fetched the file again.
        body = new byte[] {4, 5};
        download(s, uri, true);
        assertEquals("DOWNLOADED", got.get(got.size() - 1));
        assertArrayEquals(body, Files.readAllBytes(new File(s.getFilePath(uri)).toPath()));
    }

    @Test
    public void deleteRemovesTheFile() {
        AudioCacheService s = start("del.cache");
        String uri = url("/a.mp3");
        download(s, uri, false);
        File file = new File(s.getFilePath(uri));
        // Runs AsyncTasks inline, so the delete has finished before the broadcast is checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        s.onStartCommand(action("DELETE").putExtra(X + "FROM_URI", uri), 0, 1);
        idle();
        assertEquals("DELETED", got.get(got.size() - 1));
        assertEquals(file.getPath(), last.getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists() || s.hasFile(uri));
    }

    @Test
    public void refusedContentTypeGivesErrorWithMessage() {
        AudioCacheService s = start("err.cache");
        String uri = url("/page");
        download(s, uri, false);
        // The server answers text/html for this path, a type the service refuses.
        assertEquals("ERROR", got.get(got.size() - 1));
        assertTrue(last.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, s.getItem(uri).status);
        assertOutOfForeground(s);
    }

    @Test
    public void savedCacheIsLoadedBackByANewInstance() {
        AudioCacheService s = start("save.cache");
        // Entries are set directly, without a download, and then written through SAVE_CACHE.
        s.setItemFlag("http://h/1.mp3", true);
        s.setItemStatus("http://h/1.mp3", CacheItem.Status.DOWNLOADED);
        s.onStartCommand(action("SAVE_CACHE"), 0, 1);
        Intent i = next(AudioCacheSaver.class);
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class, i).create().get();
        saver.onHandleIntent(i);
        idle();
        // The saver must leave the foreground once it has written the file.
        assertTrue(shadowOf(saver).isForegroundStopped());
        assertEquals("SAVED", got.get(got.size() - 1));

        // A new process: the registry is empty, so selecting the file loads it.
        AudioCacheService.putInstance("save.cache", null);
        s = start("save.cache");
        // Until the loader runs, the new instance knows nothing of the saved entry.
        assertFalse(s.hasFile("http://h/1.mp3"));
        i = next(AudioCacheLoader.class);
        Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        idle();
        assertEquals("LOADED", got.get(got.size() - 1));
        assertTrue(s.hasFile("http://h/1.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsTheCurrentMapIntoAnotherFileAndDeletesIt() throws IOException {
        // A map saved under old.cache plays the other file, while the service's current map is
        // cur.cache.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setDownloaded("http://h/old.mp3", true);
        other.save(app, "old.cache");
        AudioCacheService s = start("cur.cache");
        s.setItemFlag("http://h/new.mp3", true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent i = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old.cache")
                .putExtra(X + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        idle();
        assertEquals("LOADED", got.get(got.size() - 1));
        // The current map now holds both its own entry and the one folded in from old.cache.
        assertTrue(s.hasFile("http://h/old.mp3") && s.hasFile("http://h/new.mp3"));
        assertFalse(app.getFileStreamPath("old.cache").exists());
        // After merging, old.cache is deleted from storage, marked as not found and dropped from
        // the instance registry.
        assertTrue(AudioCacheService.isMarkedNotFound(app, "old.cache"));
        assertNull(AudioCacheService.getInstance("old.cache"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        AudioCacheService s = start("u1.cache");
        String uri = url("/a.mp3");
        s.onStartCommand(action("DOWNLOAD").putExtra(X + "FROM_URI", uri), 0, 1);
        // Switching to u2 before the downloader runs keeps the finished download out of the
        // current map, so it reaches u1 only through the updater intent.
        s.selectCacheFile("u2.cache", false);
        Intent i = next(FileDownloader.class);
        Robolectric.buildIntentService(FileDownloader.class, i).create().get().onHandleIntent(i);
        idle();
        assertFalse(s.isAvailable(uri));
        i = next(AudioCacheUpdater.class);
        Robolectric.buildIntentService(AudioCacheUpdater.class, i).create().get().onHandleIntent(i);
        idle();
        assertEquals("DOWNLOADED", got.get(got.size() - 1));
        assertOutOfForeground(s);
        // The entry is found in u1.cache when that file is loaded from storage.
        assertTrue(AudioCacheMap.load(app, "u1.cache").isCached(uri));
    }
}
