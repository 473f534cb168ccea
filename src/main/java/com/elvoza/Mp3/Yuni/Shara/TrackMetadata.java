/*
 * Parses a stream server's status line into listener counts, bitrate and title. parse returns null
 * for a malformed line, and empty() gives one shared instance with every count 0 and an empty
 * title.
 */
package com.elvoza.Mp3.Yuni.Shara;

/**
 * What a live stream's server tells of the stream on its status page: one comma-separated line
 * of current listeners, stream status (1 online), peak listeners, maximum listeners, unique
 * listeners, bitrate and the song title, which may hold commas.
 */
final class TrackMetadata {
    /** The one instance that stands for no metadata; the screens compare with it by reference. */
    private static final TrackMetadata EMPTY = new TrackMetadata(new int[6], "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String title;

    /**
     * values must hold at least six numbers, in the order the status line gives them.
     */
    private TrackMetadata(int[] values, String title) {
        currentListeners = values[0];
        online = values[1];
        peakListeners = values[2];
        maxListeners = values[3];
        uniqueListeners = values[4];
        bitrate = values[5];
        this.title = title;
    }

    static TrackMetadata empty() {
        // Always the same object, so a reference comparison with empty() is enough.
        return EMPTY;
    }

    /**
     * Reads a status line, for example "12,1,30,100,9,128,Artist - Song, Live".
     *
     * @return null when the line is no status line.
     */
    static TrackMetadata parse(String line) {
        // The limit of 7 keeps commas inside the title: the example gives six numbers and the
        // title "Artist - Song, Live". Only the whole line is trimmed, so the title keeps any
        // spaces next to its commas.
        String[] fields = line.trim().split(",", 7);
        // A line such as "12,1,30" splits into 3 fields and is rejected.
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                // Spaces around each number are allowed; any non-integer field makes the whole
                // line invalid.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(values, fields[6]);
    }

    String getTitle() {
        return title;
    }
}
