/*
 * Checks that a playlist whose track-type and file arrays mark it as expandable is expanded by
 * Audio412159_PlaylistManager into its three asset tracks. The playlist id is set both as the
 * manager's current playlist and on a hosted AudioService before the ACTION_EXPAND command runs
 * through the host. The test expects a PLAYLIST_EXPANDED broadcast, the expanded playlist as
 * current, and that same object handed to the service.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static com.elvoza.Mp3.Yuni.Shara.Audio412151_PlaylistManagerTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audio412159_PlaylistManagerTest {

    @Rule
    public final ServiceHost host = new ServiceHost();

    /** The shipped data's playlist row is an M3U in the assets; expanding gives its tracks. */
    @Test
    public void shippedPlaylistExpandsIntoItsTracks() {
        Application app = RuntimeEnvironment.getApplication();
        // Precondition: if these arrays were not expandable, the expand command would prove
        // nothing.
        assertTrue(Playlist.isExpandable(app, R.array.Audio412159_track_types, R.array.Audio412159_track_files));
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio412159/playlist";
        Audio412159_PlaylistManager.setCurrentPlaylist(builder.build());
        AudioService service = host.service(AudioService.class);
        // This is a second, separate build with the same id, so the closing assertSame passes only
        // if the service's playlist is replaced by the expanded object.
        service.setPlaylist(builder.build());
        // Listening starts before the command, so the broadcast sent during delivery is collected.
        List<Intent> broadcasts = Audio412151_PlaylistManagerTest.listen(Audio412159_PlaylistManager.getActionPrefix());

        app.startService(new Intent(Audio412159_PlaylistManager.ACTION_EXPAND, null, app, Audio412159_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio412159_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio412159_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio412159_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio412159_track_types));
        host.deliver();
        assertEquals(Audio412159_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        Playlist expanded = Audio412159_PlaylistManager.getCurrentPlaylist();
        // Index 2 is the third track, so its uri and title carry the number 3.
        assertEquals(3, expanded.size());
        assertEquals("track3.ogg", expanded.getItem(2).uri);
        assertEquals("Track 3", expanded.getItem(2).title);
        assertTrue(expanded.getItem(2).isAsset());
        // The service playing this playlist takes the expanded one.
        assertSame(expanded, service.getPlaylist());
    }
}
