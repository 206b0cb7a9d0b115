/*
 * Runs an audio playlist screen. It builds a Playlist or loads one, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous and next requests to AudioService
 * as start-service intents. It reads playback state back through the bound playerConnection, so
 * audioService is non-null only after binding completes and nearly every method checks it first.
 * Playback and playlist-manager results come back as broadcasts, handled by AudioServiceReceiver
 * and PlaylistManagerReceiver; these are registered in onStart and unregistered in onStop. Shuffle
 * and repeat modes live in one shared-preferences file and are applied to the local playlist, the
 * service playlist and the indicator buttons together. Track context menus lead to a track info
 * dialog, sharing, cache actions, and setting a track as a ringtone, notification or alarm sound
 * once the write-settings and storage permissions are granted.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.Manifest;
import android.app.Dialog;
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity listens to its own control buttons and serves as both the track-click and the
 * context-menu listener of the PlaylistAdapter built in refreshList, so every user action on the
 * list returns here.
 */
public class Audio304467 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so all instances share one checker; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * The track info dialog's contents. showTrackInfo fills them, onPrepareDialog copies them into
     * the views, and the instance bundle saves and restores them, so the dialog can be rebuilt
     * after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched, and is non-null while the "getting track info"
     * dialog is pending. The track info context action sets it. showTrackInfo, cancelling the
     * progress dialog, a failed asset open and onDestroy clear it.
     */
    AudioItem trackInfoItem;
    /**
     * hasNewStatus compares against this value to decide whether live-stream metadata is fetched
     * again. It is saved and restored through the instance bundle under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should show its fields. It is set just before showDialog
     * and cleared by the dialog's button and cancel listeners. It is also saved so a recreated
     * activity reopens the dialog with its contents.
     */
    boolean showingTrackInfo;
    protected RecyclerView trackRecycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private Audio304467.SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so background cache reconciliation does not outlive the
     * visible activity.
     */
    private Audio304467.CacheCleanupTask cacheCleanupTask;
    private View trackInfoView;
    /**
     * The metadata task that is currently running. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    InfoLoadTask trackInfoTask;
    private Playlist playlist;
    private CacheStore statusDisplay;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting colours only; applyThemeColors replaces both from the toolbar theme or from the
     * swatch colour before the controls are tinted.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set true when the activity hands over a non-configuration instance during a configuration
     * change, and reset on every onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind again while the first connection is still
     * pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Finishes the link to AudioService once binding completes. It reconciles which playlist the
     * service holds with the local one, and it refreshes the seek bar and the mode buttons, which
     * cannot be drawn correctly until the service is known.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            // The only place audioService becomes non-null; it comes from the binder's
            // serviceReference.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // This must run after audioService is assigned. The onStart call happens before the
            // connection exists and leaves the seek bar disabled.
            updateSeekBar();

            AudioService.PlaybackState playerState = audioService.getState();
            // A player paused on this playlist is shown by blinking the elapsed-time label; the
            // other states stop the blinker in AudioServiceReceiver.
            if (playerState == AudioService.PlaybackState.Paused && isCurrentPlaylistActive()) {
                if (blinker != null) blinker.start();
            }
            // There are three outcomes. An empty service playlist receives ours. A service
            // playlist that isSamePlaylist ours replaces our instance, so the list reflects the live
            // track and state. Any other playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means the local view and the service share
                    // one Playlist object, so the current index and player state stay in step
                    // without copying; the adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                if (playlist != null) {
                    // A pending refresh starts the first track only now, because playTrackAt needs
                    // a bound service; the flag is cleared so reconnecting does not restart
                    // playback.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // The buttons are drawn from the saved preferences rather than from the service,
            // matching what setShuffleMode and setRepeatMode last stored.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            updateShuffleButton(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatButton(repeatMode);
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy nulls it.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connection it keeps the cache service and loads the "Audio304467_cache.dat" cache file;
     * on disconnection statusDisplay is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.loadAfterSave("Audio304467_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            statusDisplay = null;
        }
    };
    /**
     * Each tick flips blinkOn and shows or hides the elapsed-time label accordingly. The Paused
     * state starts the blinker; the other states stop it and force the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * True when the track resources need the playlist manager to expand them. In that case the
     * playlist arrives asynchronously through PlaylistManagerReceiver instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    private int lastRotation = -1;
    private boolean refreshPending;
    private boolean alarmMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean notificationMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set only when the refresh entry is kept in onCreateOptionsMenu and null otherwise, so
     * startRefreshProgress records its request instead of applying it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu entry stays in the menu. It is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304467_activity_title);
    }

    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper;
     * metadata callbacks use it to do their dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * -1 marks "not yet read"; onCreate fills it once from ActivityIdResolver, and the sharing fallbacks pass
     * it when asking for the app name.
     */
    int defaultColor = -1;
    /**
     * The two values travel through the asynchronous permission flow: dialog, settings screen,
     * then system prompt. -1 means nothing is pending, and every ending path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Gets the soundType as a localized string
     */
    private String getSoundTypeName(int soundType) {
        String result;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types chosen by the permission paths reach this
                // method; any other value throws IllegalArgumentException while the error toast
                // text is being built.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the controls and list, restores saved UI state, then gets a playlist one of three
     * ways: built from resources, loaded through the playlist manager, or left to a load already
     * in progress. Theme colours are applied last.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio304467_activity_title);

        // The controls stub is replaced by the music_controls layout. NO_ID lets the inflated root
        // keep the id from its own layout file, and the stub is hidden if inflation yields
        // nothing.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null) controls.setVisibility(View.GONE);
        }
        // The button fields may already be set, so they are looked up only when null;
        // updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) shuffleBtn.setOnClickListener(this);
        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) repeatBtn.setOnClickListener(this);

        // The recycler is required. Later code calls trackRecycler.getAdapter() without a null
        // check, so the layout must contain R.id.recycler.
        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ActivityIdResolver.resolve(this);
        }

        boolean hasTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml   = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open dialog both count as track info state; this later keeps
            // the playlist load age at zero instead of one day.
            hasTrackInfo = trackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed straight to the view so the control bar shows the last
            // status before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasTrackInfo = false;
        }

        // Always reset on creation, so only an explicit request later in the activity's life can
        // start automatic playback of the first track.
        refreshPending = false;

        // If the manager is already loading, no second load is started; its broadcast will deliver
        // the playlist to PlaylistManagerReceiver.
        if (!Audio304467_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio304467_track_types,
                            R.array.Audio304467_track_files);

            // A non-expandable playlist is built synchronously from four parallel resource arrays:
            // files, titles, descriptions and types.
            if (!playlistExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio304467/playlist_786943_547916_304467";

                builder =
                        builder.fromResources(this,
                                R.array.Audio304467_track_files,
                                R.array.Audio304467_track_titles,
                                R.array.Audio304467_track_descriptions,
                                R.array.Audio304467_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;

                // Modes come from preferences so a freshly built playlist starts with the same
                // shuffle and repeat settings the buttons show.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();

                builder.activityClassName = getClass().getName();

                playlist = builder.build();

                // At this point the service is normally not yet bound, so refreshList only
                // attaches the adapter and restores the scroll position.
                refreshList();
            } else {
                needRefreshAction = true;
                long maxAge = 0;
                if (!showingTrackInfo && !hasTrackInfo) {
                    // Without track info state the manager may use a saved playlist up to 1000 ×
                    // 60 × 60 × 24 = 86,400,000 ms, a day, old; otherwise maxAge stays 0.
                    maxAge = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAge);
            }
        } else {
            // A restored bundle already carries playlistExpandable and needRefreshAction, so they
            // are recomputed only on a fresh start while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio304467_track_types,
                                R.array.Audio304467_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio304467_PlaylistManager.isExpanding(this)) {
                // The menu does not exist yet, so this only sets startProgressWhenReady for
                // onCreateOptionsMenu to act on.
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 tells applyThemeColors to take the colours from the toolbar theme rather than from a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist no older than maxAge. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio304467_PlaylistManager.class);

        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Audio304467_playlist.json");
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * Works out activeColor, from the argument or from the toolbar theme's primary colour when the
     * argument is -1, and inactiveColor, the theme's secondary colour derived from activeColor. It
     * then tints the controls. The play, pause, prev and next buttons, the title and both time
     * labels take activeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A zero theme id counts as no toolbar theme, and activeColor then keeps its previous
            // value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }

        // inactiveColor defaults to activeColor and differs only when a toolbar theme provides a
        // secondary colour.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The mode indicators are reset to inactiveColor here; updateShuffleButton and
        // updateRepeatButton give the active colour to modes that are on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(activeColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Coming back from the stopped state, an expandable playlist is brought up to date. A manager
     * status of EXPANDED triggers expansion again, SAVED triggers a load that accepts data up to
     * one day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.load();

            PlaylistStatus status = Audio304467_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Every key written here is read back in onCreate under the same spelling, including
     * "LastBad7Html"; renaming one side silently loses that value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the last
        // stored trackInfoScrollY is kept in the field but not written to the bundle, and onCreate
        // then defaults it to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each time the activity leaves the foreground, the list scroll position and the playlist's
     * state and current track are written to the activity's private preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that an instance is being retained across a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        Object custom = super.onRetainCustomNonConfigurationInstance();
        return custom;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the player service, registers the three broadcast receivers, and refreshes the seek
     * bar; onStop undoes each of these. playerType is refreshed first from PodcastPreferences.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent =
                    new Intent("habib.syech.syekher.offline.majelis.ulama.audio.action.START",
                            null,
                            this,
                            AudioService.class);

            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
            // arrives later, so audioService is still null for the rest of onStart.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so registrations and unregistrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio304467.SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connection completes, so on a first start this usually just
        // disables the seek bar until onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Tears down in this order: save an expandable playlist, cancel cache cleanup, unbind,
     * unregister receivers, drop cached views, stop refresh progress. The save comes first because
     * it only needs the playlist and the manager service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // isSaving skips a SAVE request while an earlier one is still running.
            if (!Audio304467_PlaylistManager.isSaving(this)) savePlaylistFile();
        }
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The next onServiceConnected blinks it again for a paused player.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView null the next updateSeekBar reloads the now-playing title. With
        // seekBar null the progressUpdater stops rescheduling itself the next time it runs.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a metadata fetch still in flight, so its result does not reach a destroyed activity
     * through showTrackInfo.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Maps each control button to a service intent or to a local playlist change. Service actions
     * are sent with startService using action strings taken from audioService, so they need a
     * bound service.
     */
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play always hands the local playlist to the service, replacing whatever it held, and
            // asks for the playlist's current index, or 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE",
                            0);

                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays our playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn, and nothing
                // starts playing.
                if (isCurrentPlaylistActive()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Handled the same way as previous: the service advances when it plays our
                // playlist; otherwise the local cursor advances as a MANUAL step.
                if (isCurrentPlaylistActive()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());

                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the button's look: SEQUENTIAL
                // switches to SHUFFLE, and any other mode switches to SEQUENTIAL, each with a
                // confirming toast.
                Playlist.ShuffleMode shuffleMode = Audio304467.this.loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = Audio304467.this.loadRepeatMode();
                // Each tap moves one step around the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // stores the new mode and shows a toast naming it.
                switch(repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Sets the local index, then plays only if the adapter has an item at that index and the
     * service is known; otherwise the index change is all that happens. The service gets our
     * playlist and starts from position 0 with resume turned off.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
        AudioItem audioItem = null;
        // The item is taken from the adapter, so adapter positions must equal playlist indexes.
        if (adapter != null) audioItem = ((PlaylistAdapter) adapter).getItem(trackIndex);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumePlayback(false);

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing the cached title view makes the next updateSeekBar fetch the new
                // track's now-playing text.
                trackTitleView = null;

                // If the service connection was lost, the same play intent is used to bind again;
                // otherwise the seek bar is refreshed for the new track.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * An empty body without a super call: nothing runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as a position the adapter could not resolve, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates the two managed dialogs. onPrepareDialog fills in both dialogs each time they are
     * shown, so creation only sets up their structure and cancel behaviour.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Both dismissing paths, the button and cancel, clear showingTrackInfo, so a
                    // later recreation does not reopen the dialog.
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling the wait stops the fetch and removes the dialog, so the next
                // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio304467.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * True only for a non-null string that differs from lastBadHtml. A null uri never counts as
     * new, so a live stream with no uri skips the metadata fetch.
     */
    private boolean hasNewStatus(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into the views; for the progress dialog it starts the right metadata task, whose target
     * later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title falls back to the track_has_no_title string,
                        // so the title row is never blank.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each optional section, made of a heading, a separator line and a text view,
                    // is shown or hidden as a group, depending on whether its field has text.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the view has been laid out
                            // with the new text, restoring the offset saved before recreation; it
                            // only happens when a description is present.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The field is copied to a final local because the task callbacks and the posted
            // runnable need it after the field may have been cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream fetches stream metadata only when hasNewStatus accepts its uri;
                // otherwise the dialog opens at once with just the title and description.
                if (item.source.isLiveStream()) {
                    if (hasNewStatus(item.uri)) {
                        trackInfoItem = item;

                        MetadataLoadTask task = new MetadataLoadTask(new Audio304467_StreamInfoListener(this, item));

                        // Stored so cancelling the progress dialog or destroying the activity can
                        // cancel it.
                        trackInfoTask = task;

                        String url = item.uri;

                        task.execute(new String[]{url});
                    } else {
                        // showTrackInfo treats a result that is the same object as
                        // DownloadResult.empty() like a null result: plain title and blank
                        // listener statistics.
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback target = new Audio304467_TrackInfoListener(this, item);

                    // Asset paths are prefixed with the playlist folder when it is set; for
                    // example folder "music" and uri "a.mp3" open "music/a.mp3". The playlist is
                    // null while a restored dialog waits for the manager to hand the list back.
                    if (item.isAsset()) {
                        AssetMetadataTask task =
                                new AssetMetadataTask(target);

                        trackInfoTask = task;

                        try {
                            String asset = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing.
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item,
                                                null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote tracks fetch their metadata from the uri on a background task,
                        // with the same callback as the other cases.
                        RemoteMetadataTask task =
                                new RemoteMetadataTask(target);

                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch, for example when the pending fetch was cleared before the
                // dialog was restored, so the progress dialog is removed once this method returns
                // and a toast says the track info could not be had.
                if (handler != null) {
                    handler.post(new Audio304467_TrackInfoError(this));
                }
            }
        }
    }

    /**
     * Clears the pending fetch state at once, then posts the dialog work to the handler: remove
     * the progress dialog, build the title and statistics text, reset the other fields and show
     * the info dialog.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    Audio304467.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Any real result fills in the stream statistics; null or the empty result
                    // leaves only the item's title and a blank statistics section.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty stream title is added below the item title after a blank
                        // line, for example "Talk", line separator, line separator, then "Live
                        // hour".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title
                                            + newLine
                                            + newLine
                                            + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined with the platform line separator: online or offline
                        // chosen by result.status being non-zero, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each formatted
                        // by a string resource.
                        trackInfoShoutcast =
                                ((result.status != 0) ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline))
                                        + newLine
                                        + getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners,
                                        result.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections; only the title, statistics and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A newly fetched dialog starts scrolled to the top; only a restored dialog
                    // uses a saved offset.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    Audio304467.this.hasNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Each time the menu is about to show, the submenu entries matching the saved shuffle and
     * repeat modes are checked, so the menu agrees with the indicator buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = Audio304467.this.loadShuffleMode();
                MenuItem shuffleSubmenuItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleSubmenuItem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleSubmenuItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleSubmenuItem != null) {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = Audio304467.this.loadRepeatMode();
                // OFF and any unknown repeat value both check the "off" entry.
                int repeatSubmenuItemId = R.id.repeat_mode_off;
                MenuItem repeatSubmenuItem;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatSubmenuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatSubmenuItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        repeatSubmenuItemId = R.id.repeat_mode_off;
                        break;
                }
                repeatSubmenuItem = submenu.findItem(repeatSubmenuItemId);
                if (repeatSubmenuItem != null)
                    repeatSubmenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the list menu. The share entry is shown as a permanent action or removed entirely.
     * The refresh entry is kept only when needRefreshAction is set, and its MenuItem is captured
     * so deferred refresh progress can start now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a startRefreshProgress request made while the menu did not exist yet, for
            // example during onCreate.
            if (startProgressWhenReady) startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Saving the scroll position first lets refreshList restore it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                savePlaybackState();

                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // Always answers with the no_current_track toast; this entry does not scroll the list.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Builds share text with this precedence: the service's now-playing text plus the uri
            // of a remote current item; then the local current item through formatNowPlaying; and
            // finally the app name in the listening_to sentence.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title, so an idle player
                    // contributes only a remote uri, or nothing.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track, and the fallback text is used.
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = formatNowPlaying(currentItem);
                    }
                } else {
                    shareText = "";
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityIdResolver.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class's onOptionsItemSelected
            // also receives them after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat entries take effect only with a playlist, and the item counts as handled
            // only in that case.
            case R.id.repeat_mode_off:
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
        }

        if (!handled) handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * The menu item id carries the track index and the group id chooses the action, matching how
     * onCreateItemContextMenu adds items. Items whose id is -1 go straight to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Sound actions first need the write-settings permission. When it is already
                // granted, the storage check runs directly; otherwise the settings screen is
                // requested and onActivityResult continues with ensureStoragePermission.
                case GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            Audio304467.this.ensureStoragePermission(REQUEST_RINGTONE,
                                    trackIndex);
                        } else {
                            Audio304467.this.requestWriteSettingsPermission(REQUEST_RINGTONE,
                                    trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            Audio304467.this.ensureStoragePermission(REQUEST_NOTIFICATION,
                                    trackIndex);
                        } else {
                            Audio304467.this.requestWriteSettingsPermission(REQUEST_NOTIFICATION,
                                    trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            Audio304467.this.ensureStoragePermission(REQUEST_ALARM,
                                    trackIndex);
                        } else {
                            Audio304467.this.requestWriteSettingsPermission(REQUEST_ALARM,
                                    trackIndex);
                        }
                    }
                    handled = true;
                    break;
                // Shares one track's formatted text; a missing playlist or item gets an error
                // toast and no share intent.
                case GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String now_playing = formatNowPlaying(audioItem);

                                if (now_playing.length() == 0) {
                                    now_playing = getString(R.string.listening_to,
                                            ActivityIdResolver.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, now_playing);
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
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // GROUP_PLAY and GROUP_MEDIA do the same thing: play the chosen track.
                case GROUP_PLAY:
                    playTrackAt(trackIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case GROUP_MEDIA:
                    playTrackAt(trackIndex);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual fetch.
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Downloads now, for cacheable tracks that are not live streams. A bound cache
                // service is called directly with true as the third argument; without it, a
                // DOWNLOAD intent with AUTOPLAY true is sent instead.
                case GROUP_CACHE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.source.isLiveStream()) {
                                // audioCacheService is set only by cacheConnection's
                                // onServiceConnected, so the intent path covers the time when the
                                // cache service is not connected.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent =
                                            new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as a download but queued: false is the third argument and the AUTOPLAY
                // extra, and no analytics calls follow.
                case GROUP_CACHE_QUEUE:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent =
                                            new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; unlike download and delete, there is
                // no intent path.
                case GROUP_CACHE_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy, calling the cache service directly or sending a DELETE
                // intent with the track's uri.
                case GROUP_CACHE_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI",
                                        audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // If the track is the service's current track in the same playlist, playback
                // restarts at 0 and the cached position resets. For any other track, only the
                // cached position is reset, and only when the cache service is bound. The list is
                // redrawn when anything changed.
                case GROUP_CACHE_RESET:
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrent(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            }

                            dirty = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
                            dirty = true;
                        }

                        if (dirty) {
                            RecyclerView.Adapter adapter =
                                    trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing; otherwise the item is consumed and nothing happens.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            Intent intent =
                                    new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            Intent intent =
                                    new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());

                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets the shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Shuffles the local playlist, then gives the mode to the service's playlist. The service
        // playlist is shuffled again only when its order differs from ours; when both fields hold
        // the same adopted instance, hasSameOrder keeps it from being shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean anotherPlaylist = (playlist == null ||
                        !servicePlaylist.hasSameOrder(playlist));
                if (anotherPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        // Stored in the shared "AudioActivity" preferences under PLAYLIST_MODE with a synchronous
        // commit, so loadShuffleMode sees the new value at once.
        SharedPreferences prefs =
                getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // Menu selections pass null and stay silent; button taps pass a message and get a toast.
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Loads a ShuffleMode from shared preferences
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Reads PLAYLIST_MODE and defaults to SEQUENTIAL. Enum.valueOf throws
        // IllegalArgumentException for a stored name that is not a ShuffleMode constant. The
        // playlist, the service and SEQUENTIAL are tried in that order only when preferences give
        // no value.
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs =
                getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * updates the shuffle button
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only recolours the current drawable with activeColor; SEQUENTIAL and any other
        // mode reset the shuffle icon and use inactiveColor.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service, the local playlist, the indicator and the REPEAT_MODE preference all
        // receive the same mode, so each later reader agrees.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatButton(repeatMode);

        SharedPreferences prefs =
                getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Loads a RepeatMode from shared preferences
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Same lookup as loadShuffleMode, using REPEAT_MODE and defaulting to OFF; an unknown
        // stored name makes valueOf throw.
        Playlist.RepeatMode result = null;
        SharedPreferences prefs =
                getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            result =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * updates the repeat button
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. Only
        // OFF, and unknown modes, get inactiveColor.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAccent = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(colorAccent);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The label is looked up once and cached; onStop does not clear it, so later calls keep
     * writing to the same view.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved across
     * recreation and checked by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Polls the service position and reschedules itself every second while the service reports
     * playing. A -1 position shows "0:00". It stops once playback stops or seekBar is nulled in
     * onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String positionString =
                                TimeFormat.format(progress);
                        setCurrentTime(positionString);
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the service is known, a local playlist exists and isSamePlaylist reports the
     * service holds that same playlist; the controls act on the service only in that case.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Playing counts only if the service plays our playlist, so exactly one of play and pause is
     * visible: pause while our playlist plays, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the first fully visible row, with NO_POSITION stored as 0, and the playlist's state
     * and current index in the activity's private preferences; refreshList reads listIndex back.
     * Nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState",
                                playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * A bgColor of -1 leaves the controls background alone; fgColor goes to applyThemeColors,
     * where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    /**
     * Always looks the seek bar up again, then enables it only when the service plays our
     * playlist. It sets max to the duration, shows the position and total, starts the progress
     * poll while playing, and installs the drag listener.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // The title is filled in only when the cached view is null, which onStop and
                    // playTrackAt arrange so that a new track's text is loaded.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Read again for the label; -1 means the duration is unknown and "0:00" is
                    // shown.
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek. The label follows the thumb in every case,
                        // but the service seeks only when it still plays our playlist.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Blank or null messages are dropped; otherwise the single cached toast is reused so rapid
     * taps update one toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog. The REQUEST_ values are both
     * ensureStoragePermission's action codes and the runtime permission request codes, while 50
     * marks the settings screen's activity result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu groups of the track list
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles every group below, but onCreateItemContextMenu adds only the track
     * info, ringtone, notification, alarm and share entries.
     */
    private static final int GROUP_CACHE_DOWNLOAD = 11;
    private static final int GROUP_CACHE_QUEUE = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_MEDIA = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_CACHE_RESET = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylistFile() {
        Intent intent =
                new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio304467_PlaylistManager.class);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Audio304467_playlist.json");

        Audio304467_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Each entry uses the track index as its item id so onContextItemSelected can recover it. An
     * invalid index leaves the menu empty, and the ringtone entry appears only on devices that
     * have phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem audioItem =
                        playlist.getItem(trackIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(GROUP_TRACK_INFO,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled)
                    if (hasPhoneService())
                        menu.add(GROUP_RINGTONE,
                                trackIndex,
                                0,
                                R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled)
                    menu.add(GROUP_NOTIFICATION,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(GROUP_ALARM,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(GROUP_SHARE,
                            trackIndex,
                            0,
                            R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gives the manager a playlist with settings but no tracks, plus the resource ids of the track
     * arrays to expand, and asks it to save afterwards. The result comes back as PLAYLIST_EXPANDED
     * or an ERROR broadcast; refresh progress starts immediately.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio304467_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.id = "Audio304467/playlist_786943_547916_304467";

        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();

        builder.activityClassName = getClass().getName();

        Playlist unexpandedPlaylist = builder.build();

        Audio304467_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio304467_track_files);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio304467_track_titles);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio304467_track_descriptions);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio304467_track_types);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
                "Audio304467_playlist.json");
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved
     * listIndex. A pending refresh plays the first track when the service is stopped, or is paused
     * on a different playlist.
     */
    private void refreshList() {
        if (trackRecycler != null) {
            if (trackRecycler.getAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio304467);

                trackRecycler.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) trackRecycler.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex;
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean playlistsMatch =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on our own playlist is left paused, while one
                // paused on another playlist switches to our first track.
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsMatch)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Hands the new playlist to the player service, carrying over the
     * current track and player state when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service playlist differs from the new one and is not the same list either, the
        // method returns and the service keeps its playlist. If it is the same list, the current
        // index is carried over and located again by item or uri when needed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // being played; otherwise the current item is looked up in the new playlist,
                    // first as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // For example, if the service plays item X at index 3 and X sits at index 5 in
                    // the new playlist, the new playlist's current index becomes 5; an index of -1
                    // changes nothing.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so rows show playing
                // or paused correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing our playlist, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isCurrentPlaylistActive()) {
                String errorMessage;

                if ("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                    // The state name arrives as a string and becomes a PlaybackState through
                    // valueOf; the errorMessage variable is reused to hold it.
                    errorMessage = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.STATE");
                    intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(errorMessage);

                    switch (state) {
                        // Stopped resets the seek bar and time, shows play, stops blinking, and
                        // blanks the title unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (Audio304467.this.statusText != null) {
                                String defaultStatus = getString(R.string.no_track);
                                if (!Audio304467.this.statusText.equals(defaultStatus)) {
                                    Audio304467.this.setTrackTitle("");
                                }
                            }
                            break;
                        // Preparing shows the upcoming track's text and the pause button while the
                        // position is reset to "0:00".
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // Playing needs the duration and the progress poll, which updateSeekBar
                        // sets up, and it ends any paused blinking.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinker != null) {
                                if (currentTimeView != null) {
                                    blinker.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows play and starts the elapsed-time blinker.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, since the row look depends on the
                    // playback state.
                    RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playerState = audioService.getState();
                            if (playerState == AudioService.PlaybackState.Stopped) {
                                if (Audio304467.this.statusText != null) {
                                    String defaultStatus = getString(R.string.no_track);
                                    if (!Audio304467.this.statusText.equals(defaultStatus)) {
                                        nowPlayingText = "";
                                    }
                                }
                            }
                        }
                    }
                    Audio304467.this.setTrackTitle(nowPlayingText);
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title text; nothing else changes.
                    errorMessage = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio304467.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Applies playlists delivered by the manager service: it adopts the manager's current
     * playlist, reapplies the saved modes, syncs it to the player service, rebuilds the list and
     * updates the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old local playlist; a service without a playlist also counts as a
                // match.
                boolean playlistsMatch = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio304467.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio304467.this.loadShuffleMode();
                Playlist p = Audio304467_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The modes saved in preferences override whatever the loaded file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(loadShuffleMode());
                    updateRepeatButton(loadRepeatMode());
                    // A loaded playlist is saved back straight away; the expanded branch does not
                    // save, because expandPlaylist already asked for a save after expanding.
                    savePlaylistFile();
                    // When the service was on our old list, it receives the new instance even when
                    // syncServicePlaylist returned early.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null &&
                            isCurrentPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Audio304467.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio304467.this.loadShuffleMode();
                Playlist p = Audio304467_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleButton(loadShuffleMode());
                    updateRepeatButton(loadRepeatMode());
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304467.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is a PlaylistStatus name, and valueOf throws for any other
                    // string; only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * With the refresh item available the request is applied immediately and the deferred flag
     * cleared; otherwise the flag makes onCreateOptionsMenu apply it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the answer is
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    /**
     * Stores the pending action and track, then asks the user through a dialog. The positive
     * button opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS_PERMISSION; any other button or a cancel forgets the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:habib.syech.syekher.offline.majelis.ulama"));
                                Audio304467.this.startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Returning from the settings screen continues with ensureStoragePermission, using the stored
     * action and track when the permission is now granted, and forgets them otherwise. The base
     * class always gets the result too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the action and track, then either dispatches at once when storage access is already
     * granted, or asks for it. The rationale dialog or a direct request uses the action as the
     * request code, so onRequestPermissionsResult picks the sound type from it.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionStatus =
                ContextCompat.checkSelfPermission(
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Audio304467.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission granted, each action code maps to its RingtoneManager type, and
            // the pending state is cleared because nothing is left to wait for.
            switch (requestCode) {
                case REQUEST_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used by both permission flows. The listeners passed in carry all the follow-up logic,
     * including clearing the pending state on refusal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The request code chooses the sound type and pendingTrackIndex supplies the track. An empty
     * grantResults, from an interrupted request, counts as a denial. The pending state is cleared
     * on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only a reported PHONE_TYPE_NONE means no phone; a device with no TelephonyManager is treated
     * as having phone service.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }
        return result;
    }

    /**
     * Sets the given track as ringtone, notification or alarm sound
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Checks that external storage is mounted, that the index is valid, that the track is not
        // a live stream, and, for ringtones, that the device has phone service. Then it hands the
        // item, the playlist folder and the sound type to SetRingtoneService; each refusal has its
        // own toast.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasTelephony = hasPhoneService();
                        if (!hasTelephony &&
                                soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        }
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
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (date, month, year)" using whichever parts are non-empty, adds the uri for
     * remote items, and falls back to the bare uri when there is no title. The result is wrapped
     * in the listening_to string; for example, title "T" with month "m" and year "y" gives "T (m,
     * y)".
     */
    private String formatNowPlaying(AudioItem item) {
        String now_playing = "";
        if (item != null &&
                item.title != null &&
                item.title.length() > 0) {
            now_playing = item.title;
            String date = item.album;
            String month = item.artist;
            String year = item.year;
            boolean hasDate = date != null && date.length() > 0;
            boolean hasMonth = month != null && month.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasDate || hasMonth || hasYear) {
                now_playing += " (";
                if (hasDate) {
                    now_playing += date;
                    if (hasMonth) {
                        now_playing += ", " + month;
                    }
                    if (hasYear) {
                        now_playing += ", " + year;
                    }
                } else if (hasMonth) {
                    now_playing += month;
                    if (hasYear) {
                        now_playing += ", " + year;
                    }
                } else if (hasYear) {
                    now_playing += year;
                }
                now_playing += ")";
            }
            if (item.isUrl()) {
                if (now_playing.length() > 0) now_playing += " ";
                now_playing += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            now_playing += item.uri;
        } else {
            now_playing = "";
        }

        now_playing = getString(R.string.listening_to, now_playing);

        return now_playing;
    }

    /**
     * Walks the whole playlist on a background thread to make cache entries match reality: it
     * marks missing files as not downloaded, starts queued downloads, stops stale playing flags,
     * and records the current track's status. doInBackground dereferences activity with no null
     * check, so activity must be assigned before execute.
     */
    final class CacheCleanupTask extends AsyncTask {

        Audio304467 activity;

        @Override
        protected final Object doInBackground(Object[] dummies) {
            boolean dirty = false;

            if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                    boolean downloadOkay = NetworkChecker.isMediaMounted();
                    boolean networkOkay = NetworkChecker.isNetworkAvailable();

                    if (activity.audioService != null) {
                        boolean playlistsAreSame =
                                activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        // When the service plays a different playlist, an empty item is used for
                        // the comparison, so no track in this list is treated as current.
                        AudioItem currentTrack =
                                (playlistsAreSame) ?
                                        activity.audioService.getCurrentItem() :
                                        AudioItem.empty();

                        int trackCount =
                                activity.playlist.size();
                        AudioItem track = null;
                        String url;

                        for (int i = 0; i < trackCount; ++i) {
                            if (isCancelled()) break;

                            track = activity.playlist.getItem(i);
                            if (track == null) continue;

                            url = track.uri;

                            boolean trackIsCurrent =
                                    track.matches(currentTrack);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem item =
                                        activity.audioCacheService.getItem(url);

                                if (item.downloaded) {
                                    // When downloading is not allowed, the file check is skipped
                                    // and fileDownloaded stays false, so the entry is marked not
                                    // downloaded even if its file exists.
                                    boolean okayToCache = downloadOkay;

                                    boolean fileDownloaded = false;
                                    if (okayToCache &&
                                            activity.audioCacheService != null &&
                                            url != null &&
                                            url.length() > 0) {
                                        File f = new File(activity.audioCacheService.getPath(url));
                                        fileDownloaded = f.exists();
                                    }
                                    if (!fileDownloaded) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.Status itemStatus = item.status;
                                // A queued entry starts downloading only when the network is
                                // available and the track is cacheable and not a live stream.
                                if (networkOkay &&
                                        itemStatus == CacheItem.Status.QUEUED) {
                                    if (track.isCacheable()) {
                                        if (!track.source.isLiveStream()) {
                                            activity.audioCacheService.download(track.uri, false, false);
                                        }
                                    }
                                } else if (itemStatus == CacheItem.Status.PLAYING ||
                                        itemStatus == CacheItem.Status.STREAMING) {
                                    if (!playlistsAreSame || !trackIsCurrent) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's entry is set to STREAMING or PLAYING while the
                            // service plays, and to PAUSED while it is paused.
                            if (playlistsAreSame && trackIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.Status.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    } else {
                        int trackCount = activity.playlist.size();
                        AudioItem track = null;
                        String url;

                        for (int i = 0; i < trackCount; ++i) {
                            if (isCancelled()) break;

                            track = activity.playlist.getItem(i);
                            if (track == null) continue;

                            url = track.uri;

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem item =
                                        activity.audioCacheService.getItem(url);

                                if (item.downloaded) {
                                    boolean okayToCache = downloadOkay;

                                    boolean fileDownloaded = false;
                                    if (okayToCache &&
                                            activity.audioCacheService != null &&
                                            url != null &&
                                            url.length() > 0) {
                                        File f = new File(activity.audioCacheService.getPath(url));
                                        fileDownloaded = f.exists();
                                    }
                                    if (!fileDownloaded) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A dirty result redraws the list, unless the task was cancelled in the meantime.
            boolean dirty = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (dirty) {
                    if (activity.trackRecycler != null) {
                        RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
