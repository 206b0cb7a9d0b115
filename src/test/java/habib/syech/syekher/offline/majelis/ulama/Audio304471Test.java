/*
 * Drives the Audio304471 screen, whose list is built by expansion and kept by a playlist manager.
 * It checks saving, loading and refreshing that list, the playback controls, the blink of the
 * paused time, shuffle and repeat, the end of the list, share, track info for assets and live
 * streams, and sound requests. setUp gives the shadow player the four tracks' lengths and makes
 * AsyncTasks run inline, so an info load is complete when the menu call returns. The commands list
 * holds the manager's steps in order, such as "LOAD", "EXPAND" and "SAVE". openWithSavedList puts
 * a list on disk between leaving and reopening the screen. Sound requests are kept and not carried
 * out, so the sound tests read the kept intent's extras.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio304471's jobs, from the home screen, through the screen, its playlist manager and the
 * player service. Its list expands: two asset tracks and an M3U asset listing two more.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio304471Test extends ScreenHost<Audio304471> {
	/**
	 * Handed to ScreenHost together with the screen class and its title.
	 */
	private static final String FOLDER = "Audio304471/playlist_786943_547916_304471";
	/**
	 * Row i of the expanded list plays FILES[i] and shows TITLES[i]. The last two are the entries
	 * the M3U asset lists.
	 */
	private static final String[] FILES = { "track1.ogg", "track2.ogg", "track3.ogg", "track4.ogg" };
	private static final String[] TITLES = { "First chime", "Second chime", "Third chime", "Fourth chime" };
	/**
	 * Row 1 lasts 1500 ms and the others 1000. Rows 2 and 3 at 1000 ms each set the timing of the
	 * end-of-list test.
	 */
	private static final int[] DURATIONS = { 1000, 1500, 1000, 1000 };

	public Audio304471Test() {
		// Its playlist manager runs; its sound requests are kept
		super(Audio304471.class, R.string.Audio304471_activity_title, FOLDER, true, false);
	}

	/** Gives the player each track's length and opens the screen. */
	@Before
	public void setUp() throws IOException {
		lengths(FILES, DURATIONS);
		// Runnable::run executes each AsyncTask's background part on the calling thread, so no
		// test here has to release a load by hand.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		open();
	}

	/** Saves a list as the manager would, then opens the screen, which loads it. */
	private void openWithSavedList(AudioItem... items) throws IOException {
		// The saved list is written between leaving and reopening, so it is on disk when the new
		// screen loads.
		leave();
		saveList(items);
		open();
	}

	/** Grants or refuses changing the system settings, and makes the storage writable. */
	private void canWriteSettings(boolean allowed) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(allowed);
	}

	private Intent soundSet() {
		// Each sound test here uses row 1, so the kept request must carry FILES[1] as its item's
		// uri.
		Intent set = soundRequest();
		AudioItem item = set.getParcelableExtra(SOUND + "AUDIO_ITEM");
		assertEquals(FILES[1], item.uri);
		return set;
	}

	private int soundType(Intent set) {
		// Returns -1 when the extra is absent, and no ringtone type has that value.
		return set.getIntExtra(SOUND + "RINGTONE_TYPE", -1);
	}

	@Test
	public void theListIsExpandedSavedLoadedAgainWithinADayAndRefreshed() throws IOException {
		// A first start finds nothing to load, so the manager expands. The result is then written
		// to Audio304471_playlist.json.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), commands);
		assertEquals(screen.getString(R.string.Audio304471_activity_title), screen.getTitle());
		assertEquals(Arrays.asList(TITLES), rows());
		assertTrue(new File(app.getFilesDir(), "Audio304471_playlist.json").exists());

		commands.clear();
		openWithSavedList(new AudioItem(FILES[1], "Saved chime", "", AudioItem.TrackType.asset));
		// The first SAVE comes from saveList. The screen then loads without expanding and saves
		// again, so only the saved row shows.
		assertEquals(Arrays.asList("SAVE", "LOAD", "SAVE"), commands);
		assertEquals(Arrays.asList("Saved chime"), rows());

		menu(R.id.refresh);
		// Refresh adds EXPAND as the fourth command and brings back the four expanded rows.
		assertEquals("EXPAND", commands.get(3));
		assertEquals(Arrays.asList(TITLES), rows());
	}

	@Test
	public void tapPlaysThatTrackAndTheControlsFollowIt() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(TITLES[1], text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
		int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
		// Row 1 lasts 1500 ms, so after 1000 ms the progress lies in [1000, 1500).
		assertTrue(progress >= 1000 && progress < 1500);
	}

	@Test
	public void pauseAndPlayResumeTheTrack() {
		tap(1);
		idle(1000);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		int paused = service.getCurrentPosition();
		idle(1000);
		assertEquals(paused, service.getCurrentPosition());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(paused >= 1000 && service.getCurrentPosition() >= paused);
	}

	@Test
	public void thePausedTimeBlinksOnlyWhileTheScreenIsShown() {
		tap(1);
		click(R.id.pause);
		View time = screen.findViewById(R.id.time_current);
		// The paused time's visibility is read after the screen is stopped.
		controller.pause().stop();
		int left = time.getVisibility();
		idle(500);
		// While stopped, 500 ms pass with no change.
		assertEquals(left, time.getVisibility());
		controller.restart().start().resume();
		idle(500);
		// After resuming, 500 ms are enough for the visibility to flip, so the blink only runs
		// while the screen is started.
		assertTrue(left != time.getVisibility());
	}

	@Test
	public void nextAndPreviousMoveThePlayerElseTheListsCursor() {
		// Trace: row 2, next to row 3, then two prevs back to row 1.
		tap(2);
		click(R.id.next);
		assertEquals(TITLES[3], text(R.id.track_title));
		assertTrue(row(3).isActivated());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(TITLES[1], service.getNowPlayingText());
		assertEquals(TITLES[1], text(R.id.track_title));

		// Another list in the player: only this list's cursor moves
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
		// A different id makes the player's list foreign. The 304468 arrays only fill it with
		// tracks.
		other.id = "another screen";
		service.setPlaylist(other.fromResources(app, R.array.Audio304468_track_files, R.array.Audio304468_track_titles,
				R.array.Audio304468_track_descriptions, R.array.Audio304468_track_types).build());
		// Only the cursor moves, from row 1 to row 2. The player keeps row 1's track.
		click(R.id.next);
		assertTrue(row(2).isActivated());
		assertEquals(TITLES[1], service.getNowPlayingText());
	}

	@Test
	public void seekingMovesThePlayer() {
		tap(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenu() {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Repeat clicks cycle through current song, all songs, then off. Shuffle toggles between
		// on and off.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// An empty Menu from PopupMenu is inflated so onPrepareOptionsMenu can show which modes it
		// marks as checked.
		Menu options = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void atATracksEndTheNextPlaysByTheRepeatModeAndTheLastStops() {
		// Trace: row 2 ends after 1000 ms and row 3 plays. Row 3 is last, and with repeat off its
		// end stops the player and clears the title.
		tap(2);
		idle(1000);
		assertEquals(TITLES[3], text(R.id.track_title));
		assertTrue(row(3).isActivated());
		idle(1000);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		// Under repeat single, row 3 starts again after its 1000 ms. Switched to repeat all, the
		// next end wraps to row 0.
		menu(R.id.repeat_mode_single);
		tap(3);
		idle(1000);
		assertTrue(service.isPlaying());
		assertEquals(TITLES[3], text(R.id.track_title));
		menu(R.id.repeat_mode_all);
		idle(1000);
		assertEquals(TITLES[0], text(R.id.track_title));
	}

	@Test
	public void menuStopStopsThePlayer() {
		tap(0);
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
		assertEquals(screen.getString(R.string.listening_to, TITLES[0]), shared.getStringExtra(Intent.EXTRA_TEXT));

		// The context entry is named by its label's string resource rather than by position.
		chooseNamed(2, R.string.audio_context_menu_share);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, TITLES[2]), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws IOException {
		// Tags for row 0's asset, returned by the retriever's shadow during the inline info load.
		DataSource source = track(FILES[0]);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		chooseNamed(0, R.string.audio_context_menu_track_info);
		assertEquals(TITLES[0], info(R.id.title_text));
		assertEquals("Bell choir", info(R.id.artist_text));
		assertEquals("Chimes", info(R.id.album_text));
		assertEquals("2001", info(R.id.year_text));
		// The description comes from the resource array at the row's index.
		assertEquals(screen.getResources().getStringArray(R.array.Audio304471_track_descriptions)[0], info(R.id.description_text));
		assertNull(info(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws IOException {
		// missing.ogg has no asset data behind it, so only the saved item's title and description
		// can be shown.
		openWithSavedList(new AudioItem("missing.ogg", "Lost chime", "Not shipped", AudioItem.TrackType.asset));
		chooseNamed(0, R.string.audio_context_menu_track_info);
		assertEquals("Lost chime", info(R.id.title_text));
		assertEquals("Not shipped", info(R.id.description_text));
		assertNull(info(R.id.artist_text));
	}

	@Test
	public void theProgressDialogWithNoItemLeftSaysSo() {
		// As after a recreation whose fetch ended meanwhile: the system shows the progress dialog
		// again (Robolectric's activity does not restore managed dialogs itself).
		screen.showDialog(3);
		// With no load pending, showing the progress dialog ends in the error toast, and the
		// dialog is removed.
		idle(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsSongAndStats() throws IOException {
		// By the asserts, the comma fields give listeners 12, peak 40, maximum 500, unique 30,
		// bitrate 128 and the song. The second field, 1, goes with "Stream is online".
		String uri = liveStream("<html><body>12,1,40,500,30,128,Evening chimes</body></html>");
		openWithSavedList(new AudioItem(uri, "Chime radio", "Chimes all day", AudioItem.TrackType.stream));
		chooseNamed(0, R.string.audio_context_menu_track_info);
		// The dialog's lines are joined with the platform separator. The title is followed by a
		// blank line and then the current song.
		String n = System.lineSeparator();
		assertEquals("Chime radio" + n + n + "Evening chimes", info(R.id.title_text));
		assertEquals("Stream is online" + n + "Listeners: 12 (30 unique)" + n + "Peak listeners: 40" + n
				+ "Maximum listeners: 500" + n + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
		assertEquals("Chimes all day", info(R.id.description_text));
	}

	@Test
	public void aStreamWhoseStatsPageFailsIsNotAskedAgain() throws IOException {
		// The stats page now answers 404, so the info falls back to the saved title with no stats.
		statsCode = 404;
		String uri = liveStream("Not found");
		openWithSavedList(new AudioItem(uri, "Chime radio", "Chimes all day", AudioItem.TrackType.stream));
		for (int i = 0; i < 2; i++) {
			chooseNamed(0, R.string.audio_context_menu_track_info);
			assertEquals("Chime radio", info(R.id.title_text));
			assertNull(info(R.id.shoutcast_text));
			ShadowDialog.getLatestDialog().dismiss();
		}
		// The second request reused the earlier failure, so only one stats request was made in
		// all.
		assertEquals(1, statsRequests.get());
	}

	@Test
	public void withThePermissionsGrantedEachEntrySetsThatSound() {
		// Both grants hold, so each entry should produce a kept request at once.
		canWriteSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < 3; i++) {
			chooseNamed(1, entries[i]);
			// Entry i must yield types[i] for row 1's track.
			assertEquals(types[i], soundType(soundSet()));
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenComesFirst() {
		canWriteSettings(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Settings may not be written, so a confirm dialog comes before any request.
		chooseNamed(1, R.string.audio_context_menu_notification_sound);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		// No sound request has been kept while the settings screen is open.
		assertTrue(kept.isEmpty());

		canWriteSettings(true);
		// Once settings are allowed, returning from that screen sends the pending notification
		// request.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundType(soundSet()));
	}

	@Test
	public void aRefusedStoragePermissionSetsNothing() {
		canWriteSettings(true);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		chooseNamed(1, R.string.audio_context_menu_alarm_sound);
		// 3 is the request code the screen uses for the storage permission, and the refusal is
		// delivered with that code.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		// A refused permission keeps no sound request.
		assertTrue(kept.isEmpty());
	}
}
