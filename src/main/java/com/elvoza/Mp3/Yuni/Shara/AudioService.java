/*
 * A bound and started Service that owns one MediaPlayer and a Playlist queue. Intents carrying its
 * action strings drive play, pause, stop, previous and next. Each step is reported through local
 * broadcasts: STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR and POSITION_CHANGED.
 * A track is prepared asynchronously from an asset, from its download cache file or from its URL,
 * and onPrepared starts it unless it was paused in the meantime. Through the static
 * runningService, playlist managers on worker threads hand over a playlist, and that handover is
 * posted to the main thread before any field is touched.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks. The screens bind it (ServiceBinder), hand it their playlist and
 * command it through intents with its actions; it tells them what happens through local
 * broadcasts. The playlist managers hand it a playlist they loaded or expanded when its queue is
 * that playlist, or when a finished download's PLAY intent waits for it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means no player and no currentItem. Preparing means a player is waiting for
     * onPrepared.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.elvoza.Mp3.Yuni.Shara.audio.action.";
    private static final String EXTRA = "com.elvoza.Mp3.Yuni.Shara.extra.";
    private static final String BROADCAST = "com.elvoza.Mp3.Yuni.Shara.broadcast.";
    private static final String CHANNEL_ID = "com.elvoza.Mp3.Yuni.Shara.audio.PLAYBACK";
    /**
     * One id, so each startForeground replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /** The download cache's index file, which the screens select. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running instance, so that the managers' static calls can reach it. */
    private static volatile AudioService runningService;

    /** The offset in ms that the next prepared track starts at, when resuming is set. */
    public int startPosition;
    /**
     * Used up by the next onPrepared, which clears it whether or not it seeked.
     */
    private boolean resuming;

    private final IBinder binder = new ServiceBinder<>(this);
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; the position and duration getters and seekTo
     * check it before touching player.
     */
    private boolean prepared;
    /** The track the player holds; null when stopped. */
    private AudioItem currentItem;
    /**
     * Set by prepare; it counts only while currentItem is non-null, which isStreaming checks.
     */
    private boolean streaming;
    private State state = State.Stopped;
    private String nowPlayingText;
    /**
     * Taken from each command's PLAYER_TYPE extra, kept when an intent omits it, and echoed in
     * every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** A download's PLAY intent waits for the playlist with this id to load, to play this index. */
    private String pendingPlaylistId;
    /**
     * -1 means no PLAY intent is waiting; takeIfQueued checks it and resets it.
     */
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // The last created instance wins; onDestroy clears the field only if it still points here.
        runningService = this;
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Read for any intent with an action, even one that matches none of the commands.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                onPlayIntent(intent);
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPreviousAction())) {
                // When the move returns false, nothing is prepared and the current player is left
                // as it is.
                if (playlist != null && playlist.moveToPrevious()) {
                    prepare(playlist.getCurrentItem());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null && playlist.moveToNext(Playlist.Trigger.MANUAL)) {
                    prepare(playlist.getCurrentItem());
                }
            }
        }
        // Not sticky, so after the process is killed the system does not recreate the service on
        // its own.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the queue. A finished download's intent names its playlist: when the
     * queue is another one, that playlist is loaded first and the track played once it arrives.
     */
    private void onPlayIntent(Intent intent) {
        // -1 when absent; play then falls back to track 0 if the playlist reports -1.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A load is needed when there is no queue or its id differs. A null PLAYLIST_ID matches a
        // playlist whose id is null too.
        if (loadIntent != null && (playlist == null || !TextUtils.equals(playlistId, playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                // Clears the wait so that a later takeIfQueued does not play for this failed
                // request. pendingPlaylistId stays set, but it is not looked at while the index is
                // -1.
                pendingTrackIndex = -1;
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the queue's track at index, or its first track for an invalid index. The track the
     * player holds goes on: resumed when paused.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (playlist.getCurrentIndex() == -1) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The same track, by uri and title, is not reloaded: if paused it resumes, and if playing
        // or preparing nothing changes. Because the comparison uses matches, an equal item from a
        // newly taken playlist still counts.
        if (state != State.Stopped && item.matches(currentItem)) {
            if (state == State.Paused) {
                if (prepared) {
                    player.start();
                }
                // A pause during preparation leaves prepared false, so going back to Preparing
                // lets onPrepared start it.
                setState(prepared ? State.Playing : State.Preparing);
                startForeground(NOTIFICATION_ID, buildNotification());
            }
            return;
        }
        prepare(item);
    }

    /** Loads item into a new player, which starts once prepared. */
    private void prepare(AudioItem item) {
        // The old player is released first, so only one player exists at a time.
        releasePlayer();
        currentItem = item;
        // A track with an empty title shows its uri instead.
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        setState(State.Preparing);
        // The service enters the foreground for every new track, before the player is created.
        startForeground(NOTIFICATION_ID, buildNotification());

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                streaming = false;
                // Asset uris are relative to the playlist's folder: folder music with uri a.mp3
                // opens music/a.mp3, and an empty folder opens the uri as it is. The descriptor is
                // closed once setDataSource has it.
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else if (isCached(item)) {
                streaming = false;
                // isCached has just checked that the map exists and the file is on disk.
                player.setDataSource(AudioCacheService.getCacheMap(CACHE_FILE).getFilePath(item.uri));
            } else {
                // A remote file or a live stream streams from its URL.
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Asynchronous: playback starts in onPrepared, and failures arrive in onError.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Setup failures take the same path as player errors: stop, then an ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Whether the download cache the screens select holds the item's file. */
    private static boolean isCached(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Only FILE tracks are looked up. The entry must name a file and the file must still
        // exist, otherwise the track streams from its URL.
        return item.isDownloadable() && cache != null && cache.hasEntry(item.uri)
                && new File(cache.getFilePath(item.uri)).exists();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // startPosition is used only when setResuming(true) came before this track was prepared;
        // for example, a startPosition of 30000 starts at 30 s.
        if (resuming && startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        resuming = false;
        // A pause while preparing keeps the track paused.
        if (state == State.Preparing) {
            mediaPlayer.start();
            setState(State.Playing);
        }
    }

    /** At the end of a track the queue advances by its modes; without a next track it stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // With any advance mode other than AUTOMATIC, playback stops after each track.
        if (playlist != null && playlist.advanceMode == Playlist.AdvanceMode.AUTOMATIC
                && playlist.moveToNext(Playlist.Trigger.COMPLETION)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /** Stops, then tells the screens, after the stop's broadcasts, which track failed. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Captured before stop, which resets nowPlayingText to no_track.
        String title = nowPlayingText;
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a started player is paused. While preparing there is nothing to pause, but the
        // state still turns Paused, so onPrepared will not start the track.
        if (state == State.Playing) {
            player.pause();
        }
        if (state == State.Playing || state == State.Preparing) {
            setState(State.Paused);
            // false keeps the notification showing while paused, though the service leaves the
            // foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = getString(R.string.no_track);
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        stopForeground(true);
        // The service asks to end after every stop, including one caused by an error or by the end
        // of the queue; bound clients keep it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so prepared never outlives the player.
        prepared = false;
    }

    private void setState(State state) {
        this.state = state;
        // Every call broadcasts, even when the state does not change.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The notification of the foreground service: the track's title; a tap opens its screen. */
    private Notification buildNotification() {
        // Runs on every build; the system keeps a single channel per id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText);
        if (playlist != null && playlist.ownerClassName != null) {
            // ownerClassName names the screen to open, and the extra fromNotification is set to
            // true for that screen to read.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes each build reuse one PendingIntent and
            // replace its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** Whether the next prepared track starts at startPosition. */
    public void setResuming(boolean resuming) {
        // Takes effect at the next onPrepared, not on a track already prepared.
        this.resuming = resuming;
    }

    /** Moves the prepared track to position ms. */
    public void seekTo(int position) {
        // Ignored before onPrepared; POSITION_CHANGED follows only a seek that actually happened.
        if (prepared) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the track comes from the network: a live stream or a remote file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /** The track the player holds, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The track's title; R.string.no_track when nothing plays. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Only replaces the queue; the playing track goes on until the next prepare.
        this.playlist = playlist;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A playlist manager loaded a playlist; called on its worker thread. */
    static void onPlaylistLoaded(Playlist playlist) {
        takeIfQueued(playlist);
    }

    /** A playlist manager expanded a playlist; called on its worker thread. */
    static void onPlaylistExpanded(Playlist playlist) {
        takeIfQueued(playlist);
    }

    /**
     * On the main thread, the running service takes the playlist that a download's PLAY intent
     * waits for, and plays its track; or takes it in place of a queue with the same id, staying on
     * its current track when the new playlist holds it.
     */
    private static void takeIfQueued(final Playlist playlist) {
        // Posted to the main looper, so the service's fields change on the same thread as its
        // other callbacks. runningService is read when the post runs, not when the manager calls.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // A waiting PLAY intent comes first. It needs a pending index and an equal id,
                // where two null ids also count as equal.
                if (service != null && playlist != null && service.pendingTrackIndex != -1
                        && TextUtils.equals(playlist.id, service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    // Cleared before play, so a second delivery of the same playlist does not play
                    // the track again.
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(playlist);
                    service.play(index);
                } else if (service != null && playlist != null && playlist.hasSameId(service.playlist)) {
                    // The position carries over by looking up the old queue's current track. If
                    // the new playlist lacks it, the new playlist keeps its own index.
                    int index = playlist.indexOf(service.playlist.getCurrentItem());
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                    // The player is not touched: the playing track goes on within the new queue.
                    service.setPlaylist(playlist);
                }
            }
        });
    }
}
