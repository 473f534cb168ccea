/*
 * Robolectric tests for the Audio412151 screen's player. They cover the row list and tapping a
 * row, the play, pause, next, previous, seek and stop controls, and the shuffle and repeat toggles
 * stored in preferences. They also cover sharing, loading through the screen's playlist manager,
 * the track information dialog, setting rows as system sounds through the permission flow, and
 * syncing the audio cache at start. Each test drives the screen through views, menus and context
 * items. It then calls host.deliver() so the AudioService and manager work has run before
 * AudioService or the views are checked.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import com.sun.net.httpserver.HttpServer;
import java.util.HashMap;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Audio412151 screen's jobs, as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio412151Test {

    private static final String ID = "Audio412151/playlist_849382_245788_412151";

    @Rule
    public final ServiceHost host = new ServiceHost();
    /**
     * Kept so tests that need lifecycle steps beyond the start can reach them.
     */
    private ActivityController<Audio412151> controller;
    private Audio412151 screen;
    private AudioService service;

    private void start() throws IOException {
        // An empty intent carries no track to auto-play, so nothing plays until a test asks for
        // it.
        start(new Intent());
    }

    private void start(Intent intent) throws IOException {
        controller = ScreenTests.start(host, Audio412151.class, intent);
        screen = controller.get();
        service = host.service(AudioService.class);
    }

    private String text(int id) {
        // Reads the current text of a TextView on the screen by id.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // True only for VISIBLE, so both INVISIBLE and GONE count as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Each click is followed by delivery, so the service's reply has reached the screen before
        // the next assertion.
        host.deliver();
    }

    private void contextItem(int group, int index) {
        ScreenTests.contextItem(host, screen, group, index);
    }

    @Test
    public void theListShowsTheTracks() throws IOException {
        start();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("Track 2", ((TextView) ScreenTests.row(screen, 1).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the player bar shows the no_track string rather than a title.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysIt() throws IOException {
        start();
        ScreenTests.row(screen, 1).performClick();
        host.deliver();

        assertTrue(service.isPlaying());
        assertEquals("Track 2", text(R.id.track_title));
        // The total time and the seek bar's maximum both come from ScreenTests.LENGTH; the total
        // is formatted as minutes:seconds, here "0:01".
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(ScreenTests.LENGTH, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // The playing row is marked activated.
        assertTrue(ScreenTests.row(screen, 1).isActivated());
    }

    @Test
    public void thePlayerControlsDriveTheService() throws IOException {
        start();
        // Play with no row chosen starts the first track.
        click(R.id.play);
        assertEquals("Track 1", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        // The time blinks while paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(shown(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Simulates a drag by the user (fromUser true) to position 500, and idles the main looper
        // so the seek reaches the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, service.getCurrentPosition());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.deliver();
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        // After stop, the current time is reset to "0:00" and play is offered again.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreToggledStoredAndChecked() throws IOException {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // The three arrays are indexed together: each tap on the repeat indicator moves single,
        // then all, then off. The all and off states share the same repeat icon and differ only in
        // the toast and the checked menu item.
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            ImageView indicator = (ImageView) screen.findViewById(R.id.indicator_repeat);
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            Menu menu = shadowOf(screen).getOptionsMenu();
            // Called directly so the menu's checked items reflect the mode just set before they
            // are read.
            screen.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(checked[i]).isChecked());
            // Shuffle was turned on before the loop, and cycling repeat must leave it checked.
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        }
        // After the third tap the repeat mode is stored as "OFF" in the preferences file named
        // after AudioActivity.
        assertEquals("OFF", screen.getSharedPreferences("com.elvoza.Mp3.Yuni.Shara.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
    }

    @Test
    public void sharingTellsWhatPlaysOrTheRowsTrack() throws IOException {
        start();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        // With nothing playing, the share text falls back to "Listening to Audio".
        assertEquals("Listening to Audio", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        ScreenTests.row(screen, 1).performClick();
        host.deliver();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Track 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Context item group 4 at index 2 shares row 2's track, whatever is playing.
        contextItem(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 3", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Has the screen's playlist manager load this playlist, as the screen asks it to. */
    private void load(Playlist playlist) throws IOException {
        ScreenTests.load(host, screen, playlist, Audio412151_PlaylistManager.createLoadIntent(screen, "Audio412151_playlist.json"));
    }

    @Test
    public void aPlaylistItsManagerLoadsReplacesTheList() throws IOException {
        start();
        load(ScreenTests.playlist(ID, new AudioItem("http://127.0.0.1:1/a.mp3", "Remote", "", AudioItem.TrackType.FILE)));

        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Three shipped tracks plus the loaded one make four rows.
        assertEquals(4, recycler.getAdapter().getItemCount());
        assertEquals("Remote", ((TextView) ScreenTests.row(screen, 3).findViewById(R.id.row_title)).getText().toString());
        assertTrue(service.getPlaylist().hasSameId(Audio412151_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void trackInformationOfALiveStreamAnAssetAndARemoteFile() throws IOException {
        start();
        HttpServer server = ScreenTests.streamServer("12,1,30,100,9,128,Song");
        try {
            String file = "http://127.0.0.1:1/remote.mp3";
            load(ScreenTests.playlist(ID, new AudioItem(ScreenTests.streamUri(server), "Radio", "On air", AudioItem.TrackType.STREAM),
                    new AudioItem(file, "Remote", "", AudioItem.TrackType.FILE)));
            // track1.ogg gets only an album tag, so its artist field stays null below.
            ShadowMediaMetadataRetriever.addMetadata(ScreenTests.asset("track1.ogg"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
            // The remote file's tag is registered under the data source built from its URL with no
            // headers, so it is matched only when the URL is opened that way.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");

            // Row 3 is the stream and row 4 the remote file, after the three shipped tracks.
            View stream = ScreenTests.info(host, screen, 3);
            assertEquals("Radio\n\nSong".replace("\n", System.getProperty("line.separator")), ScreenTests.text(stream, R.id.title_text));
            assertTrue(ScreenTests.text(stream, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
            assertEquals("On air", ScreenTests.text(stream, R.id.description_text));

            View asset = ScreenTests.info(host, screen, 0);
            assertEquals("Track 1", ScreenTests.text(asset, R.id.title_text));
            assertEquals("Album", ScreenTests.text(asset, R.id.album_text));
            assertEquals(null, ScreenTests.text(asset, R.id.artist_text));

            View remote = ScreenTests.info(host, screen, 4);
            assertEquals("Artist", ScreenTests.text(remote, R.id.artist_text));
            // A FILE row gets no stream status text, even when its tags are read.
            assertEquals(null, ScreenTests.text(remote, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void withNothingToGetATrackInformationToastShows() throws IOException {
        start();
        // With no track information requested, showing the dialog ends in the toast.
        screen.showDialog(3);
        host.deliver();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsASoundGoesThroughThePermissionDialogsToTheService() throws IOException {
        start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(screen.getSystemService(AppOpsManager.class));
        // Write-settings is denied first, so setting a sound must go through the settings dialog.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Context group 1 at index 0 sets row 0 as a sound, which starts the permission steps.
        contextItem(1, 0);
        // Asked to write the settings first: the system screen grants it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The grant is switched on before the result comes back, so the screen's check on return
        // sees it and moves on to storage.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // Then for the storage.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests by itself, so the result is passed back
        // by hand.
        screen.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.deliver();
        // With both permissions now granted, these two context items set rows 1 and 2 with no
        // dialogs.
        contextItem(2, 1);
        contextItem(3, 2);

        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            // Each of the three default sound types must now point somewhere.
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
        }
    }

    @Test
    public void autoPlayPlaysTheTrackOfTheIntentOnce() throws IOException {
        ScreenTests.autoPlay(host, Audio412151.class);
    }

    @Test
    public void theCacheSyncRunsOnceTheCacheServiceIsConnected() throws IOException {
        // The cache map is registered under the screen's cache file name before the screen starts,
        // so the screen's sync finds it.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setStatus("track2.ogg", CacheItem.CacheState.PLAYING);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        start();
        // Nothing plays: the track is no longer playing.
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus("track2.ogg"));
    }
}
