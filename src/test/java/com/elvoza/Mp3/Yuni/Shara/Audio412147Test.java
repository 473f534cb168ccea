/*
 * Robolectric tests for the Audio412147 screen. The screen starts through the shared ServiceHost
 * rule, and a playlist is loaded through the screen's own playlist manager. The tests then check
 * the rows, playback in AudioService, the saved-back playlist state and the track information
 * dialog. A live stream's details come from a local HttpServer status page, and a file's tags come
 * from ShadowMediaMetadataRetriever. Every test calls start() first, so the screen and service
 * fields are set before any helper reads them.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The Audio412147 screen's jobs that go through its own manager and companions. */
@RunWith(RobolectricTestRunner.class)
public class Audio412147Test {

    /**
     * Playlist id the screen's list carries; the service's playlist is expected to have this id
     * once a row plays.
     */
    private static final String ID = "Audio412147/playlist_849382_245788_412147";

    @Rule
    public final ServiceHost host = new ServiceHost();
    private Audio412147 screen;
    private AudioService service;

    private void start() throws IOException {
        // Starts the screen with an empty intent, so no track is chosen to auto-play; the service
        // is fetched from the host only after the screen exists.
        screen = ScreenTests.start(host, Audio412147.class, new Intent()).get();
        service = host.service(AudioService.class);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    /** Has the screen's playlist manager load this playlist, as the screen asks it to. */
    private void load(Playlist playlist) throws IOException {
        // The load intent names the same file the screen's manager saves to, so the saved-back
        // status can be checked afterwards.
        ScreenTests.load(host, screen, playlist, Audio412147_PlaylistManager.createLoadIntent(screen, "Audio412147_playlist.json"));
    }

    private View info(int index) {
        return ScreenTests.info(host, screen, index);
    }

    @Test
    public void theListShowsItsTracksAndATappedRowPlays() throws IOException {
        start();
        assertEquals(screen.getString(R.string.Audio412147_activity_title), screen.getSupportActionBar().getTitle());
        // The shipped playlist has three tracks, so rows 0 to 2 exist before anything is loaded.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track 3", title(ScreenTests.row(screen, 2)));

        ScreenTests.row(screen, 1).performClick();
        // Delivery is needed so the service actually starts the tapped track before its state is
        // read.
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void autoPlayPlaysTheTrackOfTheIntentOnce() throws IOException {
        ScreenTests.autoPlay(host, Audio412147.class);
    }

    @Test
    public void aPlaylistItsManagerLoadsReplacesTheListAndIsSavedBack() throws IOException {
        start();
        // The loaded item comes after the three shipped rows, so it appears as row 3; port 1 on
        // the loopback address is never contacted for a FILE row here.
        load(ScreenTests.playlist(ID, new AudioItem("http://127.0.0.1:1/a.mp3", "Remote", "", AudioItem.TrackType.FILE)));

        assertEquals("Remote", title(ScreenTests.row(screen, 3)));
        assertTrue(service.getPlaylist().hasSameId(Audio412147_PlaylistManager.getCurrentPlaylist()));
        // After the load the manager has written the list back, so its status reads SAVED rather
        // than FRESH.
        assertEquals(PlaylistState.SAVED, Audio412147_PlaylistManager.getStatus(screen));
    }

    @Test
    public void trackInformationOfALiveStreamComesFromItsStatusPageOnce() throws IOException {
        start();
        // The status line's last field, "Song", is what the title text shows under the stream's
        // own title.
        HttpServer server = ScreenTests.streamServer("12,1,30,100,9,128,Song");
        try {
            AtomicInteger asked = new AtomicInteger();
            // Counts every request for the status page of the second stream, and answers each one
            // with 404.
            server.createContext("/missing/7.html", exchange -> {
                asked.incrementAndGet();
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            });
            // This URL points at the same server, so the only status page the screen can ask for
            // under it is the counted 404 context.
            String missing = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
            load(ScreenTests.playlist(ID, new AudioItem(ScreenTests.streamUri(server), "Radio", "On air", AudioItem.TrackType.STREAM),
                    new AudioItem(missing, "Gone", "Off air", AudioItem.TrackType.STREAM)));

            View stream = info(3);
            // The title joins the stream title, a blank line and the song, using the platform line
            // separator; for example "Radio", "", "Song" becomes three lines.
            assertEquals("Radio\n\nSong".replace("\n", System.getProperty("line.separator")), ScreenTests.text(stream, R.id.title_text));
            assertTrue(ScreenTests.text(stream, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
            assertEquals("On air", ScreenTests.text(stream, R.id.description_text));
            assertNull(ScreenTests.text(stream, R.id.artist_text));

            // A status page that can't be had: the stream's own fields show, and it is not asked
            // for again.
            View gone = info(4);
            assertEquals("Gone", ScreenTests.text(gone, R.id.title_text));
            assertNull(ScreenTests.text(gone, R.id.shoutcast_text));
            // Opening the info again must not fetch the failed status page a second time, so the
            // counter stays at 1.
            info(4);
            assertEquals(1, asked.get());
        } finally {
            // Stopped with no delay inside finally, so the port is released even when an assertion
            // fails.
            server.stop(0);
        }
    }

    @Test
    public void trackInformationOfAFileShowsItsTagsOrItsOwnFields() throws IOException {
        start();
        load(ScreenTests.playlist(ID, new AudioItem("missing.ogg", "Missing", "Not shipped", AudioItem.TrackType.ASSET)));
        // Only an artist tag is registered for track2.ogg, so the album field stays empty while
        // the title and description come from the shipped arrays.
        ShadowMediaMetadataRetriever.addMetadata(ScreenTests.asset("track2.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");

        View asset = info(1);
        assertEquals("Track 2", ScreenTests.text(asset, R.id.title_text));
        assertEquals("Artist", ScreenTests.text(asset, R.id.artist_text));
        assertNull(ScreenTests.text(asset, R.id.album_text));
        assertEquals("Sample tone", ScreenTests.text(asset, R.id.description_text));

        // An asset that can't be opened
        View missing = info(3);
        assertEquals("Missing", ScreenTests.text(missing, R.id.title_text));
        assertNull(ScreenTests.text(missing, R.id.artist_text));
        assertEquals("Not shipped", ScreenTests.text(missing, R.id.description_text));
    }

    @Test
    public void withNothingToGetTrackInformationAToastShows() throws IOException {
        start();
        // No track information was requested beforehand, so the dialog request ends in the toast
        // instead of a dialog.
        screen.showDialog(3);
        host.deliver();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
