/*
 * Robolectric tests that drive the Audio314595 screen as a user would and check the result in its
 * rows, its player controls, the player service, toasts, dialogs and started intents. setUp gives
 * the four tracks their lengths and opens the screen, so each test starts with the list built from
 * resources and nothing playing. A test that saves its own list with save must open the screen
 * again before the rows show that list. The screen, the service, the kept sound requests and the
 * stats-page counters are shared state that the tests read after acting. trackInfo waits for any
 * background info load before it returns the latest dialog.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio314595's jobs, from the home screen, through the screen, its playlist manager and the
 * player service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio314595Test extends ScreenHost<Audio314595> {
	private static final String FOLDER = "Audio314595/playlist_786943_547916_314595";
	/**
	 * FILES, TITLES and DURATIONS line up by index, so row 1 is "Second chime" at 1500 ms and
	 * every other track lasts 1000 ms; the timing tests depend on this.
	 */
	private static final String[] FILES = { "track1.ogg", "track2.ogg", "track3.ogg", "track4.ogg" };
	private static final List<String> TITLES = Arrays.asList("First chime", "Second chime", "Third chime", "Fourth chime");
	private static final int[] DURATIONS = { 1000, 1500, 1000, 1000 };

	public Audio314595Test() {
		// Its playlist manager runs; its sound requests are kept
		super(Audio314595.class, R.string.Audio314595_activity_title, FOLDER, true, false);
	}

	/** Gives the player each track's length and opens the screen. */
	@Before
	public void setUp() throws IOException {
		lengths(FILES, DURATIONS);
		open();
	}

	/** Saves a list for the manager to load, as the screen saves its own: files, titles and types. */
	private void save(String... tracks) throws IOException {
		// Arguments come in triples of file, title and type, and integer division drops a trailing
		// partial triple, so seven strings give two items.
		AudioItem[] items = new AudioItem[tracks.length / 3];
		for (int i = 0; i < items.length; i++) {
			// The description is "About " plus the title, which is what the unopenable-asset test
			// expects to see.
			items[i] = new AudioItem(tracks[3 * i], tracks[3 * i + 1], "About " + tracks[3 * i + 1],
					AudioItem.TrackType.valueOf(tracks[3 * i + 2]));
		}
		saveList(items);
	}

	/** A live stream whose server answers its stats page with statsCode and the page, in a saved list, opened. */
	private void openWithStream(String page) throws IOException {
		// The saved list holds only the stream, so row 0 is the stream in the tests that use this.
		save(liveStream(page), "Live", "stream");
		screen = open();
	}

	/** Asks for a row's track info and waits for the load it starts. */
	private Dialog trackInfo(int position) throws Exception {
		chooseNamed(position, R.string.audio_context_menu_track_info);
		// The info load may run as a task; get() blocks until it finishes, so the dialog exists
		// before idle(0) runs the main-thread work it posted.
		if (screen.infoLoadTask != null) {
			screen.infoLoadTask.get();
		}
		idle(0);
		return ShadowDialog.getLatestDialog();
	}

	/** Whether the refresh item's progress shows in the action bar. */
	private static boolean spinning(View view) {
		// The exact class comparison ignores ProgressBar subclasses, and isShown also requires
		// every ancestor to be visible.
		if (view.getClass() == ProgressBar.class && view.isShown()) {
			return true;
		}
		// Depth-first search; the instanceof test in the loop condition ends a leaf view at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (spinning(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theListIsExpandedSavedLoadedWithinADayAndRefreshed() throws IOException {
		assertEquals(screen.getString(R.string.Audio314595_activity_title), screen.getTitle());
		assertEquals(TITLES, rows());
		// Before any list has been saved, the screen builds the four-title list from resources and
		// the manager reports it as SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio314595_PlaylistManager.getStatus(app));

		// A saved list replaces the resource list when the screen opens again.
		save("track2.ogg", "Saved chime", "asset");
		screen = open();
		assertEquals(Arrays.asList("Saved chime"), rows());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		// The spinner shows until the refresh work runs; after idle(0) it is gone and the resource
		// list is back.
		assertTrue(spinning(screen.getWindow().getDecorView()));
		idle(0);
		assertFalse(spinning(screen.getWindow().getDecorView()));
		assertEquals(TITLES, rows());
	}

	@Test
	public void tapPlaysThatTrackAndTheControlsFollowIt() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(TITLES.get(1), text(R.id.track_title));
		// Row 1 lasts 1500 ms and the total reads "0:01", so partial seconds are dropped rather
		// than rounded.
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
		int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
		// After 1000 ms of a 1500 ms track the bar sits between the two; the lower bound also
		// shows playback began at 0.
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
		// While paused, the position stays the same even as time passes.
		assertEquals(paused, service.getCurrentPosition());
		click(R.id.play);
		assertTrue(service.isPlaying());
		// Play continues from the paused point rather than restarting the track.
		assertTrue(paused >= 1000 && service.getCurrentPosition() >= paused);
		assertEquals(TITLES.get(1), text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveThePlayerElseTheListsCursor() {
		tap(2);
		// Starting from row 2, next goes to row 3 and then two prev clicks go back to row 1.
		click(R.id.next);
		assertEquals(TITLES.get(3), text(R.id.track_title));
		assertTrue(row(3).isActivated());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(TITLES.get(1), service.getNowPlayingText());
		assertEquals(TITLES.get(1), text(R.id.track_title));

		// Another screen's list in the player: only this list's cursor moves
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
		other.id = "another screen";
		// Once the player holds a playlist with another id, next moves only this list's activated
		// row, from 1 to 2, and the player keeps playing title 1.
		service.setPlaylist(other.fromResources(app, R.array.Audio314595_track_files, R.array.Audio314595_track_titles,
				R.array.Audio314595_track_descriptions, R.array.Audio314595_track_types).build());
		click(R.id.next);
		assertTrue(row(2).isActivated());
		assertEquals(TITLES.get(1), service.getNowPlayingText());
	}

	@Test
	public void seekingMovesThePlayer() {
		tap(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		// The listener is called directly with fromUser true, as a drag would call it; 1200 ms
		// shows as "0:01".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossScreens() {
		click(R.id.indicator_shuffle);
		// Shuffle toggles between on and off, and repeat cycles off, current song, all songs and
		// back to off; the fourth repeat click on the reopened screen proves the mode survived
		// reopening.
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		screen = open();
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		screen = open();
		// The options menu is inflated into a PopupMenu's menu and then prepared, so the checked
		// states come only from onPrepareOptionsMenu reading the kept modes.
		Menu options = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void atATracksEndTheNextPlaysByTheRepeatMode() {
		tap(0);
		idle(1000);
		// With repeat off, the next track plays when a track ends: the 1000 ms track 0 hands over
		// to track 1.
		assertEquals(TITLES.get(1), text(R.id.track_title));
		tap(3);
		idle(1000);
		assertTrue(service.isStopped());
		// At the end of the last track with repeat off, the player stops and the title clears.
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		menu(R.id.repeat_mode_single);
		tap(1);
		// With single repeat, the 1500 ms track 1 starts again after it ends.
		idle(1500);
		assertTrue(service.isPlaying());
		assertEquals(TITLES.get(1), text(R.id.track_title));

		menu(R.id.repeat_mode_all);
		tap(3);
		idle(1000);
		assertTrue(service.isPlaying());
		// With repeat all, the end of the last track wraps around to track 0.
		assertEquals(TITLES.get(0), text(R.id.track_title));
	}

	@Test
	public void menuStopStopsThePlayer() {
		tap(0);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		// Stop also resets the elapsed time to "0:00".
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void sharesWhatPlaysAndOneTrackFromItsMenu() {
		tap(0);
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// The options-menu share names the playing track, while the row menu share names that
		// row's track.
		assertEquals(screen.getString(R.string.listening_to, TITLES.get(0)), shared.getStringExtra(Intent.EXTRA_TEXT));

		chooseNamed(2, R.string.audio_context_menu_share);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, TITLES.get(2)), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		menu(R.id.goto_current_track);
		// With nothing playing, there is no track to scroll to, so only a toast shows.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		// The tags are attached to the data source of track1, so only row 0 gets them.
		DataSource first = track("track1.ogg");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals(TITLES.get(0), shown(info, R.id.title_text));
		assertEquals("Bells", shown(info, R.id.artist_text));
		assertEquals("Chimes", shown(info, R.id.album_text));
		assertEquals("2024", shown(info, R.id.year_text));
		// An asset has no stats text, and its description comes from the resource list rather than
		// the "About" text that save builds.
		assertNull(shown(info, R.id.shoutcast_text));
		assertEquals("A chime of one second at 330 Hz.", shown(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemAlone() throws Exception {
		save("missing.ogg", "Lost chime", "asset");
		screen = open();
		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Lost chime", shown(info, R.id.title_text));
		// When the file cannot be opened, no tags show and the saved item's own title and
		// description fill the dialog.
		assertNull(shown(info, R.id.artist_text));
		assertEquals("About Lost chime", shown(info, R.id.description_text));
	}

	@Test
	public void trackInfoWithNoItemSaysSo() {
		// With no row chosen first, asking for this dialog gives the toast instead of a dialog.
		screen.showDialog(3);
		idle(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStats() throws Exception {
		openWithStream("<html><body>12,1,40,500,30,128,Evening talk</body></html>");
		Dialog info = trackInfo(0);
		// The page's fields appear as 12 listeners, 40 peak, 500 maximum, 30 unique and 128 kbps,
		// and its last field is added to the title after a blank line.
		assertEquals("Live\n\nEvening talk", shown(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMaximum listeners: 500\nBitrate: 128 kbps",
				shown(info, R.id.shoutcast_text));
	}

	@Test
	public void aFailedStatsPageIsRememberedAndNotAskedAgain() throws Exception {
		statsCode = 404;
		openWithStream("Not found");
		Dialog info = trackInfo(0);
		// The 404 page leads to exactly one request, and the dialog shows only the saved title.
		assertEquals(1, statsRequests.get());
		assertEquals("Live", shown(info, R.id.title_text));
		assertNull(shown(info, R.id.shoutcast_text));
		info.dismiss();

		controller.recreate();
		screen = controller.get();
		idle(0);
		statsCode = 200;
		info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Live", shown(info, R.id.title_text));
		// After the screen is recreated, the count is still 1 even though the server would now
		// answer 200, so the failure is remembered across recreation.
		assertEquals(1, statsRequests.get());
	}

	@Test
	public void aTrackIsSetAsRingtoneNotificationAndAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		// Entry i is chosen on row i, so each sound type is paired with a different track's title
		// in its kept request.
		for (int i = 0; i < entries.length; i++) {
			chooseNamed(i, entries[i]);
			Intent request = soundRequest();
			assertEquals(types[i], request.getIntExtra(SOUND + "RINGTONE_TYPE", 0));
			assertEquals(TITLES.get(i), ((AudioItem) request.getParcelableExtra(SOUND + "AUDIO_ITEM")).title);
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenComesFirst() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(false);
		chooseNamed(1, R.string.audio_context_menu_notification_sound);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the confirm dialog opens the system write-settings screen for this package,
		// and no sound request is kept yet.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		assertTrue(kept.isEmpty());

		writeSettings(true);
		// Only when the settings screen returns with the permission granted is the pending
		// notification-sound request carried out.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest().getIntExtra(SOUND + "RINGTONE_TYPE", 0));
	}

	@Test
	public void refusedStorageSetsNoSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		chooseNamed(0, R.string.audio_context_menu_alarm_sound);
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
		// Storage permission is requested alone, and a denied result must leave no sound request.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		assertTrue(kept.isEmpty());
	}

	@Test
	public void aLiveStreamIsSharedWithItsAddressButSetAsNoSoundAndNoSoundWithoutStorage() throws IOException {
		save("http://127.0.0.1:1/live", "Live", "stream", "track1.ogg", "First chime", "asset");
		screen = open();
		chooseNamed(0, R.string.audio_context_menu_share);
		// A stream is shared with its address after its title, unlike a track.
		assertEquals(screen.getString(R.string.listening_to, "Live http://127.0.0.1:1/live"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		chooseNamed(0, R.string.audio_context_menu_notification_sound);
		// A stream cannot be set as a sound even when storage is ready; row 1's asset then fails
		// only because storage is unmounted.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		chooseNamed(1, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(kept.isEmpty());
	}
}
