package com.elvoza.Mp3.Yuni.Shara;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a playlist's tracks. The playlist managers hand it a playlist they loaded or expanded
 * when its queue is that playlist.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** The running instance, so that the managers' static calls can reach it. */
    private static volatile AudioService runningService;

    private Playlist playlist;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
     * On the main thread, the running service takes the playlist in place of a queue with the
     * same id, staying on its current track when the new playlist holds it.
     */
    private static void takeIfQueued(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && playlist != null && playlist.hasSameId(service.playlist)) {
                    int index = playlist.indexOf(service.playlist.getCurrentItem());
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                    service.setPlaylist(playlist);
                }
            }
        });
    }
}
