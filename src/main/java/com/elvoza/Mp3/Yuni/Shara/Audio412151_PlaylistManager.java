/*
 * Loads, expands and saves a single playlist in a background IntentService, reporting each outcome
 * through local broadcasts. The static currentPlaylist is the shared hand-off: a successful load
 * or expansion replaces it, and expand and save read it. Each intent is handled in turn on the
 * worker thread. CANCEL is intercepted in onStartCommand on the main thread so it can flag and
 * cancel the running loader or builder right away. Every state change goes through setStatus,
 * which also persists it to SharedPreferences so other components can poll it with readStatus and
 * the is* helpers.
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

public class Audio412151_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.";
	public static final String ACTION_EXPAND = "com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.action.CANCEL";
	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistState status;
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist;


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio412151_PlaylistManager() {
		super("Audio412151_PlaylistManager");
		// UNKNOWN is set only in memory here; nothing is persisted until the first setStatus call.
		status = PlaylistState.UNKNOWN;
	}

	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// The loader is cancelled only when the status is not SAVING, so a save that is still
		// writing is left to finish.
		if (status != PlaylistState.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent would see it only after the current
			// job ends; the flag and cancel calls reach the running loader or builder at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent still goes to super and gets queued, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistState.LOADING);
				String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day. A value of 0, as createLoadIntent passes,
				// turns off the staleness check in loadPlaylistFile.
				long maxAgeMillis = intent.getLongExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylistFile(filename, maxAgeMillis);
					// Cancellation is checked after loading and takes priority over any result,
					// whether it came from the flag, the loader or the builder.
					if (this.cancelRequested || this.fileLoader != null && this.fileLoader.isCancelled() || this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistState.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers can
							// already fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							result.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", filename);
							result.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(result);
						}

					} else {
						Intent result = new Intent();
						result.setAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the reason loadPlaylistFile left, for example STALE or
						// NOT_FOUND.
						result.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.STATUS", this.status.name());
						result.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(result);
					}
				} else {
					// A null or empty filename fails at once, and the error broadcast then has no
					// FILENAME extra.
					setStatus(PlaylistState.ERROR_LOADING);
					this.broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistState.EXPANDING);
				Playlist existingPlaylist = currentPlaylist;
				String existingPlaylistId = null;
				if (existingPlaylist != null) {
					existingPlaylistId = existingPlaylist.id;
					// All four resource ids default to 0, which is not a valid id, so callers must
					// supply every one of them for getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (this.cancelRequested) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						this.broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The new builder takes the current playlist's id, name and metadata,
							// and the resource tracks are added to it.
							this.builder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
							if (this.builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder currentBuilder = this.builder;
								currentBuilder.description = existingPlaylist.description;
								currentBuilder.author = existingPlaylist.author;
								currentBuilder.category = existingPlaylist.category;
								currentBuilder.language = existingPlaylist.language;
								currentBuilder.ownerClassName = existingPlaylist.ownerClassName;
								expandedPlaylist = currentBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Builder cancellation is checked first, so a cancelled build reports
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (this.builder != null && this.builder.isCancelled()) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						this.broadcastError(null, existingPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistState.EXPANDED);
						// AudioService is notified before currentPlaylist is replaced and before
						// the EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							result.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(result);
						}

						// The save runs after the EXPANDED broadcast and sends its own SAVED or
						// ERROR broadcast afterwards.
						if (doSave) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistState.ERROR_EXPANDING);
						this.broadcastError(null, existingPlaylistId);
					}

				} else {
					// With no current playlist there is nothing to expand; existingPlaylistId is
					// null, so the error has no PLAYLIST_ID extra.
					setStatus(PlaylistState.ERROR_EXPANDING);
					this.broadcastError(null, existingPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistState.SAVING);
				// The save always uses the static currentPlaylist; a null playlist or filename
				// ends in ERROR_SAVING.
				this.savePlaylist(currentPlaylist, intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME"));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}

		}
	}

	/**
	 * Returns the loaded playlist only when the file is fresh; otherwise it returns null and the
	 * status records why.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.fileLoader = new Playlist.PlaylistFile();
		if (this.fileLoader != null) {
			try {
				// The time is taken before loading, so age is measured from the moment of the
				// request.
				long nowMillis = System.currentTimeMillis();
				this.fileLoader.load(this, filename);
				// If the loader was cancelled and has not failed, the status stays LOADING and the
				// caller detects the cancellation.
				if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
					long ageMillis = nowMillis - this.fileLoader.savedAtMillis;
					// Example: maxAgeMillis 86,400,000 (one day) with a file saved two days ago
					// gives ageMillis 172,800,000, which is over the limit, so the result is STALE
					// and null. A negative age, meaning a save time in the future, is also treated
					// as stale.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistState.STALE);
					} else {
						playlist = this.fileLoader.toPlaylist(this);
						setStatus(PlaylistState.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.fileLoader.hasFailed()) {
					setStatus(PlaylistState.ERROR_LOADING);
				}
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistState.SAVING);
			// The loader is replaced with a writer for this playlist while the status is SAVING,
			// which is the condition onDestroy checks before cancelling it.
			this.fileLoader = new Playlist.PlaylistFile(playlist);
			if (this.fileLoader == null) {
				return;
			}

			try {
				this.fileLoader.save(this, filename);
				setStatus(PlaylistState.SAVED);
				Intent result = new Intent();
				result.setAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", filename);
				this.broadcastManager.sendBroadcast(result);
				// The return skips the error path below. Every rejected argument and every
				// IOException falls through to ERROR_SAVING.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistState.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistState status) {
		this.status = status;
		// The status is written with commit(), which is synchronous, so a readStatus from another
		// component sees it as soon as this returns.
		SharedPreferences settings = this.getSharedPreferences("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	static PlaylistState readStatus(ContextWrapper context) {
		PlaylistState result = PlaylistState.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// The stored string is always an enum name written by setStatus; valueOf would throw
			// IllegalArgumentException on any other value.
			result = PlaylistState.valueOf(settings.getString("STATUS", PlaylistState.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistState.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistState status = readStatus(context);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistState status = readStatus(context);
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}

	/**
	 * The maximum age is 0, so any saved file loads regardless of how old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio412151_PlaylistManager.class);
		intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is always included; FILENAME and PLAYLIST_ID are added only when they are
		// non-null.
		errorIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			errorIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		this.broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix, but the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
