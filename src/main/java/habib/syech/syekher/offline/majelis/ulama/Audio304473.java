/*
 * Shows an audio playlist built from resource arrays, binds to a playback service, and drives
 * playback, seeking, shuffle, repeat, sharing, track info and ringtone, notification or alarm
 * assignment from the list and its control bar. Playlists are loaded or expanded by a separate
 * playlist manager service started with intents; its broadcasts reach PlaylistManagerReceiver,
 * which swaps the new playlist into the adapter and, through syncServicePlaylist, into the
 * playback service. Playback state comes back through AudioServiceReceiver broadcasts and a
 * one-second progress poll, which update the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat modes are kept in shared preferences and mirrored into both the activity's
 * playlist and the service's. The service is bound and the three receivers are registered in
 * onStart and released in onStop, but audioService itself is cleared only in onDestroy, so most
 * code checks isPlayingCurrentPlaylist or null before acting on it.
 */
package habib.syech.syekher.offline.majelis.ulama;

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
 * The activity is its own click listener for the control buttons and receives row clicks and
 * context-menu creation from PlaylistAdapter, so every list and control action funnels into the
 * handlers below.
 */
public class Audio304473 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304473_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * -1 means not yet resolved; onCreate fills it from ActivityIdResolver.resolve, and the share
     * actions pass it to getAppName to build a fallback text when no track text is available.
     */
    int themeIndex = -1;
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A primaryColor of -1 means no color was supplied, so the music control bar keeps its
     * background; primaryDarkColor is passed on either way, and applyColorTheme treats -1 as a
     * request to use the toolbar theme's color instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(primaryDarkColor);
    }

    /**
     * Last text given to setTrackTitle; it is saved as "StatusText" and restored in onCreate, and
     * the receiver compares it with the no_track string to decide whether a stopped track should
     * blank the title.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; startPlayback and
     * onStart use it to decide whether a new bindService call is needed.
     */
    private boolean serviceBound;
    /**
     * Taken from the binder's serviceReference in onServiceConnected; because it is nulled only in
     * onDestroy, it can still point to the service after onStop has unbound it.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects; the cache actions in onContextItemSelected call it
     * directly when present and otherwise start AudioCacheService with an intent carrying the same
     * request.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop; its loop checks isCancelled for every playlist item so a
     * cancel stops it partway.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track info scroll view, saved across configuration changes and
     * re-applied after the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings fill dialog 2; a null or empty value hides that section's heading,
     * ruler and text together.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; a non-null value after a restore makes
     * onCreate request the playlist with a maximum age of zero.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Read by isDifferentFromLast to decide whether a live stream's metadata should be fetched;
     * saved and restored under the key "LastBad7Html", which both places must spell the same way.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays can be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bindPlaylistList or service connection starts the first track and then
     * clears it; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * show the refresh progress once the menu item is available.
     */
    private boolean progressPending;
    /**
     * Controls whether the refresh menu item is kept; onCreate sets it for expandable playlists
     * and it survives configuration changes through the saved state.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is on screen; set by showTrackInfo, cleared by the dialog's button and
     * cancel listeners, and saved so a recreated activity knows to refill the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheState;
    /**
     * Together with pendingTrackIndex it remembers the ringtone request across the settings
     * screen and the permission prompt; the code is 1, 2 or 3 matching the context menu groups,
     * the index holds the track position, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls; both start equal and are replaced by
     * applyColorTheme, which onCreate calls with -1 and onToolbarSwatchReady calls again with the
     * swatch color.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Guards against a second bindService call while a bind is still connecting; onStop clears it
     * with serviceBound so the next onStart binds again.
     */
    private boolean serviceBindRequested = false;
    /**
     * These switches gate which context menu entries are added and whether a selected entry is
     * acted on, and shareActionEnabled decides whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed the activity;
     * track info results and dialog removal go through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Each run flips the current time label between visible and invisible, giving the blinking
     * time shown while playback is paused; the receiver starts it on Paused and stops it, forcing
     * the label visible, on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and mirrors it into the seek bar and time label; it
     * reposts itself after 1000 ms only while the service reports playing, so the loop ends by
     * itself once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report, so the label shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Row taps with a negative position are ignored, so a tap on a row that is no longer bound to
     * a position starts nothing.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition >= 0) {
            startPlayback(itemPosition);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id chosen for each entry selects the action in onContextItemSelected and the item
     * id carries the row position, which is how the handler finds the track again.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            item = playlist.getItem(itemPosition);
            // A valid index with a null item still gets a menu, but with the generic title and
            // without the track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the device reports a phone radio, matching
            // the check setRingtone repeats before assigning a ringtone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position back from the item id and dispatches on the group id; an id of -1 and
     * unknown groups go to the superclass, and the return value is true unless the superclass says
     * otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first need permission to write system settings; without it the
                    // user is sent to the settings screen and the request resumes in
                    // onActivityResult, otherwise the storage permission step follows.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStorageAndSetRingtone(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares a text description of the chosen row; when the playlist or item is
                // missing a toast explains why and the intent stays null, so no chooser is
                // started.
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // An empty description falls back to a listening-to text built
                                // from the name getAppName returns for themeIndex.
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, ActivityIdResolver.getAppName(this, themeIndex));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows dialog 3; the metadata load itself starts in
                // onPrepareDialog when that dialog is about to appear.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live track with autoplay on; with no bound cache
                // service the same request goes out as a DOWNLOAD intent carrying the track URI
                // and the AUTOPLAY flag.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same download request as group 11 but with autoplay off, again falling back to
                // the DOWNLOAD intent when the cache service is not bound.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            intent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; unlike download and delete
                // there is no intent fallback when it is missing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                    startPlayback(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    startPlayback(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; both clear startIndex and autoplay before sending the
                // action to the service.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrent(position)) {
                                audioService.startIndex = 0;
                                audioService.setResumePlayback(false);
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrent(position)) {
                                audioService.startIndex = 0;
                                audioService.setResumePlayback(false);
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                // For the current track of the service's playlist it rewinds to 0 and resets the
                // cache priority; for any other row only the priority is reset, which needs the
                // cache service, and the list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the track, through the bound cache service when
                // available or through a DELETE intent carrying the track URI.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                                break;
                            }
                            intent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            break;
                        }
                    }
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

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI
     * after a space when the item shows it, and falls back to the bare URI when there is no title;
     * the result is wrapped in the listening_to string. For example title "T", no album, artist
     * "R", year "Y" gives "T (R, Y)", and adding album "L" gives "T (L, R, Y)".
     */
    private String buildNowPlayingText(AudioItem item) {
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                } else {
                    hasAlbum = true;
                }
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                } else {
                    hasArtist = true;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                } else {
                    hasYear = true;
                }
                nowPlaying = title;
                // The parentheses are added only when at least one of album, artist or year is
                // present, and the comma separators are placed so no leading or doubled comma
                // appears.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }
                if (item.isUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Marks the row current in the local playlist, then, if the adapter has an item there and the
     * service is known, hands the playlist to the service and sends its play action with the track
     * index; nothing is sent while audioService is still null.
     */
    private void startPlayback(int itemPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemPosition) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX", itemPosition);
            startService(intent);
            // Clearing the cached title view makes the next bindPlayerControls call reload the
            // title from the service instead of keeping the old one.
            titleView = null;
            // If the service is not bound, the same play intent is used to bind, and the controls
            // are bound later in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            bindPlayerControls();
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Passes the click listener twice and the cancel listener once to the dialog builder; the
     * click listener receives the button id and the cancel listener handles a dismissal without
     * any choice.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * On connect it binds the controls, resumes the paused-state blink, and reconciles playlists:
     * an empty service playlist receives the activity's, a matching one replaces the activity's
     * copy so both share one object and current index, and any other playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            bindPlayerControls();
            if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist()) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service starts the first track now that the
                // service is connected, then the flag is cleared so it runs once.
                if (refreshPending) {
                    startPlayback(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored modes so they match whatever the
            // connected service is doing.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other mode reset the plain shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon, told
     * apart by active versus inactive tint, so the icon must be reset when leaving ONE_TRACK.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * On connect it loads the saved cache state from the file named here; on disconnect the cached
     * state is dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.loadAfterSave("Audio304473_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheState = null;
        }
    };

    /**
     * Dispatches on the clicked view's id; a null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        int viewId;
        if (view != null) {
            viewId = view.getId();
        } else {
            return;
        }
        // Play sends the service's play action with the local playlist's current index, or 0 when
        // there is no playlist, and player type 0.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playPauseIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playPauseIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playPauseIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                startService(playPauseIntent);
                getEventKey();
                getActivityTitleForAnalytics();
                return;
            }
            return;
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return;
            }
            return;
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return;
            }
            return;
        } else if (viewId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
                return;
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }

    /**
     * True when the service is known and its current playlist is the same as the activity's;
     * controls, seeking and the service receiver all use it to ignore playback of another
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Lower-cases the prefix and adds a suffix, giving "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registers a playlist built from this activity's key and current modes as the manager's
     * current playlist, then starts the EXPAND action with the resource ids of the four track
     * arrays and the JSON file name, asking the manager to save after expanding; the result comes
     * back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio304473_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio304473/playlist_786943_547916_304473";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio304473_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304473_track_files);
        expandIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304473_track_titles);
        expandIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304473_track_descriptions);
        expandIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304473_track_types);
        expandIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Audio304473_playlist.json");
        expandIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh progress is shown now, or deferred through progressPending if the menu is
        // not built yet, and is hidden again when the manager reports success or an expansion
        // error.
        showRefreshAction();
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it returns true; from API 23
     * it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writable = true;
        if (Build.VERSION.SDK_INT >= 23) {
            writable = Settings.System.canWrite(this);
        }
        return writable;
    }

    /**
     * Records the request, then checks the storage permission; if missing it either shows a
     * rationale dialog or asks directly using the request code 1, 2 or 3, so
     * onRequestPermissionsResult can map the answer back to the ringtone type. If granted it
     * assigns at once and clears the pending request.
     */
    private void ensureStorageAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // The positive button asks for the permission with the stored request code;
                        // the negative button and any other id abandon the pending request.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio304473.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
        // onRequestPermissionsResult uses.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and explains why the system write-settings screen is needed; accepting
     * opens that screen for this package with request code 50, and onActivityResult resumes the
     * request from the stored fields.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                // The positive button opens the settings screen; the negative button and any
                // other id abandon the pending request.
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:habib.syech.syekher.offline.majelis.ulama"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not live and, for the ringtone type, that the device has a phone radio; each
     * failure shows its own toast, and success hands the item, the playlist folder and the type to
     * SetRingtoneService.
     */
    private void setRingtone(int itemPosition, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasCellularPhone() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Reports a phone radio unless a TelephonyManager is available and says the phone type is
     * none, so a missing service counts as having one.
     */
    private boolean hasCellularPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Stores the text even when the view cannot be found, so onSaveInstanceState and later checks
     * still see the latest title; the view is looked up once and cached until startPlayback or
     * onStop clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the current time label lazily and caches it; the blink timer reads the same field.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Looks up the total time label lazily and caches it for later updates.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Re-finds the seek bar each time and disables it when the service is unknown or plays another
     * playlist, returning before the listener and buttons are touched. When the service is
     * prepared it sets the range to the duration, fills the times with "0:00" as the fallback for
     * -1, and starts the progress poll if playing.
     */
    private void bindPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is pulled from the service only when the cached view was cleared, so a
                // title set by a broadcast is not overwritten on every bind.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only drags by the user seek, and only while the service is playing this playlist;
            // the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playback is active and belongs to this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = true;
        if (!isPlaying || !isPlayingCurrentPlaylist()) {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A color of -1 takes the active color from the toolbar theme when that attribute resolves,
     * and otherwise keeps the previous active color; the inactive color is a blend of the toolbar
     * theme and the active color, or equal to it when the attribute is missing. The buttons and
     * time labels get the active tint and the shuffle and repeat indicators the inactive one.
     */
    private void applyColorTheme(int color) {
        boolean useThemeColor = false;
        if (color == -1) {
            useThemeColor = true;
        }
        if (useThemeColor) {
            int toolbar_theme_attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_attr != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_attr));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbar_theme_attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_attr), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the control bar and list, restores saved state, then gets the playlist: either it
     * asks the manager to load the saved JSON, or it builds a playlist directly from the resource
     * arrays, or, while the manager is still busy, it waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setToolbarTitle(R.string.Audio304473_activity_title);
        // The control bar comes from a ViewStub filled with the music_controls layout; if
        // inflation yields nothing the stub is hidden so no empty space is left.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = ActivityIdResolver.resolve(this);
        }
        boolean requestLoad = false;
        // Restores the track info fields, title and refresh flags under the same keys
        // onSaveInstanceState writes; a saved trackInfoItem marks that a metadata load was in
        // progress.
        if (savedInstance != null) {
            showingTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstance.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstance.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                requestLoad = true;
            }
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);
            statusText = savedInstance.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // maximum age of 86400000 ms, which is 24 hours, or zero when track info was showing or
        // loading so the copy is reloaded at once; a non-expandable one is built and bound here.
        if (!Audio304473_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio304473_track_types, R.array.Audio304473_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 86400000L;
                if (showingTrackInfo || requestLoad) {
                    maxAge = 0L;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio304473/playlist_786943_547916_304473";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio304473_track_files, R.array.Audio304473_track_titles, R.array.Audio304473_track_descriptions, R.array.Audio304473_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                bindPlaylistList();
            }
        } else {
            if (savedInstance == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio304473_track_types, R.array.Audio304473_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio304473_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies theme colors now; onToolbarSwatchReady may replace them later with a swatch
        // color.
        applyColorTheme(-1);
    }

    /**
     * Starts the manager's LOAD action for the playlist file with the given maximum age; the
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * expand the playlist instead.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent serviceIntent = new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.action.LOAD", null, this, Audio304473_PlaylistManager.class);
        serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Audio304473_playlist.json");
        serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the new playlist, restores the
     * first visible row saved by saveListState under "listIndex", and handles a pending refresh.
     */
    private void bindPlaylistList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio304473));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            }
            // A pending refresh starts track 0 when the service has finished, or when it is paused
            // on another playlist, and is cleared either way so it runs once.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    startPlayback(0);
                }
                refreshPending = false;
            }
        }
    }

    // Hands a newly loaded playlist to the service, carrying over the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The receiver assigns the new playlist to the field before calling here, so the matches
        // check compares the service's playlist with the new one; if they differ and are not the
        // same playlist, the service is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the current item is looked up in the new playlist by item,
                    // then by URI, and -1 means no match. For example a track at position 3 in the
                    // service's copy that sits at position 5 in the new list moves the new list's
                    // index to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new playlist reflects what the service is
                // doing before the service switches to it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds to the playback service unless bound or already binding, registers the three receivers
     * if they are not registered, and binds the controls; if the service has not connected yet the
     * seek bar is disabled until onServiceConnected binds again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field so the next onStart registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        bindPlayerControls();
    }

    /**
     * When an expandable playlist returns to the front, the manager's status decides: EXPANDED
     * starts a new expansion, SAVED reloads the saved copy if it is older than 24 hours, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.load();
            PlaylistStatus status = Audio304473_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Keeps or removes the share action, and keeps the refresh item only when needRefresh is set,
     * in which case a refresh progress that was deferred through progressPending is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored shuffle mode and the stored repeat mode
     * each time the menu is opened; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        MenuItem subMenuItem;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(menuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads the mode name stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException on an unknown stored name, and the playlist and service fallbacks
     * are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;
        prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local playlist and shuffles it when turning shuffle on, then does the
     * same for the service's playlist, which is reshuffled only when it does not hold the same
     * tracks as the local one; the mode is committed under "PLAYLIST_MODE" and announced if text
     * is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notificationText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffleNeeded = true;
                if (playlist != null) {
                    reshuffleNeeded = !servicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffleNeeded) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Reads the repeat mode name stored under "REPEAT_MODE", defaulting to OFF; an unknown stored
     * name makes valueOf throw, and the other fallbacks are reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;
        prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to the service and the local playlist, redraws the indicator, commits the
     * name under "REPEAT_MODE" and shows the text as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notificationText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (notificationText != null && notificationText.length() > 0) {
            showToast(notificationText);
        }
    }

    /**
     * Refresh stores the scroll position and expands the playlist again; share builds text from
     * what is playing; the shuffle and repeat entries return false so the superclass also sees
     * them, and the repeat entries change nothing when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // A prepared service supplies the title, skipping the no_track placeholder, plus
                // the current URI when the item shows it; otherwise the local current item is
                // described with buildNowPlayingText, and an empty result falls back to the
                // resolved activity name.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ActivityIdResolver.getAppName(this, themeIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, with -1 from an empty or unlaid list stored as 0, plus
     * the playlist's playback state name and current index in the activity's private preferences,
     * committed synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The scroll position is saved on every pause so bindPlaylistList can restore it after the
     * activity returns or is recreated.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes the track info fields, refresh flags and title under the keys onCreate reads; the
     * scroll offset is taken from the live dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View svTrackInfo = trackInfoView.findViewById(R.id.scrollview);
            if (svTrackInfo != null) {
                trackInfoScrollY = svTrackInfo.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For dialog 2 it fills each section from the trackInfo fields, hiding heading, ruler and text
     * together when a value is null or empty; for dialog 3 it starts the metadata load for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView heading = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (heading != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        heading.setText(getString(R.string.track_has_no_title));
                    } else {
                        heading.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistRuler = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistRuler != null) {
                        artistRuler.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistRuler != null) {
                        artistRuler.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumRuler = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumRuler != null) {
                        albumRuler.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumRuler != null) {
                        albumRuler.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearRuler = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearRuler != null) {
                        yearRuler.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearRuler != null) {
                        yearRuler.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRuler = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastRuler != null) {
                        shoutcastRuler.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRuler != null) {
                        shoutcastRuler.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descRuler = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descRuler != null) {
                        descRuler.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descRuler != null) {
                        descRuler.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog is laid out, and only in the branch where a description is
                        // shown.
                        final ScrollView svTrackInfo = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (svTrackInfo != null) {
                            svTrackInfo.post(new Runnable() {
                                @Override
                                public final void run() {
                                    svTrackInfo.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // A live stream fetches fresh metadata only when its URI differs from lastBadHtml, and
            // otherwise shows the dialog with an empty result.
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                if (infoItem.source.isLiveStream()) {
                    if (isDifferentFromLast(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        MetadataLoadTask task = new MetadataLoadTask(new AudioItemDownloadListener(this, infoItem));
                        trackInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                    } else {
                        showTrackInfo(infoItem, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = infoItem;
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, infoItem);
                    // Assets are opened from the playlist folder joined with the item URI, for
                    // example folder "audio" and URI "a.mp3" give "audio/a.mp3", while a null or
                    // empty folder uses the URI alone; other non-live items are fetched by
                    // RemoteMetadataTask.
                    if (infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String from = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + from : from;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(infoItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{infoItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Dialog 2 inflates the track info layout into trackInfoView, and both its button and its
     * cancel clear showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running task and removes the dialog so it is created anew next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog newDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                newDialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                newDialog = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                newDialog = super.onCreateDialog(id);
                break;
        }
        return newDialog;
    }

    /**
     * Request code 50 is the write-settings screen; if the permission is now granted and a request
     * is pending, the storage step resumes with the stored code and track, otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Codes 1 to 3 are the storage requests from ensureStorageAndSetRingtone and assign the stored
     * track as ringtone, notification or alarm when granted; the pending fields are cleared
     * afterwards whatever the outcome, including for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the service, unregisters the receivers, drops cached views so they are looked up
     * again later, and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio304473_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The next onServiceConnected blinks it again for a paused player.
        if (blinkRunnable != null && currentTimeView != null) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the SAVE
     * intent is sent, so the manager must read it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.action.SAVE", null, this, Audio304473_PlaylistManager.class);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Audio304473_playlist.json");
        Audio304473_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Cancels a running metadata task and drops the service reference so nothing later in the
     * teardown uses it.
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
     * Clears the task and item at once, then on the handler thread removes the progress dialog,
     * fills the track info fields and shows dialog 2. With no result only the item's title is
     * used; with a result its description is appended after two line breaks and the listener,
     * peak, maximum and bitrate figures are listed one per line.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        StringBuilder description = new StringBuilder();
                        if (result.status != 0) {
                            description.append(getString(R.string.metadata_status_online)).append(newline);
                        } else {
                            description.append(getString(R.string.metadata_status_offline)).append(newline);
                        }
                        description.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                                Integer.valueOf(result.uniqueListeners))).append(newline);
                        description.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                                .append(newline);
                        description.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                                .append(newline);
                        description.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                        trackInfoShoutcast = description.toString();
                    }
                    // Artist, album and year are emptied here, so those sections of dialog 2 are
                    // hidden; the description comes from the playlist item and the scroll position
                    // starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLast(audioItem.uri);
                }
            });
        }
    }

    /**
     * Shows the track info dialog once the track information has been retrieved
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio304473 audio;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio304473 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo track) {
            this.audio.removeDialog(3);
            this.audio.trackInfoTask = null;
            this.audio.trackInfoTitle = this.item.title;
            // A null track still shows dialog 2, with artist, album and year set to empty.
            if (track != null) {
                this.audio.trackInfoArtist = track.artist;
                this.audio.trackInfoAlbum = track.album;
                this.audio.trackInfoYear = track.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }
            // The stream section is always cleared, and the description comes from the item
            // rather than the track.
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.trackInfoItem = null;
            this.audio.showDialog(2);
        }
    }

    /**
     * A null URI counts as not different, so no live metadata load starts for it.
     */
    private boolean isDifferentFromLast(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * With the refresh menu item present the progress is applied at once and nothing stays
     * pending; otherwise progressPending records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
            return;
        }
        progressPending = true;
    }

    /**
     * Clears any deferred request as well as the progress on the menu item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * One Toast instance is reused and given the new text, so each message is shown through the
     * same object instead of a new one per change.
     */
    private void showToast(String notificationText) {
        if (notificationText != null && notificationText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(notificationText);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist becomes the activity's and the
     * service's, a failed load triggers expansion, a save needs no action, and an expansion error
     * hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean needServiceUpdate;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;
            String action = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it has no playlist or the same one as the
                // activity's previous playlist; this is decided before the field is replaced,
                // since afterwards the comparison would use the new playlist.
                needServiceUpdate = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needServiceUpdate = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio304473_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes are applied to the new playlist, because
                    // the manager's copy may carry different ones.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After loading, the playlist is saved back so the reapplied modes are kept in
                    // the file; the expanded branch leaves saving to the manager, which was asked
                    // to save after expanding.
                    savePlaylist();
                    if (needServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindPlayerControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                needServiceUpdate = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    needServiceUpdate = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                loadedPlaylist = Audio304473_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    bindPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needServiceUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "habib.syech.syekher.offline.majelis.ulama.Audio304473.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
            if (!"habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every playback broadcast is ignored unless the service is playing this activity's playlist,
     * so playback from another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.STATE");
                    intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                    // The STATE extra is parsed as a PlaybackState name, so a missing or unknown
                    // value makes valueOf throw.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the pause button and resets the time to "0:00", stopping
                        // the blink with the label left visible.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the seek bar and time and shows play; the title is
                        // blanked unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing rebinds the controls, which also restarts the progress poll, and
                        // stops the blink.
                        case Playing:
                            bindPlayerControls();
                            updatePlayPauseButtons(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the blink that makes the current time
                        // flash.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Any state change redraws the rows so the current track's state shows in the
                    // list.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows the no_track placeholder; a text arriving while the
                    // service is stopped blanks the title unless the title already shows the
                    // placeholder.
                    String trackTitle = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.NOW_PLAYING_TEXT");
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                    setTrackTitle(trackTitle);
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                    // track changes need no handling here
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                    // A service error replaces the track title with its message when one is sent.
                    String errorMessage = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's flags with the playlist and playback off the UI thread; the
     * activity field must be set before execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio304473 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once per run and used for every item.
                boolean storageMounted = NetworkChecker.isMediaMounted();
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item so no row counts as current.
                    AudioItem currentAudioItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentAudioItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared unless storage is mounted and the
                                // cached file exists at the service's path, so with no storage every
                                // downloaded item here is marked not downloaded.
                                if (cacheItem.downloaded
                                        && !(storageMounted && activity.cacheService != null
                                        && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // With a network available a QUEUED, cacheable, non-live item is
                                // sent to download without autoplay; an item marked PLAYING or
                                // STREAMING that is not the service's current track is set back to
                                // STOPPED.
                                if (networkAvailable && state == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
                                    if (!isSame || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused, and each change marks the run as
                            // changed.
                            if (isSame && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    int size = activity.playlist.size();
                    int i = 0;
                    while (i < size && !isCancelled()) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !(storageMounted && activity.cacheService != null
                                    && uri != null && uri.length() > 0 && new File(activity.cacheService.getPath(uri)).exists())) {
                                activity.cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                        i++;
                    }
                }
            }
            // The result reports whether any flag changed, which onPostExecute uses to decide on a
            // redraw.
            return new Boolean(cacheChanged);
        }

        /**
         * The list is redrawn only when the task was not cancelled and at least one cache flag
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
