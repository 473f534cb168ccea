/*
 * Persists an in-memory cache index: it looks up the map AudioCacheService registered under
 * FILENAME, calls its save, and broadcasts the outcome. Each start first puts the service in the
 * foreground with the notification that AudioCacheUpdater shares. Requests are handled one at a
 * time on the IntentService worker thread.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that index file of
 * the app's files dir on the IntentService worker thread, and replies SAVED, ERROR or CANCELLED
 * with FILENAME. It is started as a foreground service, so every start goes to the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.elvoza.Mp3.Yuni.Shara.extra.";
    /** Set when the service is stopped; a save that has not begun then is dropped as CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's background writers, on AudioCacheService's channel.
     */
    static Notification foregroundNotification(Context context) {
        // Builds on the audio_cache channel id; this method does not create the channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before the intent is queued for the worker thread.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String event = "ERROR";
        // Checked before saving only; a save already under way is not interrupted.
        if(cancelled) {
            event = "CANCELLED";
        } else if(map != null) {
            try {
                // save holds the map's lock, so it cannot interleave with AudioCacheUpdater's
                // locked update of the same map.
                map.save(this, filename);
                event = "SAVED";
            } catch(IOException e) {
                // The reply still goes out, as ERROR.
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCacheSaver.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
