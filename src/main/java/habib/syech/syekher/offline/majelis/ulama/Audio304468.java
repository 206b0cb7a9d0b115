/*
 * Shows one playlist of audio tracks with playback controls, and drives a bound AudioService for
 * playback and the Audio304468_PlaylistManager service for loading, expanding and saving that
 * playlist; both services answer through broadcasts. onStart binds the player and registers three
 * receivers, and onStop undoes all of it, so every service callback and broadcast arrives only
 * between those two calls. The playlist field is the shared state. It is either built from
 * resource arrays or delivered by the manager, then handed to the service, and state broadcasts
 * from the service drive the seek bar, the play/pause buttons and the title. Shuffle and repeat
 * modes are written to shared preferences and read back there on every use. Each row's context
 * menu can set a ringtone through a chain of permission prompts, share a line of text, or open a
 * track-info dialog that is filled by a background metadata task.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity listens for its own control buttons, and refreshList passes it to PlaylistAdapter
 * for row taps and row context menus, so all user input lands in the methods of this class.
 */
public class Audio304468 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Context-menu group ids that onContextItemSelected switches on. The item id of every menu
	 * entry holds the row position instead of an action, so the group is the only thing that tells
	 * the actions apart.
	 */
	private static final int ITEM_INFO = 6;
	private static final int ITEM_DOWNLOAD_AND_PLAY = 11;
	private static final int ITEM_DOWNLOAD = 12;
	private static final int ITEM_REMOVE_DOWNLOAD = 13;
	private static final int ITEM_SPLIT = 14;
	private static final int ITEM_PLAY = 15;
	private static final int ITEM_MEDIA_PAUSE = 16;
	private static final int ITEM_MEDIA_STOP = 17;
	private static final int ITEM_MEDIA_START = 18;
	private static final int ITEM_DELETE = 19;

	/**
	 * Ringtone type values sent to SetRingtoneService as RINGTONE_TYPE and turned into labels by
	 * ringtoneTypeName, which throws for any other value.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION = 2;
	private static final int ALARM = 4;

	/**
	 * Permission request codes, which are also kept in pendingRequestCode. They differ from the
	 * ringtone types for the alarm: request code 3 maps to ringtone type 4 in
	 * requestStoragePermission and onRequestPermissionsResult.
	 */
	private static final int STORAGE_PERMISSIONS_REQUEST_RINGTONE = 1;
	private static final int STORAGE_PERMISSIONS_REQUEST_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSIONS_REQUEST_ALARM = 3;

	private static boolean initialFlag = true;

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable queries it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen. onActivityResult uses it to pick up the
	 * ringtone flow again.
	 */
	private static final int LAUNCHED_APP_SETTINGS_REQUEST = 50;

	/**
	 * These two fields hold a ringtone request across the asynchronous dialogs and permission
	 * prompts. pendingRequestCode stores the request code and pendingTrackIndex the row
	 * position; -1 means nothing is pending, and every path that ends the flow sets both back to
	 * -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Stays -1 until onCreate resolves it, then goes to ActivityIdResolver.getAppName to build the
	 * fallback share text.
	 */
	int accentColor = -1;
	/**
	 * The activity's own playlist. When the service already holds a playlist with the same
	 * content, onServiceConnected replaces this with the service's instance, so the current index
	 * and player state seen here are the service's.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheStore cacheHandle;
	private CacheUpdateTask cacheTask;
	private Toast toast = null;
	/**
	 * Tints for the controls. primaryColor marks active controls and secondaryColor the inactive
	 * shuffle and repeat states; applyTheme recomputes both from the toolbar theme or a swatch
	 * color.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound is set once the connection callback runs. serviceBinding marks that a bind was
	 * requested, so onStart does not bind a second time; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Each flag decides whether its context-menu entry is added and whether the handler acts on
	 * it.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private AudioService audioService;
	/**
	 * Created with the activity on the main thread. Metadata callbacks post dialog work through
	 * it, so showDialog and removeDialog always run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The last text given to setTrackTitle, kept even when no title view is found. It is saved in
	 * instance state and compared with the no_track string to decide whether a stopped player
	 * clears the title.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog (id 2). They are filled before showDialog(2), applied in
	 * onPrepareDialog, and saved and restored across recreation so a rotated dialog shows the same
	 * text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose information is loading while the progress dialog (id 3) is shown. It is saved
	 * as a parcelable, so after recreation onPrepareDialog for id 3 finds it and starts the load
	 * again.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata loader. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	InfoLoadTask metadataTask;
	volatile String lastHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides between
	 * loading and building in onCreate, and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and clears the flag;
	 * onCreate resets it to false.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. Until then startProgressPending
	 * records a show request so it can be replayed once the item exists.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressPending;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	/**
	 * Builds the share text "title (artist, album, year)", keeping only the parts that are
	 * non-empty and appending the uri for URL items. Example: title "Kajian" with artist "A", no
	 * album and year "2010" gives "Kajian (A, 2010)". A null item gives an empty title, and the
	 * result is always wrapped in the listening_to string.
	 */
	private String listeningText(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean anyMetadata = false;
				boolean artistAvailable = false;
				boolean albumAvailable = false;
				boolean yearAvailable = false;
				if (artist != null && artist.length() > 0) {
					artistAvailable = anyMetadata = true;
				}
				if (album != null && album.length() > 0) {
					albumAvailable = anyMetadata = true;
				}
				if (year != null && year.length() > 0) {
					yearAvailable = anyMetadata = true;
				}
				// The parentheses are added only when at least one metadata field is present, so a
				// bare title stays without "()".
				if (anyMetadata) {
					StringBuilder text = new StringBuilder(title + " (");
					if (artistAvailable) {
						text.append(artist);
						if (albumAvailable) {
							text.append(", " + album);
						}
						if (yearAvailable) {
							text.append(", " + year);
						}

					} else if (albumAvailable) {
						text.append(album);
						if (yearAvailable) {
							text.append(", " + year);
						}
					} else if (yearAvailable) {
						text.append(year);
					}
					text.append(")");
					title = text.toString();
				}
				// URL items also get their uri after a space so the recipient can open the stream;
				// an empty title gets the uri with no leading space.
				if (item.isUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title += item.uri;
				}
			} else {
				// An untitled item falls back to its uri, or to an empty string when the uri is
				// missing too.
				title = item.uri != null && item.uri.length() > 0 ? item.uri
						: "";
			}
		}
		return getString(R.string.listening_to, title);
	}

	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder carries the service in a reference field, which is read once here and
			// cast. Every later use of audioService relies on this assignment.
			audioService = (AudioService) ((AudioBinder) service).serviceReference
					.get();
			serviceBound = true;
			updateSeekBar();
			// Connecting while the service is paused on this playlist starts the blinking time
			// display right away, because no Paused broadcast will arrive for a state that already
			// exists.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingThisPlaylist()) {
				if (blinkController != null) {
					blinkController.start();
				}
			}
			// Reconciles the two playlists. If the service has none, it gets ours. If its playlist
			// matches ours, we adopt the service's instance and give it to the adapter. If another
			// playlist is playing, the service keeps it. In the first two cases the start index
			// and resume flag are reset.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService
						.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}
				// A refresh that finished before the bind completed is carried out here, starting
				// the first track now that a service exists.
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// The icons are refreshed from the saved preferences, because the service's playlist
			// may have replaced ours above.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService) ((AudioBinder) service).serviceReference
					.get();
			cacheBound = true;
			// Once connected, the cache service is asked to load its index from the named data
			// file; contains() and getItem() in CacheUpdateTask read that index.
			cacheService.loadAfterSave("Audio304468_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The cache handle belongs to the connection and is dropped with it.
			cacheHandle = null;
		}
	};

	/**
	 * Each tick toggles the current-time label. The Paused state starts the timer, and every other
	 * state stops it and forces the label visible, so the label is never left hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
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
	 * Refreshes the seek bar and time once, then posts itself again after 1000 ms, but only while
	 * the service reports playing. Pausing or stopping therefore ends the loop at the next tick. A
	 * position of -1 is passed to the bar unchanged, while the label shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Background pass that brings cache index entries in line with the playlist and the player.
	 * The task's owner field must be set before it runs. It returns a Boolean that is true when
	 * any entry changed, and onPostExecute then redraws the list.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio304468 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {
				// Network availability is sampled once per run, so every item in one pass is
				// judged against the same snapshot.
				boolean wifiAvailable = NetworkChecker.isMediaMounted();
				boolean mobileAvailable = NetworkChecker.isNetworkAvailable();

				AudioItem curItem;
				boolean isCurItem;

				// With a service, the current item comes from it only when it is playing this
				// playlist. Otherwise AudioItem.empty() is used so that no row counts as current.
				if (owner.audioService != null) {
					boolean isLoadedPlaylist = owner.playlist
							.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem item;
					if (isLoadedPlaylist) {
						item = owner.audioService.getCurrentItem();
					} else {
						item = AudioItem.empty();
					}
					curItem = item;
					int len = owner.playlist.size();

					for (int i = 0; i < len; i++) {
						// cancel(true) from onStop is honoured between items, so a long playlist
						// stops without finishing the pass.
						if (isCancelled()) {
							break;
						}
						AudioItem pitem = owner.playlist.getItem(i);

						if (pitem != null) {
							String uri = pitem.uri;

							isCurItem = pitem.matches(curItem);

							if (owner.cacheService.contains(uri)) {
								CacheItem citem = owner.cacheService
										.getItem(uri);

								// An entry stays marked cached only when external storage is mounted and
								// the file exists at the cache path. For example, with no storage mounted
								// the flag is cleared even for a file on disk.
								if (citem.downloaded) {
									boolean exists = wifiAvailable
											&& owner.cachedFileExists(uri);

									if (!exists) {
										owner.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								CacheItem.Status cacheState = citem.status;
								// Queued entries start downloading once a network is available,
								// and only for downloadable items that are not live streams.
								// Otherwise, entries left PLAYING or STREAMING that are not the
								// loaded current item go back to STOPPED.
								if (mobileAvailable
										&& cacheState == CacheItem.Status.QUEUED) {
									if (pitem.isCacheable()
											&& !pitem.source
													.isLiveStream()) {
										owner.cacheService.download(pitem.uri,
												false, false);
									}
								} else if ((cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING)
										&& (!isLoadedPlaylist || !isCurItem)) {
									owner.cacheService
											.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// For the current item of the loaded playlist, the cache state follows
							// the service: STREAMING or PLAYING while playing, and PAUSED when
							// paused. A stopped service leaves the state as it is.
							if (!isLoadedPlaylist) {
							} else if (isCurItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(uri,
												CacheItem.Status.STREAMING);
										changed = true;
									} else {
										owner.cacheService.setStatus(uri,
												CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(uri,
											CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}

					}

				} else {
					// Without a service only the cached flags are checked, because there is no
					// player state to mirror.
					int len = owner.playlist.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem pitem = owner.playlist.getItem(i);
						if (pitem != null) {
							String uri = pitem.uri;
							if (owner.cacheService.contains(uri)) {
								CacheItem citem = owner.cacheService
										.getItem(uri);
								if (citem.downloaded) {
									boolean exists = wifiAvailable
											&& owner.cachedFileExists(uri);
									if (!exists) {
										owner.cacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or a pass with no changes leaves the list alone, so no needless
			// redraw happens.
			if (!isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every player broadcast is ignored unless the service is playing a playlist that
			// matches this one, so another screen's playback never changes these controls.
			if (isPlayingThisPlaylist()) {
				if ("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED"
						.equals(action)) {
					String name = intent
							.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.STATE");
					intent.getIntExtra(
							"habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE",
							0);
					// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws for a null or unknown name.
					final AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf(name);
					switch (state) {
					// Preparing a track: the title is read from the service, the pause button is
					// shown, blinking stops and the position resets to 0:00 before any progress
					// arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// updateSeekBar sets the new duration and starts the one-second progress
						// loop for the track that is now playing.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Stopped:
						// The seek bar is looked up again because onStop sets the field to null
						// and a Stopped broadcast can arrive before updateSeekBar runs.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && currentTimeView != null) {
							blinkController.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title unless the no_track placeholder is
						// showing, so the placeholder survives a stop.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					// Rows are redrawn after every state change so their per-track indicators
					// follow the player. recyclerView is assumed to be set, which onCreate does.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						// The position extra is in the same units as getPosition; it defaults to 0
						// when the extra is missing.
						int seekPosition = intent
								.getIntExtra(
										"habib.syech.syekher.offline.majelis.ulama.extra.SEEK_POSITION",
										0);

						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					}
				} else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.NOW_PLAYING_TEXT");
					// An empty text shows the no_track placeholder. While the service is stopped
					// and a real title is showing, the title is blanked instead of showing the new
					// text.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR".equals(action)) {
					// Error messages take the title slot; a broadcast with no message changes
					// nothing.
					String message = intent
							.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist or is playing one that matches the old playlist, meaning the service
				// should follow the new one.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));

				// Modes are read from preferences before the swap, so the user's saved choice
				// overrides whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio304468_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service gets the new playlist with its current track
					// kept, then the list, icons and saved file are brought up to date.
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// Paused playback of this playlist restarts the blinking time after the seek
					// bar is rebuilt, since no state broadcast follows a reload.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist was usable, so it is built again from the track resources by
				// expansion.
				expandPlaylist();
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same swap as for a loaded playlist, but without an explicit save, because
				// expandPlaylist already asks the manager to save after expanding. The refresh
				// action is hidden afterwards.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio304468_PlaylistManager
						.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
				// an effect here, and it ends the refresh display.
				String statusName = intent
						.getStringExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					}
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.logState();
				if (!oldPlaylist.matches(playlist)) {
					// When the new playlist does not match what the service is playing, the method
					// returns without handing it over, so the service keeps playing its own
					// playlist.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old index is kept while it still points at the service's current item.
					// Otherwise the item is searched for, first as an item and then by uri.
					// Example: the old index 3 no longer matches, the current item sits at 5 in
					// the new list, so indexOf returns 5.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1
							|| !AudioItem.areSame(
									oldPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem pitem = audioService.getCurrentItem();
						if (pitem != null) {
							index = newPlaylist.indexOf(pitem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(pitem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range is not applied, so the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so that savePlaybackState records what the service is
				// doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * False without a cache service or with a null or empty uri; otherwise it checks that the file
	 * exists at the path the cache service gives for that uri.
	 */
	private boolean cachedFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	private void requestStoragePermission(int requestCode, int position) {
		// The request is stored first so that onRequestPermissionsResult, which receives only the
		// request code, can recover the row position.
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system suggests a rationale, a confirm dialog comes before the prompt. Only
			// the positive button requests the permission, using the stored code; any other
			// choice, or cancelling, clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio304468.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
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
			} else {
				// No rationale is needed, so the permission is requested at once and the answer
				// arrives in onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// The permission is already granted, so the ringtone is set immediately and the
			// request is cleared. Request codes map to ringtone types 1→1, 2→2 and 3→4.
			switch (requestCode) {
			case STORAGE_PERMISSIONS_REQUEST_RINGTONE:
				setRingtoneFromStorage(position, RINGTONE);
				break;
			case STORAGE_PERMISSIONS_REQUEST_NOTIFICATION:
				setRingtoneFromStorage(position, NOTIFICATION);
				break;
			case STORAGE_PERMISSIONS_REQUEST_ALARM:
				setRingtoneFromStorage(position, ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void loadPlaylist(long maxAge) {
		// Asks the manager to load the saved JSON playlist no older than maxAge milliseconds. The
		// outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
		// PlaylistManagerReceiver.
		Intent serviceIntent = new Intent(
				"habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.LOAD", null, this,
				Audio304468_PlaylistManager.class);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Audio304468_playlist.json");
		serviceIntent.putExtra(
				"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(serviceIntent);
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clearing the loader and the pending item first means a recreation after this point does
		// not start the load again.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			// Dialog changes are posted to the handler because this can be called from a loader
			// callback; the progress dialog is removed before the info dialog opens.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// With a stream result, the song title is appended to the item title after a
					// blank line and the stream status block is built. A null or empty result
					// gives a dialog with the title only.
					if (result != null && result != DownloadResult.empty()) {
						String lineSeparator = System
								.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator
									+ lineSeparator + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// status 0 reads as offline and anything else as online, followed by
						// one line each for current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
		if (playlist != null) {
			// The activity's playlist is shuffled at once when shuffle is turned on; switching to
			// SEQUENTIAL only changes the mode.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			// The service's playlist is shuffled separately only when it does not share its order
			// with ours, so a shared order is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		// Saved under PLAYLIST_MODE, which getShuffleMode reads back. commit writes synchronously,
		// so the next read already sees the new mode.
		SharedPreferences prefs = getSharedPreferences(
				"habib.syech.syekher.offline.majelis.ulama.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		// Menu selections pass a null status and so show no toast; the toolbar button passes a
		// message.
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			// SHUFFLE keeps the current drawable and tints it with the active color. Every other
			// mode resets the shuffle icon and uses the inactive color.
			switch (mode) {
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffle.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			// ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the active
			// color, while OFF and any other value use the inactive one.
			switch (mode) {
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				repeat.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(secondaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String status) {
		// The service gets the mode directly as well as through the playlist, so its next-track
		// decision follows the change even when it plays a different playlist instance.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Saved under REPEAT_MODE, which getRepeatMode and onPrepareOptionsMenu read back.
		SharedPreferences prefs = getSharedPreferences(
				"habib.syech.syekher.offline.majelis.ulama.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// Callers pass one click listener for every choice and tell the choices apart by the which
		// argument, treating anything but BUTTON_POSITIVE as declining.
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) listener)
				.setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) listener)
				.setOnCancelListener((DialogInterface.OnCancelListener) cancelListener).create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = false;
		// The pause button shows only when the caller says playing and the service is playing this
		// playlist; otherwise the play button shows. Exactly one of the two is visible.
		if (playing && isPlayingThisPlaylist()) {
			isPlaying = true;
		}
		// Buttons are looked up lazily, so the method works before onCreate has cached them and
		// after the views are rebuilt.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}

		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean hasNewHtml(String html) {
		// True only for a non-null value that differs from lastHtml. For example, with lastHtml
		// null, any uri gives true, and null always gives false.
		if (html != null) {
			if (!html.equals(lastHtml)) {
				return true;
			}
		}
		return false;
	}

	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		// The positive button opens the system write-settings screen for this package. Its result
		// comes back to onActivityResult under LAUNCHED_APP_SETTINGS_REQUEST, which then continues
		// with the storage step.
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:habib.syech.syekher.offline.majelis.ulama"));
					startActivityForResult(intent,
							LAUNCHED_APP_SETTINGS_REQUEST);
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

	private void showToast(String status) {
		if (status != null && status.length() > 0) {
			// A single Toast is reused, so quick repeated taps replace its text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(status);
				toast.show();
			}
		}
	}

	private void applyTheme(int color) {
		// -1 means no color was given, so the primary color is taken from the toolbar theme. If
		// that theme attribute is missing, the previous primaryColor stays, starting from its
		// field default.
		if (color == -1) {
			int submenuStyle = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (submenuStyle != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,
						submenuStyle));
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor equals the primary color unless the toolbar theme exists, in which case
		// it is derived from the primary color.
		secondaryColor = primaryColor;
		int submenuStyle = ThemeUtils.getAttrResourceId(this,
				R.attr.toolbar_theme);
		if (submenuStyle != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
					submenuStyle), primaryColor);
		}
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView) findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		t = (TextView) findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		v = (ImageView) findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		t = (TextView) findViewById(R.id.time_total);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
	}

	private void setRingtoneFromStorage(int position, int ringtoneType) {
		// The checks run in order. External storage must be mounted and a playlist present. The
		// position must be valid. Live streams are refused, and the phone ringtone needs
		// telephony. Each failure shows its own long toast.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem pitem = null;
				if (playlist.isValidIndex(position)) {
					pitem = playlist.getItem(position);
				}
				if (pitem != null) {
					if (pitem.source.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && ringtoneType == RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The service receives the item, the playlist folder and the type. It
						// reports back with the RINGTONE_SET or ERROR broadcasts.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", pitem);
						intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the service receives the playlist, so the service starts
			// from this track.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem pitem = null;
		if (adapter != null) {
			// The item is taken from the adapter rather than the playlist. Without an item or a
			// bound service nothing is started.
			pitem = adapter.getItem(position);
		}

		if (pitem != null && audioService != null) {
			audioService.setPlaylist(playlist);

			audioService.startIndex = 0;
			audioService.setResumePlayback(false);
			// The play action is sent as a started-service command with TRACK_INDEX, so playback
			// keeps going after this activity unbinds.
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next updateSeekBar fetch the now-playing
			// text again from the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// If the player is not bound, binding with the same intent lets onServiceConnected
				// update the controls once it connects.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static String analyticsEventName() {
		String resultClassName = "Audio";
		// Always returns "audio_event".
		return resultClassName.toLowerCase() + "_event";
	}

	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RINGTONE:
			return getString(R.string.ringtone);
		case NOTIFICATION:
			return getString(R.string.notification_sound);
		case ALARM:
			return getString(R.string.alarm_sound);
		}
		// Any value other than 1, 2 or 4 reaches this throw; for example, passing request code 3
		// instead of type 4.
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	private void setTrackTitle(String text) {
		// statusText is recorded even when the view is missing, so instance state still keeps the
		// latest title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void expandPlaylist() {
		// Uses the application context so the request does not hold on to this activity while the
		// manager works.
		Intent serviceIntent = new Intent(
				"habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio304468_PlaylistManager.class);
		// An empty playlist is built with only the id, source, modes and owner class, then
		// registered with the manager. The manager fills it from the resource arrays named in the
		// extras.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio304468/playlist_786943_547916_304468";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;

		Playlist.ShuffleMode currentMode = getShuffleMode();
		Playlist.RepeatMode repeatMode = getRepeatMode();
		builder.shuffleMode = currentMode;
		builder.repeatMode = repeatMode;
		builder.activityClassName = getClass().getName();

		Playlist playlist = builder.build();
		Audio304468_PlaylistManager.setCurrentPlaylist(playlist);

		serviceIntent.putExtra(
				"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio304468_track_files);
		serviceIntent.putExtra(
				"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio304468_track_titles);
		serviceIntent
				.putExtra(
						"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio304468_track_descriptions);
		serviceIntent
				.putExtra(
						"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio304468_track_types);
		serviceIntent.putExtra(
				"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Audio304468_playlist.json");

		// The manager saves after expanding, which is why the EXPANDED broadcast handler does not
		// save again.
		serviceIntent.putExtra(
				"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(serviceIntent);
		// The refresh action is shown until the EXPANDED broadcast, or the ERROR broadcast with
		// ERROR_EXPANDING, hides it.
		showRefreshAction();
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The first call creates the adapter with this activity as its row-click and
			// context-menu listener; later calls only swap the playlist in.
			if (recyclerView.getAdapter() == null) {
				RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
						this, playlist,
						R.layout.audio_list_row_audio304468);
				recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the list scroll to the first fully visible row recorded by
			// savePlaybackState, or to 0 when nothing was saved.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// A pending refresh starts track 0 only when the player is stopped, or when it is
			// paused on another playlist, since && binds before ||. A paused player on this
			// playlist is left alone. The flag is cleared either way.
			if (refreshPending && playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist
						.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !isCurrentPlaylist) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"habib.syech.syekher.offline.majelis.ulama.AudioActivity",
				MODE_PRIVATE);
		// The saved name takes priority and defaults to OFF. valueOf throws if the stored string
		// is not a RepeatMode constant.
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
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

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"habib.syech.syekher.offline.majelis.ulama.AudioActivity",
				MODE_PRIVATE);
		// The saved name takes priority and defaults to SEQUENTIAL. valueOf throws if the stored
		// string is not a ShuffleMode constant.
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private void savePlaybackState() {
		int index = 0;
		if (layoutManager != null) {
			// Records the first fully visible row, or 0 when none is. Nothing is written until the
			// layout manager exists.
			int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (viewIndex != RecyclerView.NO_POSITION) {
				index = viewIndex;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// With a playlist, its player state and current index are stored alongside the
					// scroll position.
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean match = false;
		if (audioService != null && playlist != null) {
			// Compared by content through matches, so a different instance of the same playlist
			// still counts as this one.
			match = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return match;
	}

	@SuppressLint("NewApi")
	private boolean canWriteSettings() {
		// Before Android M no write-settings permission exists, so this always returns true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. For
		// example, a device with no phone radio hides the ringtone entry.
		if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	private void showRefreshAction() {
		// Before the options menu exists, the request is kept in startProgressPending, and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled unless the service is playing this playlist, so it never seeks
			// in another screen's track.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is set to the track duration so that progress and seekTo share
					// the same units.
					seekBar.setMax(audioService.getDuration());
					// The title is fetched from the service only after playTrack or onStop has
					// cleared the title view.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					// -1 means the position or duration is not known yet and shows as "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the one-second progress loop; progressUpdater keeps posting itself
					// only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek, and only on this playlist. The time label
						// follows the drag in every case.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent(
				"habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.action.SAVE", null, this,
				Audio304468_PlaylistManager.class);
		serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Audio304468_playlist.json");
		Audio304468_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			playTrack(position);
			String eventName = analyticsEventName();
			String title = getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's item id holds the row position. The group ids 1, 2, 3, 4 and 6 select
		// ringtone, notification, alarm, share and info in onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem pitem = playlist.getItem(position);
			if (pitem != null) {
				menu.setHeaderTitle(pitem.title);
				menu.add(ITEM_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both its flag and telephony, matching the check in
			// setRingtoneFromStorage.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio304468_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		// The static checker decides whether the "material" parent can be reached from this
		// activity.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		// Back from the system settings screen: if writing is now allowed, the saved request
		// continues to the storage permission step; otherwise it is dropped.
		case LAUNCHED_APP_SETTINGS_REQUEST:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				// Play hands our playlist to the service and starts the current index, or 0
				// without a playlist. It only works once the service is bound.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE",
							0);
					startService(intent);
					String eventName = analyticsEventName();
					String title = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the command goes to it. Otherwise
				// only our own index moves and the rows are redrawn, so the selection changes
				// without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle toggle flips between SEQUENTIAL and SHUFFLE using the saved mode.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
				// each step.
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// The item id is the row position; -1 means the entry did not come from a row menu, so it
		// goes to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				// On Android M and later without write-settings access, that permission is
				// requested first; storage follows in onActivityResult.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(STORAGE_PERMISSIONS_REQUEST_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSIONS_REQUEST_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(STORAGE_PERMISSIONS_REQUEST_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSIONS_REQUEST_NOTIFICATION, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(STORAGE_PERMISSIONS_REQUEST_ALARM, position);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSIONS_REQUEST_ALARM, position);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem pitem = playlist.getItem(position);
						if (pitem != null) {
							// Share text comes from listeningText, falling back to the activity
							// title when it is empty. Missing playlists or items show a toast and
							// share nothing.
							String status = listeningText(pitem);
							if (status.length() == 0) {
								status = getString(
										R.string.listening_to,
										ActivityIdResolver
												.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, status);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case ITEM_INFO:
				if (playlist != null) {
					AudioItem pitem = playlist.getItem(position);
					if (pitem != null) {
						// The info path only stores the item and shows the progress dialog;
						// onPrepareDialog for id 3 starts the actual load.
						pitem.source.isLiveStream();
						pendingItem = pitem;
						showDialog(3);
					}
				}
				break;
			case ITEM_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem pitem = playlist.getItem(position);
					if (pitem != null && pitem.isCacheable()
							&& !pitem.source.isLiveStream()) {
						// A bound cache service downloads directly with autoplay on. Without one,
						// a DOWNLOAD intent carrying the uri and AUTOPLAY true goes to
						// AudioCacheService instead.
						if (cacheService != null) {
							cacheService.download(pitem.uri, false, true);
						} else {
							final Intent serviceIntent = new Intent(
									"habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI",
									pitem.uri);
							serviceIntent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY",
									true);
							startService(serviceIntent);
						}
						String eventName = analyticsEventName();
						String title = getActivityTitleForAnalytics();
					}
				}
				break;
			case ITEM_DOWNLOAD:
				if (playlist != null) {
					AudioItem pitem = playlist.getItem(position);
					if (pitem != null && pitem.isCacheable()
							&& !pitem.source.isLiveStream()) {
						// Same as download-and-play, but with autoplay off.
						if (cacheService != null) {
							cacheService.download(pitem.uri, false, false);
						} else {
							final Intent serviceIntent = new Intent(
									"habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI",
									pitem.uri);
							serviceIntent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY",
									false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case ITEM_REMOVE_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem pitem = playlist.getItem(position);
					if (pitem != null) {
						cacheService.cancelDownload(pitem.uri);
					}
				}
				break;
			case ITEM_SPLIT:
				playTrack(position);
				String eventName = analyticsEventName();
				String title = getActivityTitleForAnalytics();
				break;
			case ITEM_PLAY:
				playTrack(position);
				eventName = analyticsEventName();
				title = getActivityTitleForAnalytics();
				break;
			case ITEM_MEDIA_PAUSE:
				if (audioService != null && playlist != null) {
					Playlist audioPlaylist = audioService
							.getPlaylist();
					boolean isPlaylist = playlist.isSamePlaylist(audioPlaylist);
					if (isPlaylist && (playlist.isCurrent(position))) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case ITEM_MEDIA_STOP:
				if (audioService != null && playlist != null) {
					Playlist audioPlaylist = audioService
							.getPlaylist();
					boolean isPlaylist = playlist.isSamePlaylist(audioPlaylist);
					if (isPlaylist && (playlist.isCurrent(position))) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case ITEM_MEDIA_START:
				if (audioService != null && playlist != null) {
					boolean reset;
					Playlist audioPlaylist = audioService
							.getPlaylist();
					boolean isPlaylist = playlist.isSamePlaylist(audioPlaylist);
					// On the current track of this playlist, restarting seeks the player to 0 and
					// also resets the cached position. Any other row only has its cached position
					// reset. Without a cache service nothing happens for those rows and the list
					// is not redrawn.
					if (isPlaylist && (playlist.isCurrent(position))) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemPriority(playlist.getUri(position), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemPriority(playlist.getUri(position), 0);
						reset = true;
					} else {
						reset = false;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case ITEM_DELETE:
				if (playlist != null) {
					AudioItem pitem = playlist.getItem(position);
					if (pitem != null) {
						// Deleting goes through the bound cache service when there is one, or else
						// as a DELETE intent carrying the uri.
						if (cacheService != null) {
							cacheService.deleteItem(pitem.uri);
						} else {
							final Intent serviceIntent = new Intent(
									"habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI",
									pitem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly, skipping the handled flag.
				return super.onContextItemSelected(item);
			}
			// Every known group counts as handled, even when its enabled flag stopped the action.
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio304468_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own id instead of giving it a new one.
			musicControlsStub.setInflatedId(-1);
			View v = musicControlsStub.inflate();
			if (v == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		boolean showingInfo = false;
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is assumed to exist in audio_main; later code uses it without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ActivityIdResolver.resolve(this);
		}
		// Restores the dialog and title state saved in onSaveInstanceState. A saved pendingItem
		// means the info load was still running, so it counts as showing info.
		if (savedInstanceState != null) {
			showingInfo = showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressPending = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file with a
		// 24-hour max age (86400000 ms), or with max age 0 while info is being restored. A fixed
		// playlist is built from the resource arrays directly.
		if (!Audio304468_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio304468_track_types, R.array.Audio304468_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				if (!showingInfo) {
					loadPlaylist(86400000);
				} else {
					loadPlaylist(0);
				}
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio304468/playlist_786943_547916_304468";
				builder = builder.fromResources(this, R.array.Audio304468_track_files,
						R.array.Audio304468_track_titles,
						R.array.Audio304468_track_descriptions,
						R.array.Audio304468_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;

				Playlist.ShuffleMode currentMode = getShuffleMode();
				Playlist.RepeatMode repeatMode = getRepeatMode();
				builder.shuffleMode = currentMode;
				builder.repeatMode = repeatMode;
				builder.activityClassName = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the playlist. Only a fresh
			// start recomputes whether the playlist is expandable, and a running expansion shows
			// the refresh action again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio304468_track_types, R.array.Audio304468_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio304468_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = window.getDefaultDisplay();
		if (defaultDisplay != null) {
			// The rotation is recorded once, when the activity is created.
			rotation = defaultDisplay.getRotation();
		}
		applyTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// Id 2 is the track-info dialog. Its button and cancel listeners clear showingTrackInfo,
		// so a later save does not bring it back.
		case 2:
			trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
								int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		// Id 3 is the loading dialog. Cancelling it stops the loader and removes the dialog, so
		// the next showDialog(3) builds it again and runs onPrepareDialog with a new item.
		case 3:
			ProgressDialog loadingDialog = new ProgressDialog(this);
			loadingDialog.setMessage(getString(R.string.getting_track_info));
			loadingDialog.setIndeterminate(true);
			loadingDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							if (metadataTask != null) {
								metadataTask.cancel(true);
								metadataTask = null;
								pendingItem = null;
								removeDialog(3);
							}
						}
					});
			result = loadingDialog;
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is pinned to the toolbar; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem
							.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and a show request made before
		// the menu existed is replayed here.
		if (needRefreshAction) {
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
		// A running loader is cancelled so its callback does not post dialog work to a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		// Repeat choices need a playlist. Shuffle choices do not, and they fall through to the
		// superclass because handled stays false.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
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
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// Saves the scroll position before expanding again, so refreshList restores it when
			// the new playlist arrives.
			savePlaybackState();
			expandPlaylist();
			String eventName = analyticsEventName();
			String title = getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.share: {
			String text = "";
			// A prepared service supplies the now-playing text, ignoring the no_track placeholder,
			// plus the uri for URL items. Otherwise the playlist's current item is used, and the
			// activity title fills in for empty text.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null
						&& nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem pitem = audioService.getCurrentItem();
				if (pitem != null && pitem.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += pitem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = listeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to,
						ActivityIdResolver.getAppName(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		// retainingInstance is cleared here and set again only in
		// onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The dialog is filled from the trackInfo fields. Each optional section hides its
			// heading, line and text when empty, and an empty title shows the track_has_no_title
			// string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView view = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (view != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						view.setText(trackInfoTitle);
					} else {
						view.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				view = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied after layout by posting, since
							// scrollTo has no effect before the text is measured.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Id 3 starts the loader that fits the pending item. A live stream uses
			// MetadataLoadTask when hasNewHtml allows it and otherwise shows info right away.
			// Other items read tags from their asset or from the remote uri.
			final AudioItem pitem = pendingItem;
			if (pitem != null) {
				if (pitem.source.isLiveStream()) {
					if (hasNewHtml(pitem.uri)) {
						pendingItem = pitem;
						MetadataLoadTask infoTask = new MetadataLoadTask(new Audio304468_StreamInfoListener(this, pitem));
						metadataTask = infoTask;
						infoTask.execute(new String[] { pitem.uri });
					} else {
						showTrackInfo(pitem, DownloadResult.empty());
					}
				} else {
					pendingItem = pitem;
					TrackInfoCallback loadListener = new TrackInfoCallback() {
						@Override
						public final void onTrackInfoLoaded(
								final TrackInfo data) {
							// The callback clears the task and item, then posts the dialog swap to
							// the handler so it runs on the UI thread.
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = pitem.title;
										trackInfoShoutcast = "";
										if (data != null) {
											trackInfoArtist = data.artist;
											trackInfoAlbum = data.album;
											trackInfoYear = data.year;
										} else {
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										trackInfoDescription = pitem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (pitem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(loadListener);
						metadataTask = assetTask;
						try {
							String filename = pitem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when there is one.
							// For example, folder "a" and uri "b.mp3" open "a/b.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + pitem.uri;
							}
							AssetFileDescriptor assetFile = getAssets()
									.openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { assetFile });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio304468_TrackInfoFallback(this, pitem));
							}
						}
					} else {
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(loadListener);
						metadataTask = remoteTask;
						remoteTask.execute(new String[] { pitem.uri });
					}
				}
			} else if (handler != null) {
				// With no pending item, for example after a restore, the progress dialog is
				// removed and an error toast shown by a posted call instead of being left open.
				handler.post(new Audio304468_TrackInfoError(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// The check marks come from the saved preferences, so they match the toolbar
				// icons.
				Playlist.ShuffleMode currentMode = getShuffleMode();
				MenuItem subItem = null;
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int subItemId = R.id.repeat_mode_off;
				switch (currentMode) {
				case OFF:
					subItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subItemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case STORAGE_PERMISSIONS_REQUEST_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Granted permissions finish the stored request with the mapped ringtone type; a
				// denial does nothing. The pending values are cleared in every case, including
				// unknown codes.
				setRingtoneFromStorage(pendingTrackIndex, RINGTONE);
			}
			break;
		case STORAGE_PERMISSIONS_REQUEST_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromStorage(pendingTrackIndex, NOTIFICATION);
			}
			break;
		case STORAGE_PERMISSIONS_REQUEST_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromStorage(pendingTrackIndex, ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus status;
		// When the activity comes back and the playlist is expandable, it is synced with the
		// manager. After an expansion it is expanded again; after a save it is reloaded with the
		// 24-hour max age.
		if (playlistExpandable) {
			AdLoader.load();
			status = Audio304468_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys here mirror the ones onCreate reads back; the pending item is written only
		// while a load is running.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the info dialog is showing;
		// otherwise the last stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The player type is read from preferences every time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds with a START action intent. The connection callback then reconciles the playlists
		// and updates the controls.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent(
					"habib.syech.syekher.offline.majelis.ulama.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE",
					0);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (serviceReceiver == null) {
			final String[] actions = { "habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED",
					"habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED",
					"habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED",
					"habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED",
					"habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR", };

			// One filter holds every action the receiver handles, and CATEGORY_DEFAULT is added to
			// it. Each receiver is registered only when its field is null, which onStop restores.
			IntentFilter intentFilter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i++) {
				intentFilter.addAction(actions[i]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final String[] actions = { "habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET",
					"habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR" };

			IntentFilter intentFilter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i++) {
				intentFilter.addAction(actions[i]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			final String[] actions = {
					"habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_LOADED",
					"habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
					"habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_SAVED",
					"habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
					"habib.syech.syekher.offline.majelis.ulama.Audio304468.PlaylistManager.broadcast.ERROR" };
			IntentFilter intentFilter = new IntentFilter(actions[0]);
			for (int i = 1; i < actions.length; i++) {
				intentFilter.addAction(actions[i]);
			}
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		// Shows whatever the service state is at once, in case a broadcast was missed while
		// stopped.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable playlists are saved when leaving, unless the manager is already saving.
		if (playlistExpandable
				&& !Audio304468_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding and unregistering here, paired with onStart, stops callbacks from reaching a
		// stopped activity. The cached views are cleared so they are looked up again on return.
		if (serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The next onServiceConnected blinks it again for a paused player.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// A primary color of -1 means the swatch has none, so the controls' background stays
		// unchanged; the secondary color goes to applyTheme, which treats -1 as "use the theme".
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
