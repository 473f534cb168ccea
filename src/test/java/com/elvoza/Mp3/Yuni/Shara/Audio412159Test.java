package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The second track-list screen as Robolectric starts it, its services hosted. Its shipped
 * playlist is the expandable one: an M3U list of the three assets.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio412159Test {

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServiceHost host = new ServiceHost();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private ActivityController<Audio412159> controller;
    private Audio412159 screen;

    @Before
    public void registerTheAssets() throws IOException {
        // The shadows key a file descriptor by its offset: each asset has its own in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[] {"track1.ogg", "track2.ogg", "track3.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private DataSource asset(String file) throws IOException {
        try (AssetFileDescriptor fd = app.getAssets().openFd(file)) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    /** A live stream on loopback whose status page, {@code <stream>/7.html}, has this body. */
    private String stream(final String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Leaves the playlist file the screen's manager loads at start: file, title, type a row. */
    private void saved(String... rows) throws IOException {
        int n = rows.length / 3;
        String[] files = new String[n], titles = new String[n], descriptions = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = rows[3 * i];
            titles[i] = rows[3 * i + 1];
            descriptions[i] = "";
            types[i] = rows[3 * i + 2];
        }
        Playlist playlist = new Playlist.PlaylistBuilder("Audio412159/playlist_849382_245788_412159", null)
                .addTracks(files, titles, descriptions, types).build();
        new Playlist.PlaylistFile(playlist).save(app, "Audio412159_playlist.json");
    }

    /** Starts the screen and lets its services and its playlist manager work. */
    private void start() {
        host.screenServices();
        controller = Robolectric.buildActivity(Audio412159.class).setup();
        screen = controller.get();
        host.deliver();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private void tap(int row) {
        list().getChildAt(row).performClick();
        host.deliver();
    }

    private Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int item) {
        menu().performIdentifierAction(item, 0);
        idle();
    }

    /** Long-presses the row and picks its context menu's item with this title. */
    private void pick(int row, int title) {
        list().getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** The text of this view of the track information dialog, which is showing. */
    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheTracksItsManagerExpandedAndPlaysATappedRow() {
        start();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());

        tap(1);
        AudioService audio = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertEquals("track2.ogg", audio.getCurrentItem().uri);
        assertEquals("Track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void loadsThePlaylistItsManagerSavedAtStart() throws IOException {
        saved("track3.ogg", "Saved", "asset");
        start();
        assertEquals(Arrays.asList("Saved"), rows());
    }

    @Test
    public void refreshExpandsTheListAgainWithTheSpinnerShownUntilItIsExpanded() throws IOException {
        saved("track3.ogg", "Saved", "asset");
        start();
        select(R.id.refresh);
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());

        host.deliver();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());
    }

    @Test
    public void shuffleAndRepeatGoToThePlayingListAndAreKept() {
        start();
        tap(0);
        AudioService audio = host.service(AudioService.class);

        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        controller.pause().stop().destroy();
        start();
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesWhatPlaysAndARemoteRowWithItsUrl() throws IOException {
        saved("track1.ogg", "Local", "asset", "http://127.0.0.1:1/song.mp3", "Remote", "file");
        start();
        tap(0);
        select(R.id.share);
        assertEquals("Listening to Local", shared());

        pick(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote http://127.0.0.1:1/song.mp3", shared());
    }

    @Test
    public void showsALiveStreamsStatus() throws IOException {
        saved(stream("<html><body>12,1,30,100,9,128,Artist - Song</body></html>"), "Radio", "stream");
        start();
        pick(0, R.string.audio_context_menu_track_info);

        assertEquals("Radio\n\nArtist - Song", shown(R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s", shown(R.id.shoutcast_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws IOException {
        saved(stream("<html><body>Not here</body></html>"), "Radio", "stream");
        start();
        pick(0, R.string.audio_context_menu_track_info);
        pick(0, R.string.audio_context_menu_track_info);

        assertEquals(1, statusRequests.get());
        assertEquals("Radio", shown(R.id.title_text));
        assertEquals(null, shown(R.id.shoutcast_text));
    }

    @Test
    public void showsAFilesTags() throws IOException {
        ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        start();
        pick(0, R.string.audio_context_menu_track_info);

        assertEquals("Tone", shown(R.id.title_text));
        assertEquals("Artist", shown(R.id.artist_text));
        assertEquals(null, shown(R.id.album_text));
    }

    @Test
    public void tellsWhenAFileCantBeOpened() throws IOException {
        saved("missing.ogg", "Missing", "asset");
        start();
        pick(0, R.string.audio_context_menu_track_info);

        assertEquals("Unable to get track information", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsARowAsTheAlarmSoundOnceStorageIsGranted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        pick(2, R.string.audio_context_menu_alarm_sound);
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void syncsTheRowsWithTheCacheWhenItsServiceConnects() {
        start();
        tap(0);
        controller.stop();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setStatus("track2.ogg", CacheItem.CacheState.PLAYING);
        cache.setStatus("track3.ogg", CacheItem.CacheState.DOWNLOADED);

        controller.restart();
        host.deliver();
        assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem("track1.ogg").status);
        assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("track2.ogg").status);
        assertEquals(CacheItem.CacheState.NONE, cache.getCacheItem("track3.ogg").status);
    }
}
