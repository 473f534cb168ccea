/*
 * Tests how Playlist moves between tracks and how its builder expands playlist rows. A helper
 * builds a playlist of n asset tracks. One test walks moveToNext and moveToPrevious through each
 * repeat mode. One checks that shuffle visits every index once, starting from the current one. The
 * last serves an M3U file from a loopback HTTP server and builds from it. The repeat and shuffle
 * modes are set directly on public fields between calls, so each step depends on the index the
 * step before left behind.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Tracks are named t0.ogg up to t(size-1).ogg, titled "Track i", with empty descriptions and
     * type ASSET. For example, size 3 gives t0.ogg, t1.ogg and t2.ogg.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".ogg", "Track " + i, "", AudioItem.TrackType.ASSET));
        }
        return new Playlist("id", items);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        // Starting on the last index means that with repeat OFF a manual next has nowhere to go:
        // it returns false and the index stays at 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // With ALL_TRACKS, next from index 2 wraps to 0, and previous from 0 wraps back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(Playlist.Trigger.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToPrevious());
        assertEquals(2, playlist.getCurrentIndex());

        // In ONE_TRACK mode the trigger decides the result: a completion replays index 2, while a
        // manual next still advances and wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.moveToNext(Playlist.Trigger.COMPLETION));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // The index is back at 0 with repeat OFF, so there is no earlier track and previous
        // returns false.
        assertFalse(playlist.moveToPrevious());
    }

    @Test
    public void shufflePlaysEachTrackOnceFromTheCurrentOne() {
        Playlist playlist = playlist(10);
        playlist.setCurrentIndex(4);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(playlist(10)));
        Set<Integer> played = new HashSet<>();
        // HashSet.add returns false for an index already seen, so the loop fails on the first
        // track played twice. The first add happens before any move, so the starting index 4 is
        // counted. Reaching 10 distinct indexes means every track was played.
        do {
            assertTrue(played.add(playlist.getCurrentIndex()));
        } while (playlist.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(10, played.size());
    }

    /** A playlist row at a URL: relative entries resolve against it, -1 marks a live stream. */
    @Test
    public void m3uAtAUrlExpandsIntoItsTracks() throws Exception {
        // Port 0 lets the system pick a free port. A backlog of 0 asks for the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lists/", exchange -> {
            // The first entry has a relative path and a 120-second duration. The second has an
            // absolute URL and duration -1.
            byte[] body = "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://radio.test/live\n".getBytes("UTF-8");
            // Only /lists/a.m3u exists. Any other path under /lists/ gets 404, where a length of
            // -1 means no body is sent.
            boolean found = exchange.getRequestURI().getPath().equals("/lists/a.m3u");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            // base ends with "/lists/", so the relative entry song.mp3 resolves to base +
            // "song.mp3".
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/lists/";
            // The builder takes four parallel arrays: URIs, titles, descriptions and types. The
            // "playlist" row expands into its two entries, and the "asset" row follows, so the
            // result holds 3 items in that order.
            Playlist playlist = new Playlist.PlaylistBuilder("id", "name")
                    .addTracks(new String[] {base + "a.m3u", "t.ogg"}, new String[] {"List", "T"},
                            new String[] {"", ""}, new String[] {"playlist", "asset"}).build();
            assertEquals(3, playlist.size());
            assertEquals(base + "song.mp3", playlist.getItem(0).uri);
            assertEquals("Song", playlist.getItem(0).title);
            // The resolved HTTP song counts as downloadable. The entry marked -1 becomes a live
            // stream.
            assertTrue(playlist.getItem(0).isDownloadable());
            assertTrue(playlist.getItem(1).type.isLiveStream());
            assertTrue(playlist.getItem(2).isAsset());

            // When a playlist row's URL answers 404, build() returns null rather than a shorter
            // playlist.
            assertNull(new Playlist.PlaylistBuilder("id", "name").addTracks(new String[] {base + "gone.m3u"},
                    new String[] {"List"}, new String[] {""}, new String[] {"playlist"}).build());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
