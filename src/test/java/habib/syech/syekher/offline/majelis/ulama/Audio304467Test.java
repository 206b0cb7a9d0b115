/*
 * Drives the Audio304467 screen under Robolectric through the ScreenHost base, whose helpers open
 * the screen, save lists, serve the manager's commands, tap rows, pick context-menu entries and
 * read dialog fields. The tests cover how the list is obtained (expanded, loaded, refreshed,
 * failed or reloaded after a restart), playback controls reaching the player service, and the
 * track-info dialog for asset tracks and live streams, including cancelling and rotation. They
 * also cover setting a track as a ringtone, notification or alarm sound, with the permission and
 * storage checks. setUp gives every media source a 1000 ms duration and no preparation delay.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio304467's jobs, from the home screen, through the screen, its playlist manager, the player
 * and the ringtone service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio304467Test extends ScreenHost<Audio304467> {
	/**
	 * The asset folder the screen's lists are read from, handed to the base class.
	 */
	private static final String FOLDER = "Audio304467/playlist_786943_547916_304467";
	/**
	 * The titles of the expanded list, in row order.
	 */
	private static final List<String> ALL = Arrays.asList("First lesson", "Second lesson", "Third lesson", "Fourth lesson");

	public Audio304467Test() {
		// Its playlist manager runs, and the sound service runs its requests
		super(Audio304467.class, R.string.Audio304467_activity_title, FOLDER, true, true);
	}

	@Before
	public void setUp() {
		// A duration of 1000 ms shows as "0:01": 1000 / 1000 gives 1 s, which is 0 minutes and 1
		// second, padded to two digits.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The track-info tasks run their work when started; their results still come through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mediaStore();
	}

	private MenuItem refresh() {
		// The tests take this item's expanded action view to mean the screen's progress indicator
		// is showing.
		return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
	}

	private static AudioItem item(String uri, String title, AudioItem.TrackType type) {
		// The description is "About " plus the title, which the info test for a missing asset
		// expects as "About Lost".
		return new AudioItem(uri, title, "About " + title, type);
	}

	/** A live stream whose host serves the given SHOUTcast stats page. */
	private AudioItem stream(int code, String page) throws IOException {
		// statsCode is set before the item is built; the base class answers the stats page with
		// this HTTP code.
		statsCode = code;
		return item(liveStream(page), "Live", AudioItem.TrackType.stream);
	}

	private void openWithStream(AudioItem stream) throws IOException {
		// The asset track is row 0 and the stream is row 1, so choose(1, …) always targets the
		// stream.
		saveList(item("track1.wav", "First lesson", AudioItem.TrackType.asset), stream);
		open();
	}

	// Getting the list

	@Test
	public void firstStartExpandsTheListShowingProgressSavesItAndShowsAllTracks() {
		launch();
		// The first serve runs LOAD, which leaves progress showing; the second runs EXPAND, which
		// ends it.
		serve();
		assertTrue(refresh().isActionViewExpanded());
		serve();
		assertFalse(refresh().isActionViewExpanded());
		assertEquals(Arrays.asList("LOAD", "EXPAND"), commands);
		// The expanded list is saved under this name in the app's files directory.
		assertTrue(new File(app.getFilesDir(), "Audio304467_playlist.json").exists());
		assertEquals(ALL, rows());
	}

	@Test
	public void aListSavedWithinADayIsLoadedInstead() throws IOException {
		// A one-row saved list makes it visible whether the rows came from the file or from a
		// fresh expansion.
		saveList(item("track2.wav", "Second lesson", AudioItem.TrackType.asset));
		open();
		assertEquals(Arrays.asList("Second lesson"), rows());
		assertFalse(commands.contains("EXPAND"));
	}

	@Test
	public void refreshExpandsTheListAgain() throws IOException {
		saveList(item("track2.wav", "Second lesson", AudioItem.TrackType.asset));
		open();
		menu(R.id.refresh);
		assertEquals("EXPAND", commands.get(commands.size() - 1));
		// After the refresh, all four expanded rows replace the single saved row.
		assertEquals(ALL, rows());
		assertFalse(refresh().isActionViewExpanded());
	}

	@Test
	public void aMissingListEndsInTheExpansionErrorAndKeepsWhatWasShown() {
		open();
		// Clicking through the shadow leaves the expansion pending, so the progress check runs and
		// the list id can be changed before the work happens.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh().isActionViewExpanded());
		// The manager reads the lists from the folder the screen names; this one has no more.m3u.
		Audio304467_PlaylistManager.getCurrentPlaylist().id = "Audio304467/missing";
		// Runs the expansion against the folder with no list, which fails.
		idle(0);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio304467_PlaylistManager.getStatus(app));
		assertFalse(refresh().isActionViewExpanded());
		// The rows shown before the failure stay on screen.
		assertEquals(ALL, rows());
	}

	@Test
	public void aRestartAfterTheManagerSavedReloads() throws IOException {
		open();
		// Stopping and idling lets the manager finish. The list saved afterwards is then what the
		// restarted screen loads, so only "Third lesson" appears.
		controller.stop();
		idle(0);
		saveList(item("track3.wav", "Third lesson", AudioItem.TrackType.asset));
		controller.restart().resume();
		idle(0);
		assertEquals(Arrays.asList("Third lesson"), rows());
	}

	// Playback

	@Test
	public void tapPlaysThatTrack() {
		open();
		// Row indexes are zero-based, so 3 is "Fourth lesson".
		tap(3);
		assertTrue(service.isPlaying());
		assertEquals("Fourth lesson", text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void pauseAndPlayResumeTheTrack() {
		open();
		tap(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("First lesson", service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousMoveThePlayer() {
		open();
		tap(1);
		// From row 1, next goes to row 2 and prev goes back to row 1, and playback continues.
		click(R.id.next);
		assertEquals("Third lesson", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Second lesson", text(R.id.track_title));
		assertTrue(service.isPlaying());
	}

	@Test
	public void seekingMovesThePlayer() {
		open();
		tap(2);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The change is reported as coming from the user, so the screen seeks the player to 600 ms
		// once the looper runs.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		idle(0);
		assertEquals(600, service.getCurrentPosition());
	}

	@Test
	public void shuffleAndRepeatButtonsSetThePlayersModes() {
		open();
		// Both modes are set before any track plays; after the tap, the service has taken on the
		// screen's choices.
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
	}

	@Test
	public void menuStopStopsThePlayer() {
		open();
		tap(0);
		menu(R.id.stop);
		assertTrue(service.isStopped());
		// After stop, the track title is cleared to an empty string.
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	@Test
	public void sharesWhatPlaysAndOneTrackFromItsMenu() {
		open();
		tap(2);
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, "Third lesson"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Context entry 4 on row 3 shares that row's title, not the current track's.
		choose(3, 4);
		assertEquals(app.getString(R.string.listening_to, "Fourth lesson"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		open();
		menu(R.id.goto_current_track);
		// No track has played yet, so there is no current track.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	// Track info

	@Test
	public void infoOfAnAssetTrackShowsItsTags() throws IOException {
		// The tags are registered for this asset's data source before the screen opens. The title
		// still comes from the playlist item.
		DataSource source = track("track3.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		open();
		choose(2, 0);
		assertEquals("Third lesson", info(R.id.title_text));
		assertEquals("Choir", info(R.id.artist_text));
		assertEquals("Hymns", info(R.id.album_text));
		assertEquals("1999", info(R.id.year_text));
		assertNull(info(R.id.shoutcast_text));
	}

	@Test
	public void infoOfATrackWhoseAssetCannotBeOpenedShowsItsTitleAndDescription() throws IOException {
		// No asset exists with this name, so the retriever fails and the dialog falls back to the
		// item's own title and description.
		saveList(item("missing.wav", "Lost", AudioItem.TrackType.asset));
		open();
		choose(0, 0);
		assertEquals("Lost", info(R.id.title_text));
		assertEquals("About Lost", info(R.id.description_text));
		assertNull(info(R.id.artist_text));
	}

	@Test
	public void infoOfALiveStreamShowsItsSongAndStats() throws IOException {
		// Going by the expected text, the CSV fields are read as listeners 12, status 1 (online),
		// peak 40, maximum 40→500, unique 30, bitrate 128 and the song "Morning talk".
		openWithStream(stream(200, "<html><body>12,1,40,500,30,128,Morning talk</body></html>"));
		choose(1, 0);
		String n = System.getProperty("line.separator");
		// The stream title and the current song are separated by two platform line separators.
		assertEquals("Live" + n + n + "Morning talk", info(R.id.title_text));
		assertEquals("Stream is online" + n + "Listeners: 12 (30 unique)" + n + "Peak listeners: 40" + n
				+ "Maximum listeners: 500" + n + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
	}

	@Test
	public void aStreamWhoseStatsPageFailsIsNotAskedAgain() throws IOException {
		openWithStream(stream(404, "Not found"));
		choose(1, 0);
		assertEquals("Live", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		choose(1, 0);
		assertEquals("Live", info(R.id.title_text));
		// The second look at the info reuses the failed result, so the stats host is asked only
		// once.
		assertEquals(1, statsRequests.get());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws IOException {
		openWithStream(stream(200, "<html><body>12,1,40,500,30,128,Morning talk</body></html>"));
		// Tasks started from here are never run, so the progress dialog stays up until it is
		// cancelled.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		choose(1, 0);
		InfoLoadTask task = screen.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		idle(0);
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		// No dialog was shown after the cancel, so the info dialog never opened.
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void theInfoDialogComesBackAfterRotation() {
		open();
		choose(1, 0);
		controller.recreate();
		// recreate builds a new activity instance, so the reference must be read again.
		screen = controller.get();
		idle(0);
		// Robolectric keeps the managed dialogs itself and does not restore them; the platform reopens dialog 2 so.
		screen.showDialog(2);
		assertEquals("Second lesson", info(R.id.title_text));
		assertEquals("A higher tone", info(R.id.description_text));
	}

	@Test
	public void aRotationWhileTheTagsLoadReopensTheInfoBeforeTheListIsBack() {
		open();
		// The first info task is held back, so the rotation happens while tags are loading; the
		// restored screen's tasks then run inline.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		choose(1, 0);
		controller.recreate();
		screen = controller.get();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The platform prepares the restored progress dialog before the manager hands the list back.
		screen.showDialog(3);
		idle(0);
		assertEquals("Second lesson", info(R.id.title_text));
	}

	// Ringtone, notification and alarm sounds

	/** Checks the permission dialog's message and presses its OK button. */
	private void confirm(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	@Test
	public void eachEntryMakesTheTrackThatDefaultSound() {
		// Both permissions are already granted, so no dialog appears and each choice starts the
		// service directly.
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int entry = 1; entry <= 3; entry++) {
			// Entry 1 is the ringtone, 2 the notification and 3 the alarm, and row n holds track
			// n+1. For example, entry 2 on row 2 sets track3.wav as the notification sound.
			choose(entry, entry);
			assertEquals("track" + (entry + 1) + ".wav", soundFile(types[entry - 1]));
		}
	}

	@Test
	public void withoutWriteSettingsTheDialogLeadsToTheSystemScreenAndComingBackGoesOn() {
		writeSettings(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		choose(2, 2);
		confirm(R.string.write_settings_permission_request);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The settings screen is opened for this app's package only.
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		writeSettings(true);
		// When the user comes back with the permission granted, the pending notification request
		// goes ahead.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		idle(0);
		assertEquals("track3.wav", soundFile(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void aRefusedStoragePermissionSetsNothing() {
		writeSettings(true);
		open();
		// With a rationale required, the explanation dialog is shown before the system request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(0, 3);
		confirm(R.string.file_save_permission_request);
		int code = shadowOf(screen).getLastRequestedPermission().requestCode;
		screen.onRequestPermissionsResult(code, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		// After the refusal, the service is never started and no alarm default is set.
		assertFalse(commands.contains("SetRingtoneService"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsRefusedWithItsToast() throws IOException {
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openWithStream(stream(200, ""));
		// A live stream cannot become a sound, so the alarm entry only shows a toast.
		choose(1, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(commands.contains("SetRingtoneService"));
	}

	@Test
	public void soundsNeedStorageAndARingtoneNeedsAPhone() {
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without external storage, the notification entry is refused before any permission or
		// service step.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();
		choose(0, 2);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(commands.contains("SetRingtoneService"));

		// On a device with no phone, the ringtone entry is left out. Four entries remain and the
		// notification entry moves up from index 2 to 1.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		row(0).performLongClick();
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(4, entries.getCount());
		assertEquals(app.getString(R.string.audio_context_menu_notification_sound), entries.getItemAtPosition(1).toString());
	}
}
