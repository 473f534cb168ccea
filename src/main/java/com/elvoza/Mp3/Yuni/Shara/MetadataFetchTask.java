/*
 * Fetches the status page next to a stream URI on the worker thread, cuts out the text between the
 * body tags and hands it to TrackMetadata.parse. The error code and the uri are kept in fields so
 * that onPostExecute on the main thread can report them. A failed fetch always ends with onError
 * followed by an empty metadata delivery.
 */
package com.elvoza.Mp3.Yuni.Shara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, {@code <stream uri>/7.html}, in the background.
 */
final class MetadataFetchTask extends LoadTask<String, TrackMetadata> {

    /**
     * Told the stream's metadata, or, when the status page can't be had or read, the stream's
     * URI and an error code followed by the empty metadata.
     */
    interface MetadataListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onError(String uri, int code);
    }

    /** The server answered with an error instead of a status page. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached. */
    static final int ERROR_NOT_REACHED = -2;
    /** The page is no status page. */
    static final int ERROR_UNREADABLE = -3;

    private final MetadataListener listener;
    /**
     * Written in doInBackground and read in onPostExecute, like errorCode; AsyncTask makes the
     * worker's writes visible to the main thread.
     */
    private String uri;
    private int errorCode;

    MetadataFetchTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first uri is used, and at least one must be passed.
        uri = uris[0];
        String page = uri.endsWith("/") ? uri + "7.html" : uri + "/7.html";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(page).openConnection();
            // The servers send the page only to browsers; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            String body = read(connection.getInputStream());
            // The line stands in the page's body: <html><body>line</body></html>
            int start = body.toLowerCase().indexOf("<body>");
            int end = body.toLowerCase().indexOf("</body>");
            if (start >= 0 && end > start) {
                body = body.substring(start + "<body>".length(), end);
            }
            TrackMetadata metadata = TrackMetadata.parse(body);
            // A page that parses to nothing counts as unreadable, and the null return routes it to
            // onError.
            if (metadata == null) {
                errorCode = ERROR_UNREADABLE;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = ERROR_NOT_REACHED;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The page is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            listener.onMetadataLoaded(metadata);
        } else {
            listener.onError(uri, errorCode);
            listener.onMetadataLoaded(TrackMetadata.empty());
        }
    }
}
