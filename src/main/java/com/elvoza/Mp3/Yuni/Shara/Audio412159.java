package com.elvoza.Mp3.Yuni.Shara;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for every control button and as the adapter's selection and
 * context-menu callback, which is why refreshAdapter passes this activity to the PlaylistAdapter
 * constructor three times.
 */
public class Audio412159 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnItemSelectedListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * Request code for the system write-settings screen; it comes back through onActivityResult,
     * while the three sound codes below go to the runtime permission request and come back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The sound request codes are also stored in pendingRequestCode while a permission flow is
     * under way, and are mapped to RingtoneManager types in ensureStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live in a separate id
     * space from the request codes above, so equal numbers in the two sets do not interact.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One checker is shared by every instance of this activity; isParentReachable queries it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker sharedActivityHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under StatusText so a recreated screen shows
     * the same title, and several branches compare it with the no_track string to decide whether
     * to replace or blank the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; because binding is
     * asynchronous, most methods check it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds the cache connection only while it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new task is started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when DIALOG_TRACK_INFO is first created and refilled by onPrepareDialog on
     * every showing; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset restored into the info dialog's ScrollView; every new load of track info
     * resets it to 0 so new text shows from the top.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog; each is written to the instance state and read back in
     * onCreate, so an open dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is busy, is saved
     * as a parcelable, and a restored non-null value tells onCreate that a fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and is cleared whenever a fetch finishes or fails.
     */
    LoadTask activeTask;
    /**
     * lastBadUri is saved and restored with the instance state. A live-stream uri equal to it
     * skips the metadata fetch in onPrepareDialog.
     */
    volatile String lastBadUri;
    /**
     * True when the track resources describe a playlist that the playlist manager must expand; it
     * selects the load, expand and save path over the inline build, and it survives recreation
     * through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist; onServiceConnected and
     * refreshAdapter consume it and clear it.
     */
    private boolean startFromBeginning;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose action view serves as the spinner; it is null when the menu has no
     * refresh item or has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the menu existed, so onCreateOptionsMenu can start
     * the spinner once the refresh item is available; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists and
     * false for the inline single-play build.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is up; the dialog's OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It can be replaced by the service's instance in onServiceConnected or
     * by the manager's instance in PlaylistManagerReceiver, so a reference held elsewhere can
     * point to a replaced copy.
     */
    private Playlist playlist;
    private AudioCacheObserver cacheObserver;
    /**
     * seekBar and trackTitleView are nulled in onStop and looked up again by updatePlayerUi and
     * setTrackTitle; the other views are looked up once on first use and then kept.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Resource id of the app label used as the fallback share text; it stays -1 until onCreate
     * resolves it.
     */
    int shareSourceId = -1;

    /**
     * The sound action and track index waiting on a permission grant. Both return to -1 whenever
     * the flow ends, whether by grant, refusal or dismissing a dialog, so a value other than -1
     * means a flow is still open.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * A single Toast reused by showToast, which changes its text and shows it again instead of
     * creating a new Toast for each message.
     */
    private Toast toast = null;
    /**
     * The defaults hold until applyThemeColors runs at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBinding marks a bindService call whose connection has not yet arrived. Together with
     * serviceBound it keeps onStart from binding twice and lets onStop unbind a bind that is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each switch gates both adding its context-menu entry and acting on that entry when it is
     * selected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: the blinker runnable shows the current-time view when this is true and hides it
     * when false, then flips it, so two ticks make one on-off cycle.
     */
    private boolean progressToggle = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 when there is none. Whichever of
     * onServiceConnected or refreshAdapter first sees both a playlist and a service plays it and
     * resets it to -1, so it plays once.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the service, then updates the controls at once so they reflect what the service
        // is already doing before any playlist handover.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio412159.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
            Audio412159.this.serviceBound = true;
            Audio412159.this.updatePlayerUi();

            // Restart the blinker if a track is cued/paused.
            if (Audio412159.this.audioService != null &&
                Audio412159.this.isPlayingCurrentPlaylist() &&
                Audio412159.this.audioService.getState() == AudioService.State.Paused) {
                if (Audio412159.this.blinkController != null) {
                    Audio412159.this.blinkController.start();
                }
            }

            // Hook up with the existing service player playlist,
            // or install ours if none found.
            // Nothing is installed or auto-played until both a playlist and a service exist. If
            // the playlist arrives later, refreshAdapter does the auto-play instead.
            if (Audio412159.this.playlist != null && Audio412159.this.audioService != null) {
                // Check the service player
                // for an existing playlist.
                Playlist servicePlaylist = Audio412159.this.audioService.getPlaylist();
                // A service playlist that is null or has no tracks counts as none: ours is
                // installed with start position 0 and resuming turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service player has no playlist, so
                    // install ours.
                    Audio412159.this.audioService.setPlaylist(Audio412159.this.playlist);
                    Audio412159.this.audioService.startPosition = 0;
                    Audio412159.this.audioService.setResuming(false);
                } else {
                    // The same id means the service already holds this playlist, so adopting the
                    // service's instance lets both sides share one current index and player state.
                    // A service playlist with a different id is left untouched, so playback
                    // started from elsewhere continues.
                    if (Audio412159.this.playlist.hasSameId(servicePlaylist)) {
                        // Swap in the playlist being used by the service player.
                        Audio412159.this.playlist = servicePlaylist;
                        Audio412159.this.audioService.startPosition = 0;
                        Audio412159.this.audioService.setResuming(false);

                        // Force refresh playlist adapter just in case it wasn't already done.
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio412159.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Look for an auto-play track index from the intent to
                // kick off playback of the selected track, else start
                // from the beginning if requested.
                if (Audio412159.this.autoPlayTrack >= 0) {
                    // Example: the intent carried AutoPlayTrack 3, so track 3 starts here and the
                    // index drops to -1, which keeps refreshAdapter from starting it a second
                    // time.
                    Audio412159.this.playTrack(Audio412159.this.autoPlayTrack);
                    Audio412159.this.autoPlayTrack = -1;
                    Audio412159.this.startFromBeginning = false;
                } else if (Audio412159.this.startFromBeginning) {
                    Audio412159.this.playTrack(0);
                    Audio412159.this.startFromBeginning = false;
                }
            }

            // The icons are refreshed on every connection, even when no playlist was installed,
            // using the modes read from preferences.
            Audio412159.this.updateShuffleIcon(Audio412159.this.getShuffleMode());
            Audio412159.this.updateRepeatIcon(Audio412159.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio412159.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service, then calls selectFile, then mergeCache, then starts the sync
        // task, so the task runs only after both calls on the service have returned.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio412159.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
            Audio412159.this.cacheServiceBound = true;

            Audio412159.this.audioCacheService.selectFile("audio_cache.dat");

            Audio412159.this.audioCacheService.mergeCache("Audio412159_cache.dat");

            // A fresh task for each connection. The task reads the playlist and both services
            // through the activity field set on the next line, so that field must be set before
            // execute.
            Audio412159.this.cacheSyncTask = new CacheSyncTask();
            Audio412159.this.cacheSyncTask.activity = Audio412159.this;
            Audio412159.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheObserver is dropped with the connection.
            Audio412159.this.cacheServiceBound = false;
            Audio412159.this.cacheObserver = null;
        }
    };

    /**
     * Blinks the current-time text while playback is paused: each tick toggles the view's
     * visibility. stopTitleBlink stops it and forces the view visible, so the time never stays
     * hidden after a pause ends.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio412159.this.timeCurrentView != null) {
                if (Audio412159.this.progressToggle) {
                    Audio412159.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio412159.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio412159.this.progressToggle = !Audio412159.this.progressToggle;
            }
        }
    });
    /**
     * Refreshes the seek bar and the current time once a second while playing. It posts itself
     * again on the seek bar only while the service reports isPlaying, so a pause or stop ends the
     * loop; a position of -1 shows the time as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio412159.this.audioService != null) {
                if (Audio412159.this.seekBar != null) {
                    int currentTime = Audio412159.this.audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        Audio412159.this.seekBar.setProgress(currentTime);
                        Audio412159.this.setCurrentTimeText(TimeFormat.format(currentTime));
                    } else {
                        Audio412159.this.seekBar.setProgress(currentTime);
                        Audio412159.this.setCurrentTimeText("0:00");
                    }
                    if (Audio412159.this.audioService.isPlaying()) {
                        Audio412159.this.seekBar.postDelayed(Audio412159.this.progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return Audio412159.sharedActivityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names treated as parent activities, read from a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed labels handed to the base class for analytics reporting; the title string below
        // comes from the same resource used for the toolbar title.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio412159_activity_title);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views and controls, restores saved state, reads the auto-play index from a fresh
     * intent, and then either asks the playlist manager for the playlist or builds a single-play
     * playlist inline. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Fetched first because onStart registers all three receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio412159_activity_title);

        // The controls are inflated from a ViewStub; when the stub is absent, the button lookups
        // below find nothing and each listener assignment is skipped.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id from music_controls.
            // onToolbarSwatchReady finds it by R.id.music_controls as a LinearLayout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set; updatePlayButtons repeats the same lazy
        // lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        // Every control shares this activity as its click listener; onClick tells them apart by
        // view id.
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: this line and several later methods use it
        // without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Guarded so that a value already set is kept.
        if (this.shareSourceId == -1) {
            this.shareSourceId = AppLabelUtils.getLabelResId(this);
        }

        // Becomes true when a track-info fetch was under way before recreation; it then makes the
        // playlist load request go out with a max age of 0 instead of one day.
        boolean startProgressBlinker = false;

        // Recover state if necessary.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key string is used as it stands; onSaveInstanceState writes the same key.
            this.lastBadUri = bundle.getString("LastBad7Html");
            this.gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                startProgressBlinker = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Restoring the title at once keeps the last status visible before the service
            // reconnects and updatePlayerUi runs.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // Intent control; a recreated screen has applied the intent already.
        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every onCreate, so only autoPlayTrack can start playback from the intent.
        this.startFromBeginning = false;

        // When the playlist manager is already loading or expanding, no new request is sent; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio412159_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                                                            R.array.Audio412159_track_types,
                                                            R.array.Audio412159_track_files);
            if (this.playlistExpandable) {
                // Build playlist from expanding a multi-play list file.
                this.needRefreshAction = true;
                // Example: a fresh start with no dialog state sends a max age of
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms; with the info dialog showing or
                // a fetch pending it sends 0.
                loadPlaylist((!this.showingTrackInfo && !startProgressBlinker) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build single-play playlist.
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same id string is set in expandPlaylist, so the inline and expanded
                // playlists both carry the id that hasSameId compares against the service's
                // playlist.
                builder.id = "Audio412159/playlist_849382_245788_412159";
                // The four array resources passed here are the same four that expandPlaylist sends
                // to the playlist manager.
                Playlist.Builder trackBuilder = builder.addTracks(this,
                                                                  R.array.Audio412159_track_files,
                                                                  R.array.Audio412159_track_titles,
                                                                  R.array.Audio412159_track_descriptions,
                                                                  R.array.Audio412159_track_types);
                trackBuilder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences, so a new playlist starts in
                // the user's last modes.
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();

                // Load the adapter.
                this.refreshAdapter();
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction come from the bundle;
            // only a fresh start recomputes them, and both get the same isExpandable result.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                                                                                         R.array.Audio412159_track_types,
                                                                                         R.array.Audio412159_track_files);
            }

            // Show the refresh spinner while the playlist manager is busy.
            if (Audio412159_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.addContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 resolves the colors from the toolbar theme; onToolbarSwatchReady later calls this
        // again with the swatch's highlight color.
        this.applyThemeColors(-1);
    }

    /**
     * color is the color to apply, with -1 meaning "resolve from the toolbar theme". As an ARGB
     * int, -1 is opaque white (0xFFFFFFFF), so that color cannot be passed explicitly. The accent
     * defaults to the primary color when the theme has no secondary color.
     */
    private void applyThemeColors(int color) {
        // Tint the player controls with the toolbar theme colors.
        if (color == -1) {
            // A resource id of 0 means the theme attribute is absent, and primaryColor keeps its
            // previous value.
            int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resourceId));
            }
        } else {
            this.primaryColor = color;
        }

        // The accent starts equal to the primary, so without a toolbar theme both tints are the
        // same.
        this.accentColor = this.primaryColor;

        int resourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resourceId), this.primaryColor);
        }
        // Play, pause, previous, next and the texts take the primary color; shuffle and repeat
        // take the accent, which matches the off-state tint that updateShuffleIcon and
        // updateRepeatIcon use.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the control background as it is; the highlight color is passed on in
     * every case, and -1 there again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int highlightColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            // The cast relies on the stub's inflated root being a LinearLayout that keeps the
            // music_controls id, as onCreate arranges.
            LinearLayout musicControlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(highlightColor);
    }

    /**
     * Returns "audio_event": the word lower-cased to "audio" followed by "_event".
     */
    private static String buildEventName() {
        return new StringBuilder().append("Audio".toLowerCase()).append("_event").toString();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reads the player type, binds the player and cache services unless already bound or binding,
     * registers the three receivers, and refreshes the controls; onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to the service.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE 0
            // travel with the bind intent.
            Intent startIntent = new Intent("com.elvoza.Mp3.Yuni.Shara.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYER_TYPE", 0);
            bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value becomes the flag directly, so a failed bind leaves it false
        // and onStop does not unbind.
        if (!this.cacheServiceBound) {
            this.cacheServiceBound = bindService(new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.START", null,
                    this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast listener.
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track and error broadcasts all go to one
            // receiver, which ignores them unless the service is playing this screen's playlist.
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.broadcast.STATE_CHANGED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receivers are created anew on each onStart because onStop unregisters them and sets
            // them to null.
            audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // Set up broadcast listener.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The playlist manager's results: loaded, not loaded, saved, expanded and error, all
            // for this activity's action prefix.
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; in that case the idle no-track state shows until
        // onServiceConnected calls this again.
        this.updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When restarting this activity, load or update the local expanded playlist.
        if (this.playlistExpandable) {
            AdManager.refresh();

            // EXPANDED sends a new expansion from the resources; SAVED reloads the saved file with
            // a one-day max age; any other state sends nothing.
            PlaylistState state = Audio412159_PlaylistManager.getStatus(this);
            if (state == PlaylistState.EXPANDED) {
                this.expandPlaylist();
            } else if (state == PlaylistState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback cursor are written on every pause, before the screen may be
        // stopped or destroyed.
        this.savePlaybackState();
        this.activityRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.addContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // For multi-play model, save the playlist unless the playlist manager is saving it.
        if (this.playlistExpandable && !Audio412159_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, and its loop checks
        // isCancelled on each item.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind still waiting for onServiceConnected is released too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        // Each unregister pairs with a registration in onStart; nulling the receiver lets the next
        // onStart register a fresh one.
        if (audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Nulling these makes the next updatePlayerUi and setTrackTitle look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and also clears startProgressWhenReady, so a rebuilt menu does not
        // restart it.
        this.stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A metadata task still running is cancelled and dropped, along with the fetch item and
        // the service reference.
        if (this.activeTask != null) {
            this.activeTask.cancel(true);
            this.activeTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a retention for a configuration change; onPause clears it again.
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written only when non-null; a missing key reads back as null in onCreate, which means no
        // fetch was pending.
        if (this.gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view; when the dialog is not showing, the
        // key is left out and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends an EXPAND request to the playlist manager with a template playlist carrying the id and
     * current modes, the four track array resource ids and the playlist file name;
     * SAVE_AFTER_EXPANDING asks the manager to write the result. The outcome comes back as
     * PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio412159_PlaylistManager.class);

        // Set the playlist template for the playlist manager to expand.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio412159/playlist_849382_245788_412159";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        // The template goes through the manager's static setter rather than the intent, so it must
        // be set before startService.
        Audio412159_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio412159_track_files);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio412159_track_titles);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio412159_track_descriptions);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio412159_track_types);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", "Audio412159_playlist.json");
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it, or until onStop.
        this.startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position, and then carries out
     * any pending auto-play once a service is bound. It runs after the inline build in onCreate
     * and after each load or expansion.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls only swap its playlist, so the existing
        // adapter and its views are reused.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio412159));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // listIndex is written by savePlaybackState; when no value is stored, the list scrolls to
        // 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int topIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(topIndex);
            }
        }

        // Auto-play needs both a playlist and a service; if either is missing, onServiceConnected
        // takes care of it later.
        if (this.playlist == null) {
            return;
        }
        if (this.audioService == null) {
            return;
        }

        // A stopped service always takes the requested track; a paused one takes it only when it
        // was paused on a different playlist, so a paused track of this playlist is not restarted.
        // autoPlayTrack is cleared in every case.
        if (this.autoPlayTrack >= 0) {
            boolean isSamePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
            if (this.audioService.isStopped() ||
                (this.audioService.isPaused() && !isSamePlaylist)) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.startFromBeginning) {
            boolean isSamePlaylist = this.playlist.hasSameId(this.audioService.getPlaylist());
            if (this.audioService.isStopped() ||
                (this.audioService.isPaused() && !isSamePlaylist)) {
                this.playTrack(0);
            }
        } else {
            // With nothing pending, the method returns here and leaves startFromBeginning as it
            // is.
            return;
        }
        this.startFromBeginning = false;
    }

    /**
     * Negative indexes from the adapter are ignored; any other index goes to playTrack.
     */
    @Override
    public final void onItemSelected(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrack(trackIndex);
        Audio412159.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor; then, if the adapter has an item at that index and a service
     * exists, hands the playlist to the service with a fresh start and sends a play intent
     * carrying the index.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // Change the playlist current track cursor position.
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            // Hand our playlist to the service player.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setResuming(false);
            // The play action comes from the service instance, and the intent targets that
            // service's class.
            Intent playIntent = new Intent(this.audioService.getPlayAction(),
                                           null,
                                           this,
                                           this.audioService.getClass());
            playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);

            // Nulling the title view makes setTrackTitle look it up again on the next update.
            this.trackTitleView = null;

            // If the service is not bound, binding with the play intent leads to
            // onServiceConnected, which refreshes the controls; otherwise they are refreshed here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }
    }

    private SharedPreferences getActivityPreferences() {
        // Activity preferences for activity-specific state such as
        // shuffle and repeat indicator settings.
        return this.getSharedPreferences("com.elvoza.Mp3.Yuni.Shara.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pushes the mode to the service and to the local playlist, updates the icon, and saves the
     * mode under REPEAT_MODE by enum name. The message shows only when it is non-empty, and the
     * menu passes null, so menu changes show no toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String messageText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        // Show the updated status to the user.
        this.updateRepeatIcon(repeatMode);

        // Save it to preferences
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning, so getRepeatMode reads the new
                // value right after.
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            this.showToast(messageText);
        }
    }

    /**
     * Sets the mode on both the local playlist and the service's playlist. When shuffle is turned
     * on, the service playlist is shuffled again only if hasSameOrder reports that it differs from
     * the local list, so one instance shared by both is shuffled once.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String messageText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);

        // Save it to preferences
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (messageText != null && messageText.length() > 0) {
            this.showToast(messageText);
        }
    }

    /**
     * Maps the saved name back with valueOf, using OFF when nothing is saved. valueOf never
     * returns null, so the playlist and service fallbacks below run only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE; the
     * fallbacks again apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex for refreshAdapter to scroll back to, plus
     * the playlist's player-state name and current index. NO_POSITION, which occurs when no row is
     * fully visible, is stored as 0; nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int topIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION) {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is pinned as an action (SHOW_AS_ACTION_ALWAYS). The refresh item is kept only
     * for expandable playlists, so the spinner has an item to attach to.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner start requested before the menu existed is carried out now that the
            // refresh item is available.
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is prepared; any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSub = shuffleModeItem.getSubMenu();
            if (shuffleSub != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleItem = shuffleSub.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleItem = shuffleSub.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSub = repeatModeItem.getSubMenu();
            if (repeatSub != null) {
                // OFF and any other repeat mode not listed below both check repeat_mode_off.
                int id2set = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK: {
                        id2set = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id2set = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        id2set = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = repeatSub.findItem(id2set);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When this stays false the base class also handles the item; the two shuffle cases never
        // set it, so shuffle items always reach the base class too.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll state is saved before re-expanding, so the list returns to the same
                // position when refreshAdapter runs on PLAYLIST_EXPANDED.
                this.savePlaybackState();
                this.expandPlaylist();

                Audio412159.buildEventName();
                this.getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            // The share text tries, in order: the service's now-playing text (unless it is the
            // no_track text), plus the item uri when isRemote is set; the list's current
            // item; and finally the app label.
            case R.id.share: {
                String listeningTo = "";
                String trackName;
                // Example: now-playing text "Song A" on a remote item gives the listening_to text
                // for "Song A", then a space and the item's uri; text equal to no_track adds only
                // the uri.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, trackName);
                    }
                    AudioItem trackItem = this.audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + trackItem.uri;
                    }
                } else {
                    // Attempt to use track selected in the list.
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        listeningTo = this.describeTrack(this.playlist.getCurrentItem());
                    }
                }
                if (listeningTo.length() == 0) {
                    listeningTo = this.getString(R.string.listening_to, AppLabelUtils.getLabel(this, this.shareSourceId));
                }
                // The text goes out as a plain-text ACTION_SEND to whichever app the system
                // resolves.
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                this.startActivity(sendIntent);

                processed = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a message and changes nothing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                                                 null,
                                                 this,
                                                 this.audioService.getClass()));
                }
                processed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The repeat items act only when a playlist exists; otherwise processed stays false
            // and the base class handles them.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * True when a service is bound and its playlist has this screen's id. Previous, next, seeking
     * and play-button state depend on it, and every service broadcast is ignored while it is
     * false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameId(this.audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the track index, which
     * onContextItemSelected reads back. Track info is offered only when the index has an item.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int index) {
        // Show a context menu appropriate for the track item touched and held.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 is track info; the item id carries the index for every group added here.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1 to 4 map to ringtone, notification sound, alarm sound and share in
            // onContextItemSelected. The ringtone entry is offered only where hasTelephony holds,
            // and setRingtone checks the same again.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id selects the action; every handled group
     * returns true and unknown groups go to the base class. Groups 11 to 19 are handled here as
     * well as the five that populateContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        // An id of -1 skips all handling and goes straight to the base class.
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Each sound action first needs write-settings access. With it, the
                    // storage-permission step runs; without it, the user is sent to the system
                    // settings screen, and its result resumes the chain in onActivityResult.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(REQUEST_SET_RINGTONE, index);
                            break;
                        }
                        this.ensureWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                            break;
                        }
                        this.ensureWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmSoundEnabled) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(REQUEST_SET_ALARM_SOUND, index);
                            break;
                        }
                        this.ensureWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, index);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(index);
                            if (item != null) {
                                String listeningTo = this.describeTrack(item);
                                if (listeningTo.length() == 0) {
                                    listeningTo = this.getString(R.string.listening_to, AppLabelUtils.getLabel(this, this.shareSourceId));
                                }
                                sendIntent = new Intent("android.intent.action.SEND");
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra("android.intent.extra.TEXT", listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    break;
                }
                // Cancels the item's download; needs a connected cache service and does nothing
                // otherwise.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Downloads only downloadable items that are not live streams; without a connected
                // cache service, the request goes out as a DOWNLOAD intent with autoplay off.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   this.getApplicationContext(),
                                                                   AudioCacheService.class);
                                downloadIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy directly through the cache service, or with a DELETE
                // intent when the service is not connected.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DELETE",
                                                                   null,
                                                                   this.getApplicationContext(),
                                                                   AudioCacheService.class);
                                deleteIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Download then play: a PendingIntent that plays this index is built, carrying the
                // playlist id, the manager's action prefix, the title and a second PendingIntent
                // that loads the saved playlist file, and is handed to the cache service with the
                // uri or sent in a DOWNLOAD intent with autoplay on.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // separate requests do not match and replace one another.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String nowPlayingTitle = item.title;
                            Intent playIntent = new Intent("com.elvoza.Mp3.Yuni.Shara.audio.action.PLAY",
                                                           null,
                                                           this,
                                                           AudioService.class);
                            playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYLIST_MANAGER_PREFIX", Audio412159_PlaylistManager.getActionPrefix());
                            if (nowPlayingTitle != null && !nowPlayingTitle.isEmpty()) {
                                playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TITLE", nowPlayingTitle);
                            }
                            Intent loadIntent = Audio412159_PlaylistManager.createLoadIntent(this, "Audio412159_playlist.json");
                            playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (pendingPlayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent startDownloadIntent = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DOWNLOAD",
                                                                                null,
                                                                                this.getApplicationContext(),
                                                                                AudioCacheService.class);
                                    startDownloadIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", item.uri);
                                    startDownloadIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY", true);
                                    startDownloadIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    this.startService(startDownloadIntent);
                                }

                                Audio412159.buildEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track and record the same analytics calls.
                case 14: {
                    // Play the item selected from the context menu.
                    this.playTrack(index);
                    Audio412159.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    // Play the item selected from the context menu.
                    this.playTrack(index);
                    Audio412159.buildEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the index is the current track of this playlist in
                // the service.
                case 16: {
                    if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.hasSameId(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResuming(false);
                        this.startService(new Intent(this.audioService.getPauseAction(),
                                                     null,
                                                     this,
                                                     this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.hasSameId(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setResuming(false);
                        this.startService(new Intent(this.audioService.getStopAction(),
                                                     null,
                                                     this,
                                                     this.audioService.getClass()));
                    }
                    break;
                }
                // Resets the saved resume position to 0. For the current track it also seeks the
                // service to 0; for other tracks only the cache service's record changes, and
                // without a cache service nothing happens to them. The rows are redrawn only when
                // something was reset.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean positionReset = false;
                        if (this.playlist.hasSameId(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setResuming(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setResumePosition(this.playlist.getTrackKey(index), 0);
                            }
                            positionReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setResumePosition(this.playlist.getTrackKey(index), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            // The getting-info dialog fetches stream or file metadata.
                            this.gettingTrackInfoItem = item;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Records the pending action, then either requests storage permission, showing an explanation
     * dialog first when the platform suggests one, or, if permission is already granted, sets the
     * sound at once and clears the pending state. A grant comes back through
     * onRequestPermissionsResult with the same request code.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        // WRITE_EXTERNAL_STORAGE permission is needed to set ringtone
        // and notification sound.
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                                       new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pending code is passed as the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio412159.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio412159.this.pendingRequestCode);
                                break;
                            }
                            // Cancel and any other button clear the pending action, and no sound
                            // is set.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio412159.this.pendingRequestCode = -1;
                                Audio412159.this.pendingItemId = -1;
                                break;
                            }
                            default: {
                                Audio412159.this.pendingRequestCode = -1;
                                Audio412159.this.pendingItemId = -1;
                            }
                        }
                    }
                },
                                       new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio412159.this.pendingRequestCode = -1;
                        Audio412159.this.pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                  requestCode);
            }
        } else {
            // Request codes other than the three sound codes set nothing, but the pending state is
            // still cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE: {
                    this.setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND: {
                    this.setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND: {
                    this.setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                }
            }
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing with back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Only the first result is checked because each request asks for one permission. The pending
     * state is cleared afterwards whether or not the grant came, and unknown codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Always shows the explanation dialog first. OK opens the system write-settings screen for
     * this package, and its result returns to onActivityResult as REQUEST_WRITE_SETTINGS with the
     * pending action still recorded.
     */
    private void ensureWriteSettingsPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                              new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.elvoza.Mp3.Yuni.Shara"));
                        Audio412159.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio412159.this.pendingRequestCode = -1;
                        Audio412159.this.pendingItemId = -1;
                        break;
                    }
                    default: {
                        Audio412159.this.pendingRequestCode = -1;
                        Audio412159.this.pendingItemId = -1;
                    }
                }
            }
        },
                              new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio412159.this.pendingRequestCode = -1;
                Audio412159.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Before API 23 the permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, builds
     * the info text and opens the info dialog. With metadata, the stream title goes below the item
     * title after a blank line and the status section lists online state, listeners and bitrate;
     * without it, only the title and description are set.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.activeTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio412159.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The comparison with TrackMetadata.empty() is by reference. Example: item
                    // title "Station" and stream title "Now" give "Station", two line separators,
                    // then "Now".
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (trackMetadata.getTitle().length() > 0) {
                            Audio412159.this.trackInfoTitle = audioItem.title + newline + newline + trackMetadata.getTitle();
                        } else {
                            Audio412159.this.trackInfoTitle = audioItem.title;
                        }
                        // online == 0 shows the offline text; any other value shows online. The
                        // listener counts and bitrate each go on their own line.
                        Audio412159.this.trackInfoShoutcast = new StringBuilder()
                            .append(Audio412159.this.getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline).append(Audio412159.this.getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(newline).append(Audio412159.this.getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(newline).append(Audio412159.this.getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(newline).append(Audio412159.this.getString(R.string.metadata_bitrate, trackMetadata.bitrate)).toString();
                    } else {
                        Audio412159.this.trackInfoTitle = audioItem.title;
                        Audio412159.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for stream info.
                    Audio412159.this.trackInfoArtist = "";
                    Audio412159.this.trackInfoAlbum = "";
                    Audio412159.this.trackInfoYear = "";
                    Audio412159.this.trackInfoDescription = audioItem.description;
                    Audio412159.this.trackInfoScrollY = 0;
                    Audio412159.this.showingTrackInfo = true;
                    Audio412159.this.showDialog(DIALOG_TRACK_INFO);
                    Audio412159.this.hasNewBadUri(audioItem.uri);
                }
            });
        }
    }

    // The companion classes Audio412159_MetadataListener, _TrackInfoListener, _ShowItemInfo and
    // _ShowNoTrackInfo reach the track information through these.

    static void onTrackInfoLoaded(Audio412159 activity, AudioItem item, TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    /**
     * The load has finished, so its task and item are dropped, as showTrackInfo drops them.
     */
    static void clearTrackInfo(Audio412159 activity) {
        activity.activeTask = null;
        activity.gettingTrackInfoItem = null;
    }

    /**
     * The info dialog's views show the new information from its top; onPrepareDialog fills them.
     */
    static void updateTrackInfoViews(Audio412159 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Rebuilds the options menu, so onCreateOptionsMenu and onPrepareOptionsMenu run again.
     */
    static void refreshMenuState(Audio412159 activity) {
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * True only for a non-null uri that differs from lastBadUri.
     */
    private boolean hasNewBadUri(String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * Builds each dialog once; showDialog reuses it and calls onPrepareDialog on every showing,
     * and removeDialog forces the next showDialog to build it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int id) {
                            Audio412159.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            Audio412159.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress dialog; cancelling it cancels the active task and clears
                // the fetch state.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio412159.this.activeTask != null) {
                            Audio412159.this.activeTask.cancel(true);
                            Audio412159.this.activeTask = null;
                            Audio412159.this.gettingTrackInfoItem = null;
                            Audio412159.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the saved strings and hides heading, divider
     * and text when a string is null or empty. For the progress dialog, starts the fetch for
     * gettingTrackInfoItem: live streams through MetadataFetchTask, asset items through
     * AudioFileTask and all other items through RemoteFileTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Every section follows the same pattern: heading, line and text are shown
                // together or hidden together.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the text has been laid out,
                        // restoring the offset saved before recreation.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio412159.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live-stream uri equal to lastBadUri skips the network fetch. The info
                    // dialog then opens with TrackMetadata.empty(), showing only the item's title
                    // and description.
                    if (this.hasNewBadUri(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio412159_MetadataListener(this, item));
                        this.activeTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    // Shared by both file tasks: success copies the tags into the info fields and
                    // swaps the progress dialog for the info dialog; failure only closes the
                    // progress dialog. Both clear the task and the item.
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
                        public final void onTrackInfo(final TrackInfo fileMetadata) {
                            Audio412159.this.trackInfoTitle = fileMetadata.title;
                            Audio412159.this.trackInfoArtist = fileMetadata.artist;
                            Audio412159.this.trackInfoAlbum = fileMetadata.album;
                            Audio412159.this.trackInfoYear = fileMetadata.year;
                            Audio412159.this.trackInfoShoutcast = "";
                            Audio412159.this.trackInfoDescription = item.description;
                            Audio412159.this.trackInfoScrollY = 0;
                            Audio412159.this.showingTrackInfo = true;
                            Audio412159.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Audio412159.this.showDialog(DIALOG_TRACK_INFO);
                            Audio412159.this.activeTask = null;
                            Audio412159.this.gettingTrackInfoItem = null;
                        }

                        public final void onFailed() {
                            Audio412159.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Audio412159.this.activeTask = null;
                            Audio412159.this.gettingTrackInfoItem = null;
                        }
                    };
                    // Asset items are read through an AssetFileDescriptor. Other items hand the
                    // uri string to RemoteFileTask.
                    if (item.isAsset()) {
                        AudioFileTask fileTask = new AudioFileTask(trackInfoCallback);
                        this.activeTask = fileTask;
                        try {
                            String filePath = item.uri;
                            // Example: folder "audio" and uri "a.mp3" open the asset
                            // "audio/a.mp3"; a null or empty folder uses the uri as given.
                            boolean hasFolder = this.playlist.folder != null && !"".equals(this.playlist.folder);
                            if (hasFolder) {
                                filePath = this.playlist.folder + "/" + filePath;
                            }
                            // openFd throws IOException for a missing asset or one stored
                            // compressed; the catch clears the fetch state and posts the no-info
                            // handler.
                            AssetFileDescriptor fd = this.getAssets().openFd(filePath);
                            fileTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.activeTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio412159_ShowNoTrackInfo(this));
                            }
                        }
                    } else {
                        RemoteFileTask remoteTask = new RemoteFileTask(trackInfoCallback);
                        this.activeTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Audio412159_ShowNoTrackInfo(this));
            }
        }
    }

    /**
     * Back from the system write-settings screen: if access is now granted and an action is
     * pending, the storage step continues; otherwise the pending action is dropped. resultCode is
     * not consulted, and access is checked again with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing manager
     * counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a ringtone has telephony; the first
     * failure shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setRingtone(int itemId, int type) {
        // The literal is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(itemId) ?
                    this.playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       this.getString(R.string.unable_to_set_live_stream,
                                                      this.getRingtoneTypeName(type)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones are not set on devices without telephony.
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           this.getString(R.string.unable_to_set_no_external_storage,
                                          this.getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value; every
     * caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds the share text: the title, plus a parenthesized list of whichever of artist, album
     * and year are present, then the uri for remote items; with no title, the uri alone. Example:
     * title "Song", artist "Band" and album "Live" give "Song (Band, Live)". The result always
     * goes through the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String titlePlus = "";
        if (item != null &&
            item.title != null &&
            item.title.length() > 0) {
            titlePlus = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasArtist || hasAlbum || hasYear) {
                titlePlus = titlePlus + " (";
                if (hasArtist) {
                    titlePlus = titlePlus + artist;
                    if (hasAlbum) {
                        titlePlus = titlePlus + ", " + album;
                    }
                    if (hasYear) {
                        titlePlus = titlePlus + ", " + year;
                    }
                } else if (hasAlbum) {
                    titlePlus = titlePlus + album;
                    if (hasYear) {
                        titlePlus = titlePlus + ", " + year;
                    }
                } else if (hasYear) {
                    titlePlus = titlePlus + year;
                }
                titlePlus = titlePlus + ")";
            }
            // For remote items the uri follows after a space; titlePlus already holds the title
            // here, so the space is always added.
            if (item.isRemote()) {
                if (titlePlus.length() > 0) {
                    titlePlus = titlePlus + " ";
                }
                titlePlus = titlePlus + item.uri;
            }
        } else {
            // An item without a title falls back to a non-empty uri; otherwise the text inside
            // listening_to stays empty.
            if (item != null) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    titlePlus = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, titlePlus);
    }

    /**
     * Dispatches the control buttons by view id; each playback action is sent to the service as an
     * intent rather than a direct call.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and requests the playlist's current
                // index, or index 0 without a playlist. It neither binds nor refreshes the UI; the
                // service's STATE_CHANGED broadcast updates the controls.
                if (this.audioService != null) {
                    // Hand our playlist to the service player.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(),
                                                   null,
                                                   this,
                                                   this.audioService.getClass());
                    playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TRACK_INDEX",
                                        this.playlist != null ?
                                        this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    Audio412159.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(),
                                                 null,
                                                 this,
                                                 this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(),
                                                 null,
                                                 this,
                                                 this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise they only move the list's cursor and redraw the rows.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(),
                                                 null,
                                                 this,
                                                 this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(),
                                                                null,
                                                                this,
                                                                this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms the new one with a toast.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                             this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                             this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF,
                                             this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner; before the menu exists it only records
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending start flag.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Without a service, or when the service plays another playlist, shows the idle state: seek
     * bar off at 0, both times 0:00, the no_track title and no blinking. Otherwise sets the seek
     * range to the duration, the position, times, title and play or pause state, starts the
     * once-a-second updater while playing, and installs the seek listener.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears it; without one nothing
        // else is updated.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService == null ||
            !this.isPlayingCurrentPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when no title view is cached or the
                // status is null or no_track, so a title set by a broadcast is kept.
                if (this.trackTitleView == null ||
                    this.statusText == null ||
                    this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int currentMs = this.audioService.getCurrentPosition();
                // A position of -1 shows as 0 and 0:00; the duration below is treated the same
                // way.
                if (currentMs != -1) {
                    this.seekBar.setProgress(currentMs);
                    this.setCurrentTimeText(TimeFormat.format(currentMs));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                int durationMs = this.audioService.getDuration();
                if (durationMs != -1) {
                    this.setTotalTimeText(TimeFormat.format(durationMs));
                } else {
                    this.setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only user drags seek, and only when the service plays this playlist; the
                    // time label follows the drag in either case.
                    if (fromUser && Audio412159.this.audioService != null) {
                        if (Audio412159.this.isPlayingCurrentPlaylist()) {
                            Audio412159.this.audioService.seekTo(position);
                        }
                        Audio412159.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the playlist manager to load the saved file, sending ageInMillis as MAX_AGE_MILLISECS.
     * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long ageInMillis) {
        Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.action.LOAD", null, this, Audio412159_PlaylistManager.class);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", "Audio412159_playlist.json");
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        this.startService(intent);
    }

    /**
     * The playlist to save goes through the manager's static setter before the SAVE intent is
     * sent, so the setter call must come first.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.action.SAVE", null, this, Audio412159_PlaylistManager.class);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", "Audio412159_playlist.json");
        Audio412159_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Shows pause while this playlist is playing and play otherwise; the two visibilities are
     * always opposite. Example: playing true while the service is on another playlist still shows
     * play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying;
        isPlaying = (playing &&
                     this.isPlayingCurrentPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the primary tint; off and the default case
     * reset the drawable and use the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both in the primary
     * tint; OFF and the default show the repeat icon in the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * The view is looked up on first use and kept; the blinker and stopTitleBlink rely on this
     * same field.
     */
    private void setCurrentTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the saved state and the
     * no_track checks still see it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Overrides the base hook with no action.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Does nothing until the current-time view has been looked up.
     */
    private void stopTitleBlink() {
        if (this.blinkController != null && this.timeCurrentView != null) {
            this.blinkController.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a connected cache service, a non-empty path, and an existing file at the path
     * the service maps it to.
     */
    private boolean hasCachedFile(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    // Sync the service player's playlist position and state into the given playlist,
    // then hand it to the service player.
    private void syncServicePlaylist(Playlist target) {
        if (this.audioService != null && target != null) {
            Playlist source = this.audioService.getPlaylist();
            if (source != null) {
                Playlist.ensureInitialized();
                // When isIdenticalTo reports that the service playlist differs from this.playlist,
                // a different id returns without any handover. With the same id, the target's
                // cursor moves to the service's track: the service playlist's own index, or, if
                // that is -1 or names another item, the service's current item found in the target
                // by item and then by uri.
                if (!source.isIdenticalTo(this.playlist)) {
                    if (!source.hasSameId(target)) {
                        return;
                    }
                    int sourceIndex = source.getCurrentIndex();
                    if (sourceIndex == -1 ||
                        !AudioItem.isSame(source.getItem(sourceIndex), this.audioService.getCurrentItem())) {
                        AudioItem sourceItem = this.audioService.getCurrentItem();
                        if (sourceItem != null) {
                            sourceIndex = target.indexOf(sourceItem);
                            if (sourceIndex == -1) {
                                sourceIndex = target.indexOfUri(sourceItem.uri);
                            }
                        } else {
                            sourceIndex = -1;
                        }
                    }
                    // An index not found stays -1, and the target's cursor is left unchanged.
                    if (target.isValidIndex(sourceIndex)) {
                        target.setCurrentIndex(sourceIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, whether or not
                // the index was synced.
                target.playerState = this.audioService.getState();
            }
            // From here the service plays the target instance. startPosition is reset to 0 on
            // every handover.
            this.audioService.setPlaylist(target);
            this.audioService.startPosition = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls. State changes update title, buttons,
     * seek bar and blinking, then redraw the rows; position, now-playing text and error broadcasts
     * each update their own view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcast events that are not related to the current playlist.
            if (!Audio412159.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.elvoza.Mp3.Yuni.Shara.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.STATE");
                intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.State name; valueOf throws for null or
                // for any other string.
                switch (AudioService.State.valueOf(newState)) {
                    // Preparing already shows pause and resets the progress, before playback
                    // starts.
                    case Preparing:
                        AudioService audioService = Audio412159.this.audioService;
                        if (audioService != null) {
                            Audio412159.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio412159.this.updatePlayButtons(true);
                        Audio412159.this.stopTitleBlink();
                        if (Audio412159.this.seekBar != null) {
                            Audio412159.this.seekBar.setProgress(0);
                        }
                        Audio412159.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        Audio412159.this.updatePlayerUi();
                        Audio412159.this.updatePlayButtons(true);
                        Audio412159.this.stopTitleBlink();
                        break;
                    // Paused blinks the current time until a later Preparing, Playing or Stopped
                    // stops it.
                    case Paused:
                        Audio412159.this.updatePlayButtons(false);
                        if (Audio412159.this.blinkController != null) {
                            Audio412159.this.blinkController.start();
                        }
                        break;
                    // Stopped looks the seek bar up again if onStop cleared it, and blanks the
                    // title unless it reads no_track.
                    case Stopped:
                        SeekBar seekBar = Audio412159.this.seekBar;
                        if (seekBar == null) {
                            Audio412159.this.seekBar = seekBar = (SeekBar)Audio412159.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio412159.this.setCurrentTimeText("0:00");
                        Audio412159.this.updatePlayButtons(false);
                        Audio412159.this.stopTitleBlink();
                        if (Audio412159.this.statusText != null &&
                            !Audio412159.this.statusText.equals(Audio412159.this.getString(R.string.no_track))) {
                            Audio412159.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio412159.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elvoza.Mp3.Yuni.Shara.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio412159.this.seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.extra.SEEK_POSITION", 0);
                    Audio412159.this.seekBar.setProgress(seekPosition);
                    Audio412159.this.setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.elvoza.Mp3.Yuni.Shara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title holds something other than no_track, so the title stays
                // empty after a stop.
                if (playingText == null || playingText.length() == 0) {
                    playingText = Audio412159.this.getString(R.string.no_track);
                } else {
                    if (Audio412159.this.audioService != null &&
                        Audio412159.this.audioService.getState() == AudioService.State.Stopped &&
                        Audio412159.this.statusText != null &&
                        !Audio412159.this.statusText.equals(Audio412159.this.getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                Audio412159.this.setTrackTitle(playingText);
            } else if ("com.elvoza.Mp3.Yuni.Shara.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.elvoza.Mp3.Yuni.Shara.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String errorText = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    Audio412159.this.setTrackTitle(errorText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the screen's playlist with the manager's, keep the user's saved
     * modes, sync it with the service and refresh the list; NOT_LOADED falls back to expanding;
     * EXPANDED and ERROR_EXPANDING end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is computed before the playlist is replaced, so it compares the
                // service with the old local playlist.
                boolean attachToService = Audio412159.this.audioService != null &&
                    (Audio412159.this.audioService.getPlaylist() == null || Audio412159.this.audioService.getPlaylist().hasSameId(Audio412159.this.playlist));
                // Modes are read before the swap, and the loaded playlist's own modes are
                // overwritten with them.
                Playlist.RepeatMode repeatMode = Audio412159.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio412159.this.getShuffleMode();
                Playlist loadedPlaylist = Audio412159_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio412159.this.playlist = loadedPlaylist;
                    Audio412159.this.playlist.repeatMode = repeatMode;
                    Audio412159.this.playlist.shuffleMode = shuffleMode;
                    Audio412159.this.syncServicePlaylist(Audio412159.this.playlist);

                    Audio412159.this.refreshAdapter();
                    Audio412159.this.updateShuffleIcon(Audio412159.this.getShuffleMode());
                    Audio412159.this.updateRepeatIcon(Audio412159.this.getRepeatMode());
                    // The loaded playlist is saved back at once through savePlaylist.
                    Audio412159.this.savePlaylist();
                    if (attachToService) {
                        Audio412159.this.audioService.setPlaylist(Audio412159.this.playlist);
                        Audio412159.this.audioService.startPosition = 0;
                    }

                    Audio412159.this.updatePlayerUi();

                    // Restart the blinker if a track is cued/paused.
                    if (Audio412159.this.audioService != null &&
                        Audio412159.this.isPlayingCurrentPlaylist() &&
                        Audio412159.this.audioService.getState() == AudioService.State.Paused) {
                        if (Audio412159.this.blinkController != null) {
                            Audio412159.this.blinkController.start();
                        }
                    }
                }
            } else if ("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it from the resources.
                Audio412159.this.expandPlaylist();
            } else if ("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = Audio412159.this.audioService != null &&
                    (Audio412159.this.audioService.getPlaylist() == null || Audio412159.this.audioService.getPlaylist().hasSameId(Audio412159.this.playlist));
                Playlist.RepeatMode repeatMode = Audio412159.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio412159.this.getShuffleMode();
                Playlist expandedPlaylist = Audio412159_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio412159.this.playlist = expandedPlaylist;
                    Audio412159.this.playlist.repeatMode = repeatMode;
                    Audio412159.this.playlist.shuffleMode = shuffleMode;
                    Audio412159.this.syncServicePlaylist(Audio412159.this.playlist);

                    Audio412159.this.refreshAdapter();
                    Audio412159.this.updateShuffleIcon(Audio412159.this.getShuffleMode());
                    Audio412159.this.updateRepeatIcon(Audio412159.this.getRepeatMode());
                    if (attachToService) {
                        Audio412159.this.audioService.setPlaylist(Audio412159.this.playlist);
                        Audio412159.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returns no playlist.
                Audio412159.this.stopRefreshSpinner();
            } else if ("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elvoza.Mp3.Yuni.Shara.Audio412159.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must hold a PlaylistState name; only ERROR_EXPANDING
                    // changes anything, by stopping the spinner.
                    PlaylistState state = PlaylistState.valueOf(error);
                    switch (state) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio412159.this.stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the cache settings,
     * the files on disk and the service's playback; onPostExecute redraws the list when any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio412159 activity;

        @Override
        protected final void onPostExecute(Object listChanged) {
            // A cancelled task or an unchanged list skips the redraw.
            if (!this.isCancelled() && ((Boolean)listChanged).booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service bound, the current item is the service's only when the service
                // plays this playlist; otherwise AudioItem.empty() is what each item is compared
                // with.
                if (this.activity.audioService != null) {
                    boolean activityInUse = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = activityInUse ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop checks isCancelled on every pass, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean currentItemMatch = item.matches(currentItem);
                        // For a ready record: a kept item is unpinned when caching is off or its
                        // file is gone; a downloaded, unkept item is pinned when caching is on and
                        // its file exists, and otherwise reset to NONE.
                        if (this.activity.audioCacheService.isReady(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.kept) {
                                if (!(cacheEnabled && this.activity.hasCachedFile(cacheItem.filePath))) {
                                    this.activity.audioCacheService.setPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && this.activity.hasCachedFile(cacheItem.filePath)) {
                                    this.activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState currentState = cacheItem.status;
                            // QUEUED items start downloading when auto-download is on; PLAYING or
                            // STREAMING records for items the service is not playing become
                            // STOPPED.
                            if (autoDownloadEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) && (!activityInUse || !currentItemMatch)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Then the service's current item of this playlist gets STREAMING, PLAYING
                        // or PAUSED from the service's state; a stopped service leaves it alone.
                        // Example: with the second of three items streaming, item 2 becomes
                        // STREAMING and a PLAYING record on item 1 or 3 becomes STOPPED.
                        if (!activityInUse || !currentItemMatch) continue;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else {
                            if (!this.activity.audioService.isPaused()) continue;
                            this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                } else {
                    // Without a service only the pin and DOWNLOADED checks run; playback states
                    // are not touched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (!this.activity.audioCacheService.isReady(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if (cacheItem.kept) {
                            if (cacheEnabled && this.activity.hasCachedFile(cacheItem.filePath)) continue;
                            this.activity.audioCacheService.setPinned(uri, false);
                        } else {
                            if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) continue;
                            if (cacheEnabled && this.activity.hasCachedFile(cacheItem.filePath)) {
                                this.activity.audioCacheService.setPinned(uri, true);
                            } else {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }
    }
}
