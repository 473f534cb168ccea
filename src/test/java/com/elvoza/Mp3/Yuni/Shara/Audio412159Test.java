/*
 * Tests for the Audio412159 screen through Robolectric and ServiceHost. saved() writes the
 * playlist file the screen's manager reads at start, and when no file is saved the rows come from
 * the manager's expansion of the shipped list. The tests cover rows, playback and the
 * notification, reloading on restart and refresh, shuffle and repeat kept across screen instances,
 * sharing, and the track information dialog for streams and files. They also cover setting an
 * alarm sound once storage is granted and syncing row states with AudioCacheService.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio412159 screen's jobs, as Robolectric starts it. Its shipped playlist is the expandable
 * one: an M3U list of the three shipped tracks, which its playlist manager expands.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio412159Test {

    private static final String ID = "Audio412159/playlist_849382_245788_412159";

    @Rule
    public final ServiceHost host = new ServiceHost();
    private ActivityController<Audio412159> controller;
    private Audio412159 screen;

    /** Leaves the playlist file that the screen's manager loads at start, as a run saved it. */
    private static void saved(AudioItem... items) throws IOException {
        // The file holds exactly these items under the screen's id, so the rows show only them and
        // not the shipped tracks.
        new Playlist.PlaylistFile(new Playlist(ID, Arrays.asList(items)))
                .save(RuntimeEnvironment.getApplication(), "Audio412159_playlist.json");
    }

    private static AudioItem item(String uri, String title, AudioItem.TrackType type) {
        // Items are made with an empty description.
        return new AudioItem(uri, title, "", type);
    }

    private void start() throws IOException {
        controller = ScreenTests.start(host, Audio412159.class, new Intent());
        screen = controller.get();
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // Reads each row's title in adapter order.
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            titles.add(((TextView) ScreenTests.row(screen, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tap(int index) {
        ScreenTests.row(screen, index).performClick();
        host.deliver();
    }

    private void contextItem(int group, int index) {
        ScreenTests.contextItem(host, screen, group, index);
    }

    /** The text of this view of the track information dialog, which is showing; null if hidden. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test if the latest dialog was already dismissed, so stale text is never read.
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        // A field that is not VISIBLE reads as null, which separates a hidden field from an empty
        // one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // Every share must be a send intent; its text is what the tests compare.
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheTracksItsManagerExpandedAndPlaysATappedRow() throws IOException {
        start();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());

        tap(1);
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("track2.ogg", audio.getCurrentItem().uri);
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The foreground notification's tap must reopen this screen.
        Intent opened = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio412159.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void autoPlayPlaysTheTrackOfTheIntentOnce() throws IOException {
        ScreenTests.autoPlay(host, Audio412159.class);
    }

    @Test
    public void loadsThePlaylistItsManagerSavedAtStart() throws IOException {
        saved(item("track3.ogg", "Saved", AudioItem.TrackType.ASSET));
        start();
        // A file saved earlier is used as is, and the shipped list is not expanded.
        assertEquals(Arrays.asList("Saved"), rows());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShownUntilItIsExpanded() throws IOException {
        saved(item("track3.ogg", "Saved", AudioItem.TrackType.ASSET));
        start();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The refresh item shows its expanded action view, a spinner, until the expand finishes.
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        host.deliver();
        // After delivery the expansion has run, so the spinner is gone and the saved single row is
        // replaced by the three shipped tracks.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());
    }

    @Test
    public void aRestartReloadsThePlaylistItsManagerSaved() throws IOException {
        start();
        controller.stop();
        // Delivery after stop lets the stop's work finish before the file is rewritten.
        host.deliver();
        saved(item("track2.ogg", "Saved meanwhile", AudioItem.TrackType.ASSET));

        // The restart must read the file again, so the row written meanwhile shows.
        controller.restart();
        host.deliver();
        assertEquals(Arrays.asList("Saved meanwhile"), rows());
    }

    @Test
    public void shuffleAndRepeatGoToThePlayingListAndAreKept() throws IOException {
        start();
        tap(0);
        AudioService audio = host.service(AudioService.class);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The first repeat tap repeats the current track.
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // The screen is fully destroyed and started anew, so the checked menu items can only come
        // from the stored settings.
        controller.pause().stop().destroy();
        start();
        Menu menu = shadowOf(screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndARemoteRowWithItsUrl() throws IOException {
        saved(item("track1.ogg", "Local", AudioItem.TrackType.ASSET),
                item("http://127.0.0.1:1/song.mp3", "Remote", AudioItem.TrackType.FILE));
        start();
        tap(0);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Local", shared());

        contextItem(4, 1);
        // A remote FILE row is shared with its URL after the title; the asset above is shared by
        // title only.
        assertEquals("Listening to Remote http://127.0.0.1:1/song.mp3", shared());
    }

    @Test
    public void showsALiveStreamsStatus() throws IOException {
        HttpServer server = ScreenTests.streamServer("12,1,30,100,9,128,Artist - Song");
        try {
            saved(item(ScreenTests.streamUri(server), "Radio", AudioItem.TrackType.STREAM));
            start();
            // Group 6 at index 0 opens the track information for row 0. It finishes while the
            // server is up, so the later assertions read the already filled dialog after the
            // server has stopped.
            contextItem(6, 0);
        } finally {
            server.stop(0);
        }
        String newline = System.getProperty("line.separator");
        assertEquals("Radio" + newline + newline + "Artist - Song", shown(R.id.title_text));
        // For this status line the dialog shows 12 listeners with 9 unique, a peak of 30, a
        // maximum of 100 and 128 kbit/s, with the song under the title.
        assertEquals(String.join(newline, "The stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Maximum listeners: 100", "Bitrate: 128 kbit/s"), shown(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws IOException {
        HttpServer server = ScreenTests.streamServer("");
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/none/7.html", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        try {
            saved(item("http://127.0.0.1:" + server.getAddress().getPort() + "/none", "Radio", AudioItem.TrackType.STREAM));
            start();
            contextItem(6, 0);
            // Asked twice, but the failed status page is fetched only once.
            contextItem(6, 0);
        } finally {
            server.stop(0);
        }
        assertEquals(1, asked.get());
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
    }

    @Test
    public void showsAFilesTags() throws IOException {
        start();
        ShadowMediaMetadataRetriever.addMetadata(ScreenTests.asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(ScreenTests.asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        contextItem(6, 0);

        // A title tag takes the place of the row's own "Track 1".
        assertEquals("Tone", shown(R.id.title_text));
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals(null, shown(R.id.album_text));
    }

    @Test
    public void tellsWhenAFileCantBeOpened() throws IOException {
        saved(item("missing.ogg", "Missing", AudioItem.TrackType.ASSET));
        start();
        contextItem(6, 0);
        // On this screen a file that can't be opened gives the toast instead of a dialog.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARowAsTheAlarmSoundOnceStorageIsGranted() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        // Group 3 at index 2 sets row 2 as the alarm, which first asks for storage.
        contextItem(3, 2);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(screen.getApplication()).grantPermissions(asked);
        // The request code is read back rather than assumed, and the result is passed by hand
        // since Robolectric does not answer it.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void syncsTheRowsWithTheCacheWhenItsServiceConnects() throws IOException {
        start();
        tap(0);
        // The cache service's states are changed while the screen is stopped, so only the
        // restart's sync can correct them.
        controller.stop();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setStatus("track2.ogg", CacheItem.CacheState.PLAYING);
        cache.setStatus("track3.ogg", CacheItem.CacheState.DOWNLOADED);

        controller.restart();
        host.deliver();
        // After the sync, the row that plays stays PLAYING, track2 is reset to STOPPED and track3
        // goes from DOWNLOADED to NONE.
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem("track1.ogg").status);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("track2.ogg").status);
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem("track3.ogg").status);
    }
}
