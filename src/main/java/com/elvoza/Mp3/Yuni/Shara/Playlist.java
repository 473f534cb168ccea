/*
 * Holds an ordered list of AudioItems with a current index and shuffle and repeat modes.
 * moveToNext and moveToPrevious walk it through a play order that is either list order or a stored
 * shuffled permutation. Builder turns parallel resource arrays into items as they are, while
 * PlaylistBuilder expands M3U rows from the assets or over HTTP and can be cancelled from another
 * thread. PlaylistFile writes the whole playlist to a private file as JSON and reads it back.
 * Every method that gets a Context stores the application context statically, and asset lists open
 * only after one has run.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its play order, current track and modes. Screens build one from their
 * resource arrays (Builder); the playlist managers expand one whose rows are M3U lists
 * (PlaylistBuilder) and keep one as JSON in the app's files dir (PlaylistFile).
 */
public class Playlist {

    public enum AdvanceMode { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the track changes: MANUAL is the user's next, COMPLETION the end of a track. */
    public enum Trigger { MANUAL, COMPLETION }

    public String id;
    public String name;
    public String author;
    public String image;
    public String description;
    public String category;
    public String language;
    public int iconRes;
    public int color;
    /** The assets folder that asset uris are relative to; null or empty for the assets root. */
    public String folder;
    public String ownerClassName;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Fixed at construction; both builders hand over a copy, so adding to a builder afterwards
     * leaves a built playlist unchanged.
     */
    private final List<AudioItem> items;
    /** The item indices in shuffled play order, made by shuffle(). */
    private int[] shuffledOrder;
    /**
     * -1 means no current track; setCurrentIndex stores no other invalid value.
     */
    private int currentIndex = -1;

    /**
     * Shared by all playlists and created on first use by ensureInitialized.
     */
    private static Random random;
    /**
     * The application context, kept from the calls that get one: PlaylistBuilder reads asset
     * lists through it, as its callers hand it none.
     */
    private static volatile Context appContext;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    private static void remember(Context context) {
        // Storing the application context instead of the caller's keeps no Activity reachable from
        // this static field.
        appContext = context.getApplicationContext();
    }

    /** True when a row of the arrays is a playlist file, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        remember(context);
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(typesArrayId);
        final String[] files = resources.getStringArray(filesArrayId);
        // Rows beyond the shorter array are ignored, and a PLAYLIST row with an empty file name
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromValue(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Makes the random source that shuffle uses. */
    static void ensureInitialized() {
        // Created lazily, so playlists that never shuffle make no Random.
        if (random == null) {
            random = new Random();
        }
    }

    /** True for a playlist with the same id, whatever its tracks; false for null. */
    public boolean hasSameId(Playlist other) {
        // TextUtils.equals counts two null ids as equal.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when other is this very object. */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // For an empty list every index is invalid.
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache key of the track at index: its uri. */
    public String getTrackKey(int index) {
        final AudioItem item = getItem(index);
        // Returns null for an invalid index and also for an item without a uri.
        return item != null ? item.uri : null;
    }

    /** The index of the first item that matches item, or -1. */
    public int indexOf(AudioItem item) {
        // The first match wins, so later duplicates are never found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The current track's index, or -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no current track. */
    public void setCurrentIndex(int index) {
        // For example, with 3 items setCurrentIndex(5) and setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // With no current track, -1 itself is not reported as current.
        return index != -1 && index == currentIndex;
    }

    /** The current track, or null for none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new random play order for SHUFFLE mode, starting with the current track. */
    public void shuffle() {
        ensureInitialized();
        // Starts from list order 0..n-1 and then shuffles that array in place.
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each position i swaps with a random position from 0 to i, so every
        // ordering is equally likely.
        for (int i = order.length - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        if (currentIndex != -1) {
            // Brings the current track to the front so playback continues from it; for example,
            // order [2, 0, 1] with current 1 becomes [1, 0, 2].
            swap(order, 0, positionOf(order, currentIndex));
        }
        shuffledOrder = order;
    }

    /** True when both play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // In SHUFFLE mode, playOrder may first make a new shuffled order for either playlist, so
        // this call can change that order.
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /**
     * Moves to the next track in play order. At the end it goes back to the first unless repeat is
     * OFF; at the end of a track (COMPLETION), ONE_TRACK stays on the track.
     *
     * @return false when there is no next track under the repeat mode.
     */
    public boolean moveToNext(Trigger trigger) {
        // Only the end of a track repeats one track. A MANUAL next with ONE_TRACK moves on and
        // wraps at the end as ALL_TRACKS does, and without a current track it moves normally.
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        final int[] order = playOrder();
        // With no current track, positionOf gives -1, so the next position is 0 and the first
        // track in play order is chosen.
        final int position = positionOf(order, currentIndex);
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
        } else if (repeatMode != RepeatMode.OFF && order.length > 0) {
            currentIndex = order[0];
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in play order; from the first it goes to the last unless repeat
     * is OFF.
     *
     * @return false when there is no previous track under the repeat mode.
     */
    public boolean moveToPrevious() {
        final int[] order = playOrder();
        final int position = positionOf(order, currentIndex);
        // Position 0 and no current track (-1) both take the wrap branch, so with repeat on and no
        // current track this goes to the last track.
        if (position > 0) {
            currentIndex = order[position - 1];
        } else if (repeatMode != RepeatMode.OFF && order.length > 0) {
            currentIndex = order[order.length - 1];
        } else {
            return false;
        }
        return true;
    }

    /** The item indices in play order: shuffled in SHUFFLE mode, else the list's own order. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one made for a different number of items, is made anew;
            // otherwise the stored array itself is returned and reused.
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // In list order, a fresh identity array is built on every call.
        final int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * A linear search that returns -1 when index is not in order, which covers -1 itself.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static void swap(int[] order, int i, int j) {
        final int value = order[i];
        order[i] = order[j];
        order[j] = value;
    }

    /** Builds a screen's playlist from its resource arrays, one track a row. */
    public static class Builder {
        public String id;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // Only stores the application context; the tracks come from addTracks.
            remember(context);
        }

        public Builder addTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesArrayId);
            final String[] titles = resources.getStringArray(titlesArrayId);
            final String[] descriptions = resources.getStringArray(descriptionsArrayId);
            final String[] types = resources.getStringArray(typesArrayId);
            // Rows follow the files array, and the other three arrays must be at least as long.
            // PLAYLIST rows stay single items and are not expanded.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromValue(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // The items are copied, so the builder can keep adding and build again. Only id, modes
            // and owner are set; name and the other details stay unset.
            final Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * The playlist managers' expander: adds the rows of resource arrays, expanding each playlist
     * row (an M3U list in the assets, or at a URL) into its tracks. cancel() may come from another
     * thread.
     */
    public static class PlaylistBuilder {
        public String name;
        public String author;
        public String image;
        public String description;
        public String category;
        public String language;
        public int iconRes;
        public int color;
        public String ownerClassName;
        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Shares PlaylistFile's LoadState; volatile so that a cancel from another thread is seen
         * by the running loops.
         */
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        public void cancel() {
            // Set directly, so a cancel replaces any state. The loops in addTracks and addList see
            // it before their next row or line.
            state = PlaylistFile.LoadState.CANCELLED;
        }

        /** A cancel stays. */
        private void setState(PlaylistFile.LoadState newState) {
            if (state != PlaylistFile.LoadState.CANCELLED) {
                state = newState;
            }
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Sets RUNNING unless already cancelled, so a builder cancelled before it starts adds
            // nothing.
            setState(PlaylistFile.LoadState.RUNNING);
            // isRunning also turns false after FAILED, so the first unreadable list ends the loop
            // and later rows are skipped.
            for (int i = 0; i < files.length && isRunning(); i++) {
                final AudioItem row = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromValue(types[i]));
                // Tracks go in as they are, and a playlist row is replaced in place by its list's
                // tracks, keeping row order.
                if (row.type != AudioItem.TrackType.PLAYLIST) {
                    items.add(row);
                    continue;
                }
                try {
                    addList(row);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The failure is only logged here, and build then returns null.
                    setState(PlaylistFile.LoadState.FAILED);
                }
            }
            return this;
        }

        /**
         * Adds the tracks an M3U list names. Its relative paths are taken from the list's own place;
         * its #EXTINF lines give titles, and a length of -1 marks a live stream.
         */
        private void addList(AudioItem list) throws IOException {
            // A uri with a scheme is fetched over the network; anything else is an asset path.
            final boolean remote = list.uri.contains("://");
            final InputStream in;
            if (remote) {
                final HttpURLConnection connection = (HttpURLConnection) new URL(list.uri).openConnection();
                // Connect and read each give up after 15 seconds with an IOException, which
                // addTracks turns into FAILED.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else if (appContext != null) {
                in = appContext.getAssets().open(list.uri);
            } else {
                // No Context has been remembered yet, so the asset can't be opened; addTracks
                // records this as FAILED.
                throw new FileNotFoundException(list.uri);
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                boolean stream = false;
                String line;
                // A cancel stops the read at the next line; tracks added so far stay in items, but
                // build returns null.
                while ((line = reader.readLine()) != null && isRunning()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is everything after the first comma, so "#EXTINF:215,Artist -
                        // Song" gives "Artist - Song"; a line without a comma gives no title.
                        title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                        stream = line.startsWith("#EXTINF:-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        final String uri = line.contains("://") ? line
                                : remote ? new URL(new URL(list.uri), line).toString()
                                : list.uri.substring(0, list.uri.lastIndexOf('/') + 1) + line;
                        // Entries without a scheme are assets; entries with one are streams after
                        // an #EXTINF of -1, and files otherwise.
                        final AudioItem.TrackType type = !uri.contains("://") ? AudioItem.TrackType.ASSET
                                : stream ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                        // A missing or empty title falls back to the list row's title, and every
                        // entry takes the row's description.
                        items.add(new AudioItem(uri, TextUtils.isEmpty(title) ? list.title : title, list.description, type));
                        // Reset so that an #EXTINF applies only to the next entry.
                        title = null;
                        stream = false;
                    }
                }
            } finally {
                // Closing the reader also closes the asset or network stream under it.
                reader.close();
            }
        }

        /** The playlist, or null when cancelled or when a list could not be read. */
        public Playlist build() {
            // A PENDING builder that never ran addTracks still builds, with no tracks.
            if (state == PlaylistFile.LoadState.CANCELLED || state == PlaylistFile.LoadState.FAILED) {
                return null;
            }
            // Modes, folder and current track are not set here, so they keep Playlist's defaults.
            final Playlist playlist = new Playlist(id, new ArrayList<>(items));
            playlist.name = name;
            playlist.author = author;
            playlist.image = image;
            playlist.description = description;
            playlist.category = category;
            playlist.language = language;
            playlist.iconRes = iconRes;
            playlist.color = color;
            playlist.ownerClassName = ownerClassName;
            // DONE is not stored over a cancel that arrived during build.
            setState(PlaylistFile.LoadState.DONE);
            return playlist;
        }
    }

    /**
     * The whole playlist as JSON in a file of the app's files dir. The managers set state to
     * CANCELLED from another thread to stop a load.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written from another thread is seen by the read loop
         * between chunks.
         */
        volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        long savedAtMillis;
        /**
         * Null after the no-argument constructor until load succeeds.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** A cancel stays. */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file, unless cancelled meanwhile.
         *
         * @throws FileNotFoundException when there is no such file.
         * @throws IOException when it can't be read or isn't a playlist.
         */
        public void load(Context context, String name) throws IOException {
            remember(context);
            // A load that is already cancelled stays CANCELLED, and the read loop below ends after
            // its first read.
            setState(LoadState.RUNNING);
            try {
                final InputStream in = context.openFileInput(name);
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    // The cancel check follows each read, so a cancel stops the copy at the next
                    // chunk of up to 8192 bytes.
                    for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    // A cancelled load returns without an exception and leaves playlist as it was.
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                savedAtMillis = json.getLong("savedAtMillis");
                setState(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                // Any exception leaves RUNNING behind, for example a FileNotFoundException from
                // openFileInput, and it is marked FAILED here; DONE and CANCELLED are left alone.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /** The loaded playlist. */
        public Playlist toPlaylist(Context context) {
            remember(context);
            // Returns the held object itself, or null when nothing was loaded.
            return playlist;
        }

        /** Writes the playlist, with the time of saving. */
        public void save(Context context, String name) throws IOException {
            remember(context);
            setState(LoadState.RUNNING);
            try {
                // The time is taken before writing and kept in the object as well as in the file.
                savedAtMillis = System.currentTimeMillis();
                final byte[] bytes = toJson(playlist).put("savedAtMillis", savedAtMillis).toString().getBytes("UTF-8");
                // MODE_PRIVATE replaces any earlier file of this name.
                final OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                // A cancel during save does not stop the write; it only keeps the state CANCELLED.
                setState(LoadState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Write errors propagate as IOException once the state has been set to FAILED
                // here.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json's put drops a key whose value is null, so null fields are absent from
                // the file and fromJson's optString fallbacks give null back.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            // playerState and the shuffled order are not written, so a loaded playlist starts
            // Stopped and shuffles anew in SHUFFLE mode.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("author", playlist.author).put("image", playlist.image)
                    .put("description", playlist.description).put("category", playlist.category)
                    .put("language", playlist.language).put("iconRes", playlist.iconRes)
                    .put("color", playlist.color).put("folder", playlist.folder)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("advanceMode", playlist.advanceMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // tracks and the three modes are required, and a missing one throws JSONException.
            final JSONArray tracks = json.getJSONArray("tracks");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                final JSONObject track = tracks.getJSONObject(i);
                // type is required and must name a TrackType constant, or valueOf throws
                // IllegalArgumentException.
                final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            final Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.name = json.optString("name", null);
            playlist.author = json.optString("author", null);
            playlist.image = json.optString("image", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.language = json.optString("language", null);
            // Missing numbers become 0.
            playlist.iconRes = json.optInt("iconRes");
            playlist.color = json.optInt("color");
            playlist.folder = json.optString("folder", null);
            playlist.ownerClassName = json.optString("ownerClassName", null);
            playlist.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Goes through setCurrentIndex, so a saved index past the loaded tracks becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
