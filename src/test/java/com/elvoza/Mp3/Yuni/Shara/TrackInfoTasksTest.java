/*
 * Tests the background tasks that load track information. MetadataFetchTask reads a live stream's
 * status page from a loopback HTTP server. AudioFileTask reads an asset's tags, and RemoteFileTask
 * reads a URL's tags, both from data registered with ShadowMediaMetadataRetriever. Each test calls
 * execute, then finish waits for the result and idles the main looper so the callbacks posted
 * there run. The listeners record everything they are told into lists that the assertions read in
 * order.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Each test creates at most one server, and stopServer stops it after the test.
     */
    private HttpServer server;
    /**
     * Holds a TrackMetadata for onMetadataLoaded, or the URI followed by the code for onError, in
     * the order the calls arrive.
     */
    private final List<Object> told = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body at /stream/7.html, after the latch opens when one is given. */
    private String serve(final String body, final CountDownLatch gate) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream/7.html", exchange -> {
            try {
                if (gate != null) {
                    // The gate holds the response for up to 5 seconds, so a test can cancel while
                    // the request is still waiting. After a timeout or an interrupt the body is
                    // sent anyway, and the interrupt flag is restored.
                    gate.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Only /stream/7.html is served, so the task has to read that page under the returned URI.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private MetadataFetchTask.MetadataListener listener() {
        return new MetadataFetchTask.MetadataListener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                told.add(metadata);
            }

            @Override
            public void onError(String uri, int code) {
                told.add(uri);
                told.add(code);
            }
        };
    }

    private static void finish(LoadTask<?, ?> task) throws Exception {
        try {
            // get waits up to 5 seconds for the background work; a timeout fails the test. Idling
            // afterwards runs the callback the task posted to the main looper.
            task.get(5, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            // Cancelled tasks end here
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsALiveStreamsStatusPage() throws Exception {
        // The status line is read as follows: 12 current listeners, 1 online, 30 peak, 100 max, 9
        // unique, bitrate 128. The title takes everything after the sixth comma, including its own
        // comma.
        String uri = serve("<html><body>12,1,30,100,9,128,Artist - Song, Live</body></html>", null);
        MetadataFetchTask task = new MetadataFetchTask(listener());
        task.execute(uri);
        finish(task);

        assertEquals(1, told.size());
        TrackMetadata metadata = (TrackMetadata) told.get(0);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Live", metadata.getTitle());
    }

    @Test
    public void aPageThatIsNoStatusPageGivesTheUriAndTheEmptyMetadata() throws Exception {
        String uri = serve("<html><body>Not here</body></html>", null);
        MetadataFetchTask task = new MetadataFetchTask(listener());
        task.execute(uri);
        finish(task);

        // A page without a status line gives onError with the URI and ERROR_UNREADABLE, then
        // onMetadataLoaded with the shared empty metadata. assertSame checks that it is the same
        // instance.
        assertEquals(3, told.size());
        assertEquals(uri, told.get(0));
        assertEquals(MetadataFetchTask.ERROR_UNREADABLE, told.get(1));
        assertSame(TrackMetadata.empty(), told.get(2));
    }

    @Test
    public void aCancelledTaskCallsNothingBack() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        String uri = serve("1,1,1,1,1,1,Song", gate);
        MetadataFetchTask task = new MetadataFetchTask(listener());
        task.execute(uri);
        // The task is cancelled while the request is still held by the gate. Opening the gate
        // afterwards lets the server thread finish, and neither callback may run.
        task.cancel(true);
        gate.countDown();
        finish(task);

        assertTrue(told.isEmpty());
    }

    @Test
    public void readsAnAssetsTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("track1.ogg");
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // Only the album is registered for the asset's data source, so the artist comes back as ""
        // rather than null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        final List<TrackInfo> infos = new ArrayList<>();

        // infos::add serves as the callback, so infos receives whatever the task reports.
        AudioFileTask task = new AudioFileTask(infos::add);
        task.execute(file);
        finish(task);

        assertEquals(1, infos.size());
        assertEquals("Album", infos.get(0).album);
        assertEquals("", infos.get(0).artist);
    }

    @Test
    public void readsARemoteFilesTagsAndTellsWhenTheyCantBeRead() throws Exception {
        // Nothing listens on port 1. The retriever shadow answers from the data registered for
        // this URI with an empty header map.
        String uri = "http://127.0.0.1:1/track.mp3";
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        final List<TrackInfo> infos = new ArrayList<>();
        TrackInfoCallback callback = infos::add;

        RemoteFileTask task = new RemoteFileTask(callback);
        task.execute(uri);
        finish(task);
        String missing = "http://127.0.0.1:1/missing.mp3";
        // The exception registered for the second URI makes reading its tags fail, and the
        // callback is given null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // Both tasks share one callback, so infos holds the successful result first and then the
        // null.
        RemoteFileTask failing = new RemoteFileTask(callback);
        failing.execute(missing);
        finish(failing);

        assertEquals(2, infos.size());
        assertEquals("Title", infos.get(0).title);
        assertEquals("Artist", infos.get(0).artist);
        // No album was registered, so it comes back as "".
        assertEquals("", infos.get(0).album);
        assertEquals("2001", infos.get(0).year);
        assertNull(infos.get(1));
    }
}
