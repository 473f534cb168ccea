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
 * Acts as the click listener for every transport button and mode indicator, and as the adapter's
 * row selection and context-menu callback, so taps on rows and controls all reach playTrack, the
 * mode setters or onContextItemSelected carrying playlist indices.
 */
public class Audio412151 extends AndromoActivity implements
                View.OnClickListener,
                PlaylistAdapter.OnItemSelectedListener,
                PlaylistAdapter.ContextMenuListener {
	
	// **********************************************
	// *******************VARIABLES******************

	protected LinearLayoutManager layoutManager;
    private AudioCacheObserver cacheObserver;
    protected RecyclerView recyclerView;
    /**
     * Found in onCreateOptionsMenu only when needRefresh is set, and null otherwise; while it is
     * null, showRefreshProgress records the request in progressWhenReady instead of expanding the
     * item.
     */
    private MenuItem refreshMenuItem;

    private static boolean firstRun = true;
    /**
     * Ringtone type code awaiting a permission, 1 for ringtone, 2 for notification and 3 for
     * alarm, paired with the playlist index in pendingRequestValue. -1 in both means nothing is
     * pending, and every dialog cancel, refusal or permission result resets the two together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * True from the moment fetchTrackInfo opens the info dialog until its OK button or a cancel.
     * It is saved with the instance, so a recreated screen loads its playlist with max age 0 and
     * onPrepareDialog can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Texts that onPrepareDialog renders in the info dialog; fetchTrackInfo fills them, and a null
     * or empty value hides that section's heading, rule and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from the live scroll view in onSaveInstanceState
     * and applied again after the description is laid out; fetchTrackInfo and updateTrackInfoViews
     * reset it to 0 so new information opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Root of the inflated info layout, created by onCreateDialog for id 2 and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track whose information is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog to choose the kind of fetch, parcelled on save so a recreated screen knows a
     * fetch was pending, and cleared when the result is delivered or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track information; onDestroy and a cancel of the progress dialog
     * cancel it, while fetchTrackInfo and clearTrackInfo drop it once done.
     */
    LoadTask pendingTask;
    /**
     * Saved and restored under "LastBad7Html". hasNewBadUri compares a live-stream URI with it
     * before fetching metadata.
     */
    volatile String lastBadUri;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; compared with
     * the no_track string to decide whether a newer now-playing text may overwrite the title.
     */
    private String statusText;
    /**
     * Set when a refresh indicator was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the indicator once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it together with
     * playlistExpandable, and it is saved with the instance.
     */
    private boolean needRefresh;

    /**
     * True when the track arrays describe a playlist that the manager service must expand, rather
     * than one built directly here; it gates reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both the playlist and the service are available; each use
     * clears it, and onCreate starts it off false.
     */
    private boolean autoPlayFirst;
    /**
     * This screen's playlist. When the service connects with a playlist of the same id, the field
     * is replaced by the service's own instance, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Player type re-read from PodcastPreferences at every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One Toast reused by showToast, so a new mode message replaces the text of one still showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * -1 until onCreate resolves the app label resource, which both share actions fall back to
     * when no track text is available.
     */
    private int labelResId = -1;
    /**
     * Tint for play, pause, prev, next, the title and the two times; this starting value holds
     * until applyColorTheme finds a theme or palette color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyColorTheme sets it to
     * primaryColor or to a variant derived from the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * Palette color used as the controls bar background, taken from onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True while a bind request is outstanding, which keeps onStart from issuing a second one;
     * onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Switches for the four context menu actions; onContextItemSelected checks each again before
     * acting, so an item cannot act once its switch is off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides whether the share action is forced onto the toolbar as an icon or removed from the
     * options menu entirely.
     */
    private boolean shareIconEnabled = true;
    /**
     * Views looked up lazily by the setters and then cached; onStop drops trackTitleView and
     * seekBar so the next start looks them up again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinking current-time label, flipped on every Blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Drives the blinking of the current-time label; startBlink runs it while paused and stopBlink
     * ends it.
     */
    private Blinker blinker;
    /**
     * Handler created with the activity, used to run background fetch results on the thread that
     * created it, where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and current-time label, then posts itself on
     * the seek bar again after 1000 ms, but only while the service reports playing, so the loop
     * ends by itself on pause or stop. It does nothing once onStop has nulled seekBar or while no
     * service is connected.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    // getCurrentPosition yields -1 when the service has no position; the label
                    // then shows 0:00 rather than a formatted time.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    // Rescheduling only while playing ends the loop on pause or stop;
                    // updatePlaybackUi starts a new loop when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Rotation of the default display, captured at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none. refreshAdapter or
     * onServiceConnected consumes it once both playlist and service exist, and each resets it to
     * -1 so it is used only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the system retains a non-configuration instance, and cleared again in the next
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Bound cache service, null until cacheConnection connects; several cache actions send an
     * intent to AudioCacheService instead while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Result of the last bindService call for the cache, so onStop unbinds only after a bind was
     * accepted and a refused bind is retried at the next start.
     */
    private boolean cacheBound;
    /**
     * Cache reconciliation started on each cache connection; onStop cancels it and drops the
     * reference so it does not outlive the binding.
     */
    private CacheSyncTask cacheSyncTask;


	// **********************************************
	// *******************METHODS********************
	
    	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

			/**
			 * Asks the shared ParentChecker, with the key "material", whether a parent screen can
			 * be reached from here.
			 */
			@Override
		    protected boolean isParentReachable() {
		        return activityHelper.isReachable(this, "material");
		    }

			/**
			 * Parent class names come from the activity_000_classes array resource.
			 */
			@Override
		    public String[] getParentClassNamesArray() {
		        return getResources().getStringArray(R.array.activity_000_classes);
		    }

			/**
			 * Same title string that onCreate puts on the toolbar.
			 */
			@Override
		    protected String getActivityTitleForAnalytics() {
		        return getString(R.string.Audio412151_activity_title);
		    }

			/**
			 * Fixed type label for analytics; analyticsEventName builds its event name from the
			 * same literal.
			 */
			@Override
		    protected String getActivityTypeForAnalytics() {
		        return "Audio";
		    }

			/**
			 * false opts this screen out of the base class's custom window coloring; the controls
			 * get their colors from applyColorTheme.
			 */
			@Override
		    protected boolean getHandleCustomWindowColor() {
		        return false;
		    }

	
    /**
     * Marks this as a list screen rather than a detail screen for the base class.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Wires the controls, restores saved state, then picks how the playlist is obtained: built
     * straight from resource arrays, or requested from the playlist manager service, whose result
     * arrives later through PlaylistManagerReceiver. Binding waits for onStart, so audioService is
     * still null here and any autoplay is left to refreshAdapter or onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio, ringtone and playlist manager services are received
        // through this manager; onStart registers the receivers and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio412151_activity_title);
		
        // Each Blinker tick shows or hides the current-time label and then flips blinkVisible, so
        // successive ticks alternate; the label is skipped while it has not been looked up yet.
        blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // The controls bar is inflated into the stub when the layout has one; every lookup below
        // tolerates a missing view, so a layout without some buttons just leaves those listeners
        // unset.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because setPlayButtonsVisible toggles them often;
        // the other buttons only need this activity as listener, so one local variable is reused
        // for them.
        if (playButton == null) {
            playButton  = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =(ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton =(ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        
        // Initialize RecyclerView
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize(true) declares that adapter changes do not resize the RecyclerView
        // itself, so item updates avoid a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once here; both share actions fall back to this label when no track can be
        // described.
        if (labelResId == -1) {
            labelResId = AppLabelUtils.getLabelResId(this);
        }

        // Restore activity status
        boolean updateTrackInfo = false;
        // Each key read here mirrors a put in onSaveInstanceState; a missing key yields null,
        // false or the given default of 0. A restored pendingItem marks a fetch that was in
        // progress and later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                updateTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, and setTrackTitle writes it back into
            // statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Apply custom intent extras; a recreated screen has applied them already.
        Intent intent = this.getIntent();
        // Launch extras are read only on first creation; on recreation autoPlayTrack stays -1, so
        // a rotation does not restart the preselected track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // First-track autoplay starts off here; refreshAdapter and onServiceConnected test this
        // flag.
        autoPlayFirst = false;
        // When the manager is idle, this activity decides the playlist source itself; when it is
        // busy, its pending result will arrive as a broadcast, so only the flags and the progress
        // indicator are set.
        if (!Audio412151_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the playlist is expandable is judged from the track type and file arrays; an
            // expandable one gets its real items from the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio412151_track_types, R.array.Audio412151_track_files);

            if (playlistExpandable) {
                // Expand the playlist
                needRefresh = true;
                // Max age is 0 when the info dialog was showing or its fetch was pending,
                // otherwise 86400000 ms, which is 24 hours; loadPlaylist passes the value to the
                // manager as MAX_AGE_MILLISECS.
                loadPlaylist(updateTrackInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                // Explicit playlist style
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist uses the same id, and every hasSameId check against the service's
                // playlist depends on the two staying equal.
                builder.id = "Audio412151/playlist_849382_245788_412151";
                builder = builder.addTracks(this, R.array.Audio412151_track_files, R.array.Audio412151_track_titles, R.array.Audio412151_track_descriptions, R.array.Audio412151_track_types);
                builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so the choice made on an
                // earlier visit carries over.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                // Built synchronously from the four parallel arrays, so the list can be shown
                // before any service connects.
                playlist = builder.build();

                // Fill in the adapter list
                this.refreshAdapter();
            }
        } else {
            // Playlist manager is active
            if (savedInstanceState == null) {

                // Check to see if there are custom list resources
                int fileArrayId = R.array.Audio412151_track_files;
                int typesArrayId = R.array.Audio412151_track_types;

                // Only on first creation are the flags recomputed; after recreation the saved
                // values are kept, and the manager's pending result still reaches the receiver.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, typesArrayId, fileArrayId);
            }
            // While the manager expands, the refresh indicator is shown, or deferred through
            // progressWhenReady when the menu does not exist yet.
            if (Audio412151_PlaylistManager.isExpanding(this)) {
                // Indicate playlist is loading
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add the content ads
        AdManager.addContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );

        // Rotation of the default display is recorded in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take its primary color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Sets primaryColor from the argument, or from the toolbar theme when the argument is -1, then
     * derives secondaryColor and tints the controls: primary for play, pause, prev, next, the
     * title and both times, secondary for the shuffle and repeat indicators. With color -1 and no
     * toolbar theme attribute, primaryColor keeps its previous value.
     */
    private void applyColorTheme(int color) {
        if (color != -1) {
            primaryColor = color;
        } else {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        // Without a toolbar theme the indicators are tinted the same as the other controls.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView =(TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Receives palette colors for the toolbar; a darkVibrant of -1 keeps the controls bar
     * background, and a vibrant of -1 makes applyColorTheme fall back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int vibrant) {
        if (darkVibrant != -1) {
            toolbarColor = darkVibrant;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(vibrant);
    }

    /**
     * Yields "audio_event", built from the same type literal as getActivityTypeForAnalytics.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }
    
    // System events
    @Override
    protected void onStart() {
        // Binds AudioService and AudioCacheService and registers the three local receivers; each
        // step is guarded by a flag or a null field, so a second onStart without onStop neither
        // binds twice nor registers twice. updatePlaybackUi then redraws the controls from
        // audioService, which stays null until the player connection is first made.
        super.onStart();

        // Player type is re-read at every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the service
        if (!serviceBound && !serviceBinding) {
            // Marks the bind as in flight; onServiceConnected sets serviceBound, and onStop clears
            // both flags.
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.elvoza.Mp3.Yuni.Shara.audio.action.START", null,
                    this, AudioService.class);
            // PLAYER_TYPE 0 matches the value sent by the play button and by the
            // download-then-play intent.
            serviceIntent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a refused bind is retried at the next start
        // and onStop unbinds only an accepted one.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver
        if (audioServiceReceiver == null) {
            // Intent filter
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.broadcast.STATE_CHANGED");
            // Five service broadcasts share one receiver, which ignores each of them unless the
            // service is on this playlist.
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate
            audioServiceReceiver = new AudioServiceReceiver();

            // Register
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Outcomes of SetRingtoneService arrive in SetRingtoneReceiver.
        if (setRingtoneReceiver == null) {
            // Intent filter
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Loaded, not-loaded, saved, expanded and error outcomes of the playlist manager all reach
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update player UI
        updatePlaybackUi();
    }
    
    /**
     * Only expandable playlists are refreshed on return to this screen, and the manager's recorded
     * status decides how: EXPANDED starts a new expansion, SAVED reloads the saved file with the
     * 24-hour limit, and other states leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistState state = Audio412151_PlaylistManager.readStatus(this);
            if (state == PlaylistState.EXPANDED) {
                // Expand playlist
                expandPlaylist();
            } else if (state == PlaylistState.SAVED) {
                // Load playlist
                long maxAgeMilliseconds = 86400000L;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
    
    /**
     * Saves the list position and playback state on every pause, and closes the window opened by
     * onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Adds the content ad once the base class's delayed ad load fires, into the same container
     * that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.addContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Undoes onStart in order: saves an expandable playlist, cancels the cache sync, releases both
     * bindings, unregisters the receivers and drops cached views. Saving is skipped while the
     * manager is still saving or expanding, so a save cannot overlap a running job.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio412151_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the cache service, so it is cancelled before the cache binding is
        // released below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for onServiceConnected is released too, and clearing
        // serviceBinding lets onStart bind again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove references
        trackTitleView = null;
        // Dropping the cached views makes the setters look them up again; updatePlaybackUi also
        // treats a null trackTitleView as a reason to rewrite the title.
        seekBar = null;

        // Remove loading indicator
        hideRefreshProgress();
    }
    
    /**
     * Cancels a running info fetch and drops the pending item and the service reference before the
     * base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state, the status text and the playlist flags that onCreate restores;
     * the scroll position is read from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // lastBadUri is written even when null, and getString then restores null.
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a full expansion: the manager gets a playlist carrying this screen's id and modes but
     * no added tracks, plus the resource ids of the four track arrays, and is asked to save the
     * result. The expanded playlist later arrives through PLAYLIST_EXPANDED in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio412151_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio412151/playlist_849382_245788_412151";
        builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager holds this playlist object while it expands; the receiver reads the outcome
        // back through getCurrentPlaylist.
        Audio412151_PlaylistManager.setCurrentPlaylist(builder.build());

        int fileArrayId = R.array.Audio412151_track_files;
        int typesArrayId = R.array.Audio412151_track_types;

        // Only resource ids travel in the intent, not the array contents.
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILES_RES_ID", fileArrayId);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio412151_track_titles);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio412151_track_descriptions);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesArrayId);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", "Audio412151_playlist.json");
        // The file name matches the one loadPlaylist and savePlaylist use, so a saved expansion
        // can later be loaded.
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show loading indicator
        showRefreshProgress();
    }

    // ******************************************************
    //
    // PlaylistAdapter
    //
    // ******************************************************

    private void refreshAdapter() {
        // Gives the adapter the current playlist, restores the saved scroll position, and, when
        // the service is connected, performs a pending autoplay. With no recycler view it does
        // nothing at all.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only handed the new playlist, so the list
        // keeps its adapter across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio412151));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position saved by savePlaybackState in the activity's own preferences; 0 when
        // none is stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {

            // Restore current index position
            int currentIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsOnThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                // Java binds && tighter than ||, so a stopped service always plays, while a paused
                // one plays only when it is on another playlist. For example, paused on this
                // playlist leaves the paused track alone; paused on another playlist switches to
                // the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !serviceIsOnThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // Without a preselected track and without first-track autoplay, nothing more
                    // is done and autoPlayFirst is left as it is.
                    return;
                }
                boolean serviceIsOnThisPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceIsOnThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Builds the share text for an item: the title with whichever of artist, album and year are
     * non-empty in parentheses, plus the URI for remote items. For example, title "Intro" with
     * only album "Live" gives "Intro (Live)". Without a title the URI alone is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;

                String year = item.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    // Remote, show URL
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                text = name;
            } else {
                // When both title and URI are empty, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is always passed through the listening_to format, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Negative indices from the adapter are ignored; any other row starts playback through
     * playTrack.
     */
    @Override
    public final void onItemSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then, if the service is connected and the adapter has an
     * item there, gives the service this playlist and sends a play intent carrying the index.
     * Playback always starts from position 0 without resuming.
     */
    private void playTrack(int index) {

        // Set current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        // Nothing is sent while the service is unbound or the adapter has no item at this index,
        // though the playlist index has already moved.
        if (item != null && audioService != null) {
            // Always make sure service is on current playlist in the same order as the adapter
            audioService.setPlaylist(playlist);
            // Reset together so the service starts the track from its beginning rather than a
            // resume position.
            audioService.startPosition = 0;
            audioService.setResuming(false);

            // Intent starts the service and will set the current track index
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The index travels in the intent, and the service sets its current track from it.
            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the new
            // now-playing text.
            trackTitleView = null;

            // Bind again if the service is not bound
            if (!serviceBound) {
                // The play intent doubles as the bind intent when the connection has been lost.
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Bring the UI into sync with the service layer.
                updatePlaybackUi();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * getPreferences store used by savePlaybackState.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.elvoza.Mp3.Yuni.Shara.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the indicator, stores the
     * mode name, and shows the message when one is given; menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Store preference
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's queue, reshuffling where
     * needed, then redraws the indicator and stores the mode name. Choosing SHUFFLE always
     * reshuffles this playlist, even when it was shuffled already.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist trackQueue = null;
        if (audioService != null) {
            trackQueue = audioService.getPlaylist();
        }
        if (trackQueue != null) {
            trackQueue.shuffleMode = mode;
            if (trackQueue.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Randomize if playlist does not match
                if (playlist == null || !trackQueue.hasSameOrder(playlist)) {
                    // The queue is reshuffled only when its order differs from this playlist's.
                    // When the service shares this very playlist object, the shuffle above already
                    // reordered it, the orders match, and it is not shuffled twice.
                    trackQueue.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Store preference
        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws for a stored name that is not a
     * constant. The fallbacks to the playlist or the service apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws for a stored name that is not
     * a constant, and the fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    /**
     * Stores the first fully visible row plus the playlist's player state and current index in the
     * activity's own preferences; refreshAdapter reads listIndex back. Without a layout manager
     * nothing is stored.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is fully visible, and the list position is then stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            // Store preference
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    // ****************************************************
    //
    // Options Menu
    //
    // ****************************************************

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then shows or removes the share and refresh items according
        // to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            // Show as an action
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Overwrite icon with a non-transparent one
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists needing refresh, and remembered so the
        // progress helpers can expand or collapse it.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is honoured now that the item is
            // known.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu items matching the stored shuffle and repeat modes each time the menu
     * opens, so the radio marks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeSubMenuItem;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeSubMenuItem != null) {
                    shuffleModeSubMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subMenuItemId;
                // Unknown modes check the off item, the same as OFF.
                switch (mode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subMenuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(subMenuItemId);
                if (repeatModeSubMenuItem != null) {
                    repeatModeSubMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the options menu; items not marked handled, including both shuffle items, also go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.refresh:
            {
                // Saving first records the scroll position before the list is replaced by the
                // expansion result.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.goto_current_track:
            {
                // This item always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.stop:
				// Stopping goes through an intent to the service, not a direct call on the bound
				// object.
				if(audioService != null) {
					// Intent stops the service playback
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
                break;
            // Shuffle items leave handled false, so after the mode is set the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only once a playlist exists; otherwise they fall through to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shares a text/plain description: the now-playing text plus the URI of a remote
            // current item when the service has a track, else the playlist's current item through
            // describeItem, else the app label.
            case R.id.share:
            {
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    // Tell what is currently playing
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        // The no_track placeholder is not shared, so it leaves the description
                        // empty.
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }
                    }
                } else {
                    // Nothing is playing, so describe the current playlist item
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            description = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // An empty description falls back to the app label in the listening_to format.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppLabelUtils.getLabel(this, labelResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                handled = true;
            }
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // ******************************************************
    //
    // Context Menu
    //
    // ******************************************************

    private boolean isServiceOnThisPlaylist() {
        // Compares playlist ids, not contents, so a reloaded playlist with the same id still
        // counts as the one playing.
        return audioService != null && this.playlist != null &&
                this.playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Builds the row menu for a valid index; every item carries the index as its item id and the
     * action as its group id, the pairing onContextItemSelected decodes. Invalid indices or a
     * missing playlist leave the menu empty.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {

            // Express the context menu header as a track title, if possible
            AudioItem item = playlist.getItem(index);
            // Track info is offered only when the row has an item, whose title becomes the header.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                final int TRACK_INFO_GROUP = 6;
                contextMenu.add(TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Enable/disable menu items based on the settings and telephony availability
            if (ringtoneMenuEnabled && hasTelephony()) {
                // Ringtone needs telephony as well as its switch; notification, alarm and share
                // need only their switches.
                final int SET_RINGTONE_GROUP = 1;
                contextMenu.add(SET_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                final int SET_NOTIFICATION_GROUP = 2;
                contextMenu.add(SET_NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                final int SET_ALARM_GROUP = 3;
                contextMenu.add(SET_ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                final int SHARE_ITEM_GROUP = 4;
                contextMenu.add(SHARE_ITEM_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes a context menu choice: the group id selects the action and the item id is the
     * playlist index. Handled groups return true; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int CACHE_GROUP = 11;
        final int DOWNLOAD_GROUP = 12;
        final int CANCEL_DOWNLOAD_GROUP = 13;
        final int STREAM_NOW_GROUP = 14;
        final int DOWNLOAD_NOW_GROUP = 15;
        final int PAUSE_GROUP = 16;
        final int STOP_GROUP = 17;
        final int RESET_GROUP = 18;
        final int DELETE_GROUP = 19;
        final int TRACK_INFO_GROUP = 6;
        final int SET_RINGTONE_GROUP = 1;
        final int SET_NOTIFICATION_GROUP = 2;
        final int SET_ALARM_GROUP = 3;
        final int SHARE_GROUP = 4;
        // -1 as item id goes straight to the base class, since it cannot be a playlist index.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        int index = item.getItemId();
        switch (item.getGroupId()) {
            // Stops only when the chosen row is the track the service is currently on for this
            // playlist; other rows are ignored.
            case STOP_GROUP:
            {
                if (audioService != null && playlist != null && isServiceOnThisPlaylist() && playlist.isCurrentIndex(index)) {
                    // Stop the current track
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Pauses under the same condition as stop, and resets startPosition the same way.
            case PAUSE_GROUP:
            {
                if (audioService != null && playlist != null && isServiceOnThisPlaylist() && playlist.isCurrentIndex(index)) {
                    // Pause the current track
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Rewinds a row's resume position to 0: the current track is also seeked to 0 in the
            // service, while other rows only reset their cached position. The list is redrawn only
            // when a position was actually reset.
            case RESET_GROUP:
            {
                if (audioService != null && playlist != null) {
                    boolean updateResumeLocation = false;
                    if (isServiceOnThisPlaylist() && playlist.isCurrentIndex(index)) {
                        // Move the current track back to position 0
                        audioService.startPosition = 0;
                        audioService.setResuming(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setResumePosition(playlist.getTrackKey(index), 0);
                        }
                        updateResumeLocation = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setResumePosition(playlist.getTrackKey(index), 0);
                        updateResumeLocation = true;
                    }
                    if (updateResumeLocation) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy of the row's URI, directly through the bound cache service
            // or by a DELETE intent when it is not bound.
            case DELETE_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it the choice does
            // nothing.
            case CANCEL_DOWNLOAD_GROUP:
            {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Downloads without autoplay, and only for downloadable items that are not live
            // streams.
            case DOWNLOAD_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            // Tell it what and how to download
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Both download-now and stream-now start playback through playTrack, exactly like a
            // row tap.
            case DOWNLOAD_NOW_GROUP:
            {
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case STREAM_NOW_GROUP:
            {
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Queues a download together with a PendingIntent that plays this index once it
            // completes. The play intent names the playlist id, the manager's action prefix and a
            // second PendingIntent for loading Audio412151_playlist.json, the file savePlaylist
            // writes.
            case CACHE_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Intent when download is complete
                        int downloadPendingIntentId = IdGenerator.next();
                        PendingIntent downloadedIntent;
                        {
                            Playlist activePlaylist = playlist;
                            String titleName = audioItem.title;

                            // Built explicitly for the PLAY action rather than from audioService,
                            // so it works even while the service is not bound.
                            Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TRACK_INDEX", index);
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYER_TYPE", 0);
                            if (activePlaylist != null) {
                                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYLIST_ID", activePlaylist.id);
                            }
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYLIST_MANAGER_PREFIX", Audio412151_PlaylistManager.getActionPrefix());
                            if (titleName != null && !titleName.isEmpty()) {
                                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TITLE", titleName);
                            }

                            // Tell AudioService how to load the playlist
                            Intent playlistLoadIntent;
                            {
                                playlistLoadIntent = Audio412151_PlaylistManager.createLoadIntent(this, "Audio412151_playlist.json");
                            }

                            // A matching PendingIntent with flags 0 comes back with its old
                            // extras, so each of the two takes its request code from
                            // IdGenerator.next.
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            playlistLoadIntent,
                                            0)
                            );

                            downloadedIntent = PendingIntent.getService(this, downloadPendingIntentId,
                                    intent,
                                    0);
                        }
                        if (downloadedIntent != null) {

                            // Download it now
                            if (audioCacheService != null) {
                                // With the service bound the download is queued directly with the
                                // play intent; otherwise the same PendingIntent goes to
                                // AudioCacheService as AUTOPLAY_INTENT with AUTOPLAY true.
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, downloadedIntent);
                            } else {
                                Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                // Tell it what and how to download
                                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY", true);
                                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.AUTOPLAY_INTENT",
                                        downloadedIntent);
                                startService(intent);
                            }

                            // Analytics values are computed only once a download was actually
                            // requested.
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Records the row's item and shows the progress dialog; onPrepareDialog for id 3 then
            // starts the fetch for pendingItem.
            case TRACK_INFO_GROUP:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Show progress while the track information is loaded
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Shares describeItem's text for the row, or the app label when it comes out empty; a
            // missing item or playlist shows an error toast instead.
            case SHARE_GROUP:
            {
                if (!shareMenuEnabled) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String type = "text/plain";

                        String description = describeItem(audioItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, AppLabelUtils.getLabel(this, labelResId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType(type);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Alarm, notification and ringtone share one chain: without write-settings access the
            // settings dialog comes first, and onActivityResult continues with the storage step;
            // codes 3, 2 and 1 identify the type throughout.
            case SET_ALARM_GROUP:
            {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            }
            case SET_NOTIFICATION_GROUP:
            {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            }
            case SET_RINGTONE_GROUP:
            {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    // ******************************************************
    //
    // android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    //
    // ******************************************************

    private void requestStoragePermission(int typeCode, int index) {
        // Records the pending type and index, then either sets the sound at once when storage
        // access is granted, or asks for it, with a rationale dialog first when the system advises
        // one. The request code is the type code, which onRequestPermissionsResult maps back to a
        // ringtone type.
        pendingRequestCode = typeCode;
        pendingRequestValue = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why we need to set this permission
                String msg = getString(R.string.file_save_permission_request);

                // The dialog's positive button requests the permission with pendingRequestCode;
                // any other button or a cancel abandons the request.
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission; the result is delivered
                                // with the pending request code.
                                ActivityCompat.requestPermissions(Audio412151.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Go back to the list
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeCode);
            }
        } else {
            // Permission already granted
            switch (typeCode) {
                // With storage already granted the sound is set at once: code 3 alarm, 2
                // notification, 1 ringtone.
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Build dialog
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Sets the sound for the pending index when the storage request with code 1, 2 or 3 was
     * granted; any other code goes to the base class. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted
                    setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            // Request was unknown
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Finish by unsetting the pending request
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }


    // ******************************************************
    //
    // android.Manifest.permission.WRITE_SETTINGS
    //
    // ******************************************************

    private void requestSettingsPermission(final int typeCode, final int index) {
        // Records the pending type and index and explains the write-settings need; OK opens the
        // system screen for this app, and any other button or a cancel abandons the request.
        pendingRequestCode = typeCode;
        pendingRequestValue = index;

        // Explain to the user why we need to set this permission
        String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system settings screen for this app
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the system screen at this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.elvoza.Mp3.Yuni.Shara"));
                        // Request code 50 brings the return through onActivityResult, which
                        // resumes the pending request.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Go back to the list
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Write-settings access needs an explicit grant only from API 23 (M); older systems always
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Builds the two managed dialogs: id 2 shows track information in the inflated info layout, id
     * 3 is an indeterminate progress dialog shown during a fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; onPrepareDialog
                // fills it before each show.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    // OK and cancel both clear showingTrackInfo, so a saved state
                                    // no longer reopens the dialog.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, and removeDialog makes the
                // next showDialog(3) build a fresh dialog; with no task running the cancel leaves
                // the fields unchanged.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * This is true only for a non-null URL that differs from lastBadUri.
     */
    private boolean hasNewBadUri(String uri) {
        // For example, with lastBadUri null any non-null URI gives true; a URI equal to lastBadUri
        // gives false, and onPrepareDialog then skips the fetch.
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Takes the result of any info fetch: drops the pending task and item, then on the handler's
     * thread closes the progress dialog, composes the dialog texts from the item and the stream
     * metadata, and opens dialog 2.
     */
    private void fetchTrackInfo(final AudioItem item,
                                final TrackMetadata trackMetadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compares by reference with TrackMetadata.empty(), so only null or that
                    // instance takes the plain branch.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");

                        // Separate track info from metadata with a blank line
                        if (trackMetadata.getTitle().length() > 0) {
                            // Item title and stream title are separated by a blank line, for
                            // example "Station", a blank line, then "Song".
                            trackInfoTitle = item.title + newline + newline + trackMetadata.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusMessageId;
                        // Any nonzero online value selects the online status text.
                        if (trackMetadata.online != 0) {
                            statusMessageId = R.string.metadata_status_online;
                        } else {
                            statusMessageId = R.string.metadata_status_offline;

                        }
                        // Status, listeners, peak, maximum and bitrate each take one line,
                        // formatted by their string resources.
                        trackInfoShoutcast = getString(statusMessageId)
                                + newline
                                + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections stay hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo must be set before showDialog(2), since onPrepareDialog
                    // fills the views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadUri(item.uri);
                }
            });
        }
    }

    // The companion classes Audio412151_MetadataListener, _TrackInfoListener, _ShowItemInfo and
    // _ShowNoTrackInfo reach the track information through these.

    static void fetchTrackInfo(Audio412151 activity, AudioItem item, TrackMetadata trackMetadata) {
        activity.fetchTrackInfo(item, trackMetadata);
    }

    /**
     * The load has finished, so its task and item are dropped, as fetchTrackInfo drops them.
     */
    static void clearTrackInfo(Audio412151 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    /**
     * The info dialog's views show the new information from its top; onPrepareDialog fills them.
     */
    static void updateTrackInfoViews(Audio412151 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void refreshMenuState(Audio412151 activity) {
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Fills the info dialog from the trackInfo fields for id 2, and for id 3 starts the fetch that
     * fits pendingItem: stream metadata for live streams, an asset file task, or a remote file
     * task. Results come back to fetchTrackInfo through the listener classes.
     */
    @Override
    protected void onPrepareDialog(int id,Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
            {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, shoutcast and description follow one pattern: heading,
                    // rule and text are shown together for non-empty text, and all three are GONE
                    // otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posting defers the scroll until the new description has been laid
                            // out, so the saved offset is not clamped against the old content
                            // height. The scroll is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scroll to the saved position on the next cycle
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3:
            {
                // With a pending item a fetch starts; without one the handler posts
                // Audio412151_ShowNoTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {

                    // Live-stream metadata is fetched only when the URI differs from lastBadUri.
                    // Otherwise the dialog opens with empty metadata.
                    if (item.type.isLiveStream()) {

                        // Check to see if we already downloaded this location
                        if (hasNewBadUri(item.uri)) {
                            // Set up information to show when we're done
                            pendingItem = item;

                            // pendingTask is kept so a cancel of the progress dialog can stop the
                            // metadata download.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio412151_MetadataListener(this, item));
                            pendingTask = fetchTask;

                            // Download
                            fetchTask.execute(item.uri);
                        } else {
                            // A URI equal to lastBadUri skips the network fetch, and the dialog
                            // opens with empty metadata.
                            fetchTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio412151_TrackInfoListener(this, item);

                        // Assets are read through a file descriptor from the app's assets;
                        // anything else is fetched from its URI.
                        if (item.isAsset()) {

                            // Asset file
                            AudioFileTask fileTask = new AudioFileTask(callback);
                            pendingTask = fileTask;

                            // Open file
                            try {
                                String filename;
                                {
                                    filename = item.uri;
                                    String assetDirectory = playlist.folder;
                                    // Asset URIs are relative to playlist.folder when one is
                                    // set. For example, "a.mp3" in folder "music" is opened as
                                    // "music/a.mp3".
                                    if (assetDirectory != null && !"".equals(assetDirectory)) {
                                        filename = assetDirectory + "/" + filename;
                                    }
                                }

                                // openFd throws IOException for a missing asset, for example, and
                                // the catch then shows the item's own information without a file
                                // task.
                                AssetFileDescriptor file = getAssets().openFd(filename);

                                // Get information
                                fileTask.execute(file);

                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio412151_ShowItemInfo(this, item));
                                }
                            }

                        } else {
                            // Get information
                            RemoteFileTask fileTask = new RemoteFileTask(callback);
                            // Remote files are read by RemoteFileTask from the item's URI, with
                            // the same callback as assets.
                            pendingTask = fileTask;

                            fileTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio412151_ShowNoTrackInfo(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Return from the write-settings screen (code 50): if access is now granted the pending
     * ringtone request moves on to the storage step, otherwise it is abandoned. All results also
     * reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Try requesting the other permission again if it was pending, but requires
                    // write settings permission first.
                    if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                        requestStoragePermission(pendingRequestCode, pendingRequestValue);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Set ringtone component
    private boolean hasTelephony() {
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, and a
     * track that is not a live stream, then hands the item to SetRingtoneService; each failed
     * check shows its own toast instead.
     */
    private void setRingtone(int track, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds go ahead.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the type go to SetRingtoneService,
                            // whose outcome arrives at SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elvoza.Mp3.Yuni.Shara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names only the three RingtoneManager types used here, for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    // ******************************************************
    //
    // Player controls
    //
    // ******************************************************

    @Override
    public void onClick(View view) {
        // Dispatches the control bar taps. Transport actions go to the service as intents, prev
        // and next move this playlist locally when the service is elsewhere, and the indicators
        // cycle the modes with a toast.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service this playlist and plays its current index from position 0, or
        // index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on another playlist, only this playlist's current index moves
            // and the rows are redrawn; no playback starts.
            if (isServiceOnThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServiceOnThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.Trigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE according to the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when the cache service is bound and a file exists at the path the service maps
     * this value to; null or empty values give false.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Redraws both indicators from the stored modes, after the service connects or the playlist is
     * replaced.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Reconciles each playlist track's cache record with the current settings and the service's
     * playback, returning whether anything changed so onPostExecute can redraw the rows. It runs
     * off the main thread and checks isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Set by cacheConnection before execute; every read of the playlist and both services goes
         * through it.
         */
        Audio412151 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist audioList = owner.playlist;
            boolean needRefresh = false;
            if (audioList != null && owner.audioCacheService != null) {
                final boolean keepCached = CacheSettings.isCachingEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service bound, the playback status of the current track is also written;
                // without one only kept and downloaded entries are reconciled.
                if (owner.audioService != null) {
                    boolean thisPlaylist = owner.playlist.hasSameId(owner.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // and the thisPlaylist checks below keep any track from being marked as
                    // current.
                    AudioItem currentItem = thisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String path = track.uri;
                            boolean currentlyPlaying = track.matches(currentItem);
                            // Tracks whose cache record is not ready are skipped for the cache
                            // checks but can still get a playback status below.
                            if (owner.audioCacheService.isReady(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                // A kept entry stays kept only while caching is on and its file
                                // exists; otherwise it is unpinned.
                                if (cacheItem.kept) {
                                    if (!(keepCached && owner.isCachedFileAvailable(cacheItem.filePath))) {
                                        owner.audioCacheService.setPinned(path, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                        owner.audioCacheService.setPinned(path, true);
                                    } else {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                                // state comes from the record fetched before the updates above, so
                                // a reset made in this pass does not change it.
                                CacheItem.CacheState state = cacheItem.status;
                                // Queued downloads start only with auto-download on, and only for
                                // downloadable tracks that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        owner.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!thisPlaylist || !currentlyPlaying)) {
                                    // Stopped playing it
                                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    // A track still marked PLAYING or STREAMING that is no longer
                                    // current is marked STOPPED.
                                    needRefresh = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while paused.
                            if (thisPlaylist && currentlyPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    // It's playing now
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status, and needRefresh is not set for it.
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                }
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Check cache status on all items in the list
                    int count = owner.playlist.size();
                    // Each ready entry that changes state sets needRefresh; kept entries with
                    // caching on and a file present, and entries not downloaded, are skipped.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (owner.audioCacheService.isReady(path)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
                                if (cacheItem.kept) {
                                    if (keepCached && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setPinned(path, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && owner.isCachedFileAvailable(cacheItem.filePath)) {
                                        owner.audioCacheService.setPinned(path, true);
                                    } else {
                                        owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        /**
         * A cancelled task never redraws, and an unchanged pass leaves the rows alone.
         */
        @Override
        protected void onPostExecute(Boolean needRefresh) {
            if (!isCancelled()) {
                if (needRefresh) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // ******************************************************
    //
    // Broadcast Receiver components
    //
    // ******************************************************

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist manager's outcomes: a loaded or expanded playlist replaces this
         * screen's one with the stored modes, is synced to the service and shown; a missing save
         * triggers an expansion, and errors only end the expansion indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is updated when it has no
                // playlist or is on one with the same id as the old one.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist));
                // Modes are read before the swap so the stored choices, not those inside the
                // loaded file, apply.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio412151_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the media service
                    syncServicePlaylist(playlist);

                    // Fill in the adapter list
                    refreshAdapter();

                    updateModeIndicators();

                    // The loaded list is saved back through the manager, now carrying the current
                    // modes.
                    savePlaylist();

                    if (updateService) {
                        // Update to the refreshed playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Make sure changes are visible in the UI.
                    updatePlaybackUi();

                    // A paused service on this playlist starts the time label blinking, as
                    // onServiceConnected does.
                    if (audioService != null && isServiceOnThisPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            startBlink();
                        }
                    }
                }

            } else if ("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a full expansion is started instead.
                expandPlaylist();
            } else if ("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as a load, minus the save, since expandPlaylist already asked the
                // manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio412151_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync the media service
                    syncServicePlaylist(playlist);

                    // Fill in the adapter list
                    refreshAdapter();

                    updateModeIndicators();

                    if (updateService) {
                        // Update to the refreshed playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The indicator ends even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for a status name that is not a PlaylistState constant; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistState state = PlaylistState.valueOf(stateName);
                    switch(state) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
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
     * Updates the control bar from the service's broadcasts, but only while the service is on this
     * playlist; broadcasts about other playlists are dropped before any action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceOnThisPlaylist()) {
                return;
            }
            if ("com.elvoza.Mp3.Yuni.Shara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.STATE");
                intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or not a State name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch(state) {
                    // Preparing shows the pause button, the new now-playing text and a position of
                    // 0:00, and stops any blinking.
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtonsVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                    }
                    break;

                    // Paused shows the play button and blinks the current time.
                    case Paused:
                    {
                        setPlayButtonsVisible(false);
                        startBlink();
                    }
                    break;

                    // Stopped resets the seek bar and time, shows play, and stops blinking; the
                    // seek bar is looked up again if onStop dropped it.
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        setPlayButtonsVisible(false);
                        stopBlink();

                        // The title is cleared after stopping unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Playing redraws the whole control bar, which also restarts the progress
                    // loop.
                    case Playing:
                    {
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlink();
                    }
                    break;

                    default:
                        break;
                }
                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.elvoza.Mp3.Yuni.Shara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while the seek bar is not cached, for example
                // between onStop and the next updatePlaybackUi.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.elvoza.Mp3.Yuni.Shara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormat.format(seekPosition));
                }
            } else if ("com.elvoza.Mp3.Yuni.Shara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Missing or empty text becomes no_track. For a stopped service, a title other
                // than no_track is replaced by an empty string, matching the Stopped branch.
                String nowPlayingText = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.elvoza.Mp3.Yuni.Shara.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.elvoza.Mp3.Yuni.Shara.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it as is.
                String errorMessage = intent.getStringExtra("com.elvoza.Mp3.Yuni.Shara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ******************************************************
    //
    // Service connection components
    //
    // ******************************************************

    private ServiceConnection playerConnection = new ServiceConnection() {

        // Stores the bound service and reconciles playlists: a service with no or an empty
        // playlist is given this one, and one with the same id replaces this screen's playlist and
        // the adapter's. A pending autoplay then runs, and the indicators are redrawn.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // Make sure changes are visible in the UI.
            updatePlaybackUi();

            if (audioService != null && isServiceOnThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist trackQueue = audioService.getPlaylist();

                // Handing over this playlist lets the controls act on it at once.
                if (trackQueue == null || trackQueue.size() == 0) {
                    // Give the service this playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResuming(false);
                } else if (playlist.hasSameId(trackQueue)) {
                    // Adopting the service's instance makes both sides share one object, so index
                    // and mode changes made by either show in the other.
                    playlist = trackQueue;
                    audioService.startPosition = 0;
                    audioService.setResuming(false);

                    // Fill in the adapter list
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(trackQueue);
                    }
                }
                // The preselected track wins over first-track autoplay, and both flags are cleared
                // after one use.
                if (autoPlayTrack >= 0) {
                    // Start playing the preselected track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Start playing the first track
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Stores the bound cache service, selects and merges its cache files, then starts a
        // CacheSyncTask bound to this activity.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // selectFile and mergeCache run before CacheSyncTask starts, so the task reads cache
            // state only after both have been applied.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio412151_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio412151.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheObserver is dropped together with the connection.
            cacheBound = false;
            cacheObserver = null;
        }
    };


    // ******************************************************
    //
    // Settings
    //
    // ******************************************************

    private void loadPlaylist(long maxAgeMilliseconds) {

        // Tell it what to load
        Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.action.LOAD", null,
                this, Audio412151_PlaylistManager.class);
        // Max age and the playlist file name go to the manager; onCreate passes 0 or 86400000 and
        // onRestart 86400000, and the receiver's LOADED and NOT_LOADED branches handle the
        // outcome.
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", "Audio412151_playlist.json");
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist before starting the
     * SAVE intent, so it is in place when that intent is handled.
     */
    private void savePlaylist() {

        // Tell it what to save
        Intent intent = new Intent("com.elvoza.Mp3.Yuni.Shara.Audio412151.PlaylistManager.action.SAVE", null,
                this, Audio412151_PlaylistManager.class);
        intent.putExtra("com.elvoza.Mp3.Yuni.Shara.PlaylistManager.extra.FILENAME", "Audio412151_playlist.json");

        // Provide to the playlist manager service
        Audio412151_PlaylistManager.setCurrentPlaylist(playlist);

        // Save
        startService(intent);
    }

    /**
     * Redraws the control bar from the service. When the service is on this playlist the seek bar
     * is enabled with duration, position, title and a user-seek listener; otherwise everything is
     * reset to 0:00 and no_track. The seek bar is looked up again each time because onStop drops
     * it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {

            // If playing something
            if (audioService != null && isServiceOnThisPlaylist()) {

                // Enable the UI
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached, no status is
                    // known, or it still shows no_track, so an error or custom text is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    // A duration of -1 shows as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }

                    // Start progress updater
                    if (audioService.isPlaying()) {
                        // Each call posts the progress loop again while playing; the loop stops
                        // itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService!= null) {
                            if (isServiceOnThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                setPlayButtonsVisible(audioService.isPlaying());
            } else {

                // Clear data and disable the UI
                seekBar.setEnabled(false);
                // Clearing the rows too makes them drop any playback marks tied to the old state.
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                this.setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Makes the service use a freshly loaded or expanded playlist without losing its place. If the
     * service is already on a different playlist id it is left untouched; otherwise the new list's
     * current index is moved to the service's current item, the service's state is copied, and the
     * new list is handed over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {

            Playlist trackQueue = audioService.getPlaylist();
            if (trackQueue != null) {
                Playlist.ensureInitialized();
                AudioItem currentItem;
                // An identical playlist needs no index mapping; only the state copy and the
                // handover follow.
                if (!trackQueue.isIdenticalTo(this.playlist)) {

                    // Only sync the playlist being loaded if it should be playing now
                    if (!trackQueue.hasSameId(playlist)) {
                        // A service on another playlist is left alone: no index mapping and no
                        // setPlaylist.
                        return;
                    }
                    int index = trackQueue.getCurrentIndex();
                    AudioItem servicePlaylistItem;
                    if (index != -1) {
                        servicePlaylistItem = trackQueue.getItem(index);
                    } else {
                        servicePlaylistItem = null;
                    }
                    // The service's own index is trusted when its queue item there matches its
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI. For example, a current track moved from index 4
                    // to 6 after a reload gives index 6.
                    if (index == -1 || !AudioItem.isSame(servicePlaylistItem, audioService.getCurrentItem())) {
                        currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The state is copied even for identical playlists, and savePlaybackState later
                // stores it.
                playlist.playerState = audioService.getState();
            }
            // A service with no playlist is simply given this one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows pause instead of play only when playing is requested and the service is on this
     * playlist; in every other case play is visible and pause is GONE.
     */
    private void setPlayButtonsVisible(boolean playing) {
        boolean setToPlaying;
        if (playing && isServiceOnThisPlaylist()) {
            setToPlaying = true;
        } else {
            setToPlaying = false;
        }

        if (playButton == null) {
            playButton  = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (setToPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (setToPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL and anything else reset
     * the shuffle icon and tint it secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch(mode) {
                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon in primaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and OFF or anything else the repeat icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch(mode) {
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so it holds the last title even when the view
     * does not exist.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands the refresh item's action view when the menu item exists; otherwise it records the
     * request for onCreateOptionsMenu to honour.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and always cancels a deferred request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Flashes the current time while playback is paused
    private void startBlink() {
        // Starts the Blinker created in onCreate; each tick toggles the current-time label.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blinker is stopped only once the time label has been looked up, and the label is then
     * left visible whatever phase the last tick left it in.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

}
