/*
 * Tests Audio412147's playlist manager service on its own. One test saves the shipped tracks to
 * the playlist file and expects exactly one PLAYLIST_LOADED broadcast, a three-track current
 * playlist and the FRESH status. The other test expands an empty playlist from the shipped
 * resource arrays and checks that AudioService is handed the expanded object. The extra-name
 * prefix and the broadcast collector come from Audio412151_PlaylistManagerTest.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static com.elvoza.Mp3.Yuni.Shara.Audio412151_PlaylistManagerTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio412147_PlaylistManagerTest {

    @Rule
    public final ServiceHost host = new ServiceHost();

    @Test
    public void savedPlaylistLoads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio412147/playlist";
        new Playlist.PlaylistFile(builder.addTracks(app, R.array.Audio412147_track_files, R.array.Audio412147_track_titles,
                R.array.Audio412147_track_descriptions, R.array.Audio412147_track_types).build()).save(app, "Audio412147_playlist.json");
        // The receiver is registered before the service is started, so the load's broadcast cannot
        // be missed.
        List<Intent> broadcasts = Audio412151_PlaylistManagerTest.listen(Audio412147_PlaylistManager.getActionPrefix());

        app.startService(Audio412147_PlaylistManager.createLoadIntent(app, "Audio412147_playlist.json"));
        host.deliver();
        assertEquals(1, broadcasts.size());
        assertEquals(Audio412147_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
        assertEquals("Audio412147/playlist", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(3, Audio412147_PlaylistManager.getCurrentPlaylist().size());
        // A playlist that was just loaded from file is FRESH, not SAVED.
        assertEquals(PlaylistState.FRESH, Audio412147_PlaylistManager.getStatus(app));
    }

    @Test
    public void theServicePlayingThePlaylistTakesItExpanded() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio412147/playlist";
        // The manager's and the service's playlists are two separate empty builds with the same
        // id.
        Audio412147_PlaylistManager.setCurrentPlaylist(builder.build());
        AudioService service = host.service(AudioService.class);
        // Being a different object, the service's playlist passes assertSame at the end only if
        // the expand replaced it with the manager's playlist.
        service.setPlaylist(builder.build());

        app.startService(new Intent(Audio412147_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app, Audio412147_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio412147_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio412147_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio412147_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio412147_track_types));
        host.deliver();
        assertEquals(3, Audio412147_PlaylistManager.getCurrentPlaylist().size());
        assertSame(Audio412147_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }
}
