/*
 * Reads tags from the first AssetFileDescriptor handed to execute with a MediaMetadataRetriever
 * and builds a TrackInfo from them. Any RuntimeException during reading yields null. onPostExecute
 * then calls onTrackInfo with the result, or onFailed when it is null.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file in the background.
 */
final class AudioFileTask extends LoadTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AudioFileTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit reading to the asset's slice of the underlying file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here, whatever the outcome, so the caller gives up
                // ownership by passing it to execute.
                files[0].close();
            } catch (IOException e) {
                // Nothing is left open to report
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (trackInfo != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            callback.onFailed();
        }
    }
}
