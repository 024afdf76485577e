/*
 * Robolectric tests of the playlist manager intent service: expanding the resource playlist and
 * saving it, loading it back, load results for a missing or too old file, error statuses, and a
 * cancelled load. Each request goes through startService and is then handled synchronously on the
 * test thread, so broadcasts pile up in order in got and the stored status can be read right
 * after. The static current playlist is reset before each test because it outlives the test and is
 * what expand and save work on.
 */
package com.telrevel.nabil7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action names come from the service itself, while extras use a fixed prefix that has to match
     * the service's.
     */
    private static final String P = Audio513745_PlaylistManager.getActionPrefix();
    private static final String X = "com.example.audioapp.PlaylistManager.extra.";
    private final List<Intent> got = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio513745_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter f = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            f.addAction(P + "broadcast." + b);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        }, f);
    }

    private Intent action(String a) {
        return new Intent(P + "action." + a, null, app, Audio513745_PlaylistManager.class);
    }

    /** Starts the intent as the app does, lets the service's worker handle it, returns the last broadcast. */
    private Intent run(Intent i) {
        app.startService(i);
        // The started intent is taken back from the shadow's queue, so the intent handled is the
        // one the app would have delivered.
        Intent next = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio513745_PlaylistManager.class, next).create().get()
                .onHandleIntent(next);
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier broadcasts stay in got, and only the last one is returned.
        return got.get(got.size() - 1);
    }

    private Intent expand(String fn) {
        // Asks for the four resource arrays to be turned into items and saved under fn after
        // expanding.
        return action("EXPAND").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "FILENAME", fn).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private String status() {
        // Reads the status the manager stored last, as its enum name.
        return Audio513745_PlaylistManager.readStatus(app).name();
    }

    @Test
    public void expandsSavesAndLoadsBackFresh() {
        Playlist start = new Playlist("p1", "Mine");
        // Metadata set before expanding must survive both the save and the load.
        start.metadata.put("genre", "jazz");
        Audio513745_PlaylistManager.setCurrentPlaylist(start);
        assertEquals(P + "broadcast.PLAYLIST_SAVED", run(expand("pl.dat")).getAction());
        // The expansion broadcast comes first, then the save's.
        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
        Playlist expanded = Audio513745_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is also the one handed to AudioService.
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals(3, expanded.items.size());
        assertEquals("SAVED", status());

        Intent loaded = run(Audio513745_PlaylistManager.buildLoadIntent(app, "pl.dat"));
        assertEquals(P + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        // A load right after saving counts as FRESH.
        assertEquals("FRESH", status());
        Playlist pl = Audio513745_PlaylistManager.getCurrentPlaylist();
        assertSame(pl, AudioService.getPlaylist());
        assertEquals("Mine", pl.name);
        assertEquals("jazz", pl.metadata.get("genre"));
        assertEquals(3, pl.items.size());
        for (int i = 0; i < 3; i++) {
            AudioItem a = expanded.items.get(i), b = pl.items.get(i);
            // Each item is compared on url, title, description and type at once, joined into one
            // string.
            assertEquals(a.url + a.title + a.description + a.type, b.url + b.title + b.description + b.type);
        }
        assertEquals("Interlude", pl.items.get(1).title);
    }

    @Test
    public void loadReportsNotFoundThenStale() throws Exception {
        Intent load = Audio513745_PlaylistManager.buildLoadIntent(app, "pl.dat");
        Intent notLoaded = run(load);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(X + "STATUS"));

        Audio513745_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Mine"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", run(action("SAVE").putExtra(X + "FILENAME", "pl.dat")).getAction());
        // Sleeping 5 ms makes the file older than the 1 ms maximum age set on the next load, which
        // gives STALE; putExtra changes the same load intent in place.
        Thread.sleep(5);
        notLoaded = run(load.putExtra(X + "MAX_AGE_MILLISECS", 1L));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutNameAreErrors() {
        Intent err = run(expand("pl.dat"));
        assertEquals(P + "broadcast.ERROR", err.getAction());
        assertEquals("ERROR_EXPANDING", err.getStringExtra(X + "STATUS"));

        Audio513745_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Mine"));
        // An empty file name is enough to make the save fail.
        err = run(action("SAVE").putExtra(X + "FILENAME", ""));
        assertEquals(P + "broadcast.ERROR", err.getAction());
        assertEquals("ERROR_SAVING", err.getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelEndsTheQueuedLoadCancelled() {
        Audio513745_PlaylistManager.setCurrentPlaylist(new Playlist("p1", "Mine"));
        run(action("SAVE").putExtra(X + "FILENAME", "pl.dat"));
        Intent load = Audio513745_PlaylistManager.buildLoadIntent(app, "pl.dat");
        Audio513745_PlaylistManager svc =
                Robolectric.buildIntentService(Audio513745_PlaylistManager.class, load).create().get();
        // CANCEL reaches the service through onStartCommand before the load is handled, and the
        // load then ends as cancelled instead of loaded.
        svc.onStartCommand(action("CANCEL"), 0, 1);
        svc.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        Intent err = got.get(got.size() - 1);
        assertEquals(P + "broadcast.ERROR", err.getAction());
        assertEquals("CANCELLED_LOADING", err.getStringExtra(X + "STATUS"));
    }
}
