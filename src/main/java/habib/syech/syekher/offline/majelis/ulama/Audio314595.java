/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService by sending it play,
 * pause, stop, previous and next intents. The playlist is either built directly from resource
 * arrays or, when its tracks need expanding, requested from a playlist manager service whose
 * broadcasts hand the result back through that manager's static current-playlist slot. Shuffle and
 * repeat choices persist in shared preferences and are copied into both the activity's playlist
 * and the service's queue. Binding and receivers start in onStart and end in onStop. Per-track
 * context menu actions include metadata dialogs, sharing, and setting ringtones after permission
 * checks.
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

/** Audio player activity that lists and plays the tracks of a playlist */
public class Audio314595 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	
	/** Checks whether the parent activity can be reached */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Parent class names come from the activity_000_classes string array and are read from
	 * resources on every call.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the static checker shared by all instances, keyed with
		// "material".
		return parentChecker.isReachable(this, "material");
	}
	
	private static boolean enabled = true;

	/** Reference to the bound audio service */
	private AudioService audioService;

	/** A toast for displaying messages */
	private Toast toast = null;

	/** Resource id of the application name used in shared text */
	int activityId = -1;

	/** Pending ringtone request, kept while permissions are requested */
	private int pendingRequestCode = -1;
	/**
	 * pendingTrackIndex holds the track position chosen in the context menu, not a RingtoneManager type,
	 * and setAsMedia receives it as activeIndex. Both pending fields go back to -1 once a request
	 * finishes, is declined or is cancelled.
	 */
	private int pendingTrackIndex = -1;

	/** Stores active playlist */
	private Playlist playlist;

	/**
	 * Last text passed to setTitle, kept even when no title view exists. It is saved under
	 * StatusText, re-applied in onCreate, and compared with the no_track string by the Stopped and
	 * now-playing handlers to decide whether to blank the title.
	 */
	private String statusText;

	/** Colors for the player controls */
	private int activeColor = -536870913;
	/**
	 * applyTheme sets inactiveColor on every call; activeColor keeps this starting constant only
	 * when applyTheme gets -1 and the toolbar theme attribute resolves to 0. inactiveColor tints
	 * the shuffle and repeat indicators when their mode is off, and activeColor tints them when on
	 * and tints the other controls.
	 */
	private int inactiveColor = -536870913;
	/**
	 * Set only by onToolbarSwatchReady when its color is not -1, and painted as the background of
	 * the music controls layout.
	 */
	private int toolbarColor;

	/** Playlist recycler and controls */
	protected RecyclerView recyclerView;
	/**
	 * savePosition reads the first fully visible row from it and restorePosition scrolls it back;
	 * both skip that work when it is null.
	 */
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Current title and progress */
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/** Control visibility of activity features */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;

	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Blink phase: false means the next tick hides the current time, true means it shows it again,
	 * so one full blink spans two ticks.
	 */
	private boolean blinkOn = false;

	/** Blinks the current time while playback is paused */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the visibility, so the first tick after start hides the time and the
			// next one shows it. Nothing happens before the time view has been looked up.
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

	/** Handle to playlist manager broadcast receiver */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set when startRefreshAnimation runs before the menu's refresh item exists;
	 * onCreateOptionsMenu then starts the animation. stopRefreshAnimation clears it, and it is
	 * saved across recreation as StartProgressWhenActionReady.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
	 * playlists, and it is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resource arrays need the playlist manager to expand them. It chooses
	 * between building the list locally and loading it through the manager, and gates the save in
	 * onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate; when set, onServiceConnected or refreshAdapter plays track 0 and clears
	 * it again.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in every onPause.
	 */
	private boolean configRetained;

	/**
	 * True while the track info dialog (id 2) should show its content; its OK and cancel handlers
	 * clear it. When restored as true, onCreate requests the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's content; captured in onSaveInstanceState while the dialog
	 * shows, reapplied by onPrepareDialog, and reset to 0 by showTrackInfo.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed the info dialog rows; a null or empty value hides the matching
	 * heading, divider and text. showTrackInfo fills them, and they survive recreation through the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose metadata was requested. It is saved as a parcelable, and if present on restore
	 * onCreate treats the load as pending. Cleared by showTrackInfo, the progress dialog's cancel,
	 * onDestroy and a failed asset open.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Metadata task currently running, if any; the progress dialog's cancel and onDestroy cancel
	 * it with interruption allowed.
	 */
	InfoLoadTask infoLoadTask;
	/**
	 * A uri that isNewHtml rejects, so a live stream with that uri skips the metadata fetch and
	 * shows an empty result. volatile makes a write from another thread visible to the main
	 * thread. Saved under LastBad7Html.
	 */
	volatile String lastBadHtml;

	/** Broadcast receivers for updating UI */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Registered in onStart and unregistered and nulled in onStop, like the other two receivers.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/** Handle to refresh menu item for network expansion refresh */
	private MenuItem refreshItem;

	/** Handler to reference activity in background threads */
	private final Handler handler = new Handler();
	
	/** Display rotation when the activity was created */
	private int rotation = -1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * From playlist manager receives broadcast of either a successful or
	 * failure indication for each action processed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String statusName;
			String action = intent.getAction();
			// PLAYLIST_LOADED: adopt the manager's current playlist, force the saved shuffle and
			// repeat modes onto it, redraw the list and indicators, save it, and, when allowed,
			// make it the service's queue.
			if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed from the old playlist before it is replaced: true when the service is
				// bound and either has no queue or its queue is this playlist. For example, a
				// service busy with another playlist gives false, so its queue is not replaced
				// below.
				boolean setQueue = !( (audioService == null) || (
						(audioService.getPlaylist() != null) &&
								!audioService.getPlaylist().isSamePlaylist(playlist) ) );
				// Modes are read before the swap so the saved preferences, not whatever the loaded
				// list carries, decide shuffle and repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio314595_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only this branch saves directly; the expand request already carries
					// SAVE_AFTER_EXPANDING so the manager saves after expanding.
					savePlaylist();
					if (setQueue) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					// A paused player on this playlist restarts the blinking time, matching what
					// onServiceConnected does.
					if ((audioService != null) && isPlaylistActive() &&
							(audioService.getState() ==
							AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist, so fall back to full expansion, which also starts the
				// refresh animation.
				expandPlaylist();
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// PLAYLIST_EXPANDED repeats the loaded branch but does not save, update the seek
				// bar or start the blink.
				boolean setQueue = !( (audioService == null) || (
						(audioService.getPlaylist() != null) &&
								!audioService.getPlaylist().isSamePlaylist(
										playlist) ) );
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio314595_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (setQueue) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a playlist came back, so the spinner stops after every
				// expansion reply.
				stopRefreshAnimation();
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do once saved
			} else if ("habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				statusName = intent.getStringExtra(
						"habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.STATUS" );
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
					// of the known statuses only ERROR_EXPANDING changes anything, by stopping the
					// spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/** Receives cache service broadcasts */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Hands the new playlist to the service, keeping the current track
	 * position when the service already plays the same tracks.
	 */
	private void updateServicePlaylist(Playlist newList) {
		if ((audioService != null) && (newList != null)) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.logState();
				// Compares the service's queue with the playlist field, which both receivers have
				// already set to newList. When they match, no index remapping is done. Otherwise a
				// queue that is not the same playlist as newList makes the method return without
				// touching the service.
				if (!currentList.matches(playlist)) {
					if (!currentList.isSamePlaylist(newList)) {
						return;
					}
					// Find index of current track
					int position = currentList.getCurrentIndex();
					// The stored index is kept only while it points at the item the service is
					// actually playing. Otherwise the playing item is looked up in newList with
					// indexOf, then with indexOfUri; no playing item leaves -1.
					if ( (position == -1) ||
							!AudioItem.areSame(
									currentList.getItem(position),
									audioService.getCurrentItem()) ) {
						AudioItem currentItem =
								audioService.getCurrentItem();
						if (currentItem != null) {
							// Current item found in new list?
							position = newList.indexOf(currentItem);
							if (position == -1) {
								position = newList.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}
					// Restore position to new playlist
					if (newList.isValidIndex(position)) {
						// An index still -1 or outside newList is not applied, so newList keeps
						// its own current index.
						newList.setCurrentIndex(position);
					}
				}
				// Carries the service's playback state into newList; savePosition later stores it
				// by name.
				newList.playerState = audioService.getState();
			}
			// Reached when the service has no queue or its queue passed the checks above.
			audioService.setPlaylist(newList);
			audioService.startIndex = 0;
		}
	}

	/** Set content view for activity */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title and inflate the music controls
		setToolbarTitle(R.string.Audio314595_activity_title);
		// The controls layout is inflated into the stub before the lookups below, so views from
		// music_controls can be found by id.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id given in its own layout. The
			// stub's id is gone once the stub is replaced.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// updatePlayPauseButtons may already have cached these buttons, so they are looked up only
		// while still null. Every control gets this activity as click listener, and onClick
		// dispatches by view id.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById( R.id.indicator_shuffle );
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById( R.id.indicator_repeat );
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Create recyclerView's layout manager
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Unlike the controls, the recycler is used without a null check, so audio_main must
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean needLoad = false;
		// Resolved once per instance; the share actions use it to name the app when no track text
		// is available.
		if (activityId == -1) {
			activityId = ActivityIdResolver.resolve(this);
		}

		// Restore activity instance state	
		if (savedInstanceState != null) {
			// Restores what onSaveInstanceState wrote. A saved trackInfoItem sets needLoad, which,
			// like showingTrackInfo, makes the playlist request below use a max age of 0.
			showingTrackInfo =
					savedInstanceState.
					getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needLoad = true;
			}
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitle(statusText);
			}
			startProgressPending =
					savedInstanceState.
					getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.
					getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		}

		// Read playlist
		autoPlayPending = false;
		// If the manager is already loading, its LOADED or EXPANDED broadcast will deliver the
		// playlist, so only the flags and spinner are handled. Otherwise the activity decides here
		// how to obtain the list.
		if (!Audio314595_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio314595_track_types,
					R.array.Audio314595_track_files);
			if (playlistExpandable) {
				// Start playlist management service
				needRefreshAction = true;
				// Max age is 0 when track info was showing or loading, else one day: 1000 × 60 ×
				// 60 × 24 = 86,400,000 ms, passed to the manager as MAX_AGE_MILLISECS.
				requestPlaylistLoad(
						(showingTrackInfo || needLoad) ?
								0L : (1000L * 60 * 60 * 24) );
			} else {
				// Non-expandable lists are built here from the four parallel resource arrays, with
				// the same id string as expandPlaylist, and shown at once without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio314595/playlist_786943_547916_314595";
				Playlist.PlaylistExpander tracks = expander.fromResources(this,
						R.array.Audio314595_track_files,
						R.array.Audio314595_track_titles,
						R.array.Audio314595_track_descriptions,
						R.array.Audio314595_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// After recreation the restored flags stand; a fresh start while the manager is
			// loading computes them again.
			if (savedInstanceState == null) {
				// Just starting action
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio314595_track_types,
						R.array.Audio314595_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Check if playlist expansion is being performed
			if (Audio314595_PlaylistManager.isExpanding(this)) {
				// Resumes the spinner while the manager is still expanding; it is marked pending
				// if the menu is not built yet.
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = 
				((WindowManager)getSystemService(
						WINDOW_SERVICE )).
				getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyTheme for the toolbar theme's colors; onToolbarSwatchReady may recolor the
		// controls later.
		applyTheme(-1);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialog ids: 3 is the indeterminate progress dialog shown while metadata loads, 2
		// the track info dialog; other ids go to the base class.
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;

		case 3:
			// Handle getting metadata for track
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(
					getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.
					OnCancelListener() {
						@Override
						public void onCancel(
								DialogInterface dialog) {
							// Cancelling stops the task and forgets the item; removeDialog(3)
							// drops the managed dialog so the next showDialog(3) builds a fresh
							// one.
							if (infoLoadTask != null) {
								infoLoadTask.
								cancel( true );
								infoLoadTask = null;
								trackInfoItem = null;
								removeDialog(3);
							}
						}
					});
			break;

		case 2:
			// Handle displaying metadata for track
			trackInfoView = LayoutInflater.
					from(this).
					inflate( 
							R.layout.audio_track_info, 
							null );
			// The inflated view stays in trackInfoView because onPrepareDialog fills its children
			// and onSaveInstanceState reads its scroll position.
			dialog = new AlertDialog.Builder(this)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.
					OnClickListener() {
						@Override
						public void onClick(
								DialogInterface d,
								int which) {
							// Either way of dismissing clears showingTrackInfo, so later saves no
							// longer capture the dialog's scroll position.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(
							new DialogInterface.
							OnCancelListener() {
								@Override
								public void onCancel(
										DialogInterface d) {
									showingTrackInfo = false;
								}
							})
							.create();
			break;

		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(
			int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Id 2: each optional row (artist, album, year, shoutcast, description) is shown only for
		// a non-empty string, toggling heading, divider and text together; an empty title shows
		// the track_has_no_title text instead.
		if (id == 2) {
			if (showingTrackInfo && 
					(trackInfoView != null)) {
				TextView textView;
				View label;
				View view;
				textView = 
						(TextView)trackInfoView.
						findViewById( R.id.title_text );
				if (textView != null) {
					if ((trackInfoTitle != null) 
							&& (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(
								getString(R.
										string.
										track_has_no_title));
					}
				}
				label = trackInfoView.
						findViewById( R.id.artist_heading );
				view = trackInfoView.
						findViewById( R.id.artist_line );
				textView = 
						(TextView)trackInfoView.
						findViewById( R.id.artist_text );
				if ((trackInfoArtist != null)
						&& (trackInfoArtist.length() > 0)) {
					if (label != null) {
						label.setVisibility( View.VISIBLE );
					}
					if (view != null) {
						view.setVisibility( View.VISIBLE );
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility( View.GONE );
					}
					if (view != null) {
						view.setVisibility( View.GONE );
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.
						findViewById( R.id.album_heading );
				view = trackInfoView.
						findViewById( R.id.album_line );
				textView = 
						(TextView)trackInfoView.
						findViewById( R.id.album_text );
				if ((trackInfoAlbum != null)
						&& (trackInfoAlbum.length() > 0)) {
					if (label != null) {
						label.setVisibility( View.VISIBLE );
					}
					if (view != null) {
						view.setVisibility( View.VISIBLE );
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility( View.GONE );
					}
					if (view != null) {
						view.setVisibility( View.GONE );
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.
						findViewById( R.id.year_heading );
				view = trackInfoView.
						findViewById( R.id.year_line );
				textView = 
						(TextView)trackInfoView.
						findViewById( R.id.year_text );
				if ((trackInfoYear != null)
						&& (trackInfoYear.length() > 0)) {
					if (label != null) {
						label.setVisibility( View.VISIBLE );
					}
					if (view != null) {
						view.setVisibility( View.VISIBLE );
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility( View.GONE );
					}
					if (view != null) {
						view.setVisibility( View.GONE );
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				label = trackInfoView.
						findViewById( R.id.shoutcast_heading );
				view = trackInfoView.
						findViewById( R.id.shoutcast_line );
				textView = 
						(TextView)trackInfoView.
						findViewById( R.id.shoutcast_text );
				if ((trackInfoShoutcast != null)
						&& (trackInfoShoutcast.length() > 0)) {
					if (label != null) {
						label.setVisibility( View.VISIBLE );
					}
					if (view != null) {
						view.setVisibility( View.VISIBLE );
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility( View.GONE );
					}
					if (view != null) {
						view.setVisibility( View.GONE );
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				label = 
						trackInfoView.
						findViewById( R.id.description_heading );
				view = 
						trackInfoView.
						findViewById( R.id.description_line );
				textView = 
						(TextView)trackInfoView.
						findViewById( R.id.description_text );
				if ((trackInfoDescription != null)
						&& (trackInfoDescription.length() > 0)) {
					if (label != null) {
						label.setVisibility( 
								View.VISIBLE );
					}
					if (view != null) {
						view.setVisibility( 
								View.VISIBLE );
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = 
								(ScrollView)trackInfoView.
								findViewById( R.id.scrollview );
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out,
							// restoring the offset saved across recreation.
							scrollView.post( 
									new Runnable() {
										@Override
										public void run() {
											scrollView.
											scrollTo(0, 
													trackInfoScrollY);
										}
									});
						}
					}
				} else {
					if (label != null) {
						label.setVisibility( 
								View.GONE );
					}
					if (view != null) {
						view.setVisibility( 
								View.GONE );
					}
					if (textView != null) {
						textView.setVisibility(
								View.GONE );
					}
				}
			}
		} else if (id == 3) {
			// Id 3: preparing the progress dialog starts the fetch. Live streams use
			// MetadataLoadTask unless their uri equals lastBadHtml, which shows an empty result at
			// once; assets go through AssetMetadataTask and other tracks through
			// RemoteMetadataTask.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						PlaylistLoadListener listener = 
								new PlaylistLoadListener(
										this, 
										item );
						MetadataLoadTask task = 
								new MetadataLoadTask(listener);
						infoLoadTask = task;
						task.execute( 
								item.uri );
					} else {
						showTrackInfo(
								item,
								DownloadResult.
								empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoLoadedHandler listener = 
							new TrackInfoLoadedHandler(
									this, 
									item );
					if (item.isAsset()) {
						// Local asset, read metadata from the asset file
						AssetMetadataTask task =
								new AssetMetadataTask(
										listener);
						infoLoadTask = task;
						try {
							String path = 
									item.uri;
							String folderName = 
									playlist != null ? playlist.
									folder : null;
							// The playlist folder, when set, prefixes the asset path: folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if ( (folderName != null) && !"".equals(folderName) ) {
								path = folderName + "/" + path;
							}
							task.execute( 
									getAssets().
									openFd(path) );
						} catch (IOException e) {
							// An asset that cannot be opened clears the pending load and posts
							// TrackInfoFallbackTask to the handler, so it runs after
							// onPrepareDialog returns.
							e.printStackTrace();
							infoLoadTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(
										new TrackInfoFallbackTask( this, 
												item) );
							}
						}
					} else {
						// Read metadata from the remote file
						RemoteMetadataTask task = 
								new RemoteMetadataTask(
										listener);
						infoLoadTask = task;
						task.execute( 
								item.uri );
					}
				}
			} else {
				// With no item to load, an error toast is posted through the handler.
				if (handler != null) {
					handler.post(
							new TrackInfoErrorToast( this ) );
				}
			}
		}
	}

	/** Connection to the audio service */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder service) {
			// The binder is cast to AudioBinder and its serviceReference yields the service
			// instance.
			audioService = 
					(AudioService) ((AudioBinder)service).
					serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() ==
					AudioService.PlaybackState.Paused && isPlaylistActive()) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if ((playlist != null) && 
					(audioService != null) ) {
				Playlist currentList = 
						audioService.getPlaylist();
				// A service with a non-empty queue keeps it; if that queue is the same playlist,
				// the activity adopts the service's instance so both share index and order. A
				// service with no queue or an empty one receives the activity's playlist.
				if ((currentList != null) &&
						(currentList.size() != 0)) {
					// Need to see if service is
					// using our play list.
					if (playlist.isSamePlaylist(currentList)) {
						// Keep current list
						playlist = currentList;
						audioService.startIndex = 
								0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = 
								(PlaylistAdapter)recyclerView.
								getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				} else {
					// Put our playlist into
					// service's queue
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
				}
				// A pending autoplay starts track 0 once both a playlist and the service are
				// available.
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Indicators are redrawn even without a playlist, reading the saved modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// serviceBinding stays true, so onStart will not bind again while onStop still calls
			// unbindService.
			serviceBound = false;
		}
	};

	/** Used to handle cache service connection */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheStore cacheStore;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(
				ComponentName className, IBinder service) {
			// Stores the cache service and asks it to load Audio314595_cache.dat through
			// loadAfterSave.
			audioCacheService = 
					(AudioCacheService) ((AudioBinder)service).
					serviceReference.get();
			cacheBound = true;
			audioCacheService.
			loadAfterSave(
					"Audio314595_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The flag and cacheStore are dropped on disconnect; audioCacheService itself is kept.
			cacheStore = null;
		}
	};

	/** Updates the current position display each second while playing */
	private Runnable progressUpdater = new Runnable(){
		
		@Override
		public final void run() {
			// Reposts itself every 1000 ms through the seek bar while the service reports playing,
			// so the chain ends when playback stops; updateSeekBar starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int time;
					time = audioService.getCurrentPosition();
					// -1 means no position is available; the time label then shows 0:00.
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTime(
								TimeFormat.format(time));
					} else {
						seekBar.setProgress(time);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.
						postDelayed(
								progressUpdater, 
								1000);
					}
				}
			}
		}
	};

	/**
	 * False whenever the service is unbound, there is no playlist, or the service plays a
	 * different playlist; the service receiver and most control updates are gated on it.
	 */
	private boolean isPlaylistActive() {
		// Checks if loaded playlist is that of active service
		return (audioService != null) && (playlist != null) && 
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * serviceBound follows the connection callbacks; serviceBinding is set when bindService is
	 * called and cleared only in onStop, which uses it to decide whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/** Shows the pause button while playing, the play button otherwise */
	private void updatePlayPauseButtons( boolean playing ) {
		// Pause shows only when playing and the service's queue is this playlist; for example, a
		// service playing another activity's list shows Play here.
		boolean show = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/** Updates the seek bar, time displays and play/pause buttons */
	private void updateSeekBar() {

		// Looked up on every call because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) &&
					isPlaylistActive()) {
				seekBar.setEnabled( true );
				// Duration and position are read only after the service is prepared; before that
				// the bar stays at 0 but is already enabled.
				if (audioService.isPrepared()) {
					int position;
					seekBar.setMax(audioService.getDuration());
					// A null titleView, as after onStop or playTrack, triggers a title refresh
					// from the service, and setTitle caches the view again.
					if (titleView == null) {
						setTitle(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(
								TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					position = audioService.getDuration();
					if (position != -1) {
						setTotalTime( 
								TimeFormat.
								format(position) );
					} else {
						setTotalTime("0:00");
					}
					// While playing, progressUpdater is scheduled one second out.
					if (audioService.isPlaying()) {
						// Playing, set to update display
						seekBar.
						postDelayed(
								progressUpdater, 
								1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each call. Only user drags seek, and only when this
				// playlist is the service's queue, while the time label follows the drag in any
				// case.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.
						OnSeekBarChangeListener() {

							@Override
							public final void onProgressChanged(
									SeekBar seekBar, int progress, 
									boolean fromUser) {
								if (fromUser && (audioService != null)) {
									if (isPlaylistActive()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(
											TimeFormat.format(progress));
								}
							}

							@Override
							public final void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(
									SeekBar seekBar) {
							}
						});
				updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				// Disabled when the service is unbound or plays another playlist, so the bar
				// cannot be dragged then.
				seekBar.setEnabled( false );
			}
		}
	}

	/** Sets the track title text shown in the player controls */
	private void setTitle(String newTitle) {
		// statusText is recorded before the view lookup, so the title survives in instance state
		// even before the controls exist.
		statusText = newTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(newTitle);
		}
	}

	/** Updates current play time indicator */
	private void setCurrentTime(String newTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(newTime);
		}
	}

	/** Updates total play time indicator */
	private void setTotalTime(String newTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(newTime);
		}
	}

	/** Colors the player controls; -1 takes the color from the toolbar theme */
	private void applyTheme(int color) {
		// -1 takes the primary text color of the toolbar theme; if that theme attribute resolves
		// to 0, activeColor keeps its previous value.
		if (color == -1) {
			int themeResId = 
					ThemeUtils.
					getAttrResourceId(
							this, 
							R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor =
						ThemeUtils.getPrimaryTextColor(
								ThemeUtils.getThemedContext(
										this,
										themeResId));
			}
		} else {
			activeColor = color;
		}
		// inactiveColor defaults to activeColor and is replaced by the theme's secondary text
		// color, which is called with activeColor as its second argument.
		inactiveColor = activeColor;

		// Shuffle and repeat buttons
		int themeResId = 
				ThemeUtils.getAttrResourceId(this, 
						R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = 
					ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), 
							activeColor);
		}

		// Playback buttons and the title and time texts get activeColor; shuffle and repeat get
		// inactiveColor here until their indicator methods tint them for the current mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(
					activeColor, 
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(
					activeColor, 
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(
					activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(
					activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(
					activeColor, 
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(
					activeColor, 
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(
					inactiveColor, 
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(
					inactiveColor, 
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(
					activeColor);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the base teardown the metadata task is cancelled and the service and pending item
		// references are dropped.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/** Saves activity state when it is being stopped */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		View view;
		// Written only when a load is pending; onCreate treats its presence as a request to resume
		// that load.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		// Scroll is captured only while the dialog shows; otherwise the key is absent and
		// onCreate's getInt falls back to 0.
		if (showingTrackInfo &&
				(trackInfoView != null)) {
			view = trackInfoView.
					findViewById( R.id.scrollview );
			if (view != null) {
				trackInfoScrollY = 
						view.getScrollY();
				outState.putInt("TrackInfoScrollY", 
						trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear",
				trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressPending);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		outState.putString("StatusText",
				statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {}
	
	/** Start of user visibility */
	@Override
	protected void onStart() {
		super.onStart();
		// Query user preferences
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding) {
			// Binds once per start: the START intent carries player type 0, BIND_AUTO_CREATE
			// creates the service if needed, and serviceBinding blocks a second bind until onStop.
			serviceBinding = true;
			Intent intent = 
					new Intent( 
							"habib.syech.syekher.offline.majelis.ulama.audio.action.START",
							null,
							this,
							AudioService.class );
			intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE", 
					0 );
			bindService(
					intent, 
					playerConnection, 
					Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers
		if (audioServiceReceiver == null) {
			// Each receiver is registered only if its field is null; onStop unregisters and nulls
			// all three, keeping registrations paired.
			IntentFilter filter = 
					new IntentFilter( "habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED" );
			filter.addAction(
					"habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction( "habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED" );
			filter.addAction( "habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED" );
			filter.addAction( "habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR" );
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(
						audioServiceReceiver, 
						filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = 
					new IntentFilter( "habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET" );
			filter.addAction(
					"habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR");
			filter.addCategory( 
					Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(
						setRingtoneReceiver, 
						filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = 
					new IntentFilter( "habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.broadcast.ERROR");
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.registerReceiver(
						playlistManagerReceiver, 
						filter);
			}
		}

		// With no service yet, the bar is disabled until onServiceConnected calls this again.
		updateSeekBar();
	}

	/** Manages menu creation */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( 
				R.menu.audio_list_options_menu,
				menu );
		// When enabled, the share item is pinned to the action bar with its icon; otherwise it is
		// removed.
		if (showShareMenu) {
			MenuItem shareItem =
					menu.findItem(
							R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove share menu item
			menu.removeItem( R.id.share );
		}
		// Keeping refreshItem lets startRefreshAnimation expand its action view, and a start
		// requested before the menu existed runs now. Without a refresh action the item is removed
		// and the reference cleared.
		if (needRefreshAction) {
			refreshItem = menu.findItem(
					R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/** Checks the current shuffle and repeat modes in the options menu */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem groupItem;
		MenuItem item;
		groupItem = menu.findItem(R.id.shuffle_mode);
		if (groupItem != null) {
			subMenu = groupItem.getSubMenu();
			if (subMenu != null) {
				// Checks the shuffle entry for the saved mode: SEQUENTIAL checks Off, any other
				// mode checks On.
				groupItem = subMenu.findItem(
								(getShuffleMode() ==
								Playlist.ShuffleMode.SEQUENTIAL) ?
								R.id.shuffle_mode_off :
								R.id.shuffle_mode_on);
				if (groupItem != null) {
					groupItem.setChecked( true );
				}
			}
		}
		groupItem = menu.findItem(R.id.repeat_mode);
		if (groupItem != null) {
			subMenu = groupItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF, ONE_TRACK and ALL_TRACKS map to their entries; any other value checks Off.
				item = subMenu.findItem(
								(repeatMode ==
								Playlist.RepeatMode.OFF) ?
								R.id.repeat_mode_off :
								(repeatMode ==
								Playlist.RepeatMode.ONE_TRACK) ?
								R.id.repeat_mode_single :
								(repeatMode ==
								Playlist.RepeatMode.ALL_TRACKS) ?
										R.id.repeat_mode_all :
										R.id.repeat_mode_off);
				if (item != null) {
					item.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/** Handle item selection from options menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Refresh stores the list position first, then re-expands the playlist, which starts the
		// spinner.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, 
					Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
						null);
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

		// The shuffle entries leave handled false, so the base class also receives them after the
		// mode changes.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = 
						new Intent( audioService.getStopAction(),
								null,
								this,
								audioService.getClass() );
				startService( intent );
			}
			handled = true;
			break;

		case R.id.share:
			// Share text: with a prepared service, "listening to" its now-playing title (skipped
			// when it is the no_track text) plus the uri of URL items; otherwise the playlist's
			// current item; if still empty, "listening to" the app name.
			String listeningTo = "";
			if ((audioService != null) && 
					audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) &&
						!title.equals( getString(R.string.no_track) )) {
					listeningTo = 
							getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.isUrl()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += currentItem.uri;
				}
			} else if ((playlist != null) &&
					(playlist.getCurrentIndex() != -1)) {
				listeningTo = getNowPlayingText(
						playlist.getCurrentItem());
			}
			if (listeningTo.length() == 0) {
				listeningTo = 
						getString(R.string.listening_to, 
								ActivityIdResolver.getAppName(this, activityId));
			}
			Intent intent = 
					new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);
			handled = true;
			break;

		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Saves the list position when leaving the activity */
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are stored on every pause.
		savePosition();
		configRetained = false;
	}

	/** End of activity visibility */
	@Override
	protected void onStop() {
		super.onStop();

		// Ensure playlist is saved
		if (playlistExpandable && !Audio314595_PlaylistManager.isSaving(this)) {
			// Saving is skipped while the manager is already saving.
			savePlaylist();
		}
		// Its loops check isCancelled between tracks, so a cancelled sync stops early.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from service
		if (serviceBinding) {
			// Unbinds whenever a bind was requested, even if the connection never completed; both
			// flags reset so the next onStart binds again.
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The next onServiceConnected blinks it again for a paused player.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Unregister receivers
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			this.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Widget cleanup and animation removal
		titleView = null;
		// The title view and seek bar are dropped; setTitle and updateSeekBar look them up again
		// after restart.
		seekBar = null;
		stopRefreshAnimation();
	}

	/** Handles clicks on the player controls */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's playlist to the service first, replacing whatever queue it
			// had; the index sent is the playlist's current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = 
							new Intent( audioService.getPlayAction(),
									null,
									this,
									audioService.getClass());
					intent.
					putExtra(
							"habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX",
							(playlist != null) ?
									playlist.getCurrentIndex() : 0);
					intent.
					putExtra(
							"habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE",
							0 );
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = 
							new Intent( audioService.getPauseAction(),
									null,
									this,
									audioService.getClass() );
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = 
							new Intent( audioService.getStopAction(),
									null,
									this,
									audioService.getClass() );
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go to the service only when it plays this playlist; otherwise they
				// only move the local current index and redraw the list, with no playback.
				if (isPlaylistActive()) {
					Intent intent = 
							new Intent( audioService.getPreviousAction(),
									null,
									this,
									audioService.getClass() );
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					Intent intent = 
							new Intent( audioService.getNextAction(),
									null,
									this,
									audioService.getClass() );
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = 
							recyclerView.
							getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts
				// the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting
				// each new mode.
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, 
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}
	}

	/** Plays the track clicked in the list */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/** Starts playing the track at the given position */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set on the playlist, but the track is taken from the adapter at the
			// same position; nothing starts when the adapter has no item there or the service is
			// unbound.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = 
				(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem track;
		track = (adapter != null) ? 
				adapter.getItem(position) :
					null;
				if ((track != null) &&
						(audioService != null)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResumePlayback(
							false);
					Intent intent = 
							new Intent( audioService.getPlayAction(),
									null,
									this,
									audioService.getClass() );
					intent.putExtra(
							"habib.syech.syekher.offline.majelis.ulama.extra.TRACK_INDEX",
							position);
					startService( intent );

					// Forces the title to be refreshed from the service
					titleView = null;
					// If the connection is down, the same play intent is used to bind again;
					// otherwise the seek bar is refreshed right away.
					if (!serviceBound) {
						serviceBinding = true;
						bindService(
								intent, 
								playerConnection, 
								Context.BIND_AUTO_CREATE);
					} else {
						updateSeekBar();
					}
				}
	}

	/** Builds the context menu of a track in the list */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item = null;
		// Group ids encode the action and item ids carry the track position: 6 info, 1 ringtone, 2
		// notification, 3 alarm, 4 share. onContextItemSelected switches on the group and reads
		// the position back with getItemId.
		if ( (playlist != null) && playlist.isValidIndex( position ) ) {
			item = playlist.getItem( position );
			if (item != null) {
				menu.setHeaderTitle( item.title );
				menu.add(
						6,
						position, 
						0, 
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry is offered only where hasPhoneService returns true. setAsMedia applies
			// the same check again.
			if (showRingtoneOption && 
					hasPhoneService()) {
				menu.add(
						1, 
						position, 
						0, 
						R.string.audio_context_menu_ringtone );
			}
			if (showNotificationOption) {
				menu.add(
						2, 
						position, 
						0, 
						R.string.audio_context_menu_notification_sound );
			}
			if (showAlarmOption) {
				menu.add(
						3, 
						position, 
						0, 
						R.string.audio_context_menu_alarm_sound );
			}
			if (showShareOption) {
				menu.add(
						4, 
						position, 
						0, 
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean success = true;
		int activeIndex = -1;
		// Items with id -1 go straight to the base class.
		if ( item.getItemId() == -1 ) {
			success = super.onContextItemSelected(item);
		} else {
			switch ( item.getGroupId() ) {
			default:
				success = super.onContextItemSelected(item);
				break;

			case 1:	// Ringtone
			{
				if (showRingtoneOption) {
					activeIndex = item.getItemId();
					// When settings can be written the storage check runs next; otherwise
					// write-settings is requested first and onActivityResult resumes with
					// requestStorageAccess.
					if (canWriteSettings()) {
						requestStorageAccess(
								1, activeIndex);
					} else {
						requestWriteSettings(
								1, activeIndex);
					}
				}
			}
			break;

			case 2:	// Notification sound
			{
				if (showNotificationOption) {
					activeIndex = item.getItemId();
					if (canWriteSettings()) {
						requestStorageAccess(
								2, activeIndex);
					} else {
						requestWriteSettings(
								2, activeIndex);
					}
				}
			}
			break;

			case 3:	// Alarm
			{
				if (showAlarmOption) {
					activeIndex = item.getItemId();
					if (canWriteSettings()) {
						requestStorageAccess(
								3, activeIndex);
					} else {
						requestWriteSettings(
								3, activeIndex);
					}
				}
			}
			break;

			case 4:	// Share
			{
				if (showShareOption) {
					Intent intent = null;
					if (playlist != null) {
						// The share text for one track comes from getNowPlayingText; a missing
						// item or playlist only shows a toast.
						AudioItem audioItem = 
								playlist.
								getItem(item.getItemId());
						if (audioItem != null) {
							String text = 
									getNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, 
										ActivityIdResolver.getAppName(this, activityId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
			break;

			case 6:	// Track info
			{
				if (playlist != null) {
					int position = item.getItemId();
					AudioItem audioItem = 
							playlist.getItem(position);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// trackInfoItem must be set before showDialog(3), since onPrepareDialog
						// for id 3 reads it to start the load.
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
			}
			break;

			case 11:
			{
				if (playlist != null) {
					int index = item.getItemId();
					AudioItem track =
							playlist.getItem(index);
					// Groups 11 and 12 download cacheable non-stream tracks, 11 with autoplay;
					// without a bound cache service the request goes out as a DOWNLOAD intent
					// carrying the uri and the AUTOPLAY flag.
					if ((track != null) && 
							track.isCacheable() && 
							!track.source.isLiveStream()) {
						// Download this file and play when ready
						if (audioCacheService != null) {
							audioCacheService.download(
									track.uri, false, true);
						} else {
							Intent intent = 
									new Intent( "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class );
							intent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", 
									track.uri);
							intent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", 
									true);
							startService( intent );
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			}

			break;

			case 12:
			{
				if (playlist != null) {
					int index = item.getItemId();
					AudioItem track =
							playlist.getItem(index);
					if ((track != null) && 
							track.isCacheable() && 
							!track.source.isLiveStream()) {
						// Download this file
						if (audioCacheService != null) {
							audioCacheService.download(
									track.uri, 
									false, 
									false);
						} else {
							Intent intent = 
									new Intent( "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DOWNLOAD", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class );
							intent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", 
									track.uri );
							intent.putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.AUTOPLAY", 
									false);
							startService( intent );
						}
					}
				}
			}

			break;

			case 13:
			{
				// Cancel any active download for selected track
				int position =
						item.getItemId();
				AudioItem track;
				if ( (playlist != null) &&
						(audioCacheService != null) ) {
					track = 
							playlist.getItem( position );
					if (track != null) {
						audioCacheService.
						cancelDownload(
								track.uri );
					}
				}
			}
			break;

			case 14:
			{
				int position = 
						item.getItemId();
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 15:
			{
				int position = 
						item.getItemId();
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;

			case 16:
			{
				// Pause the selected track if it is the current one
				int position = 
						item.getItemId();
				boolean playThis = false;
				if ( (audioService != null) &&
						(playlist != null) ) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrent(position)) {
						playThis = true;
					}
				}
				if (playThis) {
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
					Intent intent = 
							new Intent( audioService.getPauseAction(), 
									null,
									this,
									audioService.getClass() );
					startService( intent );
				}
			}
			break;

			case 17:
			{
				// Stop the selected track if it is the current one
				int position = 
						item.getItemId();
				boolean playThis = false;
				if ( (audioService != null) &&
						(playlist != null) ) {
					if (playlist.
							isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrent(position)) {
						playThis = true;
					}
				}
				if (playThis) {
					audioService.startIndex = 0;
					audioService.setResumePlayback(false);
					Intent intent = 
							new Intent( audioService.getStopAction(), 
									null,
									this,
									audioService.getClass() );
					startService( intent );
				}
			}
			break;

			case 18:
			{
				int position;
				boolean isInService;
				boolean confirmRefresh = false;
				if ( (audioService != null) &&
						(playlist != null) ) {
					// Group 18: for the service's current track, seek to 0 and reset its cache
					// priority to 0; for other tracks only the priority is reset. The list redraws
					// only if something changed.
					position = item.getItemId();
					isInService = 
							playlist.isSamePlaylist(audioService.getPlaylist()) && 
							playlist.isCurrent(position);
					if (isInService) {
						audioService.startIndex = 0;
						audioService.setResumePlayback(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.
							setItemPriority(
									playlist.getUri(position), 
									0);
						}
						confirmRefresh = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.
							setItemPriority(
									playlist.getUri(position), 
									0);
							confirmRefresh = true;
						}
					}
					if (confirmRefresh) {
						RecyclerView.Adapter adapter = 
								recyclerView.
								getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			case 19:	// Delete
			{
				// Group 19 deletes the cached copy through the bound service, or through a DELETE
				// intent when unbound.
				if (playlist != null) {
					int position = 
							item.getItemId();
					AudioItem track = 
							playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.
							deleteItem(
									track.uri);
						} else {
							Intent intent = 
									new Intent( "habib.syech.syekher.offline.majelis.ulama.AudioCache.action.DELETE", 
											null, 
											getApplicationContext(), 
											AudioCacheService.class);
							intent.
							putExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.FROM_URI", 
									track.uri);
							startService( intent );
						}
					}
				}
			}
			break;

			}
		}
		return success;
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, 
			String permissions[], 
			int[] grantResults) {
		// Codes 1 to 3 come from requestStorageAccess and pick the ringtone type; the track comes
		// from pendingTrackIndex, not from the callback.
		switch (requestCode) {
		case 1:	// Ringtone
			// An empty result array, as for an interrupted request, counts as denied.
			if (	grantResults.length > 0
					&& 
					grantResults[0] == 
					PackageManager.PERMISSION_GRANTED ) {
				setAsMedia(pendingTrackIndex, 
						RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:	// Notification sound
			if (	grantResults.length > 0
					&& 
					grantResults[0] == 
					PackageManager.PERMISSION_GRANTED ) {
				setAsMedia(pendingTrackIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:	// Alarm
			if (	grantResults.length > 0
					&& 
					grantResults[0] == 
					PackageManager.PERMISSION_GRANTED ) {
				setAsMedia(pendingTrackIndex, 
						RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(
					requestCode, 
					permissions, 
					grantResults);
			break;
		}

		// Cleared after every result, including codes passed to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/** Saved repeat mode, falling back to the playlist or service */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored name defaults to OFF, so mode is null only when getSharedPreferences returns
		// null; only then do playlist, service or OFF apply. A stored name outside the enum makes
		// valueOf throw.
		SharedPreferences preferences = 
				getSharedPreferences( 
						"habib.syech.syekher.offline.majelis.ulama.AudioActivity", 
						MODE_PRIVATE );
		Playlist.RepeatMode mode = null;
		if (preferences != null) {
			String name = 
					preferences.
					getString( "REPEAT_MODE", 
							Playlist.RepeatMode.OFF.
							name() );
			mode = Playlist.RepeatMode.valueOf(name);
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

	/** Changes and saves the repeat mode */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode goes to the service, the playlist, the indicator and preferences in that order;
		// commit writes synchronously before the toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = 
				getSharedPreferences( 
						"habib.syech.syekher.offline.majelis.ulama.AudioActivity", 
						MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
						"REPEAT_MODE", 
						mode.name() );
				editor.commit();
			}
		}
		if ( (message != null) && (message.length() > 0) ) {
			showToast(message);
		}
	}

	/** Updates view to represent repeat mode of player */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = 
				(ImageView) findViewById( R.id.indicator_repeat );
		if (imageView != null) {
			// ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS tint with
			// activeColor, OFF and any other mode with inactiveColor.
			switch (mode) {
			default:
				imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case OFF:
				imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			}
		}
	}

	/** Saved shuffle mode, falling back to the playlist or service */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same scheme as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
		SharedPreferences preferences = 
				getSharedPreferences( 
						"habib.syech.syekher.offline.majelis.ulama.AudioActivity", 
						MODE_PRIVATE );
		Playlist.ShuffleMode mode = null;
		if (preferences != null) {
			String name = 
					preferences.
					getString( "PLAYLIST_MODE", 
							Playlist.ShuffleMode.SEQUENTIAL.
							name() );
			mode = Playlist.ShuffleMode.valueOf(name);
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

	/** Change and save playlist shuffle state */
	private void setShuffleMode(
			Playlist.ShuffleMode mode, 
			String message) {
		Playlist updateQueue = null;
		// SHUFFLE reorders the activity's playlist. The service's queue is shuffled separately
		// unless hasSameOrder reports it already matches the playlist, and is shuffled when there
		// is no playlist. SEQUENTIAL only sets the mode; nothing is reordered here.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			updateQueue = audioService.getPlaylist();
		}
		if (updateQueue != null) {
			updateQueue.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!updateQueue.hasSameOrder(playlist)) {
						updateQueue.shuffle();
					}
				} else {
					updateQueue.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = 
				getSharedPreferences( 
						"habib.syech.syekher.offline.majelis.ulama.AudioActivity", 
						MODE_PRIVATE );
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString( 
						"PLAYLIST_MODE", 
						mode.name() );
				editor.commit();
			}
		}

		// Display feedback to user
		if ( (message != null) && (message.length() > 0) ) {
			showToast(message);
		}
	}

	/** Updates view representing shuffle mode of player */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = 
				(ImageButton)findViewById( R.id.indicator_shuffle );
		if (imageButton != null) {
			// SHUFFLE only retints the current drawable; the other modes set the shuffle icon with
			// inactiveColor.
			switch (mode) {
			default:
				imageButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SEQUENTIAL:
				imageButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** Reloads or re-expands an expandable playlist when returning */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists: EXPANDED status re-runs expansion, SAVED reloads with a
		// one-day max age, and other statuses leave the list as it is.
		if (playlistExpandable) {
			AdLoader.load();
			PlaylistStatus status = 
					Audio314595_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad( (1000L * 60 * 60 * 24) );
			}
		}
	}

	/** Shows a message in a reused toast */
	private void showToast(String label) {
		if ( (label != null) &&
				(label.length() > 0) ) {
			// One Toast is reused, so quick successive messages replace its text instead of
			// queueing new toasts; null or empty labels show nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", 
						Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(label);
				toast.show();
			}
		}
	}

	/** Builds the "listening to" text for a track */
	private String getNowPlayingText(AudioItem item) {
		// Builds the title plus details in parentheses, comma-separated in artist, album, year
		// order, and appends the uri for URL items; for example, title "T", artist "A", album "B"
		// gives "T (A, B)". Without a title the uri alone is used. The result is wrapped in
		// listening_to.
		String text;
		if (item != null) {
			text = item.title;
			if ( (text != null) && (text.length() > 0) ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					text = details + ")";
				}
				if (item.isUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if ( (uri != null) && (uri.length() > 0) ) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/** Requests storage permission, then sets the track as ringtone, notification or alarm */
	private void requestStorageAccess(int requestCode, int trackIndex) {
		// The request is stored first because the rationale dialog and onRequestPermissionsResult
		// read the pending fields, not these parameters.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Without the storage grant, a rationale dialog comes first when the system suggests one;
		// otherwise the permission is requested directly with requestCode.
		if (ContextCompat.
				checkSelfPermission(this, 
						Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, 
									int which) {
								// Any button other than OK clears the pending request; OK asks for
								// the permission again with the stored code.
								switch (which) {
								default:
								case DialogInterface.BUTTON_NEUTRAL:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									// Send request again
									ActivityCompat.requestPermissions(
											Audio314595.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Proceed with pending request
			switch (requestCode) {
			// Already granted: the matching type is applied at once and the request is cleared
			// below.
			case 1:	// Ringtone
			{
				setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

			case 2:	// Notification sound
			{
				setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

			case 3:	// Alarm
			{
				setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Continues a pending request after returning from the write-settings screen */
	@Override
	protected void onActivityResult(int requestCode, int result, Intent intent) {
		// 50 is the request code requestWriteSettings uses; the result code is ignored and
		// canWrite is checked again. The request resumes only when both pending values are set.
		if (requestCode == 50) {
			if ( canWriteSettings() ) {
				if ( (pendingRequestCode != -1) &&
						(pendingTrackIndex != -1) ) {
					requestStorageAccess(
							pendingRequestCode, 
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, result, intent);
	}

	/**
	 * Sets the given type of ringtone to selected track and alerts
	 * user.
	 */
	private void setAsMedia(int activeIndex, int type) {
		// The checks run in this order: mounted external storage, a playlist, a valid index, not a
		// live stream, and for ringtones hasPhoneService true. Only then does SetRingtoneService get
		// the item, the folder and the type.
		if ( Environment.MEDIA_MOUNTED.
				equals(
						Environment.
						getExternalStorageState() ) ) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(activeIndex)) {
					item = playlist.getItem(activeIndex);
				}
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										getRingtoneTypeName(type)), 
										Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						// Ringtones need a device with telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist folder and the type travel as extras to
						// SetRingtoneService.
						Intent intent = 
								new Intent( this, SetRingtoneService.class );
						intent.putExtra(
								"habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra(
								"habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", 
								playlist.folder);
						intent.putExtra(
								"habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", type);
						startService( intent );
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG ).show();
			}
		} else {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getRingtoneTypeName(type)), 
							Toast.LENGTH_LONG).show();
		}
	}

	/** Display name of a ringtone type */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RingtoneManager types have names; setAsMedia is called with those
			// alone, and any other value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do for success
			} else if ("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported
			}
        }
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int topColor) {
		// -1 leaves the controls' background alone; topColor is passed on, so a topColor of -1
		// takes the colors from the toolbar theme again.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = 
					(LinearLayout)findViewById(
							R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor( toolbarColor );
			}
		}
		applyTheme(topColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio314595_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/** Name of the analytics event for this activity type */
	private static String getEventName() {
		// Lowercases the literal, giving "audio_event".
		return "Audio".
				toLowerCase() +
				"_event";
	}

	/** Whether the cached file of a track exists */
	private boolean isCachedFileAvailable(String uri) {
		// Short-circuits so getPath is asked only about a non-empty uri while the cache service is
		// set.
		return (audioCacheService != null) &&
				(uri != null) &&
				(uri.length() > 0) &&
				new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Brings the cache status of the playlist tracks in line with the player */
	final class CacheSyncTask 
	extends AsyncTask {
		/**
		 * The task reaches the activity through this field rather than the enclosing instance.
		 */
		Audio314595 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread: each playlist track's cache entry is reconciled with
			// storage, the network and, when bound, the player; the result tells onPostExecute
			// whether anything changed.
			boolean result;
			if ( (activity.playlist != null) &&
					(activity.audioCacheService != null) ) {
				// Storage and network availability are sampled once per run, not per track.
				boolean mediaMounted = 
						NetworkChecker.isMediaMounted();
				boolean downloadAllowed = 
						NetworkChecker.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean isActivePlaylist = 
							activity.playlist.isSamePlaylist(
									activity.audioService.getPlaylist() );
					// match is acted on only together with isActivePlaylist, so for a playlist the
					// service is not playing no track is treated as current.
					AudioItem queuedTrack = isActivePlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					result = false;
					for (int i = 0; 
							(i < trackCount) && 
							!isCancelled(); 
							++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							boolean match = item.matches(queuedTrack);
							// A track marked downloaded whose file is missing, or any downloaded
							// track while storage is unmounted, is marked not downloaded.
							if (activity.audioCacheService.contains(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.downloaded &&
										!(mediaMounted && activity.isCachedFileAvailable(trackUri))) {
									activity.audioCacheService.setDownloaded(trackUri, false);
									result = true;
								}
								CacheItem.Status status = cacheItem.status;
								// QUEUED cacheable non-stream tracks resume downloading when the
								// network is up; PLAYING or STREAMING tracks that are no longer
								// the current track become STOPPED.
								if (downloadAllowed &&
										(status == CacheItem.Status.QUEUED)) {
									if (item.isCacheable() && !item.source.isLiveStream()) {
										// Complete download
										activity.audioCacheService.download(
												item.uri, false, false);
									}
								} else if (((status == CacheItem.Status.PLAYING) ||
										(status == CacheItem.Status.STREAMING)) &&
										(!isActivePlaylist || !match)) {
									// Track is no longer playing
									activity.audioCacheService.
									setStatus(
											trackUri, 
											CacheItem.Status.STOPPED);
									result = true;
								}
							}
							// The current track's cache status mirrors the player: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (isActivePlaylist && match) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.
										setStatus(
												trackUri, 
												CacheItem.Status.STREAMING);
										result = true;
									} else {
										activity.audioCacheService.
										setStatus(
												trackUri, 
												CacheItem.Status.PLAYING);
										result = true;
									}
								} else if (
										activity.audioService.isPaused()) {
									activity.audioCacheService.
									setStatus(
											trackUri, 
											CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the player only the downloaded state is checked
					int trackCount = activity.playlist.size();
					// Without a bound player, only the downloaded flag is reconciled.
					result = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String trackUri = item.uri;
							if (activity.audioCacheService.contains(trackUri) &&
									activity.audioCacheService.getItem(trackUri).downloaded &&
									!(mediaMounted && activity.isCachedFileAvailable(trackUri))) {
								activity.audioCacheService.setDownloaded(trackUri, false);
								result = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = 
							activity.audioCacheService;
				}
				result = false;
			}
			// true means at least one cache entry changed.
			return (result ? Boolean.TRUE : Boolean.FALSE);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The list redraws only for a change, when not cancelled and while the recycler
			// exists.
			Boolean changed = (Boolean)result;
			if (!isCancelled() &&
					changed && 
					activity.recyclerView != null) {
				RecyclerView.Adapter adapter = 
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/** Shows the loaded track information dialog */
	void showTrackInfo(
			final AudioItem item, 
			final DownloadResult result) {
		// Pending-load markers are cleared at once; the dialog work is posted to the handler
		// created on the main thread, so callers on other threads can use this method.
		infoLoadTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post( 
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							// A result identical to DownloadResult.empty() counts as no metadata,
							// as on the lastBadHtml path in onPrepareDialog.
							if ( (result != null) && 
									(result != DownloadResult.empty()) ) {
								String newLine = 
										System.getProperty( "line.separator" );
								// A song title goes two line separators below the item title, e.g.
								// "Item" + separator + separator + "Song".
								if ( result.getSongTitle().length() > 0) {
									trackInfoTitle = 
											item.title + newLine +
											newLine +
											result.getSongTitle();
								} else {
									trackInfoTitle = item.title;
								}
								String description;
								// A nonzero status reads as online. Listener counts and
								// bitrate follow on separate lines.
								trackInfoShoutcast =
										(result.status != 0) ?
												getString( 
														R.string.
														metadata_status_online ) :
															getString( 
																	R.string. 
																	metadata_status_offline );
								// Current and unique listeners share one line; peak, max and
								// bitrate get their own, all appended under the status text.
								description =
										getString( 
												R.string.
												metadata_current_listeners, 
												result.
												currentListeners, 
												result.
												uniqueListeners );
								description += newLine +
										getString( 
												R.string.
												metadata_peak_listeners, 
												result.
												peakListeners );
								description += newLine +
										getString( 
												R.string.
												metadata_max_listeners, 
												result.
												maxListeners );
								String bitrate = getString( 
										R.string.
										metadata_bitrate, 
										result.
										bitrate );
								description += newLine + bitrate;
								trackInfoShoutcast += newLine + 
										description;
							} else {
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							// Artist, album and year are blanked so the dialog hides those rows;
							// the description comes from the item.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription =
									item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							// The fields are filled before showDialog(2), because onPrepareDialog
							// reads them.
							showDialog(2);
							isNewHtml(item.uri);
						}
					});
		}
	}

	private boolean isNewHtml(String uri) {
		// False for a null uri or the one stored in lastBadHtml.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/** Asks the playlist manager to save the playlist */
	private void savePlaylist() {
		Intent intent = 
				new Intent(
						"habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.action.SAVE",
						null,
						this,
						Audio314595_PlaylistManager.class );
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Audio314595_playlist.json" );
		// The playlist reaches the manager through its static slot, not the intent, so it is set
		// before startService.
		Audio314595_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = 
				new Intent(
						"habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.action.LOAD",
						null,
						this,
						Audio314595_PlaylistManager.class );
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Audio314595_playlist.json" );
		// The manager receives the file name and a max age in milliseconds; onCreate passes 0 or
		// one day, onRestart one day.
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis );
		startService( intent );
	}

	private void expandPlaylist() {
		Intent intent = 
				new Intent(
						"habib.syech.syekher.offline.majelis.ulama.Audio314595.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Audio314595_PlaylistManager.class );
		// A playlist built from the expander without the resource arrays seeds the manager's slot
		// with the id, modes and activity class; the array resource ids travel as extras for the
		// manager to expand.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio314595/playlist_786943_547916_314595";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio314595_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio314595_track_files);
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio314595_track_titles);
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio314595_track_descriptions);
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio314595_track_types);
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.FILENAME",
				"Audio314595_playlist.json" );
		intent.putExtra( "habib.syech.syekher.offline.majelis.ulama.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true );
		startService(intent);
		// The spinner starts right away; the EXPANDED broadcast or an ERROR_EXPANDING status stops
		// it.
		startRefreshAnimation();
	}

	/** Asks the user to allow modifying system settings */
	private void requestWriteSettings(final int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString( R.string.
						write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, 
							int which) {
						// Any button other than OK clears the pending request; OK opens the system
						// write-settings screen for this package, answered in onActivityResult
						// with code 50.
						switch (which) {
						default:
						case DialogInterface.BUTTON_NEUTRAL:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = 
									new Intent(
											android.provider.Settings.
											ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(
									Uri.parse( 
											"package:habib.syech.syekher.offline.majelis.ulama" ) );
							startActivityForResult(
									intent, 
									50);
						break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						break;

						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/** Simple Yes or No dialog */
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/** Saves the list scroll position and the player state */
	private void savePosition() {
		if (layoutManager != null) {
			int position;
			// -1 means no row is fully visible, and position 0 is saved then.
			int firstVisibleItem = 
					layoutManager.
					findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem != -1) {
				position = firstVisibleItem;
			} else {
				position = 0;
			}
			SharedPreferences persistentState = 
					getPreferences( Context.MODE_PRIVATE );
			if (persistentState != null) {
				SharedPreferences.Editor editor = 
						persistentState.edit();
				if (editor != null) {
					editor.putInt("listIndex", 
							position);
					if (playlist != null) {
						// Player state and current track are stored by name and index; playerState
						// must not be null here.
						editor.putString(
								"playerState",
								playlist.playerState.name());
						editor.putInt(
								"currentTrack", 
								playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/** Restores the saved list scroll position */
	private void restorePosition() {
		SharedPreferences persistentState = 
				getPreferences(Context.MODE_PRIVATE);
		int position;
		if (persistentState != null) {
			// Only the list position is read back, defaulting to 0.
			position = persistentState.
					getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.
				scrollToPosition(position);
			}
		}
	}

	/** Shows the current playlist in the list */
	private void refreshAdapter() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as context and both listeners; later
			// calls swap in the current playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(
								this,
								this,
								this,
								playlist,
								R.layout.audio_list_row_audio314595) );
			} else {
				PlaylistAdapter adapter = 
						(PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Every refresh scrolls back to the saved list position.
			restorePosition();
			if (autoPlayPending &&
					(playlist != null) &&
					(audioService != null) ) {
				Playlist currentList = 
						audioService.getPlaylist();
				boolean matching = 
						playlist.isSamePlaylist(currentList);
				// A pending autoplay starts track 0 only if the service is stopped, or paused on a
				// different playlist; it is cleared either way.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matching)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Tells if the app may modify system settings */
	private boolean canWriteSettings() {
		boolean result = true;
		int sdkVersion = Build.VERSION.SDK_INT;
		// Before API 23 (M) there is no runtime write-settings grant, so true is returned.
		if (sdkVersion >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/** Whether the device has telephony (or its type is unknown) */
	private boolean hasPhoneService() {
		TelephonyManager manager = 
				((TelephonyManager)getSystemService(
						Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
		// false.
		return ( (manager == null) ||
				(manager.getPhoneType() != 
				TelephonyManager.PHONE_TYPE_NONE) );
	}

	/** Starts the refresh animation, or marks it pending until the menu exists */
	private void startRefreshAnimation() {
		// Before the menu item exists the start is remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/** Stops the refresh animation */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/** Updates the player controls from audio service broadcasts */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				// Broadcasts for another playlist are ignored
				return;
			}
			if ("habib.syech.syekher.offline.majelis.ulama.broadcast.STATE_CHANGED".equals(action)) {
				// A STATE extra that is missing or outside PlaybackState makes valueOf throw.
				String state = intent.getStringExtra( 
						"habib.syech.syekher.offline.majelis.ulama.extra.STATE");
				intent.getIntExtra( 
						"habib.syech.syekher.offline.majelis.ulama.extra.PLAYER_TYPE",
						0 );
				switch ( AudioService.PlaybackState.valueOf(state) ) {
				case Preparing: 
				{
					// Preparing shows Pause, stops the blink, zeroes the bar and takes the title
					// from the service.
					if (audioService != null) {
						setTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons( true );
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
				}
				break;

				case Playing:
				{
					updateSeekBar();
					updatePlayPauseButtons( true );
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
					}
				}

				break;

				case Paused:
				{
					updatePlayPauseButtons( false );
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}

				break;

				case Stopped:
				{
					// Stopped resets bar and time, shows Play, stops the blink, and blanks the
					// title unless it shows no_track.
					if (seekBar == null) {
						seekBar = 
								(SeekBar) findViewById( R.id.seekbar );
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons( false );
					if (blinkTimer != null) {
						if (currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility( View.VISIBLE );
						}
					}
					if ( (statusText != null) &&
							!statusText.equals(getString(R.string.no_track)) ) {
						setTitle("");
					}
				}
				break;

				default:
					break;
				}
				// The list redraws after every state change so its rows reflect the new player
				// state.
				RecyclerView.Adapter adapter = 
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "habib.syech.syekher.offline.majelis.ulama.broadcast.POSITION_CHANGED".
					equals(action) ) {
				// Position updates are dropped while the seek bar field is null, as after onStop.
				if (seekBar != null) {
					int seekPosition = 
							intent.getIntExtra(
									"habib.syech.syekher.offline.majelis.ulama.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(
							TimeFormat.
							format(seekPosition));
				}
			} else if ( "habib.syech.syekher.offline.majelis.ulama.broadcast.NOW_PLAYING_TEXT_CHANGED".
					equals(action) ) {
				String extra = 
						intent.getStringExtra( 
								"habib.syech.syekher.offline.majelis.ulama.extra.NOW_PLAYING_TEXT" );
				// Empty text means nothing more is queued and shows no_track; text arriving while
				// stopped blanks a title that is not the no_track text.
				if ( (extra == null) || (extra.length() == 0) ) {
					// No more items queued to play
					extra = 
							getString(R.string.no_track);
				} else if ((audioService != null) && 
						(audioService.getState() ==
						AudioService.PlaybackState.Stopped) ) {
					if ( (statusText != null) &&
							!statusText.equals(getString(R.string.no_track)) ) {
						extra = "";	// Clear last track display
					}
				}
				setTitle(extra);
			} else if ( "habib.syech.syekher.offline.majelis.ulama.broadcast.TRACK_CHANGED".
					equals(action) ) {
				// Nothing to update
			} else if ( "habib.syech.syekher.offline.majelis.ulama.broadcast.ERROR".
					equals(action) ) {
				String errorMessage =
						intent.getStringExtra( 
								"habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE" );
				// Error messages replace the title; a broadcast without one changes nothing.
				if (errorMessage != null) {
					setTitle(errorMessage);
				}
			}
		}
	}
}
