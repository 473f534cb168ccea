/*
 * Tests AudioService as a screen uses it: it binds with the START action, then sends commands as
 * started intents carrying a track index and player type, and ServiceHost runs them. Every state,
 * text, position, track and error broadcast is recorded, and helpers pick out the state sequence
 * or the last broadcast of a kind. Tracks are registered with the MediaPlayer shadow through
 * ScreenTests with length LENGTH, so advancing the main looper clock by LENGTH plays a track to
 * its end and triggers completion handling. Each test starts from the three-track playlist ID.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The playback service as a screen binds and commands it, on the MediaPlayer shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "com.elvoza.Mp3.Yuni.Shara.";
    /**
     * The id of the playlist built from the Audio412151 arrays; the downloads test passes it as
     * PLAYLIST_ID so the loaded playlist can be matched.
     */
    private static final String ID = "Audio412151/playlist_849382_245788_412151";
    /**
     * The length of every registered track in milliseconds; getDuration must return it, and
     * playOut advances the clock by it.
     */
    private static final int LENGTH = ScreenTests.LENGTH;

    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void bindAsAScreen() throws IOException {
        // Registers the tracks this test plays with the player shadow before any playlist is set.
        ScreenTests.registerTracks();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        host.service(AudioService.class);
        // Binding goes through the START action, as a screen does, rather than a bare component
        // intent.
        app.bindService(new Intent(APP + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs on the main looper, so service stays null until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        service.setPlaylist(playlist(ID));
    }

    private Playlist playlist(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        // Four parallel arrays give files, titles, descriptions and types; index i of each
        // describes track i.
        return builder.addTracks(app, R.array.Audio412151_track_files, R.array.Audio412151_track_titles,
                R.array.Audio412151_track_descriptions, R.array.Audio412151_track_types).build();
    }

    /** Starts the service with this action, as the screens do, and lets it work. */
    private void command(String action, int index) {
        // Broadcasts are cleared first so states() and last() report only what this command
        // caused.
        broadcasts.clear();
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", index).putExtra(APP + "extra.PLAYER_TYPE", 0));
        host.deliver();
    }

    private void play(int index) {
        command(service.getPlayAction(), index);
    }

    /** Lets the track play to its end. */
    private void playOut() {
        broadcasts.clear();
        // Advances the main looper clock by a full track length, so completion and anything posted
        // up to then runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        // States are taken in broadcast order, so the list shows a sequence such as Preparing then
        // Playing.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(APP + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(APP + "extra.STATE"));
            }
        }
        return states;
    }

    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(APP + "broadcast." + broadcast)) {
                // Later matches overwrite earlier ones, so the last one wins; the result is null
                // when none was sent.
                found = intent;
            }
        }
        return found;
    }

    private void assertPlaying(int index) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        // Track index i has the title "Track i+1" and the file "track(i+1).ogg", e.g. index 1
        // gives "Track 2" and "track2.ogg".
        assertEquals("Track " + (index + 1), service.getNowPlayingText());
        assertEquals("track" + (index + 1) + ".ogg", service.getCurrentItem().uri);
    }

    @Test
    public void playingFromAnIndexPreparesThenPlays() {
        play(1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Track 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(APP + "extra.NOW_PLAYING_TEXT"));
        assertEquals(0, last("STATE_CHANGED").getIntExtra(APP + "extra.PLAYER_TYPE", -1));
        assertTrue(last("TRACK_CHANGED") != null);
        assertPlaying(1);
        assertEquals(LENGTH, service.getDuration());
        assertFalse(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 2", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void liveStreamPlaysFromItsUrl() {
        String url = "http://127.0.0.1:8000/live";
        // The stream URL needs its own media info, because only the asset tracks were registered
        // in setUp.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        service.setPlaylist(new Playlist("radio", Arrays.asList(new AudioItem(url, "Radio", "", AudioItem.TrackType.STREAM))));
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isStreaming());
    }

    @Test
    public void aDownloadedFilePlaysFromTheCache() throws IOException {
        String url = "http://127.0.0.1:1/track.mp3";
        // The cache directory is set to the files directory so the map's file path points
        // somewhere the test can create a file.
        CacheSettings.directory = app.getFilesDir();
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilename(url, "track.mp3");
        new File(cache.getFilePath(url)).createNewFile();
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // Media info is registered for the cached file's path, not for the URL, so the track is
        // prepared from that path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(url)), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        service.setPlaylist(new Playlist("files", Arrays.asList(new AudioItem(url, "File", "", AudioItem.TrackType.FILE))));
        try {
            play(0);
        } finally {
            // The static map is reset even if play fails, so later tests do not see this cache.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pauseSeekAndResumeKeepThePosition() {
        play(0);
        command(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        assertTrue(service.isPaused());

        // seekTo posts its broadcast, so the main looper is idled before POSITION_CHANGED is read.
        service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, last("POSITION_CHANGED").getIntExtra(APP + "extra.SEEK_POSITION", -1));
        play(0);
        // Resuming from pause gives Playing alone, with no Preparing, and keeps position 300.
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(300, service.getCurrentPosition());
    }

    @Test
    public void stopLeavesNoTrack() {
        play(0);
        command(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(app.getString(R.string.no_track), last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(APP + "extra.NOW_PLAYING_TEXT"));
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertFalse(service.hasTrack());
        // With no track, position and duration both read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            service.setRepeatMode(mode);
            // Index 2 is the last of three tracks, so next from it and previous from 0 test both
            // ends.
            play(2);
            command(service.getNextAction(), -1);
            // OFF stays on the last track. Every other mode, ONE_TRACK included, wraps to 0.
            assertPlaying(mode == Playlist.RepeatMode.OFF ? 2 : 0);
            play(0);
            command(service.getPreviousAction(), -1);
            assertPlaying(mode == Playlist.RepeatMode.OFF ? 0 : 2);
            command(service.getNextAction(), -1);
            // Next from the previous result: with OFF, 0 goes to 1; otherwise 2 wraps to 0.
            assertPlaying(mode == Playlist.RepeatMode.OFF ? 1 : 0);
        }
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        play(1);
        playOut();
        // Completion of track 1 starts track 2 with a fresh prepare.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlaying(2);
        playOut();
        // With the default mode, the end of the last track stops playback.
        assertEquals(Arrays.asList("Stopped"), states());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        playOut();
        // ONE_TRACK replays track 2 instead of stopping.
        assertPlaying(2);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playOut();
        // The mode changes while track 2 is replaying, so its end wraps to track 0.
        assertPlaying(0);
    }

    @Test
    public void playerErrorIsBroadcastAndStops() throws IOException {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
        // An error is scheduled 500 ms into the track, within the LENGTH that playOut advances.
        info.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(ScreenTests.asset("track1.ogg"), info);
        play(0);
        playOut();
        assertEquals(Arrays.asList("Stopped"), states());
        // The error message is the error_playing_track string formatted with the track title.
        assertEquals(app.getString(R.string.error_playing_track, "Track 1"), last("ERROR").getStringExtra(APP + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadsPlayIntentLoadsItsPlaylistThenPlays() throws IOException {
        // The ID playlist is saved as a JSON file and the service is given another one, so a
        // correct result requires a load.
        new Playlist.PlaylistFile(playlist(ID)).save(app, "Audio412151_playlist.json");
        service.setPlaylist(playlist("another"));
        Intent load = Audio412151_PlaylistManager.createLoadIntent(app, "Audio412151_playlist.json");
        broadcasts.clear();
        // The PLAY intent carries the wanted playlist id, the manager's action prefix and a
        // PendingIntent that loads the saved file.
        app.startService(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 2).putExtra(APP + "extra.PLAYER_TYPE", 0)
                .putExtra(APP + "extra.PLAYLIST_ID", ID)
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio412151_PlaylistManager.getActionPrefix())
                .putExtra(APP + "extra.TITLE", "Track 3")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        host.deliver();
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // After the load, the service holds the ID playlist and plays index 2, i.e. "Track 3".
        assertPlaying(2);
    }
}
