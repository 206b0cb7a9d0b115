/*
 * Robolectric tests that drive the Audio304473 screen as a user would, through the ScreenHost
 * helpers. Each test opens the screen from the home screen, then taps rows, presses buttons, picks
 * menu items or chooses row context entries. It then checks the views, the player service, the
 * latest toast or dialog, the started intents, or which file each default sound plays. setUp fixes
 * every talk's length, so time moved on with idle, in milliseconds, decides when tracks end.
 * Because open leaves the current screen first, reopening shows what the list and the play modes
 * keep across screens.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio304473's jobs, from the home screen, through the screen, its playlist manager, the player
 * and the ringtone service. Its list is expanded: two asset talks and an M3U asset of two more.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio304473Test extends ScreenHost<Audio304473> {
	private static final String FOLDER = "Audio304473/playlist_786943_547916_304473";
	/**
	 * FILES, TITLES and DURATIONS run parallel by row: row i plays FILES[i], is listed as
	 * TITLES[i] and lasts DURATIONS[i] ms. So row 1 runs 1500 ms, which the seek bar takes as its
	 * maximum and the clock shows as 0:01, and the other rows end after one second.
	 */
	private static final String[] FILES = { "track1.wav", "track2.wav", "track3.wav", "track4.wav" };
	private static final String[] TITLES = { "First talk", "Second talk", "Third talk", "Fourth talk" };
	private static final int[] DURATIONS = { 1000, 1500, 1000, 1000 };
	// Context menu entries of a row, in their order
	private static final int INFO = 0, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

	public Audio304473Test() {
		// Its playlist manager runs, and the sound service runs its requests
		super(Audio304473.class, R.string.Audio304473_activity_title, FOLDER, true, true);
	}

	/** Gives the player each talk's length, and runs track info loads at once. */
	@Before
	public void setUp() throws IOException {
		// Lengths are registered before any screen opens, pairing FILES[i] with DURATIONS[i], so
		// the player knows how long each talk is.
		lengths(FILES, DURATIONS);
		// The inline executor runs each AsyncTask's background work on the calling thread, so the
		// info dialog is already filled when choose returns.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Leaves the open screen, if any, as the user does (the screen saves its list), and opens this one from the home screen. */
	@Override
	protected Audio304473 open() {
		// Leaving first makes the old screen save its list, so the screen opened next loads what
		// it left.
		leave();
		return super.open();
	}

	@Test
	public void theListIsExpandedSavedAndLoadedAgainWithinADay() throws Exception {
		// The first open expands the two asset talks and the two from the M3U into four titles,
		// and writes Audio304473_playlist.json to the app's files directory.
		screen = open();
		assertEquals(screen.getString(R.string.Audio304473_activity_title), screen.getTitle());
		assertEquals(Arrays.asList(TITLES), rows());
		File saved = new File(app.getFilesDir(), "Audio304473_playlist.json");
		assertTrue(saved.exists());

		// Leaving comes before saveList because leaving saves the screen's list and would
		// overwrite the one-item list written by hand, which the reopened screen must load instead
		// of expanding.
		leave();
		saveList(new AudioItem("track2.wav", "Saved talk", "", AudioItem.TrackType.asset));
		screen = open();
		assertEquals(Arrays.asList("Saved talk"), rows());

		leave();
		// Moving the saved timestamp back by 86400000 ms (one day) plus 60000 ms (one minute)
		// makes the save older than a day, so the next open expands the four talks again.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		screen = open();
		assertEquals(Arrays.asList(TITLES), rows());
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		saveList(new AudioItem("track2.wav", "Saved talk", "", AudioItem.TrackType.asset));
		screen = open();
		assertEquals(Arrays.asList("Saved talk"), rows());
		// Refresh drops the one-item list just loaded from the save and expands all four again.
		menu(R.id.refresh);
		assertEquals(Arrays.asList(TITLES), rows());
	}

	@Test
	public void tapPlaysThatTrackAndTheControlsFollowIt() {
		screen = open();
		// Row 1 lasts 1500 ms, and the total reads 0:01 because whole seconds are shown and the
		// half second is dropped.
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(TITLES[1], text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		// One second into a 1500 ms track play is still inside it, so the bar sits from 1000 up
		// to, but not at, 1500.
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
		int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
		assertTrue(progress >= 1000 && progress < 1500);
	}

	@Test
	public void pauseAndPlayResumeTheTrack() {
		screen = open();
		tap(1);
		idle(1000);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// The position read while paused must not move during the next second, and resuming must
		// carry on from it rather than from zero.
		int paused = service.getCurrentPosition();
		idle(1000);
		assertEquals(paused, service.getCurrentPosition());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(paused >= 1000 && service.getCurrentPosition() >= paused);
	}

	@Test
	public void nextAndPreviousMoveThePlayerElseTheListsCursor() {
		screen = open();
		// From row 1, next reaches row 2 and lights its row, and two presses of prev bring the
		// player back to row 0.
		tap(1);
		click(R.id.next);
		assertEquals(TITLES[2], text(R.id.track_title));
		assertTrue(row(2).isActivated());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(TITLES[0], service.getNowPlayingText());
		assertEquals(TITLES[0], text(R.id.track_title));

		// Another screen's list in the player: only this list's cursor moves
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
		other.id = "another screen";
		service.setPlaylist(other.fromResources(app, R.array.Audio304468_track_files, R.array.Audio304468_track_titles,
				R.array.Audio304468_track_descriptions, R.array.Audio304468_track_types).build());
		click(R.id.next);
		assertTrue(row(1).isActivated());
		assertEquals(TITLES[0], service.getNowPlayingText());
	}

	@Test
	public void seekingMovesThePlayer() {
		screen = open();
		tap(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		// Calling the listener with fromUser true acts as a drag to 1200 ms, and idle(0) lets the
		// posted work run; 1200 ms shows as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossScreens() {
		screen = open();
		// Repeat steps off, one track, all, off with each click, each step with its toast. Playing
		// row 0 makes the service report the modes chosen on the screen.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		// On the reopened screen repeat goes on from one track to all songs and then off, so the
		// modes outlived the screen that set them.
		screen = open();
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// Modes set from the options menu reach the player. The next screen's menu is inflated
		// into a PopupMenu's empty Menu so onPrepareOptionsMenu can be called and its checks read
		// directly.
		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		screen = open();
		Menu options = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
	}

	@Test
	public void atATracksEndTheNextPlaysByTheRepeatModeAndTheLastStops() {
		screen = open();
		// Row 2 lasts 1000 ms, so after one second row 3 plays. After one more second the last row
		// ends and, with repeat off, the player stops, the title clears and play shows again.
		tap(2);
		idle(1000);
		assertEquals(TITLES[3], text(R.id.track_title));
		assertTrue(row(3).isActivated());
		idle(1000);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		// With repeat all, the end of row 3, the last, wraps to row 0 and play goes on.
		menu(R.id.repeat_mode_all);
		tap(3);
		idle(1000);
		assertTrue(service.isPlaying());
		assertEquals(TITLES[0], text(R.id.track_title));
	}

	@Test
	public void menuStopStopsThePlayer() {
		screen = open();
		tap(0);
		// Stop also clears the shown title and sets the current time back to 0:00.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void sharesWhatPlaysAndOneTrackFromItsMenu() {
		screen = open();
		tap(0);
		// The menu's share sends the playing talk's title in the listening_to text, while the row
		// entry shares row 3 even though row 0 is playing.
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(screen.getString(R.string.listening_to, TITLES[0]), shared.getStringExtra(Intent.EXTRA_TEXT));

		choose(3, SHARE);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, TITLES[3]), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		screen = open();
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws IOException {
		// Tags are added to the first asset before the screen opens. No title tag is set, so the
		// list's title shows, and an asset has no stream stats.
		DataSource first = track(FILES[0]);
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		screen = open();
		choose(0, INFO);
		assertEquals(TITLES[0], info(R.id.title_text));
		assertEquals("Choir", info(R.id.artist_text));
		assertEquals("Talks", info(R.id.album_text));
		assertEquals("1999", info(R.id.year_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals("A tone of one second at 392 Hz.", info(R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItem() throws IOException {
		// An item naming an asset the app does not ship can't be read, so the dialog shows the
		// item's title and description and leaves the artist out.
		saveList(new AudioItem("missing.wav", "Lost talk", "Not shipped", AudioItem.TrackType.asset));
		screen = open();
		choose(0, INFO);
		assertEquals("Lost talk", info(R.id.title_text));
		assertNull(info(R.id.artist_text));
		assertEquals("Not shipped", info(R.id.description_text));
	}

	@Test
	public void trackInfoWithNoItemLeftSaysItIsUnavailable() {
		// The platform shows the loading dialog again when the screen is rebuilt after its item was
		// let go; Robolectric does not restore managed dialogs, so the test shows it as that does.
		screen = open();
		screen.showDialog(3);
		idle(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** Opens a list with a live stream whose host serves 7.html with the code and body; counts the requests. */
	private AtomicInteger stream(int code, String body) throws IOException {
		statsCode = code;
		saveList(new AudioItem(liveStream(body), "Live talk", "On air", AudioItem.TrackType.stream));
		screen = open();
		return statsRequests;
	}

	@Test
	public void trackInfoShowsALiveStreamsStats() throws IOException {
		// The stats body is read by position: 12 listeners, 1 meaning online, 40 peak, 500
		// maximum, 30 unique, 128 kbps, then the song, which follows the item's title after a
		// blank line.
		stream(200, "<html><body>12,1,40,500,30,128,Imam - Evening talk</body></html>");
		choose(0, INFO);
		String nl = System.getProperty("line.separator");
		assertEquals("Live talk" + nl + nl + "Imam - Evening talk", info(R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 12 (30 unique)" + nl + "Peak listeners: 40" + nl
				+ "Maximum listeners: 500" + nl + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
		assertEquals("On air", info(R.id.description_text));
	}

	@Test
	public void aFailedStatsPageIsRememberedAndNotAskedAgain() throws IOException {
		// A 404 leaves the stats section hidden. Choosing info again after dismissing still leaves
		// the counter at 1, so the failure was kept and the page was not asked for twice.
		AtomicInteger requests = stream(404, "Not found");
		choose(0, INFO);
		assertEquals("Live talk", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		choose(0, INFO);
		assertEquals("Live talk", info(R.id.title_text));
		assertEquals(1, requests.get());
	}

	/**
	 * Prepares the media store and sets whether the app may write system settings and whether it
	 * holds the storage permission.
	 */
	private void soundSettings(boolean canWrite, boolean storage) {
		mediaStore();
		writeSettings(canWrite);
		if (storage) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	@Test
	public void aTrackBecomesTheRingtoneNotificationAndAlarmSound() {
		// Rows 1, 0 and 3 go to ringtone, notification and alarm, and soundFile reads back the
		// file behind each type.
		soundSettings(true, true);
		screen = open();
		choose(1, RINGTONE);
		choose(0, NOTIFICATION);
		choose(3, ALARM);
		assertEquals(FILES[1], soundFile(RingtoneManager.TYPE_RINGTONE));
		assertEquals(FILES[0], soundFile(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(FILES[3], soundFile(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenComesFirst() {
		// Without write-settings access an AlertDialog comes first. Its positive button starts the
		// system screen for this package for a result, and no alarm is set yet.
		soundSettings(false, true);
		screen = open();
		choose(2, ALARM);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		assertNull(soundFile(RingtoneManager.TYPE_ALARM));

		// Granting access and returning RESULT_OK lets the choice held since then go through, so
		// row 2 becomes the alarm.
		soundSettings(true, true);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		idle(0);
		assertEquals(FILES[2], soundFile(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void theStoragePromptRefusedSetsNoSoundAndGrantedSetsIt() {
		// With storage denied the screen asks for it under request code 2, and the denied answer
		// sets no notification.
		soundSettings(true, false);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		screen = open();
		choose(0, NOTIFICATION);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, storage, new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		assertNull(soundFile(RingtoneManager.TYPE_NOTIFICATION));

		// On a reopened screen the same choice, answered with a grant, sets row 0 as the
		// notification even though the shadow app still denies storage: the screen acts on the
		// answer it receives.
		screen = open();
		choose(0, NOTIFICATION);
		screen.onRequestPermissionsResult(2, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		idle(0);
		assertEquals(FILES[0], soundFile(RingtoneManager.TYPE_NOTIFICATION));
	}
}
