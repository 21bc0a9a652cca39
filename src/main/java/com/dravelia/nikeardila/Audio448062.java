/*
 * Shows one playlist with player controls and drives playback by starting a bound AudioService
 * with action intents, while a bound AudioCacheService handles downloads and cached copies.
 * onStart binds both services when not already bound and registers three local broadcast
 * receivers; onStop undoes all of it. The playlist is built from resource arrays, or, when
 * expandable, loaded, expanded and saved by Audio448062_PlaylistManager, which hands it back
 * through a static current playlist and a broadcast. Shuffle and repeat choices persist in shared
 * preferences and are copied to both the shown playlist and the service's. Context menu entries
 * set sounds after permission checks, manage downloads and open a track-info dialog filled by
 * background tasks.
 */
package com.dravelia.nikeardila;

import android.Manifest;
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
import android.content.res.Resources;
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
import java.util.ArrayList;

/**
 * Receives taps on the control buttons through onClick and, as the adapter's listener, track taps
 * and long-press menu requests, so user actions on both the rows and the control bar come back to
 * methods here.
 */
public class Audio448062 extends AndromoActivity implements View.OnClickListener,
PlaylistAdapter.OnTrackClickListener,
PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Set once in onCreate and used without null checks afterwards; several methods call
     * getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Lays out the rows and, through savePosition and refreshAdapter, saves and restores the first
     * fully visible row across pauses and playlist reloads.
     */
    protected LinearLayoutManager layoutManager;
    
    /**
     * Obtained in onCreate; all three receivers below register through it, so they hear only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop, so a non-null field means a live registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * this activity with the fixed key material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; it stays -1 if
     * the class is not listed. It selects the activity title used as the last-resort share text.
     */
    int activityClassIndex = -1;
    
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a parked sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * These three codes name the sound type through the whole flow: setAsSound receives one as its
     * type, the storage permission request reuses it as its request code, and
     * onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    
    /**
     * Sound type and track index of a request waiting on a permission dialog or the settings
     * screen; both are -1 when nothing waits, and the completion and cancel paths reset them
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    
    /**
     * The list shown and played; it can be null until the playlist manager reports a load, which
     * is why most uses check it first.
     */
    private Playlist playlist;
    
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    
    /**
     * One Toast object kept for showToast, so successive messages reuse the same toast with new
     * text.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for control icons and texts; applyToolbarColors replaces both defaults from the theme
     * or the toolbar swatch, and the shuffle and repeat indicators switch between them by mode.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    
    /**
     * Looked up lazily and cached; updateControls makes play and pause visible in turn, never
     * both.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Fetched again on each updateServiceState call and cleared in onStop, so receivers and the
     * progress loop see null while the screen is stopped.
     */
    private SeekBar seekBar;

    /**
     * Blink phase of the current-time label while paused: each blinker run shows the label if this
     * is true, hides it otherwise, and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so metadata callbacks
     * posted through it may change views and show dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The playback service once connected; it is read by the control paths and is only set back to
     * null in onDestroy, not on disconnect or unbind.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean audioBound = false;
    /**
     * Set when a bind is requested so onStart does not issue a second bind while the first is
     * connecting; onStop clears it only after unbinding a bound service.
     */
    private boolean audioBinding = false;
    /**
     * Connection for the playback service; onServiceConnected refreshes the controls, reconciles
     * the service's playlist with the shown one and then starts any play request that was waiting
     * for the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder carries a reference to the service object; the null checks on
            // audioService that follow cover a reference that yields null.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            audioBound = true;
            // Refresh seek bar, times, title and play/pause buttons from the service before the
            // playlist reconciliation below.
            updateServiceState();
            // A service already paused on this list gets the blinking time label, the same cue the
            // Paused broadcast starts.
            if (audioService != null && isServiceActiveForPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startProgressBlinker();
                }
            }
            // Reconcile the two playlists: if the service already holds a non-empty list matching
            // ours, its object replaces ours so both share one current index and shuffle order; an
            // empty or missing service list is replaced by ours instead. A non-empty list that
            // does not match is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    if (pl != null && pl.size() != 0) {
                        if (playlist.matches(pl)) {
                            playlist = pl;
                            // A fresh handover clears the service's error count and any pending
                            // start, the same reset done before each play request in this class.
                            audioService.errorCount = 0;
                            audioService.setPendingStart(false);
                            
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(pl);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setPendingStart(false);
                    }
                    
                    // A track index from the launching intent wins over auto-play of track 0; each
                    // is cleared after use so a later reconnection does not start playback again.
                    if (pendingTrackIndex >= 0) {
                        playTrack(pendingTrackIndex);
                        pendingTrackIndex = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }
            // The indicators follow the stored preferences, which is what setShuffleMode and
            // setRepeatMode write, rather than either playlist's own field.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService reference itself is kept until
            // onDestroy.
            audioBound = false;
        }
    };
    

    
    // STATE
    private String statusText;
    /**
     * Whether the refresh action stays in the options menu; it is true only for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner is asked for before the menu exists; onCreateOptionsMenu then
     * expands the refresh item's action view.
     */
    private boolean refreshSpinnerPending;
    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) rather than
     * straight from resource arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed;
     * updateRefreshState falls back to the pending flag when it is null.
     */
    private MenuItem refreshItem;
    /**
     * When true, track 0 is played once both playlist and service are ready; onCreate sets it
     * false and the play paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * Title and time views, found lazily; trackTitleView is nulled in playTrack and onStop so the
     * next refresh looks it up again and rewrites the title.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    
    /**
     * Track to start once service and playlist are ready, read from the AutoPlayTrack intent
     * extra; -1 means none.
     */
    private int pendingTrackIndex = -1;
    
    
    /**
     * Feature switches that decide which context menu entries onCreateTrackContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Governs the toolbar share action, not the per-track share entry: when false the item is
     * removed from the options menu.
     */
    private boolean shareMenuEnabled = true;
    


    /**
     * Lowercases the fixed word and appends a suffix, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Logs an analytics event with the fixed category Audio and this class name as label; callers
     * pass the action, such as Play or Refresh.
     */
    private void analyticsReport(String action) {
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", action, "Audio448062");
    }
    /**
     * Builds the controls and list, restores dialog and status state, and then either asks the
     * playlist manager to load or builds the playlist from resource arrays at once. Service
     * binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio448062_activity_title);

        // The control bar sits in a ViewStub; inflating it must come before the button lookups
        // below, which search the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id given in its own layout instead of one
            // taken from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The null check keeps a button already cached; each control button routes to onClick,
        // which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip resizing itself when rows change, since its bounds
        // come from the layout rather than from its content.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class in the activity list by full name: each entry is prefixed with the
        // package and a dot, so an entry at position 2 that then equals this class's full name
        // yields 2, and no match leaves -1.
        if (activityClassIndex == -1) {
            String[] classes = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";
            int i = -1;
            int length = classes.length;
            for (int n = 0; n < length; n++) {
                String fn = packageName + classes[n];
                if (className.equals(fn)) {
                    i = n;
                    break;
                }
            }
            activityClassIndex = i;
        }

        // Becomes true when a track-info fetch was under way at recreation, which makes the load
        // below pass a maximum age of 0.
        boolean showingOrPending = false;
        // The keys read here are those onSaveInstanceState writes; a missing key gives false, null
        // or the given default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingOrPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the title shown before recreation; setTrackTitle also stores it back in
            // statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack names a track to start once the service connects; when absent the index is
        // -1 and nothing is queued.
        Intent intent = getIntent();
        if (intent != null) {
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is off for this screen; only an explicit track index from
        // the intent starts playback.
        autoPlayPending = false;
        // If the manager is already loading or expanding, a result broadcast will come, so nothing
        // new is started; otherwise this screen starts its own load or builds the list.
        if (! Audio448062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 hours in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int
                // before widening to long.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showingOrPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable path: the playlist is built synchronously from the four resource
                // arrays of files, titles, descriptions and types, so no manager broadcast is
                // needed.
                String playlistId = "Audio448062/playlist_873796_636870_448062";
                Playlist.Expander builder = new Playlist.Expander(this);
                builder.playlistId = playlistId;
                builder.source = Playlist.Expander.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(
                        resources.getStringArray(R.array.Audio448062_track_files),
                        resources.getStringArray(R.array.Audio448062_track_titles),
                        resources.getStringArray(R.array.Audio448062_track_descriptions),
                        resources.getStringArray(R.array.Audio448062_track_types)
                        );
                // The builder takes the same stored shuffle and repeat modes the indicators show,
                // and this class name as tag.
                builder.refreshPolicy = Playlist.RefreshPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistTag = getClass().getName();
                playlist = builder.build();
                // Installs the adapter; because the playlist already exists, this also restores
                // the saved scroll row.
                refreshAdapter();
            }
        } else {
            // Only a fresh creation recomputes these flags; after recreation the saved values read
            // above stand.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            // An expansion in progress shows the refresh spinner, or queues it until the menu
            // exists.
            if (Audio448062_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation at creation, kept in lastRotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no swatch yet, so the control tints come from the toolbar theme.
        applyToolbarColors(-1);
    }


    /**
     * Saving the scroll row and player state here means they outlive the activity being stopped or
     * destroyed; onPause also ends the retaining phase.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }


    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
     * opens, so it reflects changes made through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem child = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    child = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    child = sub.findItem(R.id.shuffle_mode_on);
                }
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem child = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry; the switch then picks the entry for the stored mode.
                int childId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF:
                    childId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    childId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    childId = R.id.repeat_mode_all;
                    break;
                }
                child = sub.findItem(childId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the track-info dialog state, status title and refresh flags that onCreate reads back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // Written only while a fetch is pending; onCreate treats a non-null value as a fetch to
        // resume.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise nothing is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Keeps a spinner request that arrived before the menu was built.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Blinks the current-time label while paused. Each run only applies and flips blinkVisible;
     * the delay and running flag live in the DelayedRunnable, driven by startProgressBlinker and
     * stopProgressUpdates.
     */
    private DelayedRunnable progressBlinker = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                blinkVisible = ! blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service each second: it copies the position into the seek bar and time label, then
     * reposts itself only while the service reports playing, so the loop ends by itself after
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService service = audioService;
            if (service != null) {
                if (seekBar != null) {
                    int seekPosition = service.getCurrentPosition();
                    // -1 is the no-position value; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows refresh progress through the item's expanded action view; with no menu item yet, the
     * request is kept in refreshSpinnerPending for onCreateOptionsMenu.
     */
    private void updateRefreshState() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }
    /**
     * Collapses the action view if the item exists and always clears the pending flag, so a
     * spinner asked for before the menu existed will not appear later.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinnerPending = false;
    }
    /**
     * Builds the options menu, showing share as an always-visible toolbar icon or removing it, and
     * keeping refresh only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping a reference lets later expansions toggle the spinner; a request that arrived
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                updateRefreshState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass's three-argument overload receives the inflater and menu to finish the
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu; entries that leave result false are then offered to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll row is saved before the playlist is replaced so refreshAdapter can
            // restore it after expansion.
            savePosition();
            expandPlaylist();
            analyticsReport("Refresh");
            Analytics.logDetail("Audio", "Refresh", null);
            result = true;
            break;

        // This entry only reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;

        // The shuffle entries leave result false, so after the mode changes the item is still
        // offered to the superclass.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // Repeat entries act only with a playlist; without one the item goes to the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;

        // Share text comes from the service when it has a prepared track: listening_to filled with
        // the now-playing title, then a space and the uri for a remote item. A remote item titled
        // Song A gives the formatted title followed by its uri.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if (trackTitle != null && trackTitle.length() > 0 &&
                        ! trackTitle.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a prepared service track, the playlist's current item is described
                // instead.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
            }
            // Last resort: listening_to filled with this activity's title.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            result = true;
            break;
        // Stop goes through the service's stop action intent rather than a direct call.
        case R.id.stop:
            AudioService localService = audioService;
            if (localService != null) {
                startService(new Intent(localService.getStopAction(),
                        null, this, localService.getClass()));
            }
            result = true;
            break;
        }
        if (! result) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Named preference file for shuffle and repeat modes; list row and player state go to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dravelia.nikeardila.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, default OFF. valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The fallback chain below runs only when no preferences
     * object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Applies a repeat mode everywhere it lives: service, shown playlist, indicator and
     * preferences, where commit writes synchronously. A non-empty toastText is shown afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stored shuffle mode, default SEQUENTIAL, read the same way as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                    sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }
    /**
     * Applies a shuffle mode to the shown playlist and to the service's playlist, which may be the
     * same object. Turning shuffle on reshuffles the shown list and then gives the service the
     * same order when the sizes agree.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService service = audioService;
        Playlist pl = null;
        if (service != null) {
            pl = service.getPlaylist();
        }
        // The service list gets the mode too, even when it is a different playlist from the shown
        // one.
        if (pl != null) {
            pl.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Copy the shown order only when it exists and matches the service item count:
                // with 5 shown entries and 5 service items the order is copied, with 6 service
                // items the service list reshuffles on its own. A null or empty service item list
                // keeps copyOrder true.
                boolean copyOrder = true;
                if (playlist == null || playlist.shuffleOrder == null) {
                    copyOrder = false;
                } else if (pl.items != null && pl.items.size() != 0) {
                    if (playlist.shuffleOrder.size() != pl.items.size()) {
                        copyOrder = false;
                    }
                }
                if (copyOrder) {
                    pl.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
                } else {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's player state name
     * and current index, in the activity's own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisibleItem);
                    Playlist pl = playlist;
                    if (pl != null) {
                        ed.putString("playerState", pl.playerState.name());
                        ed.putInt("currentTrack", pl.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Installs or updates the adapter with the current playlist, restores the saved scroll row,
     * starts the cache sync, and then runs any waiting play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row savePosition stored, or 0 if none was stored.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Does nothing if a sync already ran during this start or the cache service is not bound
        // yet.
        startCacheSync();
        // Waiting requests run only with both playlist and service present; otherwise they remain
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or paused on a
                // different list. A playing service, or one paused on this list, keeps its track,
                // yet the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && ! sameList) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
            } else {
                // Nothing waiting: return before the flag reset below.
                if (! autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only when the service exists and its playlist matches the shown one by
     * Playlist.matches; controls, seek bar and receivers act on the service only in that case.
     */
    private boolean isServiceActiveForPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist pl = audioService.getPlaylist();
                if (playlist.matches(pl)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds share text: listening_to of the title plus any details in brackets, then a space and
     * the uri for remote items. Title Song with artist Ann and year 1999 but no album gives Song
     * (Ann, 1999).
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            boolean hasArtist = true;
            boolean hasAlbum = true;
            boolean hasYear = true;
            if (item.artist == null || item.artist.length() == 0) {
                hasArtist = false;
            }
            if (item.album == null || item.album.length() == 0) {
                hasAlbum = false;
            }
            if (item.year == null || item.year.length() == 0) {
                hasYear = false;
            }
            // Details are joined with comma and space in the fixed order artist, album, year,
            // skipping empty ones.
            boolean hasDetails = hasArtist || hasAlbum || hasYear;
            String s = item.title;
            if (hasDetails) {
                s += " (";
                if (hasArtist) {
                    s += item.artist;
                    if (hasAlbum) {
                        s += ", " + item.album;
                    }
                    if (hasYear) {
                        s += ", " + item.year;
                    }
                } else if (hasAlbum) {
                    s += item.album;
                    if (hasYear) {
                        s += ", " + item.year;
                    }
                } else if (hasYear) {
                    s += item.year;
                }
                s += ")";
            }
            if (item.isRemote()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.uri;
            }
            description = s;
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            description = item.uri;
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony; if no TelephonyManager is returned,
     * telephony is assumed present. The result gates the ringtone entry and ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts on a track context menu entry: the group id, set in onCreateTrackContextMenu, picks the
     * action, and the item id is the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            // Starts true and is set false only by the default branch, so each known group reports
            // the item as consumed whatever happens inside it.
            boolean handled = true;
            Intent intent = null;
            int groupId = item.getGroupId();
            switch (groupId) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound; without write-settings
            // access the request is parked and the user is sent to grant it first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(RINGTONE_REQUEST_CODE, id);
                        handled = true;
                    } else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, id);
                        handled = true;
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(NOTIFICATION_REQUEST_CODE, id);
                        handled = true;
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, id);
                        handled = true;
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(ALARM_REQUEST_CODE, id);
                    } else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, id);
                    }
                    handled = true;
                }
                break;
            // Shares the selected track's description, or shows an error toast when the playlist
            // or item is missing.
            case 4:
                if (shareEnabled) {
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        int trackIndex = id;
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        handled = true;
                    }
                }
                break;

            // Download and play acts only on downloadable, non-live items: the play request is
            // wrapped in a PendingIntent handed to the cache service together with the download,
            // with the AUTOPLAY flag set on the intent path.
            case 11:
                // Download & Play
                if (playlist != null) {
                    int trackIndex = id;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.type.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodeGenerator;
                        // PendingIntents with equal intents and the same code would otherwise
                        // resolve to one and the same.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist pl = playlist;
                        String trackTitle = audioItem.title;
                        // The play intent carries track index, player type 0, playlist id, manager
                        // prefix and title, so the service receives everything it needs in the
                        // intent itself.
                        Intent playIntent = new Intent("com.dravelia.nikeardila.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dravelia.nikeardila.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.dravelia.nikeardila.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.dravelia.nikeardila.extra.PLAYLIST_ID", pl.id);
                        }
                        playIntent.putExtra("com.dravelia.nikeardila.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio448062_PlaylistManager.getPrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dravelia.nikeardila.extra.TITLE", trackTitle);
                        }
                        // A load intent for the saved playlist file travels along as its own
                        // PendingIntent.
                        Intent loadIntent = Audio448062_PlaylistManager.createLoadIntent(this,
                                "Audio448062_playlist.json");
                        playIntent.putExtra("com.dravelia.nikeardila.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same uri,
                            // auto-play flag and PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent =  new Intent("com.dravelia.nikeardila.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dravelia.nikeardila.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.dravelia.nikeardila.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dravelia.nikeardila.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            analyticsReport("Play");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        handled = true;
                    }
                }
                break;
            // Download only: the same direct call or intent path as above, with AUTOPLAY false and
            // no play intent.
            case 12:
                // Download
                if (playlist != null) {
                    int trackIndex = id;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent =  new Intent("com.dravelia.nikeardila.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.dravelia.nikeardila.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.dravelia.nikeardila.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        handled = true;
                    }
                }
                break;
            // Cancel acts only while the cache service is bound and reports the item queued or
            // downloading; the request goes to FileDownloader through the cache service's
            // application context.
            case 13:
                // Cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        int trackIndex = id;
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String fn = audioItem.uri;
                            if (audioCacheService != null) {
                                String cacheFilename = audioCacheService.currentFilename;
                                if (audioCacheService.currentCache != null) {
                                    if (fn != null && fn.length() > 0) {
                                        CacheItem.Status status = audioCacheService.currentCache.getStatus(fn);
                                        if (status == CacheItem.Status.QUEUED ||
                                                status == CacheItem.Status.DOWNLOADING) {
                                            // The cancel intent names the uri, the current time
                                            // and the cache file name.
                                            Intent dlIntent = new Intent("com.dravelia.nikeardila.FileDownloader.action.CANCEL",
                                                    null, audioCacheService.getApplicationContext(),
                                                    FileDownloader.class);
                                            dlIntent.putExtra("com.dravelia.nikeardila.extra.FROM_URI", fn);
                                            dlIntent.putExtra("com.dravelia.nikeardila.extra.TIMESTAMP",
                                                    System.currentTimeMillis());
                                            dlIntent.putExtra("com.dravelia.nikeardila.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                            audioCacheService.startService(dlIntent);
                                            handled = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            // Both play groups go straight to playTrack; the menu adds group 14.
            case 14:
            case 15:
                // Play
                playTrack(id);
                analyticsReport("Play");
                handled = true;
                break;
            // Pause acts only on the service's current track of this list; other positions are
            // ignored.
            case 16:
                // Pause
                if (audioService != null) {
                    if (playlist != null) {
                        int trackIndex = id;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.errorCount = 0;
                                audioService.setPendingStart(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                                handled = true;
                            }
                        }
                    }
                }
                break;
            // Stop uses the same checks as pause and sends the stop action instead.
            case 17:
                // Stop
                if (audioService != null) {
                    if (playlist != null) {
                        int trackIndex = id;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.errorCount = 0;
                                audioService.setPendingStart(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                                handled = true;
                            }
                        }
                    }
                }
                break;
            // Reset progress: on the service's current track the player also seeks to 0; for any
            // other track only the cache's stored progress is zeroed, which needs the bound cache
            // service. The list then redraws.
            case 18:
                // Reset progress
                if (audioService != null) {
                    if (playlist != null) {
                        int trackIndex = id;
                        boolean sendNotification = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.errorCount = 0;
                            audioService.setPendingStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemUri(trackIndex), 0);
                            }
                            sendNotification = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getItemUri(trackIndex), 0);
                                sendNotification = true;
                            }
                        }
                        if (sendNotification) {
                            handled = true;
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.dravelia.nikeardila.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dravelia.nikeardila.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        handled = true;
                    }
                }
                break;
            // Track info: the item is parked in pendingTrackItem and the progress dialog shown;
            // onPrepareDialog then starts the metadata fetch for that item.
            case 6:
                if (playlist != null) {
                    int trackIndex = id;
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
            }
            // Unknown groups and ids of -1 go to the superclass.
            if (! handled) {
                return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }


    /**
     * Dispatches the control bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            AudioService service = audioService;
            int id = v.getId();
            // Play hands the shown playlist to the service and starts its current index, or index
            // 0 when there is no playlist; without a bound service the tap does nothing.
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(playlist);
                    service.errorCount = 0;
                    Intent playIntent = new Intent(service.getPlayAction(),
                            null, this, service.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.dravelia.nikeardila.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.dravelia.nikeardila.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    analyticsReport("Play");
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    Intent pauseIntent = new Intent(service.getPauseAction(),
                            null, this, service.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    Intent stopIntent = new Intent(service.getStopAction(),
                            null, this, service.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to it; otherwise only the
                // local current index moves and the list redraws. isActive being true implies
                // audioService was non-null, so the captured service can be used.
                boolean isActive = isServiceActiveForPlaylist();
                if (isActive) {
                    Intent prevIntent = new Intent(service.getPrevAction(),
                            null, this, service.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                final boolean isActive = isServiceActiveForPlaylist();
                if (isActive) {
                    Intent nextIntent = new Intent(service.getNextAction(),
                            null, this, service.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and shows which one is now on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Shows pause only while playing the shown list and play otherwise, so exactly one of the two
     * is visible when both exist.
     */
    private void updateControls(final boolean playing) {
        boolean ready = false;
        if (playing && isServiceActiveForPlaylist()) {
            ready = true;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ready) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ready) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is written even when the view is missing, so onSaveInstanceState still keeps the
     * title for recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Pulls the whole control state from the service. When the service plays the shown list, the
     * seek bar is enabled and, if prepared, sized to the duration with position, times and title
     * filled in; otherwise everything resets to 0:00 and no_track.
     */
    private void updateServiceState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceActiveForPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int audioDuration = audioService.getDuration();
                    seekBar.setMax(audioDuration);

                    // The title is overwritten only when no view is cached, no title was set, or
                    // the placeholder shows, so an error message shown earlier stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime = "0:00";
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means no position; the bar goes to 0 and the label keeps 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTime);

                    String totalTime = "0:00";
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTime(totalTime);

                    // A playing service starts the one-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceActiveForPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                // Idle service or one on another list: reset the controls, stop blinking and
                // redraw the list so no row appears active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressUpdates();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running flag stops a second post of the blink runnable when this is called repeatedly.
     */
    private void startProgressBlinker() {
        if (progressBlinker != null) {
            DelayedRunnable blinker = progressBlinker;
            if (! blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    /**
     * Cancels the blink and leaves the time label visible; it needs the label to exist. The
     * one-second progressUpdater is not touched here and ends itself once playing stops.
     */
    private void stopProgressUpdates() {
        if (progressBlinker != null) {
            if (timeCurrentView != null) {
                DelayedRunnable blinker = progressBlinker;
                blinker.handler.removeCallbacks(blinker.runnable);
                blinker.running = false;
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Track-info state: this flag is true while the describe dialog is up; pendingTrackItem is the
     * item being fetched; lastBadHtml is the uri of the last live item whose fetch returned null;
     * pendingMetadataTask is the running fetch, cancelled on dialog cancel or destroy.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    volatile String lastBadHtml;
    MetadataLoadTask pendingMetadataTask;

    /**
     * Negative positions are ignored; others play at once.
     */
    @Override
    public void onTrackClick(int position) {
        int trackIndex = position;
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        analyticsReport("Play");
    }

    /**
     * Makes the index current, then, if the adapter's playlist has that item and a service exists,
     * gives the service this playlist and starts the track through its play action. Without a
     * service only the index change remains.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = audioAdapter != null
                ? (audioAdapter.playlist != null ? audioAdapter.playlist.getItem(trackIndex) : null)
                : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setPendingStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.dravelia.nikeardila.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes the next updateServiceState look it up
                // again and overwrite the title with the new track's text.
                trackTitleView = null;
                // If not bound yet, bind with the same play intent and let onServiceConnected
                // refresh the controls; otherwise refresh them now.
                if (! audioBound) {
                    audioBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateServiceState();
                }
            }
        }
    }

    /**
     * Binds the playback and cache services once, registers the three receivers and refreshes the
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);
        if (! audioBound && ! audioBinding) {
            audioBinding = true;
            Intent startIntent = new Intent("com.dravelia.nikeardila.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.dravelia.nikeardila.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache bind sits inside the same guard, so it is requested exactly when the
            // playback bind is.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.broadcast.STATE_CHANGED");
            filter.addAction("com.dravelia.nikeardila.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dravelia.nikeardila.broadcast.POSITION_CHANGED");
            filter.addAction("com.dravelia.nikeardila.broadcast.TRACK_CHANGED");
            filter.addAction("com.dravelia.nikeardila.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dravelia.nikeardila.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This may run before either connection completes, drawing the idle state;
        // onServiceConnected refreshes again once the service arrives.
        updateServiceState();
    }
    /**
     * Restoration happens in onCreate from the same bundle; this only delegates.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Audio448062_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Nulling the task lets startCacheSync run a fresh sync on the next start.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        // Views are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the controls from service broadcasts, ignoring all of them unless the service is
     * playing the shown list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService service = audioService;
            boolean isActive = isServiceActiveForPlaylist();
            if (! isActive) {
                return;
            }
            if ("com.dravelia.nikeardila.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dravelia.nikeardila.extra.STATE");
                int playerType = intent.getIntExtra("com.dravelia.nikeardila.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException on an unknown state name and
                // NullPointerException when the extra is missing.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                // Stopped: seek bar and time back to 0, play button shown, blink stopped, and a
                // real title blanked while the no_track placeholder is left.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updateControls(false);
                    stopProgressUpdates();
                    if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // Preparing shows the new title and the pause button before playback begins.
                case Preparing:
                    if (service != null) {
                        String title = service.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    updateControls(true);
                    stopProgressUpdates();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // Playing reloads everything, including the duration and the progress loop.
                case Playing:
                    updateServiceState();
                    updateControls(true);
                    stopProgressUpdates();
                    break;
                // Paused shows play and blinks the time label.
                case Paused:
                    updateControls(false);
                    startProgressBlinker();
                    break;
                default:
                    break;
                }
                // Rows redraw after each state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dravelia.nikeardila.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves bar and label to the broadcast position, 0 if the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dravelia.nikeardila.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTime);
                }
            } else if ("com.dravelia.nikeardila.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dravelia.nikeardila.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder; while stopped, a real title already
                // shown is blanked instead of replaced.
                String nowPlayingText = intent.getStringExtra("com.dravelia.nikeardila.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (service != null) {
                    AudioService.State state = service.getState();
                    switch (state) {
                    case Stopped:
                        if (statusText != null
                                && ! statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                        break;
                    default:
                        break;
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dravelia.nikeardila.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the message.
                String errorMessage = intent.getStringExtra("com.dravelia.nikeardila.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dravelia.nikeardila.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dravelia.nikeardila.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Takes results from the playlist manager and installs a loaded or expanded playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved copy was loaded: install it, hand it to the service where appropriate, and
            // write it back.
            if ("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new list to the service only when the service exists and holds no list
                // or one matching the old shown list; a service on another list keeps it. The test
                // groups as audioService == null || (list present && no match).
                boolean markPending = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().matches(playlist)) {
                    markPending = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the playlist through a static field; a null result leaves
                // everything unchanged, and the stored modes override whatever modes it carries.
                Playlist newPlaylist = Audio448062_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over into the new
                    // list where it can find it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // markPending was computed against the old shown list, before it was replaced.
                    if (markPending) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                        }
                    }
                    // Refresh the controls, then restart blinking if the service sits paused on
                    // this list.
                    updateServiceState();
                    if (audioService != null && isServiceActiveForPlaylist() &&
                            AudioService.State.Paused == audioService.getState()) {
                        startProgressBlinker();
                    }
                }
            } else if ("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loaded: fall back to expansion.
                expandPlaylist();
            } else if ("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, without saving here, since expandPlaylist asks the
                // manager to save after expanding; the spinner is hidden whether or not a playlist
                // came back.
                boolean markPending = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && ! audioService.getPlaylist().matches(playlist)) {
                    markPending = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio448062_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (markPending) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                        }
                    }
                }
                hideRefreshSpinner();
            } else if ("com.dravelia.nikeardila.Audio448062.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only an expansion error hides the
                // spinner.
                String errorStatus = intent.getStringExtra("com.dravelia.nikeardila.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(
                            errorStatus);
                    switch (status) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    // Hands the new playlist to the service, carrying over the current track if the lists differ.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing happens; with no old service list, the new list
        // is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldAudioServicePlaylist = audioService.getPlaylist();
            if (oldAudioServicePlaylist != null) {
                Playlist.ensureLoaded();
                // current is the shown playlist, which callers have already set to newPlaylist. If
                // it is the service's own object or equal to it across all ten fields,
                // copyPlaylistState stays true and the index search below is skipped.
                Playlist current = playlist;
                boolean copyPlaylistState = true;
                if (current != oldAudioServicePlaylist) {
                    if (current != null) {
                        if (! ObjectUtils.equal(oldAudioServicePlaylist.title, current.title) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.id, current.id) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.tag, current.tag) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.folder, current.folder) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.shuffleMode, current.shuffleMode) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.refreshPolicy, current.refreshPolicy) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.repeatMode, current.repeatMode) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.source, current.source) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.items, current.items) ||
                                ! ObjectUtils.equal(oldAudioServicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            copyPlaylistState = false;
                        }
                    } else {
                        copyPlaylistState = false;
                    }
                }

                if (! copyPlaylistState) {
                    // A new list that does not match the service's list leaves the service
                    // untouched: the method returns before handing it over.
                    if (! oldAudioServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Start from the old list's current index; it is kept only if the item there
                    // is the one the service actually has current.
                    int listIndex = oldAudioServicePlaylist.getCurrentIndex();
                    if (listIndex == -1 || ! AudioItem.same(
                            oldAudioServicePlaylist.getItem(listIndex),
                            audioService.getCurrentItem())) {
                        // Otherwise search the new list: first an item equal to the service's
                        // current item, then the first whose uri matches ignoring case. With the
                        // playing track at position 4 under a differently cased uri, the uri pass
                        // yields 4; no match leaves -1.
                        AudioItem oldItem = audioService.getCurrentItem();
                        listIndex = -1;
                        if (oldItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (oldItem.equals(newPlaylist.items.get(n))) {
                                        listIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (listIndex == -1) {
                                String updatedUri = oldItem.uri;
                                if (newPlaylist.items != null && updatedUri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (updatedUri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            listIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An invalid index such as -1 leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(listIndex)) {
                        newPlaylist.setCurrentIndex(listIndex);
                    }
                }
                // The new list records the service's state before the service receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Builds a track's long-press menu: the group id names the action for onContextItemSelected
     * and the item id is the position. Invalid positions get no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a real item; otherwise the header falls back to a
            // generic title.
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled || notificationEnabled || alarmEnabled) {
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The playback and cache entries, each offered only where its handler acts.
        if (item != null) {
            // serviceTrack marks the service's current track on this list, the only row pause and
            // stop act on.
            boolean serviceTrack = audioService != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // Status defaults to NONE when the cache service or its current cache is missing.
            CacheItem.Status status = audioCacheService != null && audioCacheService.currentCache != null
                    ? audioCacheService.currentCache.getStatus(item.uri) : CacheItem.Status.NONE;
            // Downloads are offered only for downloadable, non-live items, the same test the
            // download handlers repeat.
            if (item.isDownloadable() && ! item.type.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null && (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING)) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (serviceTrack) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset needs a service, plus either this being the service's track or a bound cache
            // whose progress can be zeroed.
            if (audioService != null && (serviceTrack || audioCacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            }
            // Delete appears only when the cache reports a copy available.
            if (audioCacheService != null && audioCacheService.isAvailable(item.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Parent candidates are the same array onCreate searches for this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio448062_activity_title);
    }

    /**
     * Records the request, then with storage permission sets the sound at once and clears it.
     * Otherwise it asks for the permission, after a rationale dialog if the system wants one; the
     * answer arrives in onRequestPermissionsResult with this type as request code.
     */
    private void setAsSound(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Types map to RingtoneManager constants: 1 ringtone, 3 alarm, 2 notification.
            switch (type) {
            case RINGTONE_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case ALARM_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            case NOTIFICATION_REQUEST_CODE:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            // Cleared after a direct set so no request stays parked.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user *asynchronously*
            // -- don't block this thread waiting for the user's
            // response!
            String text = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener positiveClickListener =
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // pendingRequestCode holds the type just stored, so the result callback
                        // can map it back.
                        ActivityCompat.requestPermissions(Audio448062.this,
                                new String[]{Manifest.permission.
                                        WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                    // The negative button shares this listener through showConfirmDialog and lands
                    // here, dropping the request.
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            };
            showConfirmDialog(text, positiveClickListener, cancelListener);
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.
                            WRITE_EXTERNAL_STORAGE},
                    type);
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item; ringtones
     * also need telephony. It then hands item, folder and type to SetRingtoneService, and each
     * failure shows a toast instead.
     */
    private void setAsRingtone(int trackIndex, final int type) {
        String exState = Environment.getExternalStorageState();
        boolean canSaveMedia = false;
        // Only MEDIA_MOUNTED counts here; read-only storage, accepted in CacheSyncTask, is not
        // enough.
        if (Environment.MEDIA_MOUNTED.equals(exState)) {
            canSaveMedia = true;
        }
        if (canSaveMedia) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.dravelia.nikeardila.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dravelia.nikeardila.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dravelia.nikeardila.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Display name for a RingtoneManager type; any other value throws. Callers pass only the three
     * types used in setAsSound.
     */
    private String getSoundTypeName(int type) {
        String soundType = "";
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            soundType = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundType = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            soundType = getString(R.string.ringtone);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundType;
    }
    /**
     * API 23 and later ask Settings.System.canWrite; earlier releases have no such runtime check,
     * so true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Parks the request and asks the user to open the system write-settings screen; the outcome
     * returns in onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemId;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveClickListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent =
                            new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The data uri names this app's package so the screen opens on its own entry.
                    intent.setData(Uri.parse("package:com.dravelia.nikeardila"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingItemIndex= -1;
            }
        };
        showConfirmDialog(message, positiveClickListener, cancelListener);
    }
    /**
     * The settings screen's result code is not consulted; canWrite is checked again instead. If
     * granted, the parked request resumes through setAsSound, which may still ask for storage
     * permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both parked values must be set; -1 in either means the request was dropped
                // meanwhile.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsSound(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Maps the request code back to the sound type and sets it for the parked index when the first
     * permission was granted; an empty grantResults array counts as denied. The parked request is
     * cleared after any code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case ALARM_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        case NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                    requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }
    /**
     * Expandable playlists are refreshed on return: re-expanded if the manager last expanded,
     * reloaded with a 24-hour (86,400,000 ms) limit if it last saved; other statuses start
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistManagerStatus status =
                    Audio448062_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                long worstLoadAge = 24 * 60 * 60 * 1000;
                loadPlaylist(worstLoadAge);
            }
        }
    }

    /**
     * Asks the playlist manager to build the list from the four resource arrays, sending their
     * resource ids rather than contents, and to save it afterwards; the result returns as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dravelia.nikeardila.Audio448062.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio448062_PlaylistManager.class);

        String playlistId =  "Audio448062/playlist_873796_636870_448062";
        Playlist.Expander builder = new Playlist.Expander(this);
        builder.playlistId = playlistId;
        builder.refreshPolicy = Playlist.RefreshPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistTag = getClass().getName();
        // The static current playlist carries id, modes and tag to the manager; it is set before
        // startService sends the request.
        Audio448062_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio448062_track_files);
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio448062_track_titles);
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio448062_track_descriptions);
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio448062_track_types);
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.FILENAME", "Audio448062_playlist.json");
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Shows the spinner, or queues it if the menu is not built yet.
        updateRefreshState();
    }

    /**
     * Passes the shown playlist through the manager's static field, set before startService, and
     * asks the manager to write the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dravelia.nikeardila.Audio448062.PlaylistManager.action.SAVE",
                null, this, Audio448062_PlaylistManager.class);
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.FILENAME", "Audio448062_playlist.json");
        Audio448062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Asks the manager to read the saved playlist file with the given maximum age; the result
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long worstLoadAge) {
        Intent intent = new Intent("com.dravelia.nikeardila.Audio448062.PlaylistManager.action.LOAD",
                null, this, Audio448062_PlaylistManager.class);
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.FILENAME", "Audio448062_playlist.json");
        intent.putExtra("com.dravelia.nikeardila.PlaylistManager.extra.MAX_AGE_MILLISECS", worstLoadAge);
        startService(intent);
    }

    /**
     * Display rotation recorded in onCreate; -1 before that.
     */
    private int lastRotation = -1;
    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the cache's path for
     * it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }


    /**
     * Background reconciliation of cache entries with the files on storage and with what the
     * service is playing. doInBackground returns true when anything changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio448062 audio = null;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean result = false;
            // Nothing runs unless both the playlist and the bound cache service exist.
            if (audio.playlist != null && audio.audioCacheService != null) {
                // Mounted or read-only storage both allow checking whether files exist.
                String exState = Environment.getExternalStorageState();
                boolean canReadMedia = false;
                if (Environment.MEDIA_MOUNTED.equals(exState)) {
                    canReadMedia = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(exState)) {
                    canReadMedia = true;
                }
                // Queued downloads are requested only while online.
                boolean downloadOnline = ConnectionChecker.isConnected();

                if (audio.audioService != null) {
                    // The service's current track counts only if it plays this list; otherwise
                    // AudioItem.empty() is used as the current track.
                    boolean hasServicePlaylist = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem currentTrack;
                    if (hasServicePlaylist) {
                        currentTrack =  audio.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fn = item.uri;
                        // A row matches the current track when both uris exist and their
                        // normalized paths are equal ignoring case.
                        boolean fileMatchesCurrentTrack = false;
                        if (currentTrack != null) {
                            if (item.uri != null && currentTrack.uri != null) {
                                fileMatchesCurrentTrack = true;
                            }
                        }
                        if (fileMatchesCurrentTrack) {
                            String filePath = AudioItem.normalizePath(item.uri);
                            String currentTrackFilePath = AudioItem.normalizePath(currentTrack.uri);
                            if (! filePath.equalsIgnoreCase(currentTrackFilePath)) {
                                fileMatchesCurrentTrack = false;
                            }
                        }

                        // Cached entries get their downloaded flag reconciled with the file: a
                        // flagged entry whose file is gone, or unreadable because storage is
                        // unmounted, loses the flag; a DOWNLOADED entry without the flag regains
                        // it if the file exists, else drops to NONE.
                        if (audio.audioCacheService.isCached(fn)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(fn);
                            boolean updateCache = false;
                            if (cacheItem.downloaded) {
                                boolean fileExists = canReadMedia && audio.cachedFileExists(fn);
                                if (! fileExists) {
                                    audio.audioCacheService.setItemFlag(fn, false);
                                    updateCache = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = canReadMedia && audio.cachedFileExists(fn);
                                if (fileExists) {
                                    audio.audioCacheService.setItemFlag(fn, true);
                                } else {
                                    audio.audioCacheService.setItemStatus(fn,
                                            CacheItem.Status.NONE);
                                }
                                updateCache = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued entries are requested again when online and the item is a
                            // downloadable, non-live track.
                            if (downloadOnline && status == CacheItem.Status.QUEUED) {
                                // Queued
                                if (item.isDownloadable() && ! item.type.isLive()) {
                                    audio.audioCacheService.requestDownload(item.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) {
                                // Playing
                                if (! hasServicePlaylist || ! fileMatchesCurrentTrack) {
                                    // An entry still marked playing or streaming that is not the
                                    // service's current track on this list is set to STOPPED.
                                    audio.audioCacheService.setItemStatus(fn,
                                            CacheItem.Status.STOPPED);
                                    updateCache = true;
                                }
                            }
                            if (updateCache) {
                                result = true;
                            }
                        }
                        // The service's current track gets its live status: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped service leaves the entry as
                        // it was.
                        if (hasServicePlaylist && fileMatchesCurrentTrack) {
                            CacheItem.Status status = CacheItem.Status.NONE;
                            if (audio.audioService.isPlaying()) {
                                // Playing
                                if (audio.audioService.isStreaming()) {
                                    status = CacheItem.Status.STREAMING;
                                } else {
                                    status = CacheItem.Status.PLAYING;
                                }
                            } else if (audio.audioService.isPaused()) {
                                // Paused
                                status = CacheItem.Status.PAUSED;
                            } else {
                                // Stopped
                                continue;
                            }
                            audio.audioCacheService.setItemStatus(fn, status);
                            result = true;
                        }
                    }
                } else {
                    // Without a service, only the file and flag reconciliation runs.
                    int count = audio.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fn = item.uri;
                        if (audio.audioCacheService.isCached(fn)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(fn);
                            boolean updateCache = false;
                            if (cacheItem.downloaded) {
                                boolean fileExists = canReadMedia && audio.cachedFileExists(fn);
                                if (! fileExists) {
                                    audio.audioCacheService.setItemFlag(fn, false);
                                    updateCache = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = canReadMedia && audio.cachedFileExists(fn);
                                if (fileExists) {
                                    audio.audioCacheService.setItemFlag(fn, true);
                                } else {
                                    audio.audioCacheService.setItemStatus(fn,
                                            CacheItem.Status.NONE);
                                }
                                updateCache = true;
                            }
                            if (updateCache) {
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }
        /**
         * Redraws only when not cancelled and something changed; the task reference stays set
         * until onStop.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (! isCancelled()) {
                if (result && audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Non-null from the first sync of a start until onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache with the shown list once per start, when both are there.
     */
    private void startCacheSync() {
        // Both refreshAdapter and the cache connection call this; whichever runs once both
        // playlist and cache service are present starts the task.
        if (cacheSyncTask == null && playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = this;
            cacheSyncTask.execute();
        }
    }
    /**
     * Bound flag for the cache service; the service reference below is kept after a disconnect.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connection the cache service is pointed at audio_cache.dat, an older
     * Audio448062_cache.dat is merged in and deleted by AudioCacheLoader when present, and the
     * cache sync starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService acs = audioCacheService;
            String currentFileName = "audio_cache.dat";
            if (currentFileName.length() > 0) {
                // A different named current cache is registered and saved before switching; an
                // unnamed current cache is switched with true, and no cache at all with false.
                if (acs.currentCache != null) {
                    if (! currentFileName.equals(acs.currentFilename)) {
                        if (acs.currentFilename == null ||
                                acs.currentFilename.length() <= 0) {
                            acs.switchCache(currentFileName, true);
                        } else {
                            AudioCacheService.registerCache(acs.currentFilename, acs.currentCache);
                            acs.saveCacheFile(acs.currentFilename);
                            acs.switchCache(currentFileName, false);
                        }
                    }
                } else {
                    acs.switchCache(currentFileName, false);
                }
            }

            // Skipped when the cache reports the old file not found or it is already the current
            // file.
            String oldFn = "Audio448062_cache.dat";
            if (oldFn.length() > 0 &&
                    ! AudioCacheService.isNotFound(acs, oldFn) &&
                    ! oldFn.equals(acs.currentFilename)) {
                Intent intent = new Intent(acs, AudioCacheLoader.class);
                intent.putExtra("com.dravelia.nikeardila.extra.FILENAME", oldFn);
                intent.putExtra("com.dravelia.nikeardila.extra.MERGE_AND_DELETE", true);
                acs.startService(intent);
            }
            startCacheSync();
        }

        // Clears the bound flag and cacheApi; audioCacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    private AudioCacheApi cacheApi;

    /**
     * Cancels any metadata fetch and drops the pending item and service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /////////////////////////////////////////////////////////////////////////
    // START Custom Dialogs
    final static private int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads the scroll offset from it.
     */
    View trackInfoView;
    /**
     * Dialog ids for the managed-dialog API; the describe dialog is 2 and the progress dialog 3.
     */
    private static final int DESCRIBE_TRACK_DIALOG = 2;
    /**
     * Scroll offset reapplied to the describe dialog after recreation; reset to 0 for each newly
     * fetched track.
     */
    int trackInfoScrollY;

    /**
     * Contents of the describe dialog, held in fields so onSaveInstanceState can save them and
     * onPrepareDialog can refill the views after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Creates the two managed dialogs; onPrepareDialog fills them each time they show, and
     * removeDialog makes the progress dialog be created anew on its next show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        boolean handled = false;
        Dialog dialog = null;
        switch (id) {
        case DESCRIBE_TRACK_DIALOG:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder =
                    new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            // Both OK and cancel end the showing state so it is not restored after recreation.
            builder.setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });
            dialog = builder.create();
            handled = true;
            break;
        case GET_TRACK_INFO_DIALOG:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling stops a pending fetch and removes the dialog; with no task running,
            // cancel only dismisses it.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingMetadataTask != null) {
                        pendingMetadataTask.cancel(true);
                        pendingMetadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            });
            dialog = pd;
            handled = true;
            break;
        }
        if (! handled) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    /**
     * For the progress dialog, starts the metadata fetch for pendingTrackItem; for the describe
     * dialog, fills the views from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Each branch of this case returns, so control never falls through to the describe case
        // below.
        case GET_TRACK_INFO_DIALOG:
            final AudioItem lastItem = pendingTrackItem;
            if (lastItem != null) {
                // Live items query stream metadata unless this uri failed last time, in which case
                // default metadata is shown at once.
                if (lastItem.type.isLive()) {
                    if (isNewHtml(lastItem.uri)) {
                        MetadataDownloadTask.TrackMetadataCallback callback = new
                                MetadataDownloadTask.TrackMetadataCallback() {

                            @Override
                            public void processTrackMetadata(
                                    final TrackMetadata metadata) {
                                // The result is handled on the main thread through mainHandler,
                                // where dialogs can be removed and shown.
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A null result marks this uri bad, so the next
                                            // request for it skips the download; a good result
                                            // clears the mark.
                                            if (metadata == null) {
                                                lastBadHtml = lastItem.uri;
                                            } else {
                                                lastBadHtml = null;
                                            }
                                            pendingMetadataTask = null;
                                            pendingTrackItem = null;
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            showTrackInfo(lastItem, metadata);
                                        }
                                    });
                                }
                            }
                        };
                        MetadataDownloadTask task =
                                new MetadataDownloadTask(callback);
                        pendingMetadataTask = task;
                        task.execute(lastItem.uri);
                        return;
                    } else {
                        showTrackInfo(lastItem,
                                TrackMetadata.getDefault());
                        return;
                    }
                } else {
                    // Non-live items read file tags: assets through a file descriptor, other items
                    // by uri. The callback fills title, artist, album and year, falling back to
                    // the item's title and empty strings.
                    AssetMetadataTask.MetadataCallback callback = new
                            AssetMetadataTask.MetadataCallback() {

                        @Override
                        public void processMetadata(
                                final FileMetadata metadata) {
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pendingMetadataTask = null;
                                        pendingTrackItem = null;
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        if (metadata != null && metadata.title != null
                                                && metadata.title.length() > 0) {
                                            trackInfoTitle = metadata.title;
                                        } else {
                                            trackInfoTitle = lastItem.title;
                                        }
                                        if (metadata != null) {
                                            trackInfoArtist = metadata.artist;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoYear = metadata.year;
                                        } else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = lastItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DESCRIBE_TRACK_DIALOG);
                                    }

                                });
                            }
                        }
                    };
                    // The asset path is the playlist folder, a slash and the uri, or the uri alone
                    // without a folder: folder music and uri a.mp3 give music/a.mp3.
                    if (lastItem.isAsset()) {
                        AssetMetadataTask task =
                                new AssetMetadataTask(callback);
                        pendingMetadataTask = task;
                        String fileName = lastItem.uri;
                        String dir = playlist.folder;
                        if (dir != null && ! "".equals(dir)) {
                            fileName = dir + "/" + fileName;
                        }
                        try {
                            AssetFileDescriptor afd = getAssets().
                                    openFd(fileName);
                            task.execute(afd);
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // item is described without metadata.
                            ex.printStackTrace();
                            pendingMetadataTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        showTrackInfo(lastItem, null);
                                    }

                                });
                            }
                        }
                    } else {
                        StreamMetadataTask task =
                                new StreamMetadataTask(callback);
                        pendingMetadataTask = task;
                        task.execute(lastItem.uri);
                    }
                    return;
                }
            } else {
                // No pending item: the progress dialog is removed after this call returns and the
                // case is logged.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                Analytics.logDetail("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
        // Fills the describe dialog only while showingTrackInfo is set and its view exists. The
        // title falls back to track_has_no_title; each of the five optional sections hides
        // heading, line and text together when empty.
        case DESCRIBE_TRACK_DIALOG:
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView dialogTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (dialogTitleView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        dialogTitleView.setText(title);
                    }
                    View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabelView != null) {
                            artistLabelView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabelView != null) {
                            albumLabelView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabelView != null) {
                            yearLabelView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabelView != null) {
                            shoutcastLabelView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabelView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Scroll restoration is posted so it runs after the new text is laid
                            // out; it is applied only when a description exists.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabelView != null) {
                            descriptionLabelView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }
    /**
     * True for a non-null uri that is not the one recorded as bad; with nothing recorded, any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && ! html.equals(lastBadHtml);
    }
    /**
     * Shows an OK/Cancel dialog whose buttons share one listener and are told apart by its which
     * argument; cancelListener covers back press and outside taps.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveClickListener);
        builder.setNegativeButton(android.R.string.cancel, positiveClickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Describes a live item: clears the pending fetch, then on the main thread builds title and
     * stream text from the metadata and shows the describe dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingMetadataTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcastText = "";
                    // Null or the default metadata object, compared by identity, gives the plain
                    // item title and no stream section.
                    if (metadata == null || metadata == TrackMetadata.getDefault()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A song title is appended after a blank line: title Radio and song Tune
                        // give Radio, two line separators, then Tune.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        int stringResourceId = R.string.metadata_status_offline;
                        // Any non-zero streamStatus reads as online.
                        if (metadata.streamStatus != 0) {
                            stringResourceId = R.string.metadata_status_online;
                        }
                        sb.append(getString(stringResourceId));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(newLine);

                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));

                        shoutcastText = sb.toString();
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream metadata carries no tags, so artist, album and year are emptied.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DESCRIBE_TRACK_DIALOG);

                    // Runs after the caller has updated lastBadHtml, so the logged label reflects
                    // this fetch's outcome.
                    boolean isBad = ! isNewHtml(item.uri);
                    String status = (isBad ? "Invalid 7.html" : "Valid 7.html");
                    Analytics.logDetail("Audio", "Show Track Info", status);
                }
            });
        }
    }
    // END Custom Dialogs

    @Override
    protected void onToolbarSwatchReady(int rgb, int adjusted) {
        // -1 means no swatch, leaving the control bar background unchanged; adjusted is passed on,
        // where -1 again selects theme colors.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(adjusted);
    }


    /**
     * Computes active and inactive tints, from color or from the toolbar theme when it is -1, and
     * applies them: active to play, pause, prev, next and the three texts, inactive to the shuffle
     * and repeat indicators until their updates recolor them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != Resources.ID_NULL) {
                int textColor = ThemeUtils.getTextColor(this, themeId);
                activeColor = ThemeUtils.getActiveColor(textColor);
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        // Without a toolbar theme the inactive tint equals the active one.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != Resources.ID_NULL) {
            int textColor = ThemeUtils.getTextColor(this, themeId);
            inactiveColor = ThemeUtils.getInactiveColor(textColor, activeColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the inactive tint; shuffle keeps the current icon
     * and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * OFF uses the plain icon with the inactive tint; ONE_TRACK the repeat-one icon with the
     * active tint; ALL_TRACKS the plain icon, ending with the active SRC_IN tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null or empty text shows nothing; the toast is created on first use and reused afterwards.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Reloads the ad into the content ad layout when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

}
