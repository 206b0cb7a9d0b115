/*
 * Shows a fixed list of audio tracks in a RecyclerView and gives it player controls: play, pause,
 * previous, next, shuffle, repeat and a seek bar, plus a per-track context menu for sounds,
 * sharing, track info and cache actions. Playback itself happens in a bound AudioService.
 * Audio304471_PlaylistManager loads, expands and saves the list through intents and reports back
 * by broadcasts; PlaylistManagerReceiver catches those, swaps in the new `playlist` and pushes it
 * to the service. onStart binds the service and registers three receivers, and onStop undoes both,
 * so `audioService` and the cached views are only live between those two calls. Shuffle and repeat
 * modes live in SharedPreferences and are read again on every use. Track info goes through
 * deprecated dialog ids: onPrepareDialog starts a metadata task, and its listener ends in
 * showTrackInfo.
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
 * The activity is its own click and context-menu listener for the PlaylistAdapter, so row taps
 * land in onItemClick and long presses land in onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio304471 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ItemContextMenuListener {
	/* TRACK INFO DIALOG */
	static final int DIALOG_TRACK_INFO = 2;
	/* GETTING TRACK INFO DIALOG */
	static final int DIALOG_GETTING_INFO = 3;
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; each key must stay
	 * identical in both places or the value silently comes back as null, false or zero.
	 */
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	/* PROGRESS DIALOG */
	private static final String START_PROGRESS_PENDING = "StartProgressWhenActionReady";
	/**
	 * Booleans kept across recreation so a new instance knows whether the refresh menu item should
	 * stay and whether the list comes from the playlist manager.
	 */
	private static final String NEED_REFRESH = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	/* OTHER INSTANCE STATE VALUES */
	private static final String STATUS_TEXT = "StatusText";
	// Definite constants
	protected static final int ACCENT_COLOR_UNDEFINED = -1;
	/**
	 * PLAYLIST_MODE and REPEAT_MODE hold enum names in the shared PREFS_NAME file, while
	 * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE go to the activity-private preferences returned
	 * by getPreferences.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	protected static final int TOOLBAR_COLOR_UNDEFINED = -1;
	/**
	 * Placeholder for primaryColor and secondaryColor until applyThemeColors replaces it; the
	 * indicators are tinted with whatever value is current at that moment.
	 */
	private static final int COLOR_UNDEFINED = -536870913;
	// Constants
	private static final String PREFS_NAME = "habib.syech.syekher.offline.majelis.ulama.AudioActivity";
	/**
	 * The same file name goes with every LOAD, EXPAND and SAVE request, so all three operations
	 * act on one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio304471_playlist.json";
	private static final String CACHE_FILENAME = "Audio304471_cache.dat";
	/**
	 * Category given to every playlist built here, both the one built from resources and the
	 * template handed to the manager before expanding.
	 */
	private static final String Audio304471_CATEGORY = "Audio304471/playlist_786943_547916_304471";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000, which is one day; startPlaylistLoad passes it as the largest
	 * acceptable age of the stored playlist, and onCreate passes 0 instead while track info is
	 * being restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECONDS = 86400000L;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks for it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	// Content
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
	// Colors
	private int barColor;
	/**
	 * Both colors come from applyThemeColors; primary marks active indicators and the main
	 * controls, and secondary is the dimmed tint for inactive shuffle or repeat.
	 */
	private int primaryColor = COLOR_UNDEFINED;
	private int secondaryColor = COLOR_UNDEFINED;
	// Configuration options
	private boolean ringtoneAllowed = true;
	/**
	 * Every one of these flags starts true; onCreateItemContextMenu and onContextItemSelected check
	 * them, so clearing one both hides the menu entry and blocks its handler.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	// Retaining the playlist on screen orientation changes
	private boolean retainingConfig = false;
	// UX widgets
	private SeekBar seekBar;
	/**
	 * These views are found lazily by their setters and updatePlayPauseButtons; onStop sets
	 * titleView and seekBar to null so the next use looks them up again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference so it never
	 * outlives the visible activity.
	 */
	private CacheStateTask cacheStateTask;
	/* GETTING TRACK INFO TASK */
	AudioItem pendingTrackItem;
	/**
	 * Task fetching metadata for pendingTrackItem; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	InfoLoadTask currentTask;
	/**
	 * Compared with a track uri in hasNewHtml and saved under LAST_BAD7_HTML across recreation.
	 */
	volatile String lastHtml;
	private String statusText;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;
	// Service control
	private AudioService audioService;
	/**
	 * serviceBound becomes true only once the connection callback runs, while serviceBindRequested
	 * turns true as soon as bindService is called; onStart checks both so it never issues a second
	 * bind while one is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set when refresh progress should show but refreshMenuItem does not exist yet;
	 * onCreateOptionsMenu replays showRefreshAction once the item exists.
	 */
	private boolean startProgressPending;
	/**
	 * audioCacheService and cacheBound are filled only by cacheServiceConnection; many
	 * context-menu actions fall back to a service intent while audioCacheService is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheStore cacheLoader;
	/**
	 * Flipped on every blinker tick so the current-time label alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; track-info results and dialog removal are
	 * posted through it so they run in the UI thread's queue.
	 */
	private final Handler handler = new Handler();
	// Broadcast Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	/**
	 * -1 means no pending request; otherwise these hold the sound type (1 ringtone, 2
	 * notification, 3 alarm) and the track index across the permission dialog, the settings screen
	 * and the permission callback.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * When true, the next refreshList or service connection starts track 0; both places reset it
	 * to false after acting.
	 */
	private boolean pendingRefresh;
	// Refresh action
	private MenuItem refreshMenuItem;
	// Track info view
	private View trackInfoView;
	// Showing track info
	boolean showingTrackInfo;
	// Position of the scroll on the track info
	int trackInfoScrollY;
	/* TRACK INFO BEING SHOWN */
	// Track Info Text
	String trackInfoTitle;
	/**
	 * Text for the track info dialog, filled by setTrackInfo and kept in the instance state so a
	 * recreated dialog shows the same content.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/* Exported Playlist */
	private Playlist playlist;
	/* Main UX */
	protected RecyclerView recyclerView;
	/**
	 * Set once in onCreate; savePlaybackState reads the first fully visible row from it and
	 * refreshList scrolls it back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	// Toast handling
	private Toast toast = null;
	/**
	 * Stays ACCENT_COLOR_UNDEFINED until onCreate fills it from ActivityIdResolver; share text
	 * uses it to look up a fallback name.
	 */
	int accentColor = ACCENT_COLOR_UNDEFINED;
	/**
	 * Bridges binding to the UI: on connect it keeps the service instance, refreshes the seek bar,
	 * agrees on a playlist with the service and restores the indicators.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries the service instance, and get() unwraps it; from here on the UI
			// methods that check audioService for null start doing real work.
			audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
			serviceBound = true;

			// Immediately update the seek bar for the current item
			updateSeekBar();

			// As soon as we connect to the service, we should assure the
			// blinker is on if we are paused
			if (audioService.getState() == AudioService.PlaybackState.Paused && isCurrentPlaylistPlaying()) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Reconciles the two playlist copies. If the service holds none, it takes ours. If it
			// holds the same playlist, we adopt its copy so current index and player state match
			// what is actually playing, and the adapter is repointed to it. If it holds a
			// different playlist, the service keeps playing that one untouched.
			if (playlist != null && audioService != null) {
				Playlist exportedPlaylist = audioService.getPlaylist();
				if (exportedPlaylist == null || exportedPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(exportedPlaylist)) {
					// Use the audioService's copy so there is no need to go through
					// the PlaylistManager
					playlist = exportedPlaylist;
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);

					final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (null != playlistAdapter) {
						playlistAdapter.setPlaylist(exportedPlaylist);
					}
				}
				// A refresh that was waiting for the service starts from the first track once the
				// connection exists.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// The indicators are drawn from stored preferences, not from either playlist copy, so
			// they match what the menus show.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * On connect it asks the cache service to load CACHE_FILENAME; on disconnect it clears
	 * cacheBound and cacheLoader, and audioCacheService keeps its last value.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.loadAfterSave(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheLoader = null;
		}
	};
	/**
	 * BlinkTimer repeatedly runs this toggle; it is started when playback is paused and stopped in
	 * every other state, and each stop is followed by forcing the label visible so it cannot
	 * freeze while hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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
	 * Self-rescheduling updater: each run moves the bar and label, then posts itself again 1000 ms
	 * later only while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none to report, and the label then
					// reads 0:00.
					if (currentPosition != -1) {
						// Move the progress bar
						seekBar.setProgress(currentPosition);

						// Show the current time
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						// Move the progress bar
						seekBar.setProgress(currentPosition);

						// Show zero as the current time
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Schedule the next update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share line for one item. Example: title "Song", no album, artist "Ann", year
	 * "1999" gives "Song (Ann, 1999)". A shoutcast item gets a space and its uri appended. An item
	 * without a title falls back to its uri. The result is always passed through the listening_to
	 * format string.
	 */
	private String describeTrack(final AudioItem item) {
		// Record what we are listening to
		String listeningTo = "";
		if (item != null) {
			// The parenthesis is added only when album, artist or year is non-empty, and its parts
			// are comma-joined in that fixed order.
			if (item.title != null && item.title.length() > 0) {
				final String _album = item.album;
				final String _artist = item.artist;
				final String _year = item.year;
				final boolean hasAlbum = _album != null && _album.length() > 0;
				final boolean hasArtist = _artist != null && _artist.length() > 0;
				final boolean hasYear = _year != null && _year.length() > 0;

				listeningTo = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					listeningTo += " (";
					if (hasAlbum) {
						listeningTo += _album;
						if (hasArtist) {
							listeningTo += ", " + _artist;
						}
						if (hasYear) {
							listeningTo += ", " + _year;
						}
					} else
						if (hasArtist) {
							listeningTo += _artist;
							if (hasYear) {
								listeningTo += ", " + _year;
							}
						} else
							if (hasYear) {
								listeningTo += _year;
							}
					listeningTo += ")";
				}

				if (item.isUrl()) {
					// Add the shout-cast link
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += item.uri;
				}
			} else
				if (item.uri != null && item.uri.length() > 0) {
					// Reached only when the title is null or empty, so the uri stands in for it.
					listeningTo = item.uri;
				}
		}
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}

	/**
	 * Remembers the request, then either asks for write-external-storage permission or, when it is
	 * already granted, sets the sound straight away. The permission request code is the sound type
	 * itself (1, 2 or 3), which onRequestPermissionsResult maps back to a RingtoneManager type.
	 */
	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale is due, the request is only made after the positive button; the
				// negative button, any other button and cancel all clear the pending request.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									// The request code is read from pendingRingtoneType at click
									// time, so it must still hold the type passed into this
									// method.
									ActivityCompat.requestPermissions(Audio304471.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRingtoneType);
								}
								break;
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									// Reset the state
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
								}
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Reset the state
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		} else {
			// Maps the internal types 1, 2 and 3 to RingtoneManager constants; any other value
			// does nothing but still clears the pending state below.
			switch (ringtoneType) {
				case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				default:
				break;
			}

			// Reset the state
			pendingRingtoneType = -1;
			// Cleared on the already-granted path because no permission callback will follow to do
			// it.
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the stored playlist if it is younger than the given age;
	 * the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent serviceIntent = new Intent(
			"habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.action.LOAD",
			null,
			Audio304471.this,
			Audio304471_PlaylistManager.class);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Fills the dialog fields from an item and optional stream metadata; artist, album and year
	 * are always blanked here, so onPrepareDialog hides those three sections.
	 */
	private void setTrackInfo(final AudioItem item, final DownloadResult info) {
		// DownloadResult.empty() is compared by reference, so only that shared empty instance or
		// null take the no-metadata branch.
		if (info != null && info != DownloadResult.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			// Example: title "Radio" with song title "Live" gives "Radio", two line separators,
			// then "Live"; an empty song title leaves just "Radio".
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			int statusId;
			// Any non-zero status counts as online.
			if (info.status != 0) {
				statusId = R.string.metadata_status_online;
			} else {
				statusId = R.string.metadata_status_offline;
			}
			// Joins status, listeners, peak, max and bitrate into one block with line separators,
			// each line taken from a format string.
			trackInfoShoutcast = getString(statusId) + lineSeparator
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
						+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
						+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
						+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from a task listener or an error path. It clears the pending fetch first so a
	 * recreation does not restart it, then posts the dialog swap so removeDialog and showDialog
	 * run on the main thread's queue.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult info) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE only changes the tint to primaryColor and keeps the current drawable; every other
	 * mode resets the drawable and applies the dimmed secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				case SHUFFLE:
				shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
				shuffleIndicator.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode everywhere it matters: the local playlist, the service's playlist
	 * when the service has one, the indicator, the stored preference and an optional toast.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toast) {
		// Make sure the Playlist is up to date
		if (playlist != null) {
			// Shuffling happens immediately when switching to SHUFFLE; switching to SEQUENTIAL
			// only changes the mode field.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Make sure the Exported Playlist (if it exists) is up to date
		Playlist exportedPlaylist = null;
		if (audioService != null) {
			exportedPlaylist = audioService.getPlaylist();
		}
		if (exportedPlaylist != null) {
			// Always set this value in the Exported Playlist
			exportedPlaylist.shuffleMode = mode;

			// With no local playlist the service's copy is treated as different, so it is shuffled
			// on its own.
			final boolean samePlaylist =
				playlist == null ? false : exportedPlaylist.hasSameOrder(playlist);
			// A service playlist whose content matches the local one is not shuffled again here.
			if (mode == Playlist.ShuffleMode.SHUFFLE && !samePlaylist) {
				exportedPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);

		// Save the mode
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored so loadShuffleMode can rebuild it with valueOf; commit
				// writes synchronously before the toast.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Confirm the command
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * OFF and any unknown value show the plain repeat icon dimmed; ONE_TRACK switches to the
	 * repeat-one icon; ONE_TRACK and ALL_TRACKS are both tinted primaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			final Resources resources = getResources();
			switch (repeatMode) {
				case OFF:
				repeatIndicator.setImageDrawable(
					resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
				case ONE_TRACK:
				repeatIndicator.setImageDrawable(
					resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				case ALL_TRACKS:
				repeatIndicator.setImageDrawable(
					resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				// The second setColorFilter call replaces this one, so ALL_TRACKS ends up tinted
				// primaryColor in SRC_IN mode.
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
				default:
				repeatIndicator.setImageDrawable(
					resources.getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service first, then the local playlist, the indicator and
	 * preferences; a null or empty toast text shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		// Make sure the AudioService (if it's active) is up to date
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// Make sure the Playlist is up to date
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Save the mode
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Confirm the command
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Both callers pass a click listener that switches on the pressed button and a cancel listener
	 * that clears the pending ringtone request.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create().show();
	}

	/**
	 * Exactly one of play and pause is visible after this call. Pause shows only when playback is
	 * running and the service is on this activity's playlist, so music from another list leaves
	 * the play button showing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// isCurrentPlaylistPlaying only compares playlists, so the playing flag passed in decides
		// the state itself.
		final boolean playingThisList = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				// Enable the play button
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisList) {
				// Enable the pause button
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null value that differs from lastHtml.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Stores the pending request and asks the user to allow changing system settings; the positive
	 * button opens this package's write-settings screen, and onActivityResult continues from
	 * there.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Take the user to the settings to grant permission
						final Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri limits the settings screen to this application.
						intent.setData(Uri.parse("package:habib.syech.syekher.offline.majelis.ulama"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						// Reset the state
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Reset the state
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service without disturbing what it is
	 * playing. If the service is on an unrelated playlist it is left alone. Otherwise the new list
	 * gets the playing track's index and the service's player state before replacing the service
	 * copy.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Playlist.logState() runs before any comparisons.
				Playlist.logState();
				// Callers assign `playlist` to newPlaylist before calling, so this compares the
				// service copy against the new list.
				if (!servicePlaylist.matches(playlist)) {
					// A different playlist means the service is playing something else, so the
					// method returns without replacing it.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Example: the service index is -1, or it points at a track other than the
					// current item, and the current item now sits at position 5 of the new list;
					// the item is looked up first, then its uri, giving 5.
					int playingTrack = servicePlaylist.getCurrentIndex();
					if (playingTrack == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem())) {
						// Look for the track that is playing
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							playingTrack = newPlaylist.indexOf(playingItem);
							if (playingTrack == -1) {
								playingTrack = newPlaylist.indexOfUri(playingItem.uri);
							}
						} else {
							playingTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(playingTrack)) {
						newPlaylist.setCurrentIndex(playingTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached both after the checks above and when the service had no playlist at all;
			// startIndex restarts with each new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A single Toast is created lazily and reused, so a new message replaces the one on screen
	 * instead of queueing behind it; null or empty text is ignored.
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

	/**
	 * Works out primary and secondary colors and tints the player controls.
	 * TOOLBAR_COLOR_UNDEFINED means the primary comes from the foreground of the toolbar_theme
	 * style; any other value is used as is. Secondary starts equal to primary and is dimmed only
	 * when that style exists.
	 */
	private void applyThemeColors(int toolbarColor) {
		// Set the default/disabled color
		if (toolbarColor == TOOLBAR_COLOR_UNDEFINED) {
			// With no toolbar_theme style, primaryColor keeps its previous value, which is
			// COLOR_UNDEFINED on the first call.
			final int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(
					ThemeUtils.getThemedContext(this, styleId));
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;
		// The style id is looked up again because the earlier lookup only happens in the undefined
		// branch.
		final int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(
				ThemeUtils.getThemedContext(this, styleId),
				primaryColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleLabel = (TextView) findViewById(R.id.track_title);
		if (titleLabel != null) {
			titleLabel.setTextColor(primaryColor);
		}
		TextView currentLabel = (TextView) findViewById(R.id.time_current);
		if (currentLabel != null) {
			currentLabel.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalLabel = (TextView) findViewById(R.id.time_total);
		if (totalLabel != null) {
			totalLabel.setTextColor(primaryColor);
		}
	}

	/**
	 * Validates before queueing a track as a system sound: external storage must be mounted, the
	 * playlist and index must be valid, the track must not be a stream, and a ringtone needs
	 * telephony. Each failure shows its own long toast.
	 */
	private void setAsSound(int trackIndex, int type) {
		String storageState = Environment.getExternalStorageState();

		// Make sure it can be written to
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				// A null item means either the index was out of range or the playlist returned
				// null for it.
				if (item != null) {
					// Check if we should set a streaming item as a ringtone
					if (item.source.isLiveStream()) {
						// getSoundTypeName throws for anything other than the three
						// RingtoneManager types, so callers must pass one of those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Queue it to be set
							Intent intent = new Intent(this, SetRingtoneService.class);
							// SetRingtoneService receives the item, the playlist folder and the
							// type; SetRingtoneReceiver listens for its completion and error
							// broadcasts.
							intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up once and then reuses the reference; nothing is shown if the layout lacks
	 * time_total.
	 */
	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Starts a track by index. It updates the local current index, checks that the adapter can
	 * supply the item, hands the whole playlist to the service and sends the play action with the
	 * index. recyclerView must already exist. With no service only the local index changes.
	 */
	private void playTrackAt(int trackIndex) {
		final int playingIndex = trackIndex;
		if (playlist != null) {
			playlist.setCurrentIndex(playingIndex);
		}
		// The adapter is used as the validity check, so an index it cannot resolve starts nothing.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = playlistAdapter != null
			? playlistAdapter.getItem(playingIndex) : null;
		// The local list replaces whatever the service had, so playing from a row always switches
		// the service to this playlist.
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setResumePlayback(false);

			// Make the intent
			final Intent serviceIntent = new Intent(
				audioService.getPlayAction(),
				null,
				Audio304471.this,
				audioService.getClass());
			// The service learns which track to start from this extra alone.
			serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX", playingIndex);
			startService(serviceIntent);

			// Make sure the seek bar is up to date
			titleView = null;
			// Clearing titleView makes updateSeekBar re-read the title from the service. The first
			// start also binds, and the connection callback then updates the seek bar.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns a RingtoneManager type into its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		final String soundType;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
			soundType = getString(R.string.ringtone);
			break;
			case RingtoneManager.TYPE_NOTIFICATION:
			soundType = getString(R.string.notification_sound);
			break;
			case RingtoneManager.TYPE_ALARM:
			soundType = getString(R.string.alarm_sound);
			break;
			default:
			throw new IllegalArgumentException(
				"Invalid type: " + ringtoneType);
		}
		return soundType;
	}

	/**
	 * statusText keeps the last title even while the view is missing, so it can be saved in the
	 * instance state and compared against no_track.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays in the background. An empty template carrying
	 * the category, source, stored modes and activity class is set as the manager's current
	 * playlist. The EXPAND intent then names the four resource arrays and asks for a save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		// Expand the list in the background
		Intent serviceIntent = new Intent(
			"habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio304471_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.id = Audio304471_CATEGORY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.activityClassName = getClass().getName();
		// The template must be in place before the service starts, since the EXPAND intent itself
		// carries only resource ids and flags.
		Audio304471_PlaylistManager.setCurrentPlaylist(expander.build());

		// The four arrays are read in parallel by index, so they must have matching lengths.
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID", R.array.Audio304471_track_files);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio304471_track_titles);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio304471_track_descriptions);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio304471_track_types);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Progress stays visible until PLAYLIST_EXPANDED or an expansion error calls
		// hideRefreshAction.
		showRefreshAction();
	}

	/**
	 * Shows `playlist` in the list. The adapter is created on first use and afterwards only gets
	 * the new playlist. The list scrolls to the row saved by savePlaybackState. If a refresh is
	 * pending and the service is connected, playback may restart from the top.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			// Update the adapter
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			// The adapter receives this activity three times, once per listener role plus the
			// context, with the per-row layout.
			if (adapter == null) {
				PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio304471);
				recyclerView.setAdapter(newAdapter);
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (null != playlistAdapter) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// LIST_INDEX defaults to 0, so a first launch starts at the top.
				final int startingPositionIndex = prefs.getInt(LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(startingPositionIndex);
				}
			}
			// A stopped service always restarts at track 0. A paused one restarts only when it
			// holds a different playlist, so a paused track in this list keeps its place. A
			// playing service is left alone.
			if (pendingRefresh && playlist != null && audioService != null) {
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					// Play the top item
					playTrackAt(0);
				} else
					if (audioService.isPaused()) {
						if (!sameList) {
							playTrackAt(0);
						}
					}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode with OFF as the default name. valueOf never returns null and
	 * throws IllegalArgumentException for an unknown stored name, so the fallback chain below is
	 * reached only when prefs itself is null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				// Try the Playlist
				repeatMode = playlist.repeatMode;
			} else
				if (audioService != null) {
					// Try the AudioService
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
		}
		return repeatMode;
	}

	/**
	 * Same pattern as loadRepeatMode with SEQUENTIAL as the default; the playlist and service
	 * fallbacks apply only when prefs is null.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				// Try the Playlist
				shuffleMode = playlist.shuffleMode;
			} else
				if (audioService != null) {
					// Try the AudioService
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list scroll position and, when a playlist exists, its player state and current
	 * index to the activity-private preferences; nothing is saved before layoutManager exists.
	 */
	private void savePlaybackState() {

		// Save the list position
		if (layoutManager != null) {
			// NO_POSITION (no row fully visible, for example an empty list) is stored as 0.
			int startingPositionIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (startingPositionIndex == RecyclerView.NO_POSITION) {
				startingPositionIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, startingPositionIndex);

					// Save the player state
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service's playlist is the same as ours, whether it is playing, paused or
	 * stopped; callers combine it with a state check when that matters.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 on, changing system sounds needs the write-settings grant; earlier versions have
	 * no such runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
			|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item exists it is acted on now and the deferred flag is cleared. Otherwise the
	 * flag is set so onCreateOptionsMenu can repeat the call, and onSaveInstanceState keeps the
	 * flag across recreation.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * The deferred flag is always cleared, so a progress request made before the menu existed is
	 * dropped as well.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Synchronises the seek bar with the service. It is disabled unless the service is on this
	 * playlist. Once the track is prepared it gets the duration as maximum, the current position,
	 * both time labels and the progress loop. A user-drag listener and the play and pause buttons
	 * are set up in the same pass.
	 */
	private void updateSeekBar() {
		// The bar is looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				// Before preparation there is no duration, so the bar just rests at 0.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// Find the song we are listening to
					if (titleView == null) {
						// The title is re-read only when titleView is null, which playTrackAt and
						// onStop arrange on purpose.
						setTitleText(audioService.getNowPlayingText());
					}

					// Seek to the current seek position
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						// Move the progress bar
						seekBar.setProgress(currentPosition);

						// Show the current time
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						// Start at the beginning
						seekBar.setProgress(0);

						// Show zero as the current time
						setCurrentTimeText("0:00");
					}

					// A duration of -1 is shown as 0:00.
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Schedule the next update
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Start at the beginning
					seekBar.setProgress(0);
				}

				// Setting the listener again on each call replaces the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Programmatic setProgress calls from the updater also land here; the
						// fromUser check keeps them from seeking. A drag while another playlist is
						// playing only moves the label.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							// Show the current time
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// The bar is enabled only when the service's playlist matches ours, so the pause
				// button can show here.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot and sends SAVE, which
	 * writes it to PLAYLIST_FILENAME; the slot must be filled before startService because the
	 * intent carries only the file name.
	 */
	private void savePlaylist() {
		// Save the playlist in the background
		final Intent serviceIntent = new Intent("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.action.SAVE",
			null,
			Audio304471.this,
			Audio304471_PlaylistManager.class);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio304471_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	// PlaylistAdapter.ItemClickListener implementation
	@Override
	public final void onItemClick(int trackIndex) {
		// Row taps start playback of that index; a negative index, which the adapter may report
		// for no valid position, is ignored.
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	// PlaylistAdapter.ItemContextMenuListener implementation
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		// The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
		// and the item id carries the track index; onContextItemSelected decodes both. An invalid
		// index adds nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			// Show track info in the context menu
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// The info entry is only offered when the item exists, since the info dialog needs
				// it.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Show options for ringtones
			if (ringtoneAllowed && hasTelephony()) {
				// The ringtone entry also needs telephony, matching the check in setAsSound.
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			// Share option
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// Activity override methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio304471_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Handles the custom theme
	 *
	 * @return Whether this Activity will handle theming
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Flag telling the Platform that
	 * this is not a detail Activity.
	 *
	 * @return false
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static ParentChecker with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	/**
	 * Flag telling the Platform that
	 * this Activity uses a toolbar.
	 *
	 * @return true
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the write-settings round trip is handled here. If permission was granted the
		// request moves on to the storage-permission step; otherwise the pending request is
		// dropped. super still receives every result.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the permission to save the file
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					// Both pending values must be set, because the dialog's cancel paths may
					// already have reset them to -1.
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// Reset the state
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// OnClickListener implementation
	@Override
	public void onClick(View v) {
		// Dispatches the control buttons by view id. Play pushes the playlist and starts at its
		// current index. Pause and stop are plain service actions. Prev and next go to the service
		// only when it is on this list, otherwise they just move the local index. Shuffle toggles
		// and repeat cycles.
		if (v != null) {
			// Find which view we are clicking on
			int viewId = v.getId();
			// Play always hands this playlist to the service, so pressing it takes over from any
			// other list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// Make the intent
					Intent serviceIntent = new Intent(
						audioService.getPlayAction(),
						null,
						Audio304471.this,
						audioService.getClass());

					// Send the track to start on
					final int trackIndex = playlist != null
						? playlist.getCurrentIndex() : 0;
					// Without a playlist the start index is 0.
					serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX", trackIndex);
					// Player type 0 is sent here and also by onStart's bind intent.
					serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else
				if (viewId == R.id.pause) {
					if (audioService != null) {
						startService(new Intent(
								audioService.getPauseAction(),
								null,
								Audio304471.this,
								audioService.getClass()));
					}
				} else
					if (viewId == R.id.stop) {
						if (audioService != null) {
							startService(new Intent(
								audioService.getStopAction(),
								null,
								Audio304471.this,
								audioService.getClass()));
						}
					} else
						if (viewId == R.id.prev) {
							// When another list is playing, prev and next only move this list's
							// selection and repaint it, without affecting playback.
							if (isCurrentPlaylistPlaying()) {
								startService(new Intent(
									audioService.getPreviousAction(),
									null,
									Audio304471.this,
									audioService.getClass()));
							} else
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
						} else
							if (viewId == R.id.next) {
								if (isCurrentPlaylistPlaying()) {
									startService(new Intent(
										audioService.getNextAction(),
										null,
										Audio304471.this,
										audioService.getClass()));
								} else
									if (playlist != null) {
										playlist.next(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
							} else
								if (viewId == R.id.indicator_shuffle) {
									// The toggle reads the stored mode, so it matches the
									// indicator and menu even if the playlist object was replaced.
									if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else
									if (viewId == R.id.indicator_repeat) {
										// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a
										// toast naming the new mode.
										Playlist.RepeatMode repeatMode = loadRepeatMode();
										switch (repeatMode) {
											case OFF: {
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
											}
											break;
											case ONE_TRACK: {
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
											}
											break;
											case ALL_TRACKS: {
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
											}
											break;
											default: {
											}
											break;
										}
									}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Item ids are track indices, and -1 means a menu item that did not come from a track row,
		// which goes to super.
		int trackIndex = menuItem.getItemId();
		boolean handled;
		if (trackIndex != -1) {
			// Groups 1 to 4 and 6 come from onCreateItemContextMenu; the others drive cache and playback
			// actions on a row. Any recognised group returns true even when its guards let nothing
			// happen.
			switch (menuItem.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						// System sounds need two grants in turn, write-settings first and then
						// storage; when write-settings is missing, onActivityResult later resumes
						// with the storage step.
						if (canWriteSettings()) {
							requestStoragePermission(1, trackIndex);
							break;
						}
						requestWriteSettingsPermission(1, trackIndex);
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, trackIndex);
							break;
						}
						requestWriteSettingsPermission(2, trackIndex);
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, trackIndex);
							break;
						}
						requestWriteSettingsPermission(3, trackIndex);
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent;
						// Share builds a plain-text ACTION_SEND; an item that yields empty text
						// falls back to the activity name from ActivityIdResolver.
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(trackIndex);
							if (selectedItem != null) {
								String listeningTo = describeTrack(selectedItem);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, ActivityIdResolver.getAppName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					// Show the track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							selectedItem.source.isLiveStream();
							pendingTrackItem = selectedItem;
							// The progress dialog is only shown here; onPrepareDialog reads
							// pendingTrackItem and starts the fetch.
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;
				case 11:
					// Download and play
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						// Only cacheable, non-stream items are downloaded. The bound cache service
						// is called directly when available, otherwise a DOWNLOAD intent with
						// AUTOPLAY true is sent instead.
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true);
							} else {
								Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download only
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, false);
								break;
							}
							Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					break;
				case 13:
					// Cancelling has no intent fallback, so it only works while the cache service
					// reference is set.
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14: {
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 15: {
					playTrackAt(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
				case 16:
					// Pause
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						// Pause and stop act only when the row is the current track of the list
						// the service is playing; the start index and resume flag are reset first.
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Rewind to the beginning
					if (audioService != null && playlist != null) {
						boolean changed;
						// Rewinding the playing row seeks the service to 0. Any row also gets its
						// stored cache position reset under its track key. The list repaints only
						// if something changed.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemPriority(playlist.getUri(trackIndex), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the downloaded file
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(selectedItem.uri);
								break;
							}
							Intent intent = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
					}
					break;
				// An unknown group returns super's answer straight away, skipping the handled
				// flag.
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the player screen, restores saved dialog and progress state, then decides how the
		// playlist arrives. An expandable list is loaded through the manager, unless the manager
		// is already busy. A fixed list is built right here from the four resource arrays.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio304471_activity_title);

		// Wire up the music controls
		ViewStub controllerStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is inflated with NO_ID so the inflated layout keeps its own root id;
		// the stub is hidden when inflation yields nothing.
		if (controllerStub != null) {
			controllerStub.setLayoutResource(R.layout.music_controls);
			controllerStub.setInflatedId(View.NO_ID);
			View controller = controllerStub.inflate();
			if (controller == null) {
				controllerStub.setVisibility(View.GONE);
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Prepare the RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager to place them vertically
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent color is resolved only once per instance.
		if (accentColor == ACCENT_COLOR_UNDEFINED) {
			accentColor = ActivityIdResolver.resolve(this);
		}

		// Restore the instance state
		boolean restoringTrackInfo;
		// Restores the track info text, the dialog flags, the status title and the progress flags
		// written by onSaveInstanceState.
		if (savedInstanceState != null) {
			// See if we are currently or were looking for shoutcast information
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// Track info is being restored if a fetch was in flight or the dialog was open.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}

			// Progress we want to start
			startProgressPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		// A pending refresh never carries over into a new instance.
		pendingRefresh = false;

		// If we are not already loading this just now...
		if (!Audio304471_PlaylistManager.isLoading(this)) {
			// Check whether we have an expandable list
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio304471_track_types,
					R.array.Audio304471_track_files);
			// An expandable list is loaded from the stored file, and a stale file triggers
			// expansion through PLAYLIST_NOT_LOADED. The age limit is one day normally, and 0
			// while track info is open or being restored.
			if (playlistExpandable) {
				// Get ready to refresh the titles if needed
				needRefresh = true;

				// Load the cached list; without a maximum age while track info is shown
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECONDS : 0L);
			} else {
				// Just load the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A non-expandable list is built synchronously, so refreshList can show it
				// straight away without any broadcast.
				expander.id = Audio304471_CATEGORY;
				Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
						R.array.Audio304471_track_files,
						R.array.Audio304471_track_titles,
						R.array.Audio304471_track_descriptions,
						R.array.Audio304471_track_types);
				loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedExpander.shuffleMode = loadShuffleMode();
				loadedExpander.repeatMode = loadRepeatMode();
				loadedExpander.activityClassName = getClass().getName();
				playlist = loadedExpander.build();

				refreshList();
			}
		} else {
			// If this is a new instance, check whether we need
			// to get ready to refresh the display
			if (savedInstanceState == null) {
				// While the manager is still loading, the receiver will deliver the list. Only a
				// brand-new instance recomputes expandability and the refresh flag; a recreated
				// one keeps its saved values.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio304471_track_types,
						R.array.Audio304471_track_files);
				needRefresh = playlistExpandable;
			}

			// If it's expanding now, show the progress indicator
			if (Audio304471_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Let the volume controls adjust the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		// Record the rotation
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is only read when a default display is returned.
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply the theme colors
		applyThemeColors(TOOLBAR_COLOR_UNDEFINED);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two dialog ids on first use. The track info dialog is built around a fresh
		// trackInfoView that onPrepareDialog fills, and closing it by button or cancel clears
		// showingTrackInfo. Anything else goes to super.
		Dialog dialog = null;
		ProgressDialog progressDialog = null;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// trackInfoView is replaced each time the dialog is created, and onPrepareDialog
				// and onSaveInstanceState read this reference.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int whichButton) {
						// Note that the dialog has been dismissed
						showingTrackInfo = false;
					}
				})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Note that the dialog has been dismissed
						showingTrackInfo = false;
					}
				})
					.create();
			}
			break;
			case DIALOG_GETTING_INFO:
				// Indeterminate because the metadata tasks report only completion.
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling also removes the dialog, so the next showDialog creates a new
						// one; cancel(true) allows the task thread to be interrupted.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
			break;

			default:
				dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu. Share is forced into the action bar or removed, and the refresh
	 * item is kept only when needRefresh, with any deferred progress replayed. The three-argument
	 * super overload then finishes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Customize the share button
		if (shareMenuAllowed) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Customize the refresh button
		if (needRefresh) {
			// refreshMenuItem is captured here because showRefreshAction and hideRefreshAction
			// need it later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Discard any work
		if (currentTask != null) {
			// Only the info task is cancelled here; the service binding and receivers were already
			// released in onStop.
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	// Options Menu activity
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the options menu. Refresh saves the scroll state and expands the list again.
		// Repeat entries require a playlist. Share prefers the service's now-playing text. Shuffle
		// entries leave `used` false so super also sees them.
		boolean used = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				used = true;
				break;
			case R.id.refresh: {
				// Save the playback state
				savePlaybackState();

				// Expand the playlist
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				used = true;
			}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					used = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					used = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					used = true;
				}
				break;
			case R.id.share: {
				String listeningTo = "";

				// See if we're listening to AudioService
				if (audioService != null && audioService.isPrepared()) {
					// The now-playing text counts only if it is non-empty and not the no_track
					// placeholder; a shoutcast item then gets its uri appended.
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, title);
					}

					// See if there is a shoutcast link
					AudioItem playingItem = audioService.getCurrentItem();
					// Without a prepared service the share falls back to the playlist's current
					// item, and only when an index is selected.
					if (playingItem != null && playingItem.isUrl()) {
						if (listeningTo.length() > 0) {
							listeningTo += " ";
						}
						listeningTo += playingItem.uri;
					}

				// If not, use the selected playlist item
				} else
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningTo = describeTrack(playlist.getCurrentItem());
					}

				// An empty result falls back to the activity name so the share text is never
				// blank.
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, ActivityIdResolver.getAppName(this, accentColor));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(shareIntent);
				used = true;
			}
			break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Stop reports handled even when the service is not connected.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
						audioService.getStopAction(),
						null,
						Audio304471.this,
						audioService.getClass()));
				}
				used = true;
				break;
			default:
				break;
		}
		return used || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the state
		savePlaybackState();

		// retainingConfig is cleared on every pause; onRetainCustomNonConfigurationInstance sets
		// it again during a configuration change.
		retainingConfig = false;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs before each showDialog display. The info dialog gets its five sections filled, each
		// with heading, rule and text hidden when empty. The progress dialog starts the matching
		// metadata task for pendingTrackItem.
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Filling is skipped when the dialog is not marked as showing or its view was
				// never created.
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackInfoTitleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							trackInfoTitleTextView.setText(trackInfoTitle);
						} else {
							trackInfoTitleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View trackInfoArtistHeadTextView = trackInfoView.findViewById(R.id.artist_heading);
					View trackInfoArtistLineTextView = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						// Show the header and the text
						if (trackInfoArtistHeadTextView != null) {
							trackInfoArtistHeadTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistLineTextView != null) {
							trackInfoArtistLineTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoArtistTextView != null) {
							trackInfoArtistTextView.setText(trackInfoArtist);
							trackInfoArtistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide the header and the text
						if (trackInfoArtistHeadTextView != null) {
							trackInfoArtistHeadTextView.setVisibility(View.GONE);
						}
						if (trackInfoArtistLineTextView != null) {
							trackInfoArtistLineTextView.setVisibility(View.GONE);
						}
						if (trackInfoArtistTextView != null) {
							trackInfoArtistTextView.setVisibility(View.GONE);
						}
					}

					View trackInfoAlbumHeadTextView = trackInfoView.findViewById(R.id.album_heading);
					View trackInfoAlbumLineTextView = trackInfoView.findViewById(R.id.album_line);
					TextView trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						// Show the header and the text
						if (trackInfoAlbumHeadTextView != null) {
							trackInfoAlbumHeadTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumLineTextView != null) {
							trackInfoAlbumLineTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoAlbumTextView != null) {
							trackInfoAlbumTextView.setText(trackInfoAlbum);
							trackInfoAlbumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide the header and the text
						if (trackInfoAlbumHeadTextView != null) {
							trackInfoAlbumHeadTextView.setVisibility(View.GONE);
						}
						if (trackInfoAlbumLineTextView != null) {
							trackInfoAlbumLineTextView.setVisibility(View.GONE);
						}
						if (trackInfoAlbumTextView != null) {
							trackInfoAlbumTextView.setVisibility(View.GONE);
						}
					}

					View trackInfoYearHeadTextView = trackInfoView.findViewById(R.id.year_heading);
					View trackInfoYearLineTextView = trackInfoView.findViewById(R.id.year_line);
					TextView trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						// Show the header and the text
						if (trackInfoYearHeadTextView != null) {
							trackInfoYearHeadTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearLineTextView != null) {
							trackInfoYearLineTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoYearTextView != null) {
							trackInfoYearTextView.setText(trackInfoYear);
							trackInfoYearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide the header and the text
						if (trackInfoYearHeadTextView != null) {
							trackInfoYearHeadTextView.setVisibility(View.GONE);
						}
						if (trackInfoYearLineTextView != null) {
							trackInfoYearLineTextView.setVisibility(View.GONE);
						}
						if (trackInfoYearTextView != null) {
							trackInfoYearTextView.setVisibility(View.GONE);
						}
					}

					View trackInfoShoutcastHeadTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View trackInfoShoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView trackInfoShoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						// Show the header and the text
						if (trackInfoShoutcastHeadTextView != null) {
							trackInfoShoutcastHeadTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastLineTextView != null) {
							trackInfoShoutcastLineTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoShoutcastTextView != null) {
							trackInfoShoutcastTextView.setText(trackInfoShoutcast);
							trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						// Hide the header and the text
						if (trackInfoShoutcastHeadTextView != null) {
							trackInfoShoutcastHeadTextView.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastLineTextView != null) {
							trackInfoShoutcastLineTextView.setVisibility(View.GONE);
						}
						if (trackInfoShoutcastTextView != null) {
							trackInfoShoutcastTextView.setVisibility(View.GONE);
						}
					}

					View trackInfoDescriptionHeadTextView = trackInfoView.findViewById(R.id.description_heading);
					View trackInfoDescriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
					TextView trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						// Show the header and the text
						if (trackInfoDescriptionHeadTextView != null) {
							trackInfoDescriptionHeadTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionLineTextView != null) {
							trackInfoDescriptionLineTextView.setVisibility(View.VISIBLE);
						}
						if (trackInfoDescriptionTextView != null) {
							trackInfoDescriptionTextView.setText(trackInfoDescription);
							trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
							// Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted because a ScrollView cannot scroll to a
							// position before the new text has been laid out.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						// Hide the header and the text
						if (trackInfoDescriptionHeadTextView != null) {
							trackInfoDescriptionHeadTextView.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionLineTextView != null) {
							trackInfoDescriptionLineTextView.setVisibility(View.GONE);
						}
						if (trackInfoDescriptionTextView != null) {
							trackInfoDescriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			break;
			case DIALOG_GETTING_INFO: {
				// Three sources: stream uris use MetadataLoadTask, assets use AssetMetadataTask on
				// an opened file descriptor, and everything else uses RemoteMetadataTask. The stream
				// listener calls showTrackInfo; the tag callback fills the info dialog itself.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.source.isLiveStream()) {
						// A stream whose uri equals lastHtml skips the fetch and shows the dialog
						// with empty metadata.
						if (hasNewHtml(item.uri)) {
							pendingTrackItem = item;
							MetadataLoadTask metadataLoadTask = new MetadataLoadTask(new Audio304471_StreamInfoListener(this, item));
							currentTask = metadataLoadTask;
							metadataLoadTask.execute(new String[] { item.uri });
						} else {
							// showTrackInfo posts the swap, so the progress dialog finishes
							// preparing before it is removed.
							showTrackInfo(item, DownloadResult.empty());
						}
					} else {
						pendingTrackItem = item;
						final TrackInfoCallback listener = new Audio304471_TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
							currentTask = assetMetadataTask;
							try {
								String filename = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
								// null or empty folder opens "a.mp3".
								final String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (IOException e) {
								// If the asset cannot be opened, the pending fetch is cleared and
								// the dialog is still shown with empty metadata.
								e.printStackTrace();
								currentTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, DownloadResult.empty());
										}
									});
								}
							}
						} else {
							RemoteMetadataTask remoteMetadataTask =
								new RemoteMetadataTask(listener);
							currentTask = remoteMetadataTask;
							remoteMetadataTask.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, for example after recreation once the fetch finished,
					// the progress dialog is removed in a later message, with a toast saying the
					// track info could not be had.
					if (handler != null) {
						handler.post(new Audio304471_TrackInfoError(this));
					}
				}
			}
			break;
			default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle option
		MenuItem shuffleOptionItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleOptionItem != null) {
			SubMenu shuffleSubmenu = shuffleOptionItem.getSubMenu();
			if (shuffleSubmenu != null) {
				// Ticks the submenu entries matching the stored modes, so the menu agrees with the
				// indicators.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int option = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSubmenu.findItem(option);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Check the current repeat option
		MenuItem repeatOptionItem = menu.findItem(R.id.repeat_mode);
		if (repeatOptionItem != null) {
			SubMenu repeatSubMenu = repeatOptionItem.getSubMenu();
			if (repeatSubMenu != null) {
				int option;

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
					option = R.id.repeat_mode_off;
					break;
					case ONE_TRACK:
					option = R.id.repeat_mode_single;
					break;
					case ALL_TRACKS:
					option = R.id.repeat_mode_all;
					break;
					default:
					option = R.id.repeat_mode_off;
					break;
				}
				MenuItem repeatItem = repeatSubMenu.findItem(option);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		// Pass it down the line
		return super.onPrepareOptionsMenu(menu);
	}

	// ActivityCompat.OnRequestPermissionsResultCallback implementation
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound types passed by requestStoragePermission. An
		// empty grant array means the request was cancelled. The pending request is cleared for
		// every code, including the ones passed to super.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Permission was granted
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		// Reset the state
		pendingRingtoneType = -1;
		// Clearing here means setAsSound above must read pendingTrackIndex before this point.
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Back from the background, an expandable list checks the manager status: EXPANDED expands
		// again, SAVED reloads with the one-day age limit, and any other status waits for
		// broadcasts.
		if (playlistExpandable) {
			AdLoader.load();

			// Depending on the status, act...
			PlaylistStatus status = Audio304471_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else
				if (status == PlaylistStatus.SAVED) {
					startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECONDS);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being recreated for a configuration change; onPause clears
		// the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes every key onCreate reads. The info scroll is read live from the dialog view and
		// saved only while the dialog is showing.
		super.onSaveInstanceState(outState);

		// Save the item whose info is still pending
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}

		outState.putString(LAST_BAD7_HTML, lastHtml);
		// Shoutcast info dialog
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// trackInfoScrollY is refreshed from the view before saving, so a rotation keeps the
		// reader's place in a long description.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position if there is one
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		// Save the track info being shown
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		// Progress
		outState.putBoolean(START_PROGRESS_PENDING, startProgressPending);
		outState.putBoolean(NEED_REFRESH, needRefresh);
		// Playlist expandable
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		// Misc
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Make sure the appropriate player is used
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only when neither bound nor already requested. BIND_AUTO_CREATE creates the
		// service if needed, and the result arrives in audioServiceConnection.
		if (!serviceBound && !serviceBindRequested) {
			// We asked to bind this service
			serviceBindRequested = true;

			// Make the intent
			final Intent serviceIntent = new Intent(
				"habib.syech.syekher.offline.majelis.ulama.audio.action.START",
				null,
				this,
				AudioService.class);
			// Player type 0 matches the play button's intent.
			serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);

			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Register the event receiver
		if (audioServiceReceiver == null) {
			// Set up and register a receiver
			IntentFilter intentFilter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is registered only while its field is null and onStop nulls it after
			// unregistering, so repeated onStart calls never register twice.
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Monitor the currently set ringtone
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Listen in on the playlist
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Update the seek bar
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless it is already being saved
		if (playlistExpandable) {
			// The expandable list is saved on each stop unless the manager is already writing it.
			if (!Audio304471_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Don't keep the cache state task running when this activity is not active
		if (cacheStateTask != null) {
			// Cancel the task
			cacheStateTask.cancel(true);
			// Cancelled and dropped so the background pass cannot touch views after the activity
			// stops.
			cacheStateTask = null;
		}

		// Disconnect from the service
		if (serviceBindRequested) {
			// A bind still connecting, or one whose service disconnected, is released too.
			unbindService(audioServiceConnection);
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

		// Release the views
		titleView = null;
		// Releasing the cached views makes the next onStart look them up fresh.
		seekBar = null;
		// Any refresh progress is hidden and the deferred flag cleared; onCreate shows it again if
		// the manager is still expanding.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int lightColor, int accentColor) {
		// The controls background changes only for a defined light color; the accent goes to
		// applyThemeColors, where TOOLBAR_COLOR_UNDEFINED means using the theme's foreground.
		if (lightColor != TOOLBAR_COLOR_UNDEFINED) {
			barColor = lightColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(barColor);
			}
		}

		// Apply the theme colors
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the ringtone service's completion and error broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else
				if ("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action)) {
				}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded list replaces `playlist`,
	 * keeps the stored modes, is synced into the service and shown, and a loaded list is saved
	 * again. A missing stored list triggers expansion. An expansion error hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Expect broadcasts when playlists are loaded or saved
			String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if the current list is the same as the AudioService copy
				boolean samePlaylist = true;
				// The same-playlist test is done before `playlist` is swapped. Example: with no
				// service it is false, so audioService.setPlaylist further down is never reached
				// with a null service.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					samePlaylist = false;
				}

				// Modes are read from preferences before the swap, so choices made by the user win
				// over whatever the loaded file holds.
				Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
				// The manager hands the list over through its static slot, not in the broadcast
				// intent.
				Playlist exportedPlaylist = Audio304471_PlaylistManager.getCurrentPlaylist();
				if (exportedPlaylist != null) {
					playlist = exportedPlaylist;

					// Keep the repeat and shuffle modes
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Run before refreshList so the service copy gets the playing index and state
					// before the rows are drawn.
					updateServicePlaylist(playlist);

					// Populate the list
					refreshList();

					// Make sure the Now Playing UI is up to date
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Save the list in the background
					savePlaylist();

					// When the service was already on this playlist, it now takes the new instance
					// outright.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Make sure the seek bar is up to date
					updateSeekBar();

					// Blink if we are paused
					if (audioService != null
						&& isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else
				if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// Get a new list
					expandPlaylist();
				} else
					if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						// Check if the current list is the same as the AudioService copy
						boolean samePlaylist = true;
						// Same sequence as the loaded case, but without the extra save, since
						// EXPAND was sent with SAVE_AFTER_EXPANDING, and it also ends the refresh
						// progress.
						if (audioService == null
							|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
							samePlaylist = false;
						}

						Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
						Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
						Playlist exportedPlaylist = Audio304471_PlaylistManager.getCurrentPlaylist();
						if (exportedPlaylist != null) {
							playlist = exportedPlaylist;

							// Keep the repeat and shuffle modes
							playlist.repeatMode = oldRepeatMode;
							playlist.shuffleMode = oldShuffleMode;

							updateServicePlaylist(playlist);

							// Populate the list
							refreshList();

							// Make sure the Now Playing UI is up to date
							updateShuffleIndicator(loadShuffleMode());
							updateRepeatIndicator(loadRepeatMode());

							if (samePlaylist) {
								audioService.setPlaylist(playlist);
								audioService.startIndex = 0;
							}
						}
						// Hidden even when the manager returned no playlist.
						hideRefreshAction();
					} else
						if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						} else
							if ("habib.syech.syekher.offline.majelis.ulama.Audio304471.PlaylistManager.broadcast.ERROR".equals(action)) {
								String errorMessage = intent.getStringExtra(
										"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS");
								if (errorMessage != null) {
									// valueOf throws IllegalArgumentException for an unknown
									// status string; only ERROR_EXPANDING changes the UI.
									PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorMessage);
									switch (errorStatus) {
										case ERROR_EXPANDING: {
											hideRefreshAction();
										}
										break;
										default:
										break;
									}
								}
							}
		}
	}

	public class AudioCacheEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Broadcast Receiver that updates the UI for changes made from the Service
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Updates the controls from service broadcasts, but only while the service is on this
		 * activity's playlist; events from any other list are ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isCurrentPlaylistPlaying()) {
				// Expect broadcasts when the player changes state
				if ("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.STATE");
					intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 0);
					// valueOf throws for a null or unknown state string, so the service must send
					// an exact PlaybackState name.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					// Preparing and Playing show pause and stop the blink; Stopped resets the bar
					// and shows play; Paused shows play and starts the blink. Afterwards all rows
					// are repainted so per-track state icons follow.
					switch (playbackState) {
						case Preparing: {
							// Find the song we are listening to
							if (audioService != null) {
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
						break;
						case Stopped: {
							// Stopped clears the title unless it already shows no_track.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							// Go to the beginning
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
								// Clear the message
								setTitleText("");
							}
						}
						break;
						case Playing: {
							// updateSeekBar reads the new duration and restarts the once-a-second
							// progress loop.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
						case Paused: {
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
						}
						break;
						default:
						break;
					}

					// Repaint the list items
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else
					if ("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED".equals(action)) {
						// The extra defaults to 0 when missing; with no seek bar the label is left
						// unchanged too.
						if (seekBar != null) {
							int seekPosition = intent.getIntExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.SEEK_POSITION", 0);

							seekBar.setProgress(seekPosition);
							setCurrentTimeText(TimeFormat.format(seekPosition));
						}
					} else
						if ("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
							String nowPlayingText = intent.getStringExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.NOW_PLAYING_TEXT");
							// An empty text becomes no_track. A real text that arrives while
							// stopped, with a real status already showing, is blanked instead.
							if (nowPlayingText != null && nowPlayingText.length() != 0) {
								if (audioService != null
									&& audioService.getState() == AudioService.PlaybackState.Stopped
									&& statusText != null
									&& !statusText.equals(getString(R.string.no_track))) {
									// Clear the message
									nowPlayingText = "";
								}
							} else {
								nowPlayingText = getString(R.string.no_track);
							}
							setTitleText(nowPlayingText);
						} else
							if ("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED".equals(action)) {
							} else
								if ("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
									// An error message replaces the title and stays until the next
									// title change.
									String errorMessage = intent.getStringExtra(
											"habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE");
									if (errorMessage != null) {
										setTitleText(errorMessage);
									}
								}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache records with the files on disk and with the
	 * service's playback state. It returns whether anything changed, and onPostExecute repaints
	 * the list only then. `activity` must be set before execute, because doInBackground reads it
	 * directly.
	 */
	final class CacheStateTask extends AsyncTask {
		/**
		 * Owner whose playlist, cache service and audio service the task reads from its worker
		 * thread.
		 */
		Audio304471 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;

			// Check if everything is in order
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean downloadAllowed = NetworkChecker.isMediaMounted();
				final boolean queueAllowed = NetworkChecker.isNetworkAvailable();

				// If the service is active, see if it's playing or paused
				if (activity.audioService != null) {
					// The playing item only counts when the service is on this playlist; otherwise
					// an empty item is used, which no real track should match.
					final boolean expanded =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem playingAudioItem = expanded
						? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Go through the cache state of all items
					final int itemCount = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every pass, so onStop's cancel stops the scan
					// between items.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean isPlayingItem = item.matches(playingAudioItem);

							// See if the file is cached
							if (activity.audioCacheService.contains(uri)) {
								// If the file is supposed to be downloaded, check whether
								// that is the case.
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.downloaded) {
									// A record marked downloaded is cleared when external storage is
									// not mounted, the uri is empty, or the file at the cache path
									// no longer exists.
									boolean touchMedia = downloadAllowed && activity.audioCacheService != null
									&& uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
									if (!touchMedia) {
										// Marked as downloaded but the file is missing
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}

								// Check whether the status is reported correctly
								final CacheItem.Status oldStatus = cacheItem.status;
								// A QUEUED record is requested again when a network is available. A
								// PLAYING or STREAMING record that is not the current item of this
								// playlist is reset to STOPPED.
								if (queueAllowed && oldStatus == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										// Queue the request
										activity.audioCacheService.download(
											item.uri,
											false,
											false);
									}
								} else if ((oldStatus == CacheItem.Status.PLAYING
									|| oldStatus == CacheItem.Status.STREAMING)
									&& (!expanded || !isPlayingItem)) {
									// Save the new state
									activity.audioCacheService.setStatus(
										uri,
										CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// Make sure the item that is playing is marked that way
							if (expanded
								&& isPlayingItem) {
								// Update the status of this file based on the current audio service status
								if (activity.audioService.isPlaying()) {
									// The current item is marked STREAMING or PLAYING while
									// playing, and PAUSED when paused; a stopped service leaves
									// its status as it is.
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(
											uri, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setStatus(
											uri, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else
									if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(
											uri, CacheItem.Status.PAUSED);
										changed = true;
									}
							}
						}
					}
				} else {
					// The audioService is not active yet
					// Go through the cache state of all items
					final int itemCount = activity.playlist.size();
					changed = false;
					// Without a service only the downloaded-file check runs, because there is no
					// playback state to compare.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;

							// See if the file is cached
							if (activity.audioCacheService.contains(uri)
								&& activity.audioCacheService.getItem(uri).downloaded) {
								boolean touchMedia = downloadAllowed && activity.audioCacheService != null
								&& uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists();
								if (!touchMedia) {
									// Marked as downloaded but the file is missing
									activity.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
				changed = false;
			}
			// Boxes the flag for the untyped AsyncTask result, which onPostExecute casts back to
			// Boolean.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Repaints only for a completed, uncancelled pass that changed something, while the list
		 * view still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;

			// Make sure the task was not cancelled
			if (!isCancelled() && changedResult && activity.recyclerView != null) {
				// Update the UI
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
