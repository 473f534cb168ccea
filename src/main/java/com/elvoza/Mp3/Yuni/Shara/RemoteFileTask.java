/*
 * A background task that reads only the first given location's tags. A successful read is passed
 * to the callback's onTrackInfo on the main thread; any read failure goes to onFailed instead.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file, given by its URL or path, in the background.
 */
final class RemoteFileTask extends LoadTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    RemoteFileTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs use the overload that takes a header map, here empty; anything else is
            // treated as a local path.
            if (uris[0].startsWith("http:") || uris[0].startsWith("https:")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs whether or not the read succeeded, so the retriever is released on every
                // path.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left open to report
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Null is only ever produced by the catch above, so it always means the read failed.
        if (trackInfo != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            callback.onFailed();
        }
    }
}
