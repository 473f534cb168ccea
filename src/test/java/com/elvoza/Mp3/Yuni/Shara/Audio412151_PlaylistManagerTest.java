/*
 * Tests the playlist manager service's protocol through Audio412151's manager. Intents built from
 * the action prefix and extras are started, host.deliver() runs them, and the local broadcasts
 * collected by listen() are read back. The tests cover save and load round trips, stale, missing
 * and unnamed files, expanding from resource arrays with save-after-expand, cancelling before an
 * expand, and the AudioService being handed the manager's playlist. The current playlist and the
 * stored status are static state of the manager, so each test sets what it relies on.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist manager's protocol and rules, through the real service as a screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio412151_PlaylistManagerTest {

    /**
     * Prefix of every extra name the manager reads and writes; Audio412147_PlaylistManagerTest
     * shares it.
     */
    static final String EXTRA = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.";
    private static final String PREFIX = Audio412151_PlaylistManager.getActionPrefix();
    private static final String ID = "Audio412151/playlist_849382_245788_412151";

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServiceHost host = new ServiceHost();
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        // Registered before each test, so every broadcast a test causes is collected.
        broadcasts = listen(PREFIX);
    }

    /** Collects the local broadcasts of the manager with this prefix. */
    static List<Intent> listen(String prefix) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent filter matches only if it holds every category of the intent, so the default
        // category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list is filled as broadcasts arrive, so callers read it after delivery.
        return received;
    }

    /** The screen's playlist, with its tracks when withTracks. */
    private Playlist playlist(boolean withTracks) {
        // Without tracks this is an empty playlist with the screen's id, the state an expand
        // starts from.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = ID;
        if (withTracks) {
            builder.addTracks(app, R.array.Audio412151_track_files, R.array.Audio412151_track_titles,
                    R.array.Audio412151_track_descriptions, R.array.Audio412151_track_types);
        }
        return builder.build();
    }

    private Intent intent(String action, String fileName) {
        return new Intent(PREFIX + "action." + action, null, app, Audio412151_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * Clears the collected broadcasts, starts every intent in order and delivers them all at once,
     * then returns the last broadcast; if none arrived, get(-1) throws and fails the test.
     */
    private Intent run(Intent... intents) {
        broadcasts.clear();
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.deliver();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Compares the id, the size and each item's uri, title and type; descriptions are not
     * compared.
     */
    static void assertSameTracks(Playlist expected, Playlist actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.size(), actual.size());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.getItem(i).uri, actual.getItem(i).uri);
            assertEquals(expected.getItem(i).title, actual.getItem(i).title);
            assertEquals(expected.getItem(i).type, actual.getItem(i).type);
        }
    }

    @Test
    public void savedPlaylistLoadsBack() {
        Playlist saved = playlist(true);
        Audio412151_PlaylistManager.setCurrentPlaylist(saved);
        Intent reply = run(intent("SAVE", "Audio412151_playlist.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", reply.getAction());
        // A save leaves the SAVED status in storage.
        assertEquals(PlaylistState.SAVED, Audio412151_PlaylistManager.readStatus(app));

        // Clearing the current playlist means the tracks checked below can only have come from the
        // file.
        Audio412151_PlaylistManager.setCurrentPlaylist(null);
        reply = run(Audio412151_PlaylistManager.createLoadIntent(app, "Audio412151_playlist.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", reply.getAction());
        assertEquals("Audio412151_playlist.json", reply.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(ID, reply.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSameTracks(saved, Audio412151_PlaylistManager.getCurrentPlaylist());
        // A playlist read back from file reports FRESH.
        assertEquals(PlaylistState.FRESH, Audio412151_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        new Playlist.PlaylistFile(playlist(true)).save(app, "old.json");
        // The 5 ms wait makes the file older than the 1 ms maximum age below, so it is reported
        // STALE rather than loaded.
        Thread.sleep(5);
        Intent reply = run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("STALE", reply.getStringExtra(EXTRA + "STATUS"));

        reply = run(intent("LOAD", "missing.json"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
        assertEquals("NOT_FOUND", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadWithoutNameIsAnError() {
        // An empty file name gives an ERROR broadcast with ERROR_LOADING, not PLAYLIST_NOT_LOADED.
        Intent reply = run(intent("LOAD", ""));
        assertEquals(PREFIX + "broadcast.ERROR", reply.getAction());
        assertEquals("ERROR_LOADING", reply.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBackEqual() throws Exception {
        Audio412151_PlaylistManager.setCurrentPlaylist(playlist(false));
        AudioService service = host.service(AudioService.class);
        // A separate empty build with the same id, so assertSame below proves the service was
        // given the expanded object.
        service.setPlaylist(playlist(false));
        run(intent("EXPAND", "Audio412151_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio412151_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio412151_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio412151_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio412151_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVE_AFTER_EXPANDING yields two broadcasts in order: the expand first, then the save.
        assertEquals(2, broadcasts.size());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(ID, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());

        Playlist expanded = Audio412151_PlaylistManager.getCurrentPlaylist();
        assertSameTracks(playlist(true), expanded);
        // The service playing this playlist takes the expanded one.
        assertSame(expanded, service.getPlaylist());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "Audio412151_playlist.json");
        assertSameTracks(expanded, file.toPlaylist(app));
    }

    @Test
    public void cancelledExpandReportsOnce() {
        Audio412151_PlaylistManager.setCurrentPlaylist(playlist(false));
        // The cancel is started before the expand in the same run, so the expand is dropped; it
        // reports once and stores CANCELLED_EXPANDING.
        run(new Intent(Audio412151_PlaylistManager.ACTION_CANCEL, null, app, Audio412151_PlaylistManager.class),
                intent("EXPAND", ""));
        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio412151_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadedPlaylistReplacesTheServiceQueueOnItsTrack() throws Exception {
        new Playlist.PlaylistFile(playlist(true)).save(app, "Audio412151_playlist.json");
        AudioService service = host.service(AudioService.class);
        Playlist queue = playlist(true);
        // The service's queue is at index 2 before the load.
        queue.setCurrentIndex(2);
        service.setPlaylist(queue);

        run(Audio412151_PlaylistManager.createLoadIntent(app, "Audio412151_playlist.json"));
        assertSame(Audio412151_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        // The loaded playlist replaces the queue but keeps it on the same track index.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
