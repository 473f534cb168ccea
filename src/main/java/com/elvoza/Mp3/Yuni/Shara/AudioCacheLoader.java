/*
 * Loads one cache index file per request and answers with a local broadcast whose action ends in
 * the outcome. The FILENAME extra names a file in the app's files dir. MERGE_AND_DELETE plays no
 * part in the load; it is only handed back so the receiver can act on it.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an index file of the app's files dir on the IntentService worker thread and registers
 * its map with AudioCacheService.putCacheMap before it replies LOADED. Every reply (LOADED,
 * FILE_NOT_FOUND, ERROR, CANCELLED) echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Prefix shared with the other cache services, so the extras read here and the ones written
     * back use the same keys.
     */
    private static final String EXTRA = "com.elvoza.Mp3.Yuni.Shara.extra.";
    /** Set when the service is stopped; a load still running then is dropped as CANCELLED. */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        // Starts as ERROR, so an IOException other than a missing file, which only prints its
        // trace, still produces a reply.
        String event = "ERROR";
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked after the load, so a load that finishes after onDestroy is neither
            // registered nor reported as LOADED.
            if(cancelled) {
                event = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                event = "LOADED";
            }
        } catch(FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch(IOException e) {
            e.printStackTrace();
        }
        // The action is the prefix plus the event, for example ending in broadcast.LOADED, with
        // CATEGORY_DEFAULT added for receivers' filters.
        Intent result = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "FILENAME", filename);
        // Echoed with a default of false, so a request without the flag gets false back.
        result.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
