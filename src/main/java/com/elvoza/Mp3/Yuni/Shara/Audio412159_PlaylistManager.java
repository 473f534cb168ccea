/*
 * Loads, expands and saves a playlist on the worker thread of an IntentService, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches each queued request to the load,
 * expand or save path. Each path records a PlaylistState through setStatus and ends with a success
 * or an error broadcast. The current playlist lives in a static field: load and expand replace it
 * before broadcasting, while expand and save read it. Status is also persisted in
 * SharedPreferences, so other components can query it through getStatus. Cancellation arrives
 * through onStartCommand, which marks the in-flight file or builder while a request is being
 * handled.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio412159_PlaylistManager extends IntentService {
	/**
	 * Every request action is built from this prefix; getActionPrefix exposes it so callers can
	 * match any of the four.
	 */
	private static final String ACTION_BASE = "com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	// Name of the SharedPreferences file holding the status
	private static final String PREFS_NAME = "com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager";

	public static final String EXTRA_PARAM_FILENAME = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PARAM_FILES_RES_ID = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_PARAM_TITLES_RES_ID = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string; see how saveAfterExpanding is computed
	 * in onHandleIntent.
	 */
	public static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carries a PlaylistState name in NOT_LOADED and ERROR broadcasts, so receivers can tell
	 * stale, missing, failed and cancelled apart.
	 */
	public static final String EXTRA_PARAM_STATUS = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PARAM_PLAYLIST_ID = "com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcast actions
	public static final String BROADCAST_ACTION_BASE =
			"com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.";
	/**
	 * These are sent only through LocalBroadcastManager, so only receivers registered with it in
	 * this process get them.
	 */
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			BROADCAST_ACTION_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			BROADCAST_ACTION_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			BROADCAST_ACTION_BASE + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			BROADCAST_ACTION_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR =
			BROADCAST_ACTION_BASE + "ERROR";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance between requests; getCurrentPlaylist and
	 * setCurrentPlaylist are the shared access points.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * touch them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only to true, by a cancel request; the load and expand paths check it. A new service
	 * instance starts with it false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistState status = PlaylistState.UNKNOWN;

    public Audio412159_PlaylistManager() {
        super("Audio412159_PlaylistManager");
    }

	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * Leaves the file alone while SAVING so that an in-progress save is not marked cancelled;
	 * loads and builds still running are cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any file access or download that is in progress
		if (status != PlaylistState.SAVING &&
			playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (playlistBuilder != null &&
			(playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/*
	 * Called when a new request is made when the service is already running
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A cancel request comes in when the service is already running
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
	            setStatus(PlaylistState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
	            // Defaults to one day when the extra is absent. createLoadIntent passes 0, which
	            // disables the age check in handleActionLoad.
	            final long maxAgeMilliS =
			            intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	            if (filename != null && !"".equals(filename)) {
		            final Playlist playlist = handleActionLoad(filename, maxAgeMilliS);
		            // A result is broadcast only when neither the flag, the file nor the builder
		            // was cancelled; otherwise even a loaded playlist is reported as
		            // CANCELLED_LOADING.
		            if (!cancelled &&
				            (playlistFile == null || !playlistFile.isCancelled()) &&
				            (playlistBuilder == null || !playlistBuilder.isCancelled())) {
			            if (playlist != null) {
				            Intent loadedIntent = new Intent();
				            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				            // Set current playlist before broadcast
				            setCurrentPlaylist(playlist);
				            loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
				            loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);

				            broadcastManager.sendBroadcast(loadedIntent);
			            } else {
				            Intent notLoadedIntent = new Intent();
				            notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				            // The status was set by handleActionLoad: STALE, NOT_FOUND or
				            // ERROR_LOADING.
				            notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
				            notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);

				            broadcastManager.sendBroadcast(notLoadedIntent);
			            }
		            } else {
			            // Cancelled
			            setStatus(PlaylistState.CANCELLED_LOADING);
			            broadcastError(filename, null);
		            }
	            } else {
		            setStatus(PlaylistState.ERROR_LOADING);
		            broadcastError(filename, null);
	            }
            } else if (ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistState.EXPANDING);
				final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
	            final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
	            // A null filename passes this test, since the empty string does not equal null.
	            // savePlaylist then rejects the null and reports ERROR_SAVING.
	            final boolean saveAfterExpanding =
			            (!"".equals(fileName) &&
			             intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
                handleActionExpand(filesResId, titlesResId,
		                           descResId, trackTypeResId,
		                           fileName, saveAfterExpanding);
			} else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistState.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Saves whatever the static field currently holds; if that is null, savePlaylist
				// reports ERROR_SAVING.
				handleActionSave(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
	            // Called when service currently idle
	            // When service is running, the onStartCommand() method handles the cancel request.
            }
        }
    }


    /**
     * Handle loading of playlist file in the background. Returns the loaded playlist,
     * or null if it is stale, missing or could not be read.
     */
    private Playlist handleActionLoad(String jsonFilename, long maxAgeMilliS) {
	    Playlist playlist = null;
	    playlistFile = new Playlist.PlaylistFile();

	    if (playlistFile != null) {

		    try {
			    // The time is taken before loading, so the file's age is measured from when the
			    // request started.
			    long nowMilliS = System.currentTimeMillis();
			    playlistFile.load(this, jsonFilename);

			    if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				    // Example: saved at 1000 and now is 5000, so the age is 4000 ms. That is well
				    // within the one-day default, so the playlist is fresh.
				    long fileAgeMilliS = nowMilliS - playlistFile.savedAtMillis;
					// A limit of zero or less accepts any age. A negative age, meaning
					// savedAtMillis lies in the future, is treated as stale.
					if (maxAgeMilliS <= 0 || (fileAgeMilliS >= 0 && fileAgeMilliS <= maxAgeMilliS)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistState.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and decides what to broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistState.STALE);
					}
			    } else if (playlistFile.hasFailed()) {
				    setStatus(PlaylistState.ERROR_LOADING);
			    }
		    } catch (FileNotFoundException e) {
			    setStatus(PlaylistState.NOT_FOUND);
		    } catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistState.ERROR_LOADING);
		    }
	    }

	    return playlist;
    }

    /**
     * Handle expansion of media playlist in the background. The result is provided via broadcast.
     * Depending on parameter, the file can be saved as well
     */
    private void handleActionExpand(int filesResId, int titlesResId, int descriptionsResId,
		                                   int trackTypesResId,
                                    String fileName,
		                                   boolean saveExpandedPlaylist) {
	    Playlist expandedPlaylist = null;
	    // Works on a snapshot of the static field, so a concurrent setCurrentPlaylist does not
	    // change the list mid-build.
	    Playlist playlist = currentPlaylist;
	    if (playlist == null) {
		    setStatus(PlaylistState.ERROR_EXPANDING);
		    broadcastError(null, null);
		    return;
	    }
		// The id is read before the cancel check so that every later error broadcast can name the
		// playlist.
		final String id = playlist.id;
	    if (cancelled == true) {
		    setStatus(PlaylistState.CANCELLED_EXPANDING);
		    broadcastError(null, id);
		    return;

	    } else if (playlist != null) {
		    Resources res = getResources();

		    if (res != null) {
			    // The builder is stored in the field so that onStartCommand and onDestroy can
			    // cancel it while build is running.
			    playlistBuilder =
					    new Playlist.PlaylistBuilder(playlist.id, playlist.name);

			    if (playlistBuilder != null) {
				    String[] files = res.getStringArray(filesResId);
				    String[] titles = res.getStringArray(titlesResId);
				    String[] descriptions = res.getStringArray(descriptionsResId);
				    String[] trackTypes = res.getStringArray(trackTypesResId);
				    // Display properties are copied from the source playlist; the id comes only
				    // from the constructor argument.
				    playlistBuilder.name = playlist.name;
				    playlistBuilder.image = playlist.image;
				    playlistBuilder.iconRes = playlist.iconRes;
				    playlistBuilder.color = playlist.color;
				    playlistBuilder.ownerClassName = playlist.ownerClassName;

				    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions,
						                                trackTypes).build();
			    }
		    }
	    }

	    // Cancellation is tested first, so a builder cancelled during build reports
	    // CANCELLED_EXPANDING even if build returned a list.
	    if (playlistBuilder != null && playlistBuilder.isCancelled() == true) {
		    // Cancelled
		    setStatus(PlaylistState.CANCELLED_EXPANDING);

		    broadcastError(null, id);

	    } else if (expandedPlaylist != null) {
			setStatus(PlaylistState.EXPANDED);
		    // AudioService receives the expanded playlist; currentPlaylist switches to it just
		    // below.
		    AudioService.onPlaylistExpanded(expandedPlaylist);

		    if (expandedPlaylist != null) {
			    Intent intent = new Intent();
			    intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				// Set current playlist before broadcast
				setCurrentPlaylist(expandedPlaylist);
			    intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);

			    broadcastManager.sendBroadcast(intent);
            }

		    // The save happens after the EXPANDED broadcast, so receivers see EXPANDED and then
		    // either SAVED or an ERROR.
		    if (saveExpandedPlaylist) {
			    savePlaylist(expandedPlaylist, fileName);
		    }

	    } else {
		    setStatus(PlaylistState.ERROR_EXPANDING);
		    broadcastError(null, id);
	    }
    }

    /**
     * Handle saving of playlist in the background.
     */
    private void handleActionSave(Playlist playlist, String fileName) {
	    savePlaylist(playlist, fileName);
    }

	/**
	 * Shared by the save action and by expand-with-save. Any path that does not reach success,
	 * including a null playlist, a null or empty name or an IOException, ends in ERROR_SAVING plus
	 * an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean success = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistState.SAVING);
			// This replaces the field, so onDestroy and cancel requests then act on the file being
			// saved rather than on any earlier load.
			playlistFile = new Playlist.PlaylistFile(playlist);

			if (playlistFile != null) {

				try {
					playlistFile.save(this, fileName);
					success = true;

					setStatus(PlaylistState.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
					broadcastManager.sendBroadcast(intent);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!success) {
			setStatus(PlaylistState.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Uses commit rather than apply, so the status is written synchronously before any broadcast
	 * that follows this call.
	 */
	private void setStatus(PlaylistState status) {
		this.status = status;

		// Save status in SharedPreferences
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status without needing a running instance and returns UNKNOWN when none
	 * was ever stored. valueOf expects a name that setStatus wrote.
	 */
	static PlaylistState getStatus(ContextWrapper context) {
		PlaylistState status = PlaylistState.UNKNOWN;

		// Obtain status from SharedPreferences
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				String statusString = sharedPrefs.getString("STATUS", PlaylistState.UNKNOWN.name());
				status = PlaylistState.valueOf(statusString);
			}
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistState status = getStatus(context);
		return (status == PlaylistState.LOADING || status == PlaylistState.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistState status = getStatus(context);
		return (status == PlaylistState.SAVING || status == PlaylistState.EXPANDING);
	}

	/**
	 * A max age of 0 makes handleActionLoad accept the file regardless of when it was saved.
	 */
	static Intent createLoadIntent(Context context, String jsonFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio412159_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, jsonFileName);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * STATUS is always included and holds the value set just before this call; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_PARAM_STATUS, status.name());

		if (fileName != null) {
			intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}


	public static String getActionPrefix() {
			return ACTION_BASE;
	}
}
