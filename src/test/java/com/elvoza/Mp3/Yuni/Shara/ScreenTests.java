/*
 * Static helpers shared by the screen tests, all run under Robolectric together with a
 * ServiceHost. registerTracks tells ShadowMediaPlayer about the three shipped assets so the
 * players can prepare them. start then binds the screen services, sets up the activity and
 * delivers what it started, in that order, because the activity binds and starts services during
 * setup. Rows, context menus and info dialogs are reached through the RecyclerView, and the main
 * looper is idled so layout and binding take place. A loopback HTTP server serves a live stream's
 * status page for the tests that play streams.
 */
package com.elvoza.Mp3.Yuni.Shara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the screens' tests share: the device's media, starting a screen, its rows, a web server. */
final class ScreenTests {
    /** Each shipped track plays for a second. */
    static final int LENGTH = 1000;

    /**
     * Only static helpers live here, so no instance is ever made.
     */
    private ScreenTests() {
    }

    /** The data source of a shipped asset, as the players read it. */
    static DataSource asset(String file) throws IOException {
        // openFd gives the asset's descriptor, its start offset inside the apk and its length.
        // Building the DataSource from all three makes registration and playback of the same asset
        // produce the same key.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(file);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    /** Registers the shipped tracks with the media player, as a device knows them. */
    static void registerTracks() throws IOException {
        // The shadow keys a file descriptor by its offset: each asset has its own in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(LENGTH, 0) gives each track a 1000 ms duration and no preparation delay.
        for (String file : new String[] {"track1.ogg", "track2.ogg", "track3.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(asset(file), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
    }

    /** Starts the screen as the launcher does, with the services it binds, and lets it settle. */
    static <T extends Activity> ActivityController<T> start(ServiceHost host, Class<T> screen, Intent intent) throws IOException {
        // Tracks are registered and services bound before the activity is built, because setup may
        // already bind and prepare a track, for example when AutoPlayTrack is set.
        registerTracks();
        host.screenServices();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // Delivers the intents the screen started during setup, such as an auto-play start, and
        // waits for their work.
        host.deliver();
        return controller;
    }

    /**
     * Starts the screen to auto-play its third track; once stopped, recreating the screen, as a
     * rotation does, leaves it stopped.
     */
    static void autoPlay(ServiceHost host, Class<? extends Activity> screen) throws IOException {
        // AutoPlayTrack is zero-based: index 2 is the third shipped track, which is why track3.ogg
        // and "Track 3" are expected.
        ActivityController<? extends Activity> controller = start(host, screen, new Intent().putExtra("AutoPlayTrack", 2));
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals("track3.ogg", service.getCurrentItem().uri);
        assertEquals("Track 3", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        // clickMenuItem is true only when the options menu has the stop item and the click was
        // handled. deliver then runs what that click started.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.stop));
        host.deliver();
        // recreate destroys the activity and builds a new one. The deliver that follows runs
        // whatever the new instance starts, and the shared service must still be stopped
        // afterwards.
        controller.recreate();
        host.deliver();
        assertTrue(service.isStopped());
    }

    /** The row of the screen's list at index, scrolled to and laid out. */
    static View row(Activity screen, int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Scrolling and then idling the main looper lets the RecyclerView lay out and bind the
        // row. findViewHolderForAdapterPosition finds only bound rows.
        recycler.scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Picks the entry of this group in the row's context menu, as a long press builds it. */
    static void contextItem(ServiceHost host, Activity screen, int group, int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the builder as a long press would, then selects the first item whose group
        // matches. An AssertionError lists the whole menu when no item matches.
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.deliver();
                return;
            }
        }
        throw new AssertionError("No entry of group " + group + " in " + menu);
    }

    /** Has a screen's playlist manager load this playlist from the file its load intent names. */
    static void load(ServiceHost host, Activity screen, Playlist playlist, Intent loadIntent) throws IOException {
        // The playlist is saved under the FILENAME extra of the load intent, so the manager reads
        // back exactly this playlist. startService only queues the intent; deliver hands it to the
        // manager and waits for its work.
        new Playlist.PlaylistFile(playlist).save(screen, loadIntent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME"));
        screen.startService(loadIntent);
        host.deliver();
    }

    /**
     * The info dialog of the row's track, removed once read: Robolectric prepares a dialog only
     * when it creates it.
     */
    static View info(ServiceHost host, Activity screen, int index) {
        contextItem(host, screen, 6, index);
        // The view is taken out of the dialog before the dialog is removed, so the caller still
        // holds it afterwards.
        View dialog = shadowOf(screen).getDialogById(2).findViewById(R.id.scrollview);
        screen.removeDialog(2);
        return dialog;
    }

    /** The text of the info dialog's view, or null when the view is hidden. */
    static String text(View dialog, int id) {
        View view = dialog.findViewById(id);
        // Both INVISIBLE and GONE give null. The view is cast to TextView, so the id must name a
        // text view.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** A playlist holding the shipped tracks and these, under the screen's playlist id. */
    static Playlist playlist(String id, AudioItem... more) {
        Application app = RuntimeEnvironment.getApplication();
        // The id is set on the builder before the tracks are added. The shipped tracks come from
        // four parallel resource arrays: files, titles, descriptions and types.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        Playlist shipped = builder.addTracks(app, R.array.Audio412151_track_files, R.array.Audio412151_track_titles,
                R.array.Audio412151_track_descriptions, R.array.Audio412151_track_types).build();
        // The shipped items are copied first and the extra ones appended after them, so an extra
        // item's index starts at shipped.size().
        java.util.List<AudioItem> items = new java.util.ArrayList<>();
        for (int i = 0; i < shipped.size(); i++) {
            items.add(shipped.getItem(i));
        }
        items.addAll(java.util.Arrays.asList(more));
        return new Playlist(id, items);
    }

    /** A live stream's server on loopback, whose status page (uri + "/7.html") shows this line. */
    static HttpServer streamServer(String statusLine) throws IOException {
        // Port 0 picks a free port on 127.0.0.1. Only the status page path has a handler.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/stream/7.html", exchange -> {
            byte[] body = ("<html><body>" + statusLine + "</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String streamUri(HttpServer server) {
        // The URI has no trailing slash and uses the same host the server is bound to, so uri +
        // "/7.html" reaches the handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }
}
