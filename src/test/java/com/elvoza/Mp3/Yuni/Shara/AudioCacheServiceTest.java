/*
 * Exercises the download cache through a bound AudioCacheService, with its started services run by
 * the ServiceHost rule and tracks fetched from an HttpServer on loopback. Every response declares
 * the same 100000 seeded random bytes. Paths ending in .html are typed as HTML, and paths under
 * /slow stall after 1000 bytes until a latch is released. A local receiver records the last
 * segment of each cache broadcast action and the latest downloader progress. setUp resets the
 * in-memory maps of the three index files used here, binds, selects a.dat and clears the events,
 * so each test sees only what its own calls broadcast.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download cache as the app drives it: AudioCacheService bound, its four services started
 * through the host, tracks served by a web server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String EXTRA = "com.elvoza.Mp3.Yuni.Shara.extra.";
    /**
     * The payload for every request; assertions compare downloaded files and progress against it.
     */
    private static final byte[] AUDIO = new byte[100000];

    static {
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(AUDIO);
    }

    private final Context app = RuntimeEnvironment.getApplication();
    @Rule
    public final ServiceHost host = new ServiceHost();
    /** The last part of the action of each AudioCache broadcast. */
    private final List<String> events = new ArrayList<>();
    /** PROGRESS_BYTES of the downloader's last PROGRESS broadcast. */
    private long progressBytes;
    /**
     * Counted down by the /slow handler once its first 1000 bytes are flushed, so a test knows the
     * download is under way.
     */
    private final CountDownLatch partSent = new CountDownLatch(1);
    /**
     * Holds the /slow handler until counted down; tearDown also releases it so no handler thread
     * stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Progress is kept as one value, overwritten on each broadcast, so only the last count
            // is checked.
            if (action.endsWith("PROGRESS")) {
                progressBytes = intent.getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
            } else {
                // Only the text after the last dot is kept, e.g.
                // "com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.SAVED" is stored as "SAVED".
                events.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }
    };
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (String name : new String[] {"a.dat", "b.dat", "m.dat"}) {
            // The maps are set through a static method, so they are nulled per index file to keep
            // one test's in-memory state out of the next.
            AudioCacheService.putCacheMap(name, null);
        }
        // Port 0 lets the system choose a free port; url() reads it back from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a /slow handler block on release without stopping other requests from
        // being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The type is chosen by extension: .html gives text/html, which the cache refuses, and
            // anything else gives audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared even on /slow, so a cancelled download ends short of the
            // promised size.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            int part = 0;
            // For /slow, the first 1000 bytes are flushed so the client really receives them, then
            // the handler waits up to 10 seconds for release.
            if (path.startsWith("/slow")) {
                part = 1000;
                body.write(AUDIO, 0, part);
                body.flush();
                partSent.countDown();
                await(release);
            }
            // Writes the rest from offset part: everything when part is 0, or the remaining 99000
            // bytes after a stall.
            body.write(AUDIO, part, AUDIO.length - part);
            exchange.close();
        });
        server.start();
        // Downloader progress uses its own action prefix, while the others all belong to
        // AudioCache.
        IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"SAVED", "LOADED", "DELETED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast." + action);
        }
        // An intent only matches if all its categories are in the filter, so the default category
        // is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = bind();
        // As the screens do once the service is connected.
        service.selectFile("a.dat");
        host.deliver();
        // Events from the initial selection are dropped so tests can assert on exact event lists.
        events.clear();
    }

    @After
    public void tearDown() {
        release.countDown();
        // A delay of 0 stops the server at once; release was counted down just before, so a
        // stalled handler can finish.
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void downloadWritesTheFileAndSavesTheIndexWhenTheLastDownloadEnds() throws IOException {
        String uri = url("/track.mp3");
        assertTrue(service.download(uri));
        // Runs the services started by download until none is left, so the whole download and
        // index save complete here.
        host.deliver();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.kept);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // The last progress broadcast reports the full 100000 bytes.
        assertEquals(AUDIO.length, progressBytes);
        assertTrue(events.containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
        // The index file named by the selection is written into the files directory once the last
        // download ends.
        assertTrue(new File(app.getFilesDir(), "a.dat").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlResponseIsRefusedWithAnError() {
        String uri = url("/page.html");
        service.download(uri);
        host.deliver();

        // An HTML response ends in ERROR and leaves no file at the item's path.
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).status);
        assertTrue(events.contains("ERROR"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void aTrackAlreadyCachedGivesAlreadyInCache() {
        String uri = downloaded("/track.mp3");
        assertTrue(service.download(uri));
        host.deliver();

        // A second download of a cached uri gives only ALREADY_IN_CACHE and no new DOWNLOADING;
        // the item reads READY.
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), events);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedDownloadTaggedWithAnotherIndexFileEndsTheForeground() {
        // The download is tagged with a.dat, then the selection moves to b.dat before anything
        // runs; the foreground must still stop after the failure.
        service.download(url("/page.html"));
        service.selectFile("b.dat");
        host.deliver();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancellingStopsARunningDownload() {
        String uri = url("/slow.mp3");
        service.download(uri);
        // host.start starts the download without running everything to the end, so the test can
        // act while the server is stalled.
        host.start();
        // Blocks until the first 1000 bytes are on the wire, then idles the main looper so what
        // was posted there runs before the status is read.
        await(partSent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(uri).status);

        // The cancel is issued while the server still holds back the remaining 99000 bytes.
        service.cancelDownload(uri);
        host.start();
        // The rest of the file comes only now: a cancel that waited its turn behind the running
        // download would let it end as DOWNLOADED.
        release.countDown();
        host.deliver();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        String uri = downloaded("/track.mp3");
        String path = service.getFilePath(uri);
        // DELETE takes the uri in the FROM_URI extra.
        app.startService(new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DELETE", null, app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
        host.deliver();

        assertEquals(Arrays.asList("DELETED"), events);
        assertFalse(new File(path).exists());
        // The entry remains in the map but is no longer marked as kept.
        assertFalse(service.getCacheItem(uri).kept);
    }

    @Test
    public void aSavedIndexFileIsLoadedBackByANewService() {
        String uri = downloaded("/track.mp3");
        // A resume position is set so the reload can show that fields beyond the status are saved
        // too.
        service.setResumePosition(uri, 1234);
        app.startService(new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.SAVE_CACHE", null, app,
                AudioCacheService.class));
        host.deliver();
        assertEquals(Arrays.asList("SAVED"), events);
        String path = service.getFilePath(uri);

        // A new process: a new service, nothing in memory.
        host.destroy(AudioCacheService.class);
        // Clearing the a.dat map forces the new service to read the index back from disk.
        AudioCacheService.putCacheMap("a.dat", null);
        service = bind();
        service.selectFile("a.dat");
        host.deliver();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        assertTrue(item.kept);
        assertEquals(1234, item.resumePosition);
        // The reloaded entry points to the same file path as before.
        assertEquals(path, service.getFilePath(uri));
    }

    @Test
    public void selectFileSwitchesIndexFiles() {
        String uri = downloaded("/track.mp3");
        service.selectFile("b.dat");
        host.deliver();
        // Under b.dat the uri is unknown, so it does not read as ready.
        assertFalse(service.isReady(uri));

        service.selectFile("a.dat");
        // No delivery runs before this check, so the kept entry is read without any started
        // service running.
        assertTrue(service.getCacheItem(uri).kept);
    }

    @Test
    public void mergeCacheMergesAnotherIndexFileAndDeletesIt() {
        // The download below is recorded under m.dat, which is then left for a.dat, where the uri
        // is not ready.
        service.selectFile("m.dat");
        String uri = downloaded("/track.mp3");
        service.selectFile("a.dat");
        host.deliver();
        assertFalse(service.isReady(uri));

        service.mergeCache("m.dat");
        host.deliver();
        assertTrue(service.getCacheItem(uri).kept);
        // After merging, a.dat holds the entry and the m.dat file is gone.
        assertFalse(new File(app.getFilesDir(), "m.dat").exists());

        // A merged file, or one that was missing, is not looked for again.
        service.mergeCache("none.dat");
        host.deliver();
        service.mergeCache("m.dat");
        service.mergeCache("none.dat");
        // The delivery before emptied the started-service queue, so null here shows that the
        // repeat merges of m.dat and none.dat started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aDownloadTaggedWithAnotherIndexFileIsRecordedThereByTheUpdater() {
        String uri = url("/track.mp3");
        service.download(uri);
        // The download is tagged with a.dat, then b.dat is selected before it runs.
        service.selectFile("b.dat");
        host.deliver();
        assertTrue(events.contains("DOWNLOADED"));
        // The download finishes, but b.dat does not list the uri.
        assertFalse(service.isReady(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // a.dat is reloaded from disk, so the entry found there must have been written to the
        // file.
        AudioCacheService.putCacheMap("a.dat", null);
        service.selectFile("a.dat");
        host.deliver();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).status);
        assertTrue(service.getCacheItem(uri).kept);
    }

    /** Binds the service as the screens do. */
    private AudioCacheService bind() {
        // The rule creates the service before binding so it is the instance the binder hands back.
        host.service(AudioCacheService.class);
        // A one-element array lets the anonymous connection store the service it receives.
        AudioCacheService[] bound = new AudioCacheService[1];
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected runs on the main looper, so it must be idled before bound[0] is set.
        shadowOf(Looper.getMainLooper()).idle();
        return bound[0];
    }

    /**
     * Downloads a uri fully, checks it reached DOWNLOADED and clears the events, so callers start
     * from a cached track with an empty event list.
     */
    private String downloaded(String path) {
        String uri = url(path);
        service.download(uri);
        host.deliver();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).status);
        events.clear();
        return uri;
    }

    private String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private static void await(CountDownLatch latch) {
        try {
            // A timeout of 10 seconds fails the test instead of hanging, and an interrupt is
            // rethrown as an AssertionError.
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
