/*
 * Copies a remote resource into a file on the worker thread and reports every stage as a local
 * broadcast. A synchronized set of cancelled uris links the two threads: the main thread adds to
 * it when a CANCEL arrives, and the worker checks it before, during and after each download. The
 * worker clears the uri again when the CANCEL's own turn comes.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time on the IntentService worker
 * thread. Every request ends in one DOWNLOADED, CANCELLED or ERROR broadcast; all its broadcasts
 * echo the request's extras. CANCEL is acted on from the main thread: it marks the uri cancelled,
 * and a running download of it stops at its next read.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.elvoza.Mp3.Yuni.Shara.extra.";
    private static final String ACTION_CANCEL = "com.elvoza.Mp3.Yuni.Shara.FileDownloader.action.CANCEL";

    /** Uris cancelled by a CANCEL whose own turn on the worker has not come yet. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so the mark is set at once instead of waiting
        // behind the requests queued before this CANCEL.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if(uri != null) cancelled.add(uri);
        }
        // CANCEL is still queued: on its turn every download it was meant for has ended.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if(ACTION_CANCEL.equals(intent.getAction())) {
            // Clearing the mark lets a later request for the same uri download again; requests for
            // it queued before this CANCEL have already been skipped or stopped.
            cancelled.remove(uri);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String error = null;
        // A uri that is already marked gets no DOWNLOADING broadcast and no connection, and it
        // falls through to CANCELLED below.
        if(!cancelled.contains(uri)) {
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
            try {
                error = download(intent, uri, file);
            } catch(IOException e) {
                error = e.toString();
            }
        }
        // Checked again after the download because a cancel during the transfer makes download
        // return null as if it had finished; a cancel also takes precedence over an error.
        if(cancelled.contains(uri)) {
            file.delete();
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
        } else if(error != null) {
            file.delete();
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
        } else {
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
        }
    }

    /**
     * Writes the response body to file, with a PROGRESS broadcast every 64 KB and at the end.
     * Returns null when it was written or cancelled, else what was wrong with the response.
     */
    private String download(Intent request, String uri, File file) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept != null) http.setRequestProperty("Accept", accept);
            int code = http.getResponseCode();
            // Any status other than 200 becomes an error text such as "404 Not Found", and no body
            // is read.
            if(code != HttpURLConnection.HTTP_OK) return code + " " + http.getResponseMessage();
            String type = http.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped and the type is lower-cased, so "Audio/MPEG; charset=x"
            // matches "audio/mpeg" in the refused list.
            if(type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                return "Unacceptable content type " + type;
            }
            // This is -1 when the server sends no length; then read never equals total, and only
            // the 64 KB steps report.
            long total = http.getContentLength();
            long read = 0;
            long reported = 0;
            InputStream in = http.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // The cancel check between reads ends the copy early; download then returns null,
                // and onHandleIntent turns that into CANCELLED.
                for(int n; (n = in.read(buffer)) != -1 && !cancelled.contains(uri); ) {
                    out.write(buffer, 0, n);
                    read += n;
                    // With full 8192-byte reads, a report goes out every eight reads (at 65536,
                    // 131072 and so on), plus once when read reaches a known total.
                    if(read - reported >= 65536 || read == total) {
                        reported = read;
                        broadcastManager.sendBroadcast(reply(request, "PROGRESS")
                                .putExtra(EXTRA + "PROGRESS_BYTES", read)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
            }
            return null;
        } finally {
            http.disconnect();
        }
    }

    private static Intent reply(Intent request, String event) {
        // The action is the broadcast prefix plus the event name, for example
        // ...broadcast.PROGRESS. putExtras copies every extra of the request so receivers can
        // match the reply to it.
        Intent result = new Intent("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast." + event);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        return result.putExtras(request);
    }
}
