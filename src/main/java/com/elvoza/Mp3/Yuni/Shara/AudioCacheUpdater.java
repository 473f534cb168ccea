/*
 * Handles only the SET_DOWNLOADED action and records a finished download in an index file. It
 * prefers the map AudioCacheService registered under AUDIO_CACHE_FILENAME, else loads the file,
 * else starts an empty map. It then updates the KEY entry and saves, all under the map's lock. The
 * reply's action carries the outcome, and the reply carries every extra of the request.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download that finished for an index file other than the current one:
 * entry KEY of the index file AUDIO_CACHE_FILENAME gets the file PATH, kept and DOWNLOADED, and
 * the file is saved. The map registered under that name is the one changed, so a later save of
 * it keeps the change; else the file is read. Replies SAVED, ERROR or CANCELLED echo the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.elvoza.Mp3.Yuni.Shara.extra.";
    /** Set when the service is stopped; an update that has not begun then is dropped as CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action gets no reply at all.
        if(intent == null || !"com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A map loaded here is saved but not registered, so only the file holds the change.
            if(map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch(FileNotFoundException e) {
                    // A missing file is not an error: the save below creates it with just this
                    // entry.
                    map = new AudioCacheMap(null);
                }
            }
            // Held over the save, so a save of the same map by AudioCacheSaver cannot overwrite it
            // with an older state.
            synchronized(map) {
                // Checked inside the lock, after any wait for it.
                if(cancelled) {
                    event = "CANCELLED";
                } else {
                    // Only the last name of PATH is stored, for example x.mp3 from a path ending
                    // in /x.mp3, so getFilePath resolves it in the cache directory. setFilename
                    // deletes a different file the entry named before.
                    map.setFilename(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
                    map.setPinned(key, true);
                    // If the map has a status listener, this change reaches it.
                    map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    map.save(this, filename);
                    event = "SAVED";
                }
            }
        } catch(IOException e) {
            // The reply still goes out, as ERROR.
            e.printStackTrace();
        }
        Intent result = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including AUDIO_CACHE_FILENAME.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
