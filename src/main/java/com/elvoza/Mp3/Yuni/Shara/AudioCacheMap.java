/*
 * Keeps a HashMap from track uri to CacheItem, together with the rules for changing it. Setters
 * create entries on demand through obtain, and a change of status notifies statusListener. A
 * change that replaces an entry's file name queues the old file for deletion on a FileDeleteTask,
 * whose result goes to deleteCallback. merge folds another map in, while save and load turn the
 * whole map into one JSON object keyed by uri and back. File paths are built from
 * CacheSettings.directory, which is read on every call.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The index of the download cache: the CacheItem of each track uri. AudioCacheService keeps it in
 * memory; AudioCacheSaver, AudioCacheUpdater and AudioCacheLoader write and read it as JSON in an
 * index file of the app's files dir. Its methods are synchronized because those services use it
 * on their worker threads.
 */
public class AudioCacheMap {

    /**
     * Told of the deletions the map itself drives: the file of an entry that gets another file.
     */
    public interface DeleteCallback {
        /**
         * Called from the FileDeleteTask's result listener, with the full path that was handed to
         * the task.
         */
        void onDeleteResult(String uri, String filePath, boolean deleted);
    }

    /** Stands for "no map"; compared by reference. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * May be null, as in maps made by load: deletions still run, but nobody is told.
     */
    DeleteCallback deleteCallback;
    /**
     * Optional; when null, setStatus changes a status silently. It is called while this map's lock
     * is held.
     */
    AudioCacheObserver.StatusChangeListener statusListener;
    /**
     * Accessed under this map's lock, except in load, which fills a map no other thread has yet.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * True when the map has an entry for the uri.
     */
    public synchronized boolean isReady(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the uri's entry names a file, so getFilePath can build its path.
     */
    public synchronized boolean hasEntry(String uri) {
        // getItem never returns null, since a missing uri falls back to CacheItem.empty(), so no
        // null check is needed here.
        return getItem(uri).filename.length() > 0;
    }

    /**
     * The full path of the uri's cached file; empty without one.
     */
    public synchronized String getFilePath(String uri) {
        // For example, directory dir and filename x.mp3 give dir/x.mp3.
        return hasEntry(uri) ? new File(getDirectory(), getItem(uri).filename).getPath() : "";
    }

    /**
     * The uri's entry; CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The fallback item is not stored in the map, so writing to it creates no entry; the
        // setters use obtain for that.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    /**
     * Creates the entry when it is missing. A change of state is told to the status listener.
     */
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        // obtain rather than getItem, so setting a status on an unknown uri adds the entry.
        CacheItem item = obtain(uri);
        // Setting the same status again neither writes nor notifies.
        if(item.status != status) {
            item.status = status;
            if(statusListener != null) statusListener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setPinned(String uri, boolean pinned) {
        obtain(uri).kept = pinned;
    }

    public synchronized void setProgress2(String uri, int progress2) {
        obtain(uri).progress2 = progress2;
    }

    public synchronized void setResumePosition(String uri, int position) {
        obtain(uri).resumePosition = position;
    }

    /**
     * Gives the entry its file name. A file it named before is deleted.
     */
    public synchronized void setFilename(String uri, String filename) {
        CacheItem item = obtain(uri);
        // Only a different, non-empty old name is deleted. Setting the same name keeps the file, a
        // first name deletes nothing, and setting an empty name deletes the old file.
        if(item.filename.length() > 0 && !item.filename.equals(filename)) deleteFile(uri, item.filename);
        item.filename = filename;
    }

    /**
     * Read on every call, so a change of CacheSettings.directory changes where the stored names
     * resolve.
     */
    public String getDirectory() {
        return (CacheSettings.directory != null) ? CacheSettings.directory.getPath() : "";
    }

    /**
     * A new unique file name for the uri, with the extension of its last path segment.
     */
    public String createFilename(String uri) {
        // Example: a last segment song.mp3 gives a random UUID followed by .mp3; a segment without
        // a dot, or a uri with no path, gives the bare UUID.
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        return UUID.randomUUID().toString() + ((dot >= 0) ? name.substring(dot) : "");
    }

    /**
     * Copies other's entries into this map. An entry of other replaces this map's entry, unless
     * it names no file and this map's entry does; a file that no entry names any more is deleted.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locks other too, so its entries cannot change while they are copied.
        synchronized(other) {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = getItem(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Example: mine names a.mp3 and theirs none, so it is skipped and mine kept. With
                // mine a.mp3 and theirs b.mp3, a.mp3 is deleted and theirs stored. With both
                // empty, theirs is stored, so its status and counters win.
                if(theirs.filename.length() > 0 || mine.filename.length() == 0) {
                    if(mine.filename.length() > 0 && !mine.filename.equals(theirs.filename)) {
                        deleteFile(entry.getKey(), mine.filename);
                    }
                    // The same CacheItem object is stored, not a copy, so both maps then share it
                    // and a later change through either shows in the other.
                    items.put(entry.getKey(), theirs);
                }
            }
        }
    }

    /**
     * The only place entries are created; load uses it too.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The path uses the directory current at deletion time. A file already gone is skipped, so no
     * callback fires for it; deleteCallback is read only when the task's result arrives.
     */
    private void deleteFile(final String uri, String filename) {
        final String path = new File(getDirectory(), filename).getPath();
        if(new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public final void onResult(boolean deleted) {
                    if(deleteCallback != null) deleteCallback.onDeleteResult(uri, path, deleted);
                }
            }).execute(path);
        }
    }

    /**
     * Writes the map to the index file filename in the app's files dir.
     */
    public synchronized void save(Context context, String filename) throws IOException {
        // Each entry becomes an object with filename, kept, the status by enum name, progress2 and
        // resumePosition, under its uri; load reads back the same five keys.
        JSONObject json = new JSONObject();
        try {
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject()
                        .put("filename", item.filename)
                        .put("kept", item.kept)
                        .put("status", item.status.name())
                        .put("progress2", item.progress2)
                        .put("resumePosition", item.resumePosition));
            }
        } catch(JSONException e) {
            // JSON errors are raised as IOException, so callers handle one exception type.
            throw new IOException(e);
        }
        // The JSON is complete before the file is opened, so a JSON failure leaves the old file
        // untouched. MODE_PRIVATE replaces the file's content.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            // Encoded as UTF-8, matching the decoding in load.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads the index file filename from the app's files dir. A missing file throws
     * FileNotFoundException; an unreadable one IOException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A missing file throws FileNotFoundException here, which the cache services handle apart
        // from other IOExceptions.
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            // The whole file is read into memory, in chunks of 8192 bytes, before parsing.
            for(int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // A loaded map starts with no delete callback and no status listener.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for(Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = map.obtain(uri);
                item.filename = entry.getString("filename");
                item.kept = entry.getBoolean("kept");
                // valueOf throws IllegalArgumentException for an unknown status name, and a
                // missing key throws JSONException. Both are caught below, so one bad entry fails
                // the whole load.
                item.status = CacheItem.CacheState.valueOf(entry.getString("status"));
                item.progress2 = entry.getInt("progress2");
                item.resumePosition = entry.getInt("resumePosition");
            }
        } catch(JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
