/*
 * An IntentService that loads, expands and saves playlists on its worker thread, reporting each
 * step both as a status stored in private SharedPreferences and as local broadcasts. Callers send
 * intents whose actions start with getActionPrefix(). onHandleIntent handles LOAD, EXPAND and SAVE
 * one at a time. CANCEL is acted on earlier, in onStartCommand, so it can reach a job that is
 * already running. A successful load or expansion is kept in the static currentPlaylist, which
 * later EXPAND and SAVE requests read. The loader and expander fields hold the running job so that
 * the main thread can mark it cancelled.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio412147_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so receivers must match the full string.
     */
    public static String getActionPrefix() {
        return "com.elvoza.Mp3.Yuni.Shara.Audio412147.PlaylistManager.";
    }

    public Audio412147_PlaylistManager() {
        super("Audio412147_PlaylistManager");
    }

    /**
     * The service itself overwrites this after each successful load or expansion, so a playlist
     * set here may later be replaced.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get the PlaylistManager's status
     * @param context   any context to use for the call.
     * @return  the status representing the manager's current processing.
     */
    static PlaylistState getStatus(ContextWrapper context) {
        // The value comes from the same preferences file that setStatus commits to, so it reflects
        // the most recent step even after the service has stopped, and is UNKNOWN before anything
        // was stored; setStatus only writes enum names, so valueOf can resolve them.
        final PlaylistState defaultStatus = PlaylistState.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences("com.elvoza.Mp3.Yuni.Shara.Audio412147.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
            return PlaylistState.valueOf(settings.getString("STATUS", defaultStatus.name()));
        else
            return defaultStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistState status = getStatus(context);
        return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistState status = getStatus(context);
        return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
    }

    /**
     * Creates an intent for commanding the PlaylistManager to load a playlist from a file.
     *
     * @param context any context with which to create the intent.
     * @param fileName name of the file to be loaded.
     * @return an intent that can be used to run the Manager to load the specified file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 makes loadPlaylist accept a file of any age; an intent lacking this extra
        // would instead get onHandleIntent's one-day default.
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio412147_PlaylistManager.class);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }




    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, and onCreate runs before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for writing, so the status check is what tells a
        // pending load apart from a save in progress.
        if (status != PlaylistState.SAVING         // don't cancel the loader while saving
                && loader != null
                && (loader.isPending() || loader.isRunning()))
            this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService handles queued intents one at a time, so a CANCEL left for onHandleIntent
        // would run only after the current job; checking here on the main thread flags the running
        // loader or expander at once, and the volatile fields make the change visible to the
        // worker thread.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistState.LOADING);
                final String fileName = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME");
                // createLoadIntent always sets this extra to 0, so the one-day default applies
                // only to intents built elsewhere.
                final long maxAge = intent.getLongExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just before a cancel is discarded and reported through the ERROR
                    // broadcast with CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistState.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver that calls getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", fileName);
                            broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistState.EXPANDING);
                final Playlist base = currentPlaylist;
                String baseId = null;
                Playlist playlist = null;
                if (base != null) {
                    baseId = base.id;
                    // Missing ids default to 0, and each id is later read with getStringArray,
                    // which throws Resources.NotFoundException unless it names a string-array
                    // resource.
                    final int filesResId = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Resources resources;
                    if (cancelled) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base == null || (resources = getResources()) == null) ;
                    else {
                        // The builder is stored in the field before tracks are added, so a cancel
                        // or onDestroy on the main thread can stop it mid-build; it keeps the base
                        // id and name and copies the base's other metadata.
                        this.expander = new Playlist.PlaylistBuilder(base.id, base.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = base.author;
                            this.expander.image = base.image;
                            this.expander.description = base.description;
                            this.expander.category = base.category;
                            this.expander.ownerClassName = base.ownerClassName;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // As with loading, cancellation wins over a built playlist, and baseId lets
                    // receivers tell which playlist failed.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistState.CANCELLED_EXPANDING);
                        broadcastError(null, baseId);
                    } else if (playlist != null) {
                        setStatus(PlaylistState.EXPANDED);
                        // AudioService is told first, then the broadcast goes out, then the
                        // optional save runs.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread, so its SAVED or ERROR_SAVING
                        // status replaces EXPANDED and its own broadcast follows the EXPANDED one.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistState.ERROR_EXPANDING);
                        broadcastError(null, baseId);
                    }
                }
                else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistState.SAVING);
                final String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME");
                // This saves whatever currentPlaylist holds right now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliseconds) {
        this.loader = new Playlist.PlaylistFile();      // global ref, so cancel or destroy can interrupt
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistState status = null;
            try {
                // now is taken before load, so time spent reading the file does not count toward
                // its age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, playlistFilename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long fileAge = now - this.loader.savedAtMillis;
                    // With a one-day limit of 86,400,000 ms, a file saved two hours earlier has
                    // fileAge 7,200,000 and is accepted, while one saved two days earlier, or
                    // stamped in the future with a negative age, is marked STALE.
                    if (maxAgeMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
                        playlist = this.loader.toPlaylist(this);
                        // FRESH is set only for an accepted file; a cancelled load leaves the
                        // status unchanged.
                        setStatus(PlaylistState.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        status = PlaylistState.STALE;
                }
                else if (this.loader.hasFailed())
                    status = PlaylistState.ERROR_LOADING;
            }
            catch (final FileNotFoundException fnfe) {
                // This catch must precede the IOException one; FileNotFoundException is a
                // subclass, so the general catch would otherwise report ERROR_LOADING instead of
                // NOT_FOUND.
                status = PlaylistState.NOT_FOUND;
            }
            catch (final IOException ioex) {
                ioex.printStackTrace();
                status = PlaylistState.ERROR_LOADING;
            }
            // Only failure outcomes reach this point; FRESH was already stored inside the try.
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean success = false;
        // A null playlist or a null or empty name skips the write and falls through to
        // ERROR_SAVING with an ERROR broadcast; success returns early, so the trailing error code
        // runs only on failure.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistState.SAVING);
            // Reusing the loader field for the writer is why onDestroy checks for SAVING before
            // marking the loader cancelled.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, fileName);
                    success = true;
                }
                catch (final IOException ioex) {
                    ioex.printStackTrace();
                    success = false;
                }
                if (success) {
                    setStatus(PlaylistState.SAVED);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            }
        }
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field feeds the STATUS extras of broadcastError and PLAYLIST_NOT_LOADED, and commit
     * writes synchronously, so a getStatus call right after this returns sees the new value.
     */
    private void setStatus(final PlaylistState status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences("com.elvoza.Mp3.Yuni.Shara.Audio412147.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status field, so callers set the failure status before
     * calling.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcast.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Being static, the playlist outlives each service instance in the process; IntentService
     * stops itself once its queue is empty, and a later EXPAND or SAVE still needs this playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This starts as UNKNOWN for each new instance, while the stored preference keeps the last
     * status across instances.
     */
    private volatile PlaylistState status = PlaylistState.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
}
