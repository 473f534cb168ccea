/*
 * Keeps the active AudioCacheMap for the current cache filename and coordinates separate helper
 * services that load, save, download and update cache entries. It sends those helpers intents and
 * hears back through four inner BroadcastReceivers registered in onCreate. The receivers update
 * shared state: currentFilename, loadingFilename, savingFilename, pendingFilename, the
 * pending-download set, the active-download counter and the change and save timestamps. They then
 * re-broadcast each outcome under AudioCache actions. When the download count falls to zero, the
 * service saves if anything changed and leaves the foreground. Maps also live in a static
 * filename-keyed map, and startSaving stores a map there before starting the saver with only its
 * filename.
 */
package com.elvoza.Mp3.Yuni.Shara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  AudioCache manages loading, saving and downloading audio files and holds the current
 *  active AudioCacheMap.
 */

public class AudioCacheService extends Service implements AudioCacheObserver {

    /**
     * Static, so entries outlive any single service instance. putCacheMap creates it lazily as a
     * ConcurrentHashMap keyed by cache filename, and getCacheMap returns null until that first
     * put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Filename whose map is in cacheMap; empty until switchCache sets it. Every download is tagged
     * with it so that the receivers can tell results for this file from results for an earlier
     * one.
     */
    private String currentFilename = "";
    /**
     * Name of the load running in AudioCacheLoader. loadCache skips a second request for the same
     * name, and the loader receiver clears it to empty on success, cancel or failure of a matching
     * load.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress. startSaving refuses to start a second save of the same name,
     * and the saver receiver acts only on broadcasts carrying this exact name.
     */
    private String savingFilename;
    /**
     * A load to run once the current save has ended. Each saver outcome that matches
     * savingFilename calls loadCache on it and then clears it.
     */
    private String pendingFilename = "";

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads handed to FileDownloader and not yet finished; the service stays in the foreground
     * while this is above zero. Each finishing path decrements it, clamps it at zero and then
     * calls saveIfChanged and stopForeground(true).
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. addPending creates the ArraySet on first use, and every
     * removal path sets it back to null once empty, so null means nothing pending.
     */
    private Set<String> pendingDownloads;

    /**
     * hasChanges reports unsaved work when this is later than lastSaveTime. It is stamped by every
     * map status change, by each accepted load and by each merge.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a SAVED broadcast for savingFilename, so a cancelled or failed save leaves
     * hasChanges true and a later saveIfChanged tries again.
     */
    private long lastSaveTime;

    /**
     * When non-null, mapStatusListener forwards each map status change to it after sending the
     * STATUS_CHANGE broadcast.
     */
    private AudioCacheObserver.StatusChangeListener statusListener;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Handles AudioCacheSaver outcomes. A broadcast counts only if its filename equals
     * savingFilename. If save "a" is superseded by save "b", the late report for "a" is ignored
     * and cannot clear the newer save's state.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.elvoza.Mp3.Yuni.Shara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
                if(filename != null) {
                    if(filename.equals(savingFilename)) {
                        // Only a successful save moves lastSaveTime forward; the cancel and error
                        // branches below leave it unchanged.
                        lastSaveTime = System.currentTimeMillis();
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(savedIntent);
                        // savingFilename is cleared before the deferred load starts, so a save
                        // requested during that load is not blocked by the finished one.
                        savingFilename = "";
                        // All three outcomes run the deferred load, so a failed or cancelled save
                        // does not strand a pending file.
                        if(pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
                if(filename != null) {
                    if(filename.equals(savingFilename)) {
                        broadcastCancelled(filename);
                        savingFilename = "";
                        if(pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
                if(filename != null) {
                    if(filename.equals(savingFilename)) {
                        broadcastError();
                        savingFilename = "";
                        if(pendingFilename != null && pendingFilename.length() > 0) {
                            loadCache(pendingFilename);
                            pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles AudioCacheUpdater outcomes. The updater is started by FileDownloaderReceiver for
     * downloads that were tagged with a cache file other than the current one. The KEY extra is
     * the source URI and PATH is the downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before the bookkeeping.
                    // CanceledException is ignored because it only means the intent's owner has
                    // withdrawn it.
                    if(autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) try {
                            autoPlayIntent.send();
                        } catch(PendingIntent.CanceledException ignored) {
                        }
                    }
                    // Only a URI this service still counts as pending releases a download slot;
                    // otherwise the result is only re-broadcast. This keeps activeDownloads from
                    // being decremented twice for the same download.
                    if(isDownloadPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // With two downloads active, the first finish leaves 1 and the
                        // notification stays. The second reaches 0, which triggers saveIfChanged
                        // and stopForeground(true), removing the notification.
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isDownloadPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.KEY");
                if(key != null && key.length() > 0) {
                    if(isDownloadPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if(pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader outcomes. A plain load is accepted only for currentFilename. A
     * merge-and-delete load instead folds another file's map into the active map and discards that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.extra.MERGE_AND_DELETE", false);
                    // The loaded map must already be in cacheMaps under the file's name; if
                    // getCacheMap finds nothing, the broadcast is ignored.
                    if(mergeAndDelete) {
                        if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if(otherMap != null) {
                                // The callbacks are reattached so that the map, once it becomes
                                // active, reports deletions and status changes to this service.
                                otherMap.deleteCallback = deleteCallback;
                                otherMap.statusListener = mapStatusListener;
                                if(otherMap != cacheMap && cacheMap != null) {
                                    // The active map is passed to otherMap.merge only when they
                                    // differ. The loaded map then becomes active and is stored
                                    // under currentFilename, so a later save writes it to the
                                    // current file.
                                    otherMap.merge(cacheMap); // Merge
                                }
                                cacheMap = otherMap; // Switch
                                putCacheMap(currentFilename, cacheMap);
                                // Remove and mark
                                File loadedFile = AudioCacheService.this.getFileStreamPath(filename);
                                final String loadedPath = loadedFile.getAbsolutePath();
                                if(loadedFile.exists()) // start background thread to delete the file
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean deleted) {
                                        // The result is ignored
                                    }
                                }).execute(loadedPath);
                                // Marks the file as not found so that mergeCache will not request
                                // it again, and drops its old entry from cacheMaps.
                                markNotFound(AudioCacheService.this, filename);
                                if(cacheMaps != null) cacheMaps.remove(filename);
                                // Mark map as changed and send broadcast
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if(filename.equals(currentFilename)) {
                        // Display loaded cache
                        switchCache(filename, true);
                        if(filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.extra.MERGE_AND_DELETE", false);
                if(!mergeAndDelete) {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader broadcasts. "current" means the download was tagged with the current
     * cache filename. Downloads tagged with another file are handled only when their URI is also
     * ready in the active map; a cancel or error of one still pending here also ends its count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String affected = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUDIO_CACHE_FILENAME");
            // Example: with currentFilename "b.cache", a download tagged "a.cache" gives current
            // false. It then reaches the active map only if cacheMap.isReady(fromUri) holds for
            // its URI.
            boolean current = (affected != null && affected.equals(currentFilename));
            if("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Mark as downloading and remember the pending download
                String fromUri = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;
                if(!current && !cacheMap.isReady(fromUri)) return;
                String path = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // The URI is added to the pending set here as well, so that a finishing broadcast
                // for a download that was not tagged current can still release its slot.
                addPending(fromUri);
                broadcastDownloading(fromUri, path);
            }
            if("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Update the cache map, then hand the result to the updater if the download belongs to another cache file
                String fromUri = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;
                // For a download tagged with the current file, or one whose URI is ready in the
                // active map, the entry is pinned and marked DOWNLOADED.
                if(current || cacheMap.isReady(fromUri)) {
                    String path = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH");
                    cacheMap.setPinned(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY", false);
                    if(autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY_INTENT");
                        if(autoPlayIntent != null) try {
                            autoPlayIntent.send();
                        } catch(PendingIntent.CanceledException ignored) {
                        }
                    }
                    // shouldCount must be taken before the URI is removed from the pending set,
                    // because afterwards isDownloadPending would return false and the slot would
                    // never be released.
                    boolean shouldCount = (current || isDownloadPending(fromUri));
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(fromUri, path);
                    if(shouldCount) {
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // For a download tagged with another cache file, the result also goes to
                // AudioCacheUpdater so that file's map can record it. The original extras are
                // copied first, and the filename, key and path then override them.
                if(!current) {
                    String path = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH");
                    // The updater is started only when the tagged filename, the source URI and the
                    // target path are all non-empty.
                    if(affected == null || affected.isEmpty()) return;
                    if(fromUri == null || fromUri.isEmpty()) return;
                    if(path == null || path.isEmpty()) return;
                    Intent updaterIntent = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if(intent != null) updaterIntent.putExtras(intent.getExtras());
                    updaterIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUDIO_CACHE_FILENAME", affected);
                    updaterIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PATH", path);
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update progress in notification
                String fromUri = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;
                if(!current && !cacheMap.isReady(fromUri)) return;
                long readSoFar = intent.getLongExtra("com.elvoza.Mp3.Yuni.Shara.extra.PROGRESS_BYTES", 0);
                long contentLength = intent.getLongExtra("com.elvoza.Mp3.Yuni.Shara.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH");
                // Shows only the last path segment, e.g. "/x/audio/song.mp3" becomes "song.mp3".
                // It tries '/' first, then '\\', and uses the whole path when neither is present.
                String filename = "";
                if(path != null) {
                    int separator = path.lastIndexOf('/');
                    if(separator < 0) separator = path.lastIndexOf('\\');
                    filename = (separator >= 0) ? path.substring(separator + 1) : path;
                }
                // Both byte counts are cast to int for setProgress, so sizes above 2147483647
                // bytes do not fit. Example: 5000000 total with 1200000 read draws the bar about
                // 24 percent full.
                Notification progressNotification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int) contentLength, (int) readSoFar, false)
                        .build();
                // This uses the same notification id as startForeground in enqueueDownload, so
                // each progress update replaces the foreground notification instead of adding
                // another one.
                notificationManager.notify(R.id.audio_download_notification, progressNotification);
            } else if("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;
                // A download tagged with an earlier cache file still ends its count below.
                if(current || cacheMap.isReady(fromUri)) cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                // The count is released for a current download or for a still-pending URI, and
                // both tests run before the URI leaves the pending set.
                if(current || isDownloadPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI");
                if(fromUri == null || fromUri.length() <= 0) return;
                // A download tagged with an earlier cache file still ends its count below.
                if(!current && !cacheMap.isReady(fromUri) && !isDownloadPending(fromUri)) return;
                if(current || cacheMap.isReady(fromUri)) cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                // A downloader message is forwarded in the FILE extra of an ERROR broadcast.
                // Without a message, broadcastError sends an empty FILE instead.
                String errorMessage = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILE", errorMessage);
                    broadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if(current || isDownloadPending(fromUri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Set on every map created here and reattached to any map switched in. A successful deletion
     * by a map is broadcast as DELETED, and a failed one as ERROR with a formatted message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(final String uri, final String filePath, boolean deleted) {
            if(deleted) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * Java runs field initializers in textual order, so deleteCallback is already assigned when
     * this line runs. Moving this field above deleteCallback would pass null to the map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Each status change in the active map stamps lastChangeTime, so any change makes hasChanges
     * true. The change is then broadcast as STATUS_CHANGE and forwarded to statusListener.
     */
    private AudioCacheObserver.StatusChangeListener mapStatusListener = new AudioCacheObserver.StatusChangeListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(uri, status);
            if(statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Stores "notfound_" plus the filename as true in the private "AudioCacheService" preferences,
     * and mergeCache reads the same key. Null or empty names are ignored. apply() writes to disk
     * asynchronously. It is static so that receivers can pass the service context in explicitly.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // getExternalFilesDir can return null when shared storage is unavailable, and
        // CacheSettings.directory receives that value as it is.
        CacheSettings.directory = getExternalFilesDir("audio");
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, the channel must exist before a notification is posted to it.
        // Its id "audio_cache" matches getNotificationBuilder, and it is low importance with no
        // badge, lights, vibration or lock-screen display.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Init AudioCacheMap with callbacks
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is created and registered only if its field is null. onDestroy unregisters
        // it and nulls the field, so registrations stay paired.
        if(downloaderReceiver == null) {// Downloader
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if(saverReceiver == null) { // Saver
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // The tracking names start as empty strings so that the equals checks in the
                // receivers compare against a real value.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null) { // Loader
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) { // Updater
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }
    /**
     * Dispatches on the intent action, and unknown actions fall through. START_NOT_STICKY means
     * the system does not recreate the service after the process is killed unless more start
     * requests are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.START")) {
            // Nothing to do
        } else if(action.equals("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.SAVE_CACHE")) {
            // If the filename has not been provided, take the current one
            String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
            // Without braces, the inner if is the body of the outer one. A missing filename is
            // replaced by currentFilename when that exists; otherwise it stays empty and
            // startSaving ignores it.
            if(filename == null || filename.length() == 0)
            if(currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set and no change since the last save, nothing is written.
            if(!onlyIfChanged || hasChanges()) saveCache(filename);
        } else if(action.equals("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.LOAD_CACHE")) {
            // If the filename has not been provided, take the current one
            String filename = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME");
            // An empty or missing filename falls back to currentFilename. If both are empty,
            // loadCache does nothing.
            if((filename == null || filename.length() == 0)
            && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if(action.equals("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if(action.equals("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DOWNLOAD")) {
            // Download the file
            String fromUri = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY_INTENT");
            // The boolean result of enqueueDownload is not used by the start command.
            enqueueDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if(action.equals("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DELETE")) {
            // Delete
            String fromUri = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFilename, but only when it has changed. If no file is
     * selected yet, startSaving ignores the empty name.
     */
    private void saveIfChanged() {
        if(hasChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The parameter hides the cacheMap field. A save of the same name already in progress is not
     * restarted. A different name replaces savingFilename, so the earlier save's outcome broadcast
     * will then be ignored by the saver receiver.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0) {
            if(cacheMap != null) {
                if(!filename.equals(savingFilename)) {
                    Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                    // The map is published in cacheMaps before the saver starts, because the saver
                    // intent carries only the filename.
                    putCacheMap(filename, cacheMap);
                    saveIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME", filename);
                    savingFilename = filename;
                    ContextCompat.startForegroundService(this, saveIntent);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless a load of this name is already tracked, and reports back
     * through AudioCacheLoaderReceiver. If the name was the deferred pendingFilename, that field
     * is cleared so the saver receiver will not load it a second time.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if(!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);
                if(filename.equals(pendingFilename)) pendingFilename = "";
            }
        }

    }

    /**
     * Passing a null map removes the entry, and null or empty filenames are ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps != null) {
                if(cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map has been stored, or when no map exists
     * for the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null) ? cacheMaps.get(filename) : null;
    }
    /**
     * Asks the loader for the file in merge-and-delete mode, and the result comes back as LOADED
     * with MERGE_AND_DELETE. Files flagged by markNotFound and the current file are skipped.
     */
    public final void mergeCache(String filename) {
        if(filename.length() > 0) {
            boolean notFound = false;
            if(filename.length() > 0) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(settings != null) {
                    notFound = settings.getBoolean("notfound_" + filename, false);
                }
            }
            if(!notFound && !filename.equals(currentFilename)) {
                Intent mergeIntent = new Intent(this, AudioCacheLoader.class);
                mergeIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME", filename);
                mergeIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.MERGE_AND_DELETE", true);
                startService(mergeIntent);
            }
        }
    }
    /**
     * If no map is stored for the filename, an empty placeholder becomes active, is stored under
     * the name, and a load is requested. The LOADED broadcast then calls this again and finds the
     * stored map. Otherwise the stored map is reattached, optionally merged with the active map,
     * and made active.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap selected = getCacheMap(filename);
        if(selected == null) {
            // Create and load and notify
            selected = new AudioCacheMap(deleteCallback);
            selected.statusListener = mapStatusListener;
            cacheMap = selected;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else { // selected != null
                selected.deleteCallback = deleteCallback;
                selected.statusListener = mapStatusListener;
                if(merge && cacheMap != null && selected != cacheMap) {
                    selected.merge(cacheMap);
                }
                cacheMap = selected;
        }
        // currentFilename is set only at the end, after loadCache, so the loader's later LOADED
        // broadcast matches it.
        currentFilename = filename;
    }
    /**
     * Selecting the current file does nothing. A first selection merges the active map into the
     * chosen file's map, so entries made before any file was chosen carry over. Otherwise the old
     * file is stored and saved, then the new one is switched in without merging.
     */
    public final void selectFile(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFilename)) {
                    return;
                }
                if(currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Save the existing cache before switching to the new file
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            switchCache(filename, false);
        }
    }


    /**
     * Both timestamps start at zero, so this is false until the first change.
     */
    private boolean hasChanges() {
        return(lastChangeTime > lastSaveTime);
    }

    private void addPending(final String key) {
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * Returns false for a null key or when nothing is pending.
     */
    final boolean isDownloadPending(String key) {
        return(pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * A plain request: it does not overwrite an existing file and does not autoplay.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Built once and reused. Every caller sets its own content text before calling build(),
     * because the builder keeps whatever values were set last.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true if the URI is already pending, already cached with an existing file, or handed
     * to FileDownloader. It returns false when the URI is empty, there is no map, or caching is
     * unavailable. The counter is raised and the foreground notification started only for a
     * download handed to FileDownloader.
     */
    public final boolean enqueueDownload(final String fileUriString,
                                         boolean overwrite,
                                         boolean isAutoPlay,
                                         PendingIntent autoPlayIntent) {
        boolean queued = false;

        if(isDownloadPending(fileUriString)) {
            return true;
        }
        if(cacheMap != null && fileUriString != null && fileUriString.length() > 0) {
            // An entry whose file already exists is marked READY and reported as ALREADY_IN_CACHE
            // without downloading. With overwrite set, this check is skipped.
            if(!overwrite && cacheMap.hasEntry(fileUriString)) {
                final String fullpath = cacheMap.getFilePath(fileUriString);
                if(new File(fullpath).exists()) {
                    cacheMap.setStatus(fileUriString, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", fileUriString);
                    intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH", fullpath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (CacheSettings.isAvailable()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The counter rises before startForeground, and the FileDownloader receiver paths
                // lower it again as each download ends.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fileUriString, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                // The mkdirs result is ignored, since an existing directory is fine.
                dir.mkdirs();
                // The generated filename is stored before TO_PATH is built, because getFilePath
                // reads it back from the map.
                String filename = cacheMap.createFilename(fileUriString);
                cacheMap.setFilename(fileUriString, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", fileUriString);
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH", cacheMap.getFilePath(fileUriString));
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY", isAutoPlay);
                // Tags the download with the current file, so the receivers can later compute
                // whether it is current.
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY_INTENT", autoPlayIntent);
                // The downloader always gets false here, whatever the overwrite argument was. That
                // argument only affects the cache check above.
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.elvoza.Mp3.Yuni.Shara.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI is recorded as pending so that a repeat request returns true early and
                // the finishing broadcast releases this download's slot.
                addPending(fileUriString);
                queued = true;
            }
        }

        return queued;
    }

    /**
     * A cancel is sent only while the item is QUEUED or DOWNLOADING. The outcome arrives as a
     * FileDownloader CANCELLED broadcast, which FileDownloaderReceiver handles.
     */
    public final void cancelDownload(final String uriString) {
        if(cacheMap != null && uriString != null && uriString.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(uriString);
            if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", uriString);
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is available and the entry exists, even if no file is deleted.
     * The deletion itself runs in the background, and its result arrives by broadcast.
     */
    public final boolean deleteCached(final String fromUri) {
        if(cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if(CacheSettings.isAvailable()) {
                if(cacheMap.hasEntry(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if(path != null && path.length() > 0) {
                        if(new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public final void onResult(boolean deleted) {
                                    if(deleted) {
                                        cacheMap.setPinned(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setPinned(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, as after onDestroy.
     */
    public final CacheItem getCacheItem(String relativeUrl) {
        return (cacheMap != null) ? cacheMap.getItem(relativeUrl) : CacheItem.empty();
    }

    public final boolean isReady(String relativeUrl) {
        return (cacheMap != null) && cacheMap.isReady(relativeUrl);
    }

    public final boolean hasEntry(String relativeUrl) {
        return (cacheMap != null) && cacheMap.hasEntry(relativeUrl);
    }

    /**
     * These delegating setters do nothing while cacheMap is null.
     */
    public final void setPinned(String relativeUrl, boolean isPinned) {
        if(cacheMap != null) cacheMap.setPinned(relativeUrl, isPinned);
    }
    public final void setProgress2(String relativeUrl, int progress2) {
        if(cacheMap != null) cacheMap.setProgress2(relativeUrl, progress2);
    }
    public final void setResumePosition(String relativeUrl, int position) {
        if(cacheMap != null) cacheMap.setResumePosition(relativeUrl, position);
    }

    public final void setStatus(String relativeUrl, CacheItem.CacheState status) {
        if(cacheMap != null) cacheMap.setStatus(relativeUrl, status);
    }

    public final String getFilePath(String relativeUrl) {
        return (cacheMap != null) ? cacheMap.getFilePath(relativeUrl) : "";
    }

    /**
     * Receivers are unregistered before the final save so that no late helper broadcast can change
     * state during teardown. The map may remain in the static cacheMaps, so its callbacks are
     * detached to stop it calling into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if(cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return(new ServiceBinder<>(this));
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return(true);
    }

    /**
     * All of the following helpers send through LocalBroadcastManager, so they reach only
     * receivers in this app's process, and each carries CATEGORY_DEFAULT.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", fromUri);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", uri);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent as its enum name and the URI under FILE, so receivers must parse the name
     * back into a CacheState.
     */
    final void broadcastStatus(final String uri, final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.STATUS", status.name());
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", fromUri);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * A generic error carries an empty FILE extra and no message. broadcastErrorMessage adds both
     * the URI and the message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(final String uri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elvoza.Mp3.Yuni.Shara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

}
