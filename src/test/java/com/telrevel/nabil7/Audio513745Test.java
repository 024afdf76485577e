/*
 * Robolectric tests that start the app from its launcher intent and check the playlist screen. The
 * first start builds the playlist and later starts load it; tapping a track shows its tags in a
 * dialog; an unreadable track gives a toast. setUp binds an already created cache service, so the
 * activity's bind reaches that instance, and resets the static current playlist. launch then does
 * the host's part: it runs each playlist-manager intent the activity starts, one at a time, and
 * idles the main looper after each so its broadcasts reach the activity before the next intent is
 * taken.
 */
package com.telrevel.nabil7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Runs first (name order): the README's start command launches the app here. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Audio513745Test {
    private Application app;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private ActivityController<Audio513745> controller;
    private String[] urls;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static and outlives a test, so clearing it makes the activity
        // start with no playlist.
        Audio513745_PlaylistManager.setCurrentPlaylist(null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Any bindService for this component now receives a binder wrapping this one cache
        // instance, which the tests then inspect directly.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cache));
        urls = app.getResources().getStringArray(R.array.playlist_files);
    }

    /** The LocalBroadcastManager outlives a test: its receivers must go. */
    @After
    public void tearDown() {
        // After a test that launches twice, controller holds the newest activity, which is the one
        // still alive.
        controller.destroy();
        cacheController.destroy();
    }

    /** Launches the app and does the host's part: runs the playlist manager's intents. */
    private Audio513745 launch(List<String> actions) {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the manifest's launcher activity is Audio513745.
        assertEquals(Audio513745.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio513745.class, launcher).setup();
        idle();
        Intent i;
        // getNextStartedService removes each intent it returns, and intents for other services are
        // skipped. Intents started while one is being handled are picked up by later turns, which
        // is how both LOAD and EXPAND are seen, in that order.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (!i.getComponent().getClassName().equals(Audio513745_PlaylistManager.class.getName()))
                continue;
            // Keeps only the text after the last dot, so an action ending in ".action.LOAD" is
            // recorded as LOAD.
            actions.add(i.getAction().replaceAll(".*\\.", ""));
            IntentServiceController<Audio513745_PlaylistManager> m =
                    Robolectric.buildIntentService(Audio513745_PlaylistManager.class, i).create();
            // onHandleIntent is called directly, so the work runs on the test thread and is
            // finished before idle delivers its broadcasts.
            m.get().onHandleIntent(i);
            m.destroy();
            idle();
        }
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(Audio513745 a) {
        RecyclerView list = a.findViewById(R.id.playlist);
        List<String> shown = new ArrayList<>();
        // Only the views the RecyclerView has laid out are counted, and each is assumed to be a
        // TextView.
        for (int p = 0; p < list.getChildCount(); p++)
            shown.add(((TextView) list.getChildAt(p)).getText().toString());
        return shown;
    }

    /** Taps track p, waits for the tag reader's thread, then runs what it posted. */
    private static void tap(Audio513745 a, int p) throws InterruptedException {
        ((RecyclerView) a.findViewById(R.id.playlist)).getChildAt(p).performClick();
        // Only threads alive at this moment are listed; if the reader has already ended, nothing
        // is joined and idle alone runs what it posted.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("TrackLoadListener".equals(t.getName()))
                t.join();
        idle();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void startExpandsAndSavesThePlaylistFirstAndLoadsItLater() {
        List<String> actions = new ArrayList<>();
        Audio513745 first = launch(actions);
        List<String> expected = List.of(app.getResources().getStringArray(R.array.playlist_titles));
        // With nothing saved yet, the load is followed by an expansion of the resource playlist,
        // and the cache service is pointed at the activity's cache file name.
        assertEquals(List.of("LOAD", "EXPAND"), actions);
        assertEquals(expected, titles(first));
        assertEquals(Audio513745.CACHE_FILENAME, cache.currentFile);

        RecyclerView list = first.findViewById(R.id.playlist);
        controller.pause().stop().destroy();
        // Destroying the activity must detach the adapter from the list.
        assertNull(list.getAdapter());

        // Clearing the static playlist acts like a new process, so the second start must read the
        // saved file; a lone LOAD shows that no expansion was needed.
        Audio513745_PlaylistManager.setCurrentPlaylist(null);
        actions.clear();
        Audio513745 second = launch(actions);
        assertEquals(List.of("LOAD"), actions);
        assertEquals(expected, titles(second));
    }

    @Test
    public void tapShowsTheTrackTagsOrOnlyTitleAndDescriptionWithoutTags() throws Exception {
        // Tags are registered for the first track only; the second track has none, which the
        // second half of the test relies on.
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(urls[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio513745 a = launch(new ArrayList<>());

        tap(a, 0);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // No managed dialog was created under id 3; the info is shown in a plain AlertDialog
        // instead.
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals("Morning", text(info, R.id.track_info_title));
        assertEquals("Ann", text(info, R.id.track_info_artist));
        assertEquals("Dawn", text(info, R.id.track_info_album));
        assertEquals("1999", text(info, R.id.track_info_year));
        assertEquals("Opening track", text(info, R.id.track_info_description));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(info.isShowing());
        assertFalse(a.showingTrackInfo);

        // The same dialog instance is shown again, and fields without a tag are set to empty
        // strings rather than keeping the first track's values.
        tap(a, 1);
        assertTrue(info.isShowing());
        assertTrue(a.showingTrackInfo);
        assertEquals("Interlude", text(info, R.id.track_info_title));
        assertEquals("", text(info, R.id.track_info_artist));
        assertEquals("", text(info, R.id.track_info_album));
        assertEquals("", text(info, R.id.track_info_year));
        assertEquals("Short piano piece", text(info, R.id.track_info_description));
    }

    @Test
    public void unreadableTrackGivesAToastAndStopsTheTitleBlink() throws Exception {
        // Reading tags for the third track's URL now throws IllegalArgumentException, the failure
        // this test follows.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(urls[2], new HashMap<>()), new IllegalArgumentException());
        Audio513745 a = launch(new ArrayList<>());
        tap(a, 2);
        assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still a progress dialog, so no info dialog was opened.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(a).getDialogById(3));
        // lastUrl records the tapped track even when reading its tags fails.
        assertEquals(urls[2], a.lastUrl);
        // Advancing the main clock by half a second runs the pending title changes, after which
        // the title must be the app name again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.app_name), a.getTitle().toString());
    }
}
