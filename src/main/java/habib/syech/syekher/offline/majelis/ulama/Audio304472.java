/*
 * Runs an audio playlist screen. A Playlist is either built from resource arrays or loaded,
 * expanded and saved as JSON by the Audio304472_PlaylistManager service and delivered through
 * PlaylistManagerReceiver. The playlist is listed in a RecyclerView and handed to a bound
 * AudioService for playback, and AudioService reports back through broadcasts that
 * AudioServiceReceiver turns into seek bar, button and title updates. Shuffle and repeat modes are
 * kept in shared preferences and mirrored onto both the local playlist and the service's copy.
 * Service binding and receivers exist only between onStart and onStop, so callbacks must tolerate
 * a null audioService or missing views.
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
 * Serves as the click listener for the transport buttons and as PlaylistAdapter's item-click and
 * context-menu listener. Row taps arrive in onItemClick, long presses build menus in
 * onCreateItemContextMenu, and the chosen entries return in onContextItemSelected.
 */
public class Audio304472 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only when playerConnection connects, from the binder's serviceReference, and cleared in
     * onDestroy. Binding is asynchronous, so every method that uses it checks for null first and
     * does nothing while it is absent.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and audioCacheService are filled by cacheConnection. While audioCacheService is
     * null, download and delete requests fall back to starting AudioCacheService with an intent,
     * and isCachedFile reports false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass that reconciles playlist rows with the cache; onStop cancels it and drops
     * the reference.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings below hold what dialog 2 displays. showTrackInfo
     * writes them and onPrepareDialog reads them; they round-trip through the instance state
     * bundle so the dialog reappears unchanged after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set before showDialog(3) and read by
     * onPrepareDialog to start the fetch, then cleared when the fetch reports, fails, is cancelled
     * or the activity is destroyed. It is saved as a Parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem gettingTrackInfoItem;
    InfoLoadTask trackInfoTask;
    /**
     * Compared with an item's url by differsFromLastBad: a live item whose url equals it skips the
     * network fetch and gets the empty result instead. Declared volatile so a write from another
     * thread becomes visible to the main thread; saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether
     * onCreate loads the saved JSON, whether onRestart reloads or re-expands, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistAdapter or service connection starts track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction is true and the options menu
     * exists; while it is null, refresh animation requests must wait.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the menu existed, so that onCreateOptionsMenu
     * can start it; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up and cleared by its button and cancel listeners. It is saved so a
     * recreated activity knows the dialog was open, and it changes the maximum age onCreate loads
     * the playlist with.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStore cacheServiceRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it once with ActivityIdResolver.resolve, and
     * both share actions use it for their fallback label.
     */
    int appThemeId = -1;
    /**
     * Ringtone request carried across permission dialogs and the settings screen; -1 in either
     * field means nothing is pending. Request codes 1, 2 and 3 correspond to ringtone types 1, 2
     * and 4.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting tint values that applyThemeColors replaces in onCreate and again when the toolbar
     * swatch is ready. secondaryColor tints the shuffle and repeat indicators in their off state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound tracks a live connection, and serviceBindRequested tracks a bind that has been
     * issued but may not have connected yet. Together they keep onStart and playTrackAt from
     * binding twice, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These four menu flags gate both the context menu entries and the handlers that act on them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Next visibility the blink runnable will apply to the current time label.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread. Metadata results and failures go
     * through it before they touch dialogs or fields read by the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Connection for AudioService. On connect it reconciles the service's playlist with the local
     * one and refreshes the controls.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service; the cache connection below uses the
            // same binder type and cast.
            Audio304472.this.audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            Audio304472.this.serviceBound = true;
            // Runs after audioService is assigned, because updateSeekBar does nothing useful while
            // the service is absent.
            Audio304472.this.updateSeekBar();
            // Restarts the paused-state blink. A Paused broadcast sent while this activity was
            // stopped never reached its receiver, which is unregistered in onStop.
            if (Audio304472.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio304472.this.isPlaylistPlaying() && Audio304472.this.blinkTask != null) {
                Audio304472.this.blinkTask.start();
            }
            if (Audio304472.this.playlist != null && Audio304472.this.audioService != null) {
                Playlist servicePlaylist = Audio304472.this.audioService.getPlaylist();
                // An empty service gets the local playlist without starting playback, so the first
                // press of play uses it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio304472.this.audioService.setPlaylist(Audio304472.this.playlist);
                    Audio304472.this.audioService.startIndex = 0;
                    Audio304472.this.audioService.setResumePlayback(false);
                } else if (Audio304472.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Audio304472.this.playlist = servicePlaylist;
                    Audio304472.this.audioService.startIndex = 0;
                    Audio304472.this.audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio304472.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A refresh that was waiting for the service is carried out now by starting the
                // first track.
                if (Audio304472.this.refreshPending) {
                    Audio304472.this.playTrackAt(0);
                    Audio304472.this.refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored preference values rather than from the
            // service.
            Audio304472.this.updateShuffleIndicator(Audio304472.this.loadShuffleMode());
            Audio304472.this.updateRepeatIndicator(Audio304472.this.loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes the next playTrackAt bind again; serviceBindRequested keeps
            // its value.
            Audio304472.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the player. Once bound, the cache service is asked to load
            // the state file named for this activity.
            Audio304472.this.audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            Audio304472.this.cacheBound = true;
            Audio304472.this.audioCacheService.loadAfterSave("Audio304472_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio304472.this.cacheBound = false;
            Audio304472.this.cacheServiceRef = null;
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio304472.this.currentTimeView != null) {
                // INVISIBLE hides the text but keeps its space, so the controls
                // beside it do not shift on each blink; VISIBLE shows it again.
                if (Audio304472.this.blinkOn) {
                    Audio304472.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio304472.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio304472.this.blinkOn = !Audio304472.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run updates the bar and label and
     * reposts itself only if isPlaying() still holds, so the chain ends on its own at pause or
     * stop; updateSeekBar starts a new chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio304472.this.audioService != null) {
                if (Audio304472.this.seekBar != null) {
                    int position = Audio304472.this.audioService.getCurrentPosition();
                    // -1 is the service's no-position value; the label then reads 0:00.
                    if (position != -1) {
                        Audio304472.this.seekBar.setProgress(position);
                        Audio304472.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio304472.this.seekBar.setProgress(position);
                        Audio304472.this.setCurrentTime("0:00");
                    }
                    if (Audio304472.this.audioService.isPlaying()) {
                        Audio304472.this.seekBar.postDelayed(Audio304472.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title, then the non-empty values among album, artist and
     * year, comma-separated in parentheses, then the url when isUrl() allows it. With no title
     * it uses the url alone, and with neither it uses an empty string. The result is substituted
     * into the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo;
        if (item != null) {
            trackInfo = item.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title T, no album, artist A and year Y give "T (A, Y)"; title T with
                // only year Y gives "T (Y)"; with none of the three the title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String withDetails = trackInfo + " (";
                    if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasArtist) {
                            withDetails = withDetails + ", " + artist;
                        }
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasArtist) {
                        withDetails = withDetails + artist;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    } else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    trackInfo = withDetails + ")";
                }
                // The url follows the details after one space, so "T (A)" becomes "T (A)" plus a
                // space and the url.
                if (item.isUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo = trackInfo + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackInfo = item.uri;
            } else {
                trackInfo = "";
            }
        } else {
            trackInfo = "";
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Sets the ringtone, notification or alarm sound for a row once external storage may be
     * written. The request is stored in the pending fields first because a grant arrives later in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStorageThenSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains it. The positive
            // button issues the request with the stored code; the negative button, any
            // other button and cancelling all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio304472.this.pendingRequestCode = -1;
                                Audio304472.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio304472.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio304472.this.pendingRequestCode);
                                return;
                            default:
                                Audio304472.this.pendingRequestCode = -1;
                                Audio304472.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio304472.this.pendingRequestCode = -1;
                        Audio304472.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so it asks directly. The code passed is menu group 1, 2
                // or 3, which onRequestPermissionsResult maps back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already granted, so it acts now. Request code 3 maps to ringtone
            // type 4, the alarm type, because request codes follow menu groups 1 to 3 while the
            // types are 1, 2 and 4.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here because no asynchronous step follows.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the given maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSeconds) {
        Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.action.LOAD", null, this, Audio304472_PlaylistManager.class);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Audio304472_playlist.json");
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Completes a metadata fetch begun for dialog 3. The task fields are cleared at once on the
     * calling thread, while the dialog work is posted to handler so it runs on the main thread
     * whichever thread reports.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 takes its place.
                    Audio304472.this.removeDialog(3);
                    // No result, or the shared empty result, leaves only the title and an empty
                    // stream-details string, which makes onPrepareDialog hide that section.
                    if (result == null || result == DownloadResult.empty()) {
                        Audio304472.this.trackInfoTitle = item.title;
                        Audio304472.this.trackInfoShoutcast = "";
                    } else {
                        String lineTerminator = System.getProperty("line.separator");
                        // A non-empty stream description follows the title after a blank line:
                        // title T and description D give T, two line breaks, then D.
                        if (result.getSongTitle().length() > 0) {
                            Audio304472.this.trackInfoTitle = item.title + lineTerminator + lineTerminator + result.getSongTitle();
                        } else {
                            Audio304472.this.trackInfoTitle = item.title;
                        }
                        // Builds one line per stream statistic: online or offline status, current
                        // listeners against the limit, then peak listeners, maximum listeners and
                        // bitrate. The lines are separated by the platform line separator.
                        StringBuilder metadata = new StringBuilder(result.status != 0 ? Audio304472.this.getString(R.string.metadata_status_online) : Audio304472.this.getString(R.string.metadata_status_offline));
                        metadata.append(lineTerminator);
                        metadata.append(Audio304472.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}));
                        metadata.append(lineTerminator);
                        metadata.append(Audio304472.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}));
                        metadata.append(lineTerminator);
                        metadata.append(Audio304472.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}));
                        metadata.append(lineTerminator);
                        metadata.append(Audio304472.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)}));
                        Audio304472.this.trackInfoShoutcast = metadata.toString();
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows. Only
                    // the title, stream details and the item's own description show, scrolled to
                    // the top.
                    Audio304472.this.trackInfoArtist = "";
                    Audio304472.this.trackInfoAlbum = "";
                    Audio304472.this.trackInfoYear = "";
                    Audio304472.this.trackInfoDescription = item.description;
                    Audio304472.this.trackInfoScrollY = 0;
                    Audio304472.this.showingTrackInfo = true;
                    Audio304472.this.showDialog(2);
                    Audio304472.this.differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the icon with primaryColor and keeps the current drawable. SEQUENTIAL and any
     * other mode restore the plain shuffle icon tinted with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist. It then
     * redraws the indicator and stores the mode name under PLAYLIST_MODE so that loadShuffleMode
     * returns it later.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist activePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            activePlaylist = this.audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled again only when there is no local playlist or when
                // hasSameOrder says its order differs from the local one. This way a list shared
                // by both and shuffled above keeps a single order.
                if (this.playlist == null) {
                    activePlaylist.shuffle();
                } else if (!activePlaylist.hasSameOrder(this.playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf, so the enum names must stay
                // stable.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and get no toast; button taps pass a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with
     * primaryColor, while OFF and anything else use the plain icon with secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the repeat mode on the service, if bound, and on the local playlist, then stores its
     * name under REPEAT_MODE for loadRepeatMode and redraws the indicator.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows a yes/no prompt. Callers pass one click listener that tells the buttons apart by which
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE) and a cancel listener that clears their pending state.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the caller says playback is on and the service holds this
     * playlist; otherwise the play button shows. The hidden one is GONE, so only one button takes
     * space. The views are looked up lazily because the controls come from a stub inflated in
     * onCreate.
     */
    private void updatePlayPauseButtons(boolean playState) {
        boolean isPlaying = playState && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * True only when the cache service is bound, the url is non-empty and a file exists at the
     * service's local path for that url.
     */
    private boolean isCachedFile(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getPath(url)).exists();
    }

    /**
     * A null url counts as not different, so items without a url never start a live metadata
     * fetch.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Used when the app cannot yet write system settings. After confirmation it opens the system
     * screen for this package with request code 50, and onActivityResult resumes the stored
     * request if permission was granted. Refusing or cancelling clears the pending request.
     */
    private void requestWriteSettingsThenSetRingtone(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio304472.this.pendingRequestCode = -1;
                        Audio304472.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:habib.syech.syekher.offline.majelis.ulama"));
                        Audio304472.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio304472.this.pendingRequestCode = -1;
                        Audio304472.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio304472.this.pendingRequestCode = -1;
                Audio304472.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service holds a list that does not match this.playlist but is sameAs the new one, the
     * playing track's position is carried over. A service list that is not sameAs the new one is
     * left untouched, and nothing is handed over.
     */
    private void setServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: service index 3 still holding the current item keeps 3. If index 3
                    // now holds another item and the current item sits at 5 in the new list (found
                    // by identity, then by url), 5 is used. If it is found nowhere, -1 fails
                    // isValidIndex and the new list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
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
                // Playback state is copied whenever the service had a playlist, so the rows show
                // playing or paused correctly.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused and its text replaced, so rapid taps on shuffle or repeat update the
     * visible message instead of queuing several; empty messages are ignored.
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

    /**
     * Tints the music controls. -1 means no explicit color, so primaryColor comes from the toolbar
     * theme and keeps its value when no theme is set. secondaryColor starts equal to primary and
     * becomes the theme's accent, with primary passed as the second argument. Primary tints play,
     * pause, prev, next, the title and both time labels; secondary tints the shuffle and repeat
     * indicators.
     */
    private void applyThemeColors(int primaryColorFromBundle) {
        if (primaryColorFromBundle == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = primaryColorFromBundle;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for TYPE_RINGTONE a phone radio. Each failure shows a long toast. Success starts
     * SetRingtoneService with the item, the playlist folder and the type, and its outcome comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Starts the given row. The local index is set and the item read from the adapter; only with
     * an item and a service object is the playlist handed over and a play intent with TRACK_INDEX
     * sent. trackTitleView is dropped so the next updateSeekBar looks it up again and rewrites the
     * title. Without a live connection the same intent is used to bind, and onServiceConnected
     * then refreshes the bar; otherwise the bar is refreshed at once.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setResumePlayback(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must convert request codes first.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText is stored before the view lookup, so the text survives in the instance state
     * bundle even when the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An expander
     * with the key, source, stored modes and owner class is built and placed in the manager's
     * static slot before the EXPAND intent starts, and the intent carries the four array resource
     * ids and asks for a save afterwards. Completion arrives as PLAYLIST_EXPANDED, or as ERROR
     * with ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio304472_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio304472/playlist_786943_547916_304472";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio304472_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304472_track_files);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304472_track_titles);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304472_track_descriptions);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304472_track_types);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Audio304472_playlist.json");
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved as listIndex by savePlaybackState. A pending refresh starts track 0 only if the
     * service is stopped, or paused on another playlist, and the flag is then cleared so it fires
     * once. Without both a playlist and a service the flag stays set for onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio304472));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // 0 when nothing was saved, which means the top of the list.
                int savedIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(savedIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean ourPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !ourPlaylist)) {
                    playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Returns the repeat mode stored under REPEAT_MODE, or OFF when nothing is stored; a stored
     * value must be a RepeatMode name or valueOf throws. The playlist, service and OFF fallbacks
     * below apply only when no mode was read.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Returns the shuffle mode stored under PLAYLIST_MODE, or SEQUENTIAL when nothing is stored; a
     * stored value must be a ShuffleMode name for valueOf. The fallbacks below apply only when no
     * mode was read.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("habib.syech.syekher.offline.majelis.ulama.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores, in this activity's own preferences, the first fully visible row (0 when there is
     * none, since -1 means no such row). With a playlist it also stores its playback state name
     * and current index. commit writes synchronously, so the values are persisted before the
     * method returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Despite its name, true whenever the service holds a playlist sameAs the local one, whatever
     * the playback state. Many actions use it to decide whether the service or only the local list
     * should move.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Write-settings permission exists only from API 23; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having a phone. PHONE_TYPE_NONE, a
     * device without a voice radio, is refused the ringtone type.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present the animation starts at once; otherwise startProgressWhenReady
     * defers it to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not restart the
     * animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar from the service, looking the bar up again on every call because
     * onStop clears it. The bar is enabled only when the service holds this playlist. Its max is
     * set to the duration, progress and labels fall back to 0:00 when the service reports -1, and
     * polling through progressUpdater starts while audio plays. Without a track the bar stays at
     * 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Reacts only to user drags. The service seeks only when it holds this playlist,
                // while the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio304472.this.audioService != null) {
                            if (Audio304472.this.isPlaylistPlaying()) {
                                Audio304472.this.audioService.seekTo(progress);
                            }
                            Audio304472.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts;
     * the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.action.SAVE", null, this, Audio304472_PlaylistManager.class);
        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", "Audio304472_playlist.json");
        Audio304472_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indices are ignored, so a click on a row with no adapter position does nothing.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row, so
     * onContextItemSelected can read both back. Track info appears only for a non-null item, and
     * the ringtone entry also needs a phone radio. An invalid row or a missing playlist gives an
     * empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio304472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If permission was granted and a
     * request is still stored, the flow continues to the storage step; if refused, the pending
     * request is dropped. Every code still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStorageThenSetRingtone(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the local playlist to the service and plays its
     * current index (0 without a playlist). Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to
     * OFF, and shuffle toggles between SEQUENTIAL and SHUFFLE. Next and prev go through the
     * service when it holds this playlist; otherwise they only move the local index and redraw the
     * rows without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // The local current index is replayed; PLAYER_TYPE 0 matches the value
                        // onStart binds with.
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.indicator_repeat:
                    switch (loadRepeatMode()) {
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
                case R.id.indicator_shuffle:
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Dispatches a context-menu selection: the group id picks the action and the item id is the
     * row index, with -1 passed to the superclass. Groups 1 to 3 set sounds, 4 shares, 6 opens
     * track info, and 11 to 19 start, cancel or delete downloads or play, pause, stop or rewind
     * the row. Unknown groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Write-settings permission comes first. Its screen returns through
                    // onActivityResult, which continues to requestStorageThenSetRingtone with the
                    // same code.
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(1, index);
                    } else {
                        requestWriteSettingsThenSetRingtone(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(2, index);
                    } else {
                        requestWriteSettingsThenSetRingtone(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSetRingtone(3, index);
                    } else {
                        requestWriteSettingsThenSetRingtone(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            // Fallback text names this screen through its resolved label.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{ActivityIdResolver.getAppName(this, this.appThemeId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // Dialog 3's onPrepareDialog reads this item and starts the metadata
                        // fetch.
                        this.gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    // Only downloadable, non-live items are fetched. Group 11 asks for autoplay
                    // after the download and group 12 does not; without a bound cache service the
                    // same request travels as an intent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent downloadIntent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent downloadIntent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) apply only when the service holds this playlist and the
                // row can play; startIndex and autostart are reset before the intent goes out.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setResumePlayback(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean cacheChanged;
                    // Rewinds the service when it plays this list and sets the row's cache
                    // priority to 0 when the cache is bound; any change redraws the rows.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setResumePlayback(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemPriority(this.playlist.getUri(index), 0);
                        }
                        cacheChanged = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemPriority(this.playlist.getUri(index), 0);
                        cacheChanged = true;
                    } else {
                        cacheChanged = false;
                    }
                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list and
     * restores saved dialog and refresh state. It then obtains the playlist either directly from
     * the resource arrays or through the playlist manager, and finally applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio304472_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id; if inflation returns
            // nothing the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip a relayout of itself when row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appThemeId == -1) {
            this.appThemeId = ActivityIdResolver.resolve(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress or an open info dialog marks track info as pending, which
            // changes the maximum age used to load the playlist below.
            trackInfoPending = this.gettingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title text, which setTrackTitle also writes back into statusText.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        this.refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON with a
        // maximum age of 86400000 ms (24 hours), or 0 while track info is pending or showing. A
        // plain playlist is instead built synchronously from the four resource arrays and shown at
        // once.
        if (!Audio304472_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304472_track_types, R.array.Audio304472_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio304472/playlist_786943_547916_304472";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio304472_track_files, R.array.Audio304472_track_titles, R.array.Audio304472_track_descriptions, R.array.Audio304472_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = loadShuffleMode();
                resourceExpander.repeatMode = loadRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, for example across recreation, so no
            // second request is sent; its result reaches this activity once onStart registers the
            // receiver. Only a fresh start recomputes expandability, while a restored one keeps
            // the saved values. A running expansion restarts the refresh animation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio304472_track_types, R.array.Audio304472_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio304472_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // STREAM_MUSIC makes the hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take colors from the toolbar theme; the swatch callback can
        // later supply a real color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details in the inflated audio_track_info view, kept in trackInfoView
     * for onPrepareDialog; its button and cancel listeners clear showingTrackInfo so it is not
     * reopened after recreation. Dialog 3 is an indeterminate progress dialog whose cancel aborts
     * the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio304472.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio304472.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a task exists; removeDialog discards the cached dialog
                        // instance as well as hiding it.
                        if (Audio304472.this.trackInfoTask != null) {
                            Audio304472.this.trackInfoTask.cancel(true);
                            Audio304472.this.trackInfoTask = null;
                            Audio304472.this.gettingTrackInfoItem = null;
                            Audio304472.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible action or removes it. It keeps
     * the refresh item only when needRefreshAction is set, storing it so that a deferred refresh
     * animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata fetch and drops the service and item references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
    }

    /**
     * goto_current_track always answers with a toast, and refresh saves the list position and
     * re-expands. Share takes the service's title when it has a track and that title is not the
     * no_track text, adding the item url when allowed; otherwise it describes the local current
     * item, falling back to this screen's label. Shuffle items return unhandled, so the superclass
     * also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String message = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    message = describeTrack(this.playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, new Object[]{ActivityIdResolver.getAppName(this, this.appThemeId)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores list position and current track so refreshPlaylistAdapter can scroll back later.
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2, or starts the fetch behind dialog 3, each time one is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Every section follows one rule: a non-empty value shows its heading, divider line
            // and text, and an empty or null one hides all three. An empty title
            // instead shows the track_has_no_title text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll to trackInfoScrollY is posted so it runs after the
                            // description text has been laid out in the scroll view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio304472.this.trackInfoScrollY);
                                }
                            });
                        }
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
        } else if (id == 3) {
            // Starts the fetch for the stored item. Live streams use MetadataLoadTask unless the
            // url equals lastBadHtml, in which case the empty result is shown at once. Asset items
            // read a file descriptor from the app's assets, and other items use RemoteMetadataTask
            // with the url.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (differsFromLastBad(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        MetadataDownloadListener callback = new MetadataDownloadListener(this, item);
                        MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                        this.trackInfoTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    this.gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // The asset path joins the playlist folder and the file name: folder
                            // "audio" and file "a.mp3" give "audio/a.mp3", while a null or empty
                            // folder leaves the file name alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remote = new RemoteMetadataTask(callback);
                        this.trackInfoTask = remote;
                        remote.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item, the removal is posted so it happens after the dialog finishes
                // appearing rather than while it is being prepared.
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; an unexpected repeat mode checks the
     * off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatItemId;
                switch (loadRepeatMode()) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(repeatItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStorageThenSetRingtone and map to types 1, 2 and
     * 4. Only PERMISSION_GRANTED sets the sound, and an empty results array leaves the ringtone
     * unchanged. The pending fields are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning to an expandable playlist, status EXPANDED re-runs the expansion and SAVED
     * reloads the JSON with the 24-hour maximum age; other statuses are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.load();
            PlaylistStatus status = Audio304472_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
     * Marks that a configuration change is keeping this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while dialog 2 is showing. Otherwise it is
     * not written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);
        if (this.gettingTrackInfoItem != null) {
            save.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        save.putString("LastBad7Html", this.lastBadHtml);
        save.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                save.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        save.putString("TrackInfoTitle", this.trackInfoTitle);
        save.putString("TrackInfoAlbum", this.trackInfoAlbum);
        save.putString("TrackInfoArtist", this.trackInfoArtist);
        save.putString("TrackInfoYear", this.trackInfoYear);
        save.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        save.putString("TrackInfoDescription", this.trackInfoDescription);
        save.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        save.putBoolean("NeedRefreshAction", this.needRefreshAction);
        save.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        save.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService unless already bound or a bind is pending, sending PLAYER_TYPE 0, then
     * registers the three receivers. Each null check keeps a receiver from being registered twice,
     * and onStop undoes all of it. updateSeekBar shows current progress if the service object is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.audio.action.START", null, this, AudioService.class);
            intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR");
            audioServiceIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and unregisters the receivers from onStart. It also drops the cached
     * title view and seek bar so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio304472_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // The next onServiceConnected blinks it again for a paused player.
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch, so the music controls keep their background. applyThemeColors receives
     * the text color, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's result and error broadcasts; both are accepted and
     * nothing is shown.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist manager replies into a new local playlist. LOADED and EXPANDED adopt the
     * manager's current playlist, apply the stored repeat and shuffle modes, hand it to the
     * service and refresh the rows and indicators. NOT_LOADED starts an expansion, and an ERROR
     * with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when a service exists and
                // either has no playlist or holds one sameAs the old local playlist; in that case
                // the new list is set on the service below whatever setServicePlaylist decided.
                boolean syncService = !(Audio304472.this.audioService == null || (Audio304472.this.audioService.getPlaylist() != null && !Audio304472.this.audioService.getPlaylist().isSamePlaylist(Audio304472.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio304472.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio304472.this.loadShuffleMode();
                Playlist playlist = Audio304472_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio304472.this.playlist = playlist;
                    Audio304472.this.playlist.repeatMode = repeatMode;
                    Audio304472.this.playlist.shuffleMode = shuffleMode;
                    Audio304472.this.setServicePlaylist(Audio304472.this.playlist);
                    Audio304472.this.refreshPlaylistAdapter();
                    Audio304472.this.updateShuffleIndicator(Audio304472.this.loadShuffleMode());
                    Audio304472.this.updateRepeatIndicator(Audio304472.this.loadRepeatMode());
                    // A loaded list is saved again straight away.
                    Audio304472.this.savePlaylist();
                    if (syncService) {
                        Audio304472.this.audioService.setPlaylist(Audio304472.this.playlist);
                        Audio304472.this.audioService.startIndex = 0;
                    }
                    // The bar is refreshed, and the paused blink resumes when the service is
                    // paused on this list.
                    Audio304472.this.updateSeekBar();
                    if (Audio304472.this.audioService != null && Audio304472.this.isPlaylistPlaying() && Audio304472.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio304472.this.blinkTask != null) {
                        Audio304472.this.blinkTask.start();
                    }
                }
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                Audio304472.this.expandPlaylist();
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list but with no save, because the expansion
                // request already asked the manager to save.
                boolean syncService = !(Audio304472.this.audioService == null || (Audio304472.this.audioService.getPlaylist() != null && !Audio304472.this.audioService.getPlaylist().isSamePlaylist(Audio304472.this.playlist)));
                Playlist.RepeatMode repeatMode = Audio304472.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio304472.this.loadShuffleMode();
                Playlist playlist = Audio304472_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio304472.this.playlist = playlist;
                    Audio304472.this.playlist.repeatMode = repeatMode;
                    Audio304472.this.playlist.shuffleMode = shuffleMode;
                    Audio304472.this.setServicePlaylist(Audio304472.this.playlist);
                    Audio304472.this.refreshPlaylistAdapter();
                    Audio304472.this.updateShuffleIndicator(Audio304472.this.loadShuffleMode());
                    Audio304472.this.updateRepeatIndicator(Audio304472.this.loadRepeatMode());
                    if (syncService) {
                        Audio304472.this.audioService.setPlaylist(Audio304472.this.playlist);
                        Audio304472.this.audioService.startIndex = 0;
                    }
                }
                Audio304472.this.stopRefreshAnimation();
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("habib.syech.syekher.offline.majelis.ulama.Audio304472.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name for valueOf; statuses other than
                // ERROR_EXPANDING are ignored.
                String status = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio304472.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, ignoring every one of them unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio304472.this.isPlaylistPlaying()) {
                if ("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.STATE");
                    intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
                    // Preparing shows the new title, the pause button and 0:00. Stopped resets the
                    // bar and label, shows play and blanks the title unless it is the no_track
                    // text. Playing refreshes the bar, which restarts polling, and Paused shows
                    // play and starts the blink. Preparing, Stopped and Playing all end the blink
                    // and leave the label visible.
                    switch (AudioService.PlaybackState.valueOf(stateText)) {
                        case Preparing:
                            if (Audio304472.this.audioService != null) {
                                Audio304472.this.setTrackTitle(Audio304472.this.audioService.getNowPlayingText());
                            }
                            Audio304472.this.updatePlayPauseButtons(true);
                            if (Audio304472.this.blinkTask != null && Audio304472.this.currentTimeView != null) {
                                Audio304472.this.blinkTask.stop();
                                Audio304472.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio304472.this.seekBar != null) {
                                Audio304472.this.seekBar.setProgress(0);
                            }
                            Audio304472.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (Audio304472.this.seekBar == null) {
                                Audio304472.this.seekBar = (SeekBar) Audio304472.this.findViewById(R.id.seekbar);
                            }
                            if (Audio304472.this.seekBar != null) {
                                Audio304472.this.seekBar.setProgress(0);
                            }
                            Audio304472.this.setCurrentTime("0:00");
                            Audio304472.this.updatePlayPauseButtons(false);
                            if (Audio304472.this.blinkTask != null && Audio304472.this.currentTimeView != null) {
                                Audio304472.this.blinkTask.stop();
                                Audio304472.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio304472.this.statusText != null && !Audio304472.this.statusText.equals(Audio304472.this.getString(R.string.no_track))) {
                                Audio304472.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio304472.this.updateSeekBar();
                            Audio304472.this.updatePlayPauseButtons(true);
                            if (Audio304472.this.blinkTask != null && Audio304472.this.currentTimeView != null) {
                                Audio304472.this.blinkTask.stop();
                                Audio304472.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio304472.this.updatePlayPauseButtons(false);
                            if (Audio304472.this.blinkTask != null) {
                                Audio304472.this.blinkTask.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so each shows its current state.
                    RecyclerView.Adapter adapter = Audio304472.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio304472.this.seekBar != null) {
                        int seekPosition = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.extra.SEEK_POSITION", 0);
                        Audio304472.this.seekBar.setProgress(seekPosition);
                        Audio304472.this.setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While stopped, new text is blanked
                    // unless the title already reads no_track.
                    if (text == null || text.length() == 0) {
                        text = Audio304472.this.getString(R.string.no_track);
                    } else if (Audio304472.this.audioService != null && Audio304472.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio304472.this.statusText != null && !Audio304472.this.statusText.equals(Audio304472.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio304472.this.setTrackTitle(text);
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes need no handling here.
                } else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // An error replaces the title; a missing message leaves the title
                        // unchanged.
                        Audio304472.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files.
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields this task reads directly from its background thread; it must
         * be set before execution.
         */
        Audio304472 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // allowDelete must hold for a downloaded mark to be kept, and allowDownload must
                // hold for queued downloads to start.
                boolean allowDelete = NetworkChecker.isMediaMounted();
                boolean allowDownload = NetworkChecker.isNetworkAvailable();
                if (this.activity.audioService != null) {
                    boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item is used so no row counts
                    // as currently playing.
                    AudioItem playingItem = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentlyPlaying = item.matches(playingItem);
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                // A row marked downloaded is unmarked unless allowDelete holds and
                                // the cached file still exists. For example, a missing file, or
                                // allowDelete being false, clears the mark.
                                if (cacheItem.downloaded && !(allowDelete && this.activity.isCachedFile(url))) {
                                    this.activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.Status state = cacheItem.status;
                                // Queued rows that are downloadable and not live are downloaded
                                // now without autoplay. Rows shown as playing or streaming that
                                // are not the service's current item are reset to STOPPED.
                                if (allowDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isPlaying || !isCurrentlyPlaying)) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isPlaying && isCurrentlyPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded marks are checked, by the same rule as
                    // above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.contains(url) && this.activity.audioCacheService.getItem(url).downloaded && !(allowDelete && this.activity.isCachedFile(url))) {
                                this.activity.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshNeeded = (Boolean) result;
            if (!isCancelled() && refreshNeeded && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
