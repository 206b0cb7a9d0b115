/*
 * Drives the Audio304468 screen under Robolectric and checks it against the player service in
 * `service`. The checks cover the track list, tap to play, pause and resume, next and previous,
 * seeking, shuffle and repeat, what happens when a track ends, stop, share, track info, and
 * setting a track as ringtone, notification or alarm sound. setUp gives the shadow media player
 * each track's length before the screen opens, so positions, totals and the seek bar's maximum
 * follow from DURATIONS. Track-info loads are AsyncTasks on a paused executor: a test releases the
 * background part with tasks.runAll() and then idles the main looper so the result reaches the
 * screen. The sound tests read the system default back through RingtoneManager, so they check what
 * was really written.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Audio304468's jobs, from the home screen, through the screen and the player service. */
@RunWith(RobolectricTestRunner.class)
public class Audio304468Test extends ScreenHost<Audio304468> {
	/**
	 * Also used as the id of the list built in
	 * aTrackWhoseAssetCannotBeOpenedShowsItsTitleAndDescription, which is why the screen takes
	 * that list as its own.
	 */
	private static final String FOLDER = "Audio304468/playlist_786943_547916_304468";
	/**
	 * Lengths in ms, paired by index with the Audio304468_track_files array. Example: row 1 lasts
	 * 1500 ms, so its total reads 0:01 and the seek bar's maximum is 1500 while it plays.
	 */
	private static final int[] DURATIONS = { 1000, 1500, 1000 };

	/** Runs the screen's track-info loads when a test says so. */
	private final PausedExecutorService tasks = new PausedExecutorService();

	public Audio304468Test() {
		// Its list comes from its arrays; the sound service runs its requests
		super(Audio304468.class, R.string.Audio304468_activity_title, FOLDER, false, true);
	}

	/** Gives the player each track's length and opens the screen. */
	@Before
	public void setUp() throws IOException {
		// lengths pairs file i with DURATIONS[i], so the array order decides which row has which
		// length.
		lengths(app.getResources().getStringArray(R.array.Audio304468_track_files), DURATIONS);
		// From here on, AsyncTask background work waits in tasks until runAll(). This lets a test
		// act between the start of a load and its result.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		open();
	}

	/**
	 * Reads the same resource array the screen lists, so the asserts follow the resources and not
	 * fixed strings.
	 */
	private String title(int position) {
		return app.getResources().getStringArray(R.array.Audio304468_track_titles)[position];
	}

	@Test
	public void listShowsItsTracks() {
		assertEquals(screen.getString(R.string.Audio304468_activity_title), screen.getTitle());
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(title(i), ((TextView) row(i)).getText().toString());
		}
	}

	@Test
	public void tapPlaysThatTrackAndTheControlsFollowIt() {
		// Row 1 is the 1500 ms track: its total shows 0:01, and after idling 1000 ms the progress
		// falls in [1000, 1500).
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(title(1), text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
		int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
		assertTrue(progress >= 1000 && progress < 1500);
	}

	@Test
	public void pauseAndPlayResumeTheTrack() {
		tap(1);
		idle(1000);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// The position taken right after pausing must stay the same through the next 1000 ms.
		// After play it may only grow from there.
		int paused = service.getCurrentPosition();
		idle(1000);
		assertEquals(paused, service.getCurrentPosition());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(paused >= 1000 && service.getCurrentPosition() >= paused);
		assertEquals(title(1), text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveThePlayerElseTheListsCursor() {
		tap(1);
		// Trace: row 1, next to row 2, then two prevs back to row 0. The service and the title
		// view agree at the end.
		click(R.id.next);
		assertEquals(title(2), text(R.id.track_title));
		assertTrue(row(2).isActivated());
		click(R.id.prev);
		click(R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals(title(0), service.getNowPlayingText());
		assertEquals(title(0), text(R.id.track_title));

		// Another screen's list in the player: only this list's cursor moves
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
		// An id that differs from FOLDER makes the player's list foreign to this screen.
		other.id = "another screen";
		service.setPlaylist(other.fromResources(app, R.array.Audio304468_track_files, R.array.Audio304468_track_titles,
				R.array.Audio304468_track_descriptions, R.array.Audio304468_track_types).build());
		// With a foreign list, next steps only the screen's cursor from row 0 to row 1, while the
		// player goes on with row 0's track.
		click(R.id.next);
		assertTrue(row(1).isActivated());
		assertEquals(title(0), service.getNowPlayingText());
	}

	@Test
	public void seekingMovesThePlayer() {
		tap(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		// Calling the listener with fromUser true acts like a drag to 1200 ms. idle(0) lets the
		// seek reach the service, and 1200 ms shows as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossScreens() {
		// The toasts trace the repeat button's cycle: off, then current song, and on the next
		// click all songs.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		// Playing a track is what lets the service report the chosen modes here.
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		// On a reopened screen the modes persist. That is why one more repeat click goes from
		// current song to all songs, and shuffle goes from on to off.
		screen = open();
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		screen = open();
		// PopupMenu only supplies an empty Menu to inflate the options into, so
		// onPrepareOptionsMenu can mark the current modes as checked.
		Menu options = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void atATracksEndTheNextPlaysByTheRepeatModeAndTheLastStops() {
		// Trace: row 1 ends after 1500 ms and row 2 starts. Row 2 ends 1000 ms later as the last
		// row with repeat off, so the player stops and the title clears.
		tap(1);
		idle(1500);
		assertEquals(title(2), text(R.id.track_title));
		assertTrue(row(2).isActivated());
		idle(1000);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		// With repeat all, the end of row 2 wraps to row 0 and play goes on.
		menu(R.id.repeat_mode_all);
		tap(2);
		idle(1000);
		assertTrue(service.isPlaying());
		assertEquals(title(0), text(R.id.track_title));
	}

	@Test
	public void menuStopStopsThePlayer() {
		tap(0);
		// Stop clears the title and resets the current time to 0:00, not only the play state.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void sharesWhatPlaysAndOneTrackFromItsMenu() {
		tap(0);
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(screen.getString(R.string.listening_to, title(0)), shared.getStringExtra(Intent.EXTRA_TEXT));

		// A long press opens the row's context list, where item 4 is share. It shares row 2's
		// title even though row 0 is playing.
		row(2).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 0);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, title(2)), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		// Nothing has played yet, so there is no current track to scroll to.
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotPlayStopsThePlayerAndSaysSo() throws IOException {
		// The shadow player throws IOException when this file is prepared. Tapping its row must
		// leave the player stopped, with the error text in the title view.
		ShadowMediaPlayer.addException(track("track3.ogg"), new IOException());
		tap(2);
		assertTrue(service.isStopped());
		assertEquals(screen.getString(R.string.unable_to_play_track, title(2)), text(R.id.track_title));
	}

	/**
	 * Turns the screen. Robolectric keeps the screen's dialogs itself and does not bring them
	 * back, so this does the platform's part: it shows again the info (2) and progress (3)
	 * dialogs that were showing.
	 */
	private void turn() {
		// The showing dialog ids are read before recreate, because the new activity starts without
		// the old one's dialogs.
		List<Integer> showing = new ArrayList<>();
		for (int id = 2; id <= 3; id++) {
			Dialog dialog = shadowOf(screen).getDialogById(id);
			if (dialog != null && dialog.isShowing()) {
				showing.add(id);
			}
		}
		controller.recreate();
		screen = controller.get();
		for (int id : showing) {
			screen.showDialog(id);
		}
		// Lets work posted by onCreate and showDialog run before the caller asserts.
		idle(0);
	}

	/** Asks for a row's track info, lets the load finish and returns the dialog that follows. */
	private Dialog trackInfo(int position) {
		// Context row 0 is track info. Its load stays queued until runAll, and idle(0) then
		// delivers the result on the main thread.
		choose(position, 0);
		tasks.runAll();
		idle(0);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Registers artist, album and year for the track's data source, so the metadata retriever's
	 * shadow returns them during the info load.
	 */
	private void tag(String file, String artist, String album, String year) throws IOException {
		ShadowMediaMetadataRetriever.addMetadata(track(file), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(track(file), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(track(file), MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** The track title that is now the default sound of a type, or null. */
	private String sound(int type) {
		// The URI is looked up with MediaStoreProvider.row, and its TITLE column is compared with
		// a row title.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		return uri == null ? null : MediaStoreProvider.row(uri).getAsString(MediaStore.MediaColumns.TITLE);
	}

	@Test
	public void trackInfoShowsAnAssetTracksTags() throws IOException {
		tag("track2.ogg", "Choir", "Hymns", "1999");
		Dialog dialog = trackInfo(1);
		assertTrue(dialog.isShowing());
		assertEquals(title(1), shown(dialog, R.id.title_text));
		assertEquals("Choir", shown(dialog, R.id.artist_text));
		assertEquals("Hymns", shown(dialog, R.id.album_text));
		assertEquals("1999", shown(dialog, R.id.year_text));
		// An asset track has no stream stats, so the shoutcast text reads null.
		assertNull(shown(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aTrackWhoseAssetCannotBeOpenedShowsItsTitleAndDescription() {
		// The player still holds this list as an earlier version shipped it, with a track now gone.
		Playlist.PlaylistExpander earlier = new Playlist.PlaylistExpander(app);
		// Same id as the screen's folder, so the reopened screen shows this one-track list instead
		// of its arrays.
		earlier.id = FOLDER;
		service.setPlaylist(earlier.addTracks(new String[] { "gone.ogg" }, new String[] { "Gone" },
				new String[] { "A tone no longer shipped." }, new String[] { "asset" }).build());
		screen = open();
		Dialog dialog = trackInfo(0);
		assertTrue(dialog.isShowing());
		assertEquals("Gone", shown(dialog, R.id.title_text));
		assertEquals("A tone no longer shipped.", shown(dialog, R.id.description_text));
		assertNull(shown(dialog, R.id.artist_text));
		assertNull(shown(dialog, R.id.year_text));
	}

	@Test
	public void noItemLeftToLoadShowsTheErrorToast() {
		// choose(0, 0) starts a load for row 0, and runAll finishes the background part.
		choose(0, 0);
		tasks.runAll();
		// The load ends, and the screen turns before it swaps the dialogs.
		shadowOf(Looper.getMainLooper()).runOneTask();
		turn();
		// The recreated screen shows dialog 3 with no item left to load. It toasts the error and
		// removes that dialog.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLoad() {
		choose(0, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// The load is cancelled before its background part has run.
		progress.cancel();
		tasks.runAll();
		idle(0);
		assertFalse(progress.isShowing());
		// No info dialog follows, because the cancelled load's result is dropped.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void theInfoDialogComesBackAfterRotation() throws IOException {
		tag("track1.ogg", "Choir", "Hymns", "1999");
		Dialog before = trackInfo(0);
		turn();
		Dialog after = ShadowDialog.getLatestDialog();
		// turn() brought back a new dialog instance, filled with the same title and tags.
		assertTrue(after != before && after.isShowing());
		assertEquals(title(0), shown(after, R.id.title_text));
		assertEquals("Choir", shown(after, R.id.artist_text));
		assertEquals("1999", shown(after, R.id.year_text));
	}

	@Test
	public void eachSoundEntryMakesTheTrackThatDefaultWithPermissionsGranted() {
		mediaStore();
		// Storage is granted here, and write-settings is left as mediaStore() set it.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < types.length; i++) {
			// Context rows 1, 2 and 3 set ringtone, notification and alarm sound. Track i goes
			// through row i + 1, so each type ends up holding a different title.
			choose(i, i + 1);
			assertEquals(title(i), sound(types[i]));
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenComesFirstThenTheSoundIsSet() {
		mediaStore();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage may be written but system settings may not, so the screen asks first in a
		// dialog.
		writeSettings(false);
		choose(2, 2);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request),
				((TextView) ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
		// Nothing is written while the settings screen is open.
		assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

		writeSettings(true);
		// The result code is RESULT_CANCELED, yet the sound is set. The screen goes by the
		// permission it now holds, not by the code.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		idle(0);
		assertEquals(title(2), sound(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aRefusedStoragePermissionSetsNothing() {
		mediaStore();
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Context row 3 is alarm sound. With storage denied, the screen asks for the permission
		// first.
		choose(0, 3);
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		// A refusal leaves the alarm default unset.
		assertNull(sound(RingtoneManager.TYPE_ALARM));
	}
}
