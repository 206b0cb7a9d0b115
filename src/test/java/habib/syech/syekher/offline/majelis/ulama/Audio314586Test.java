/*
 * Robolectric tests that drive the Audio314586 screen, whose three-track list comes from its
 * resource arrays, and check its views, the player service, toasts, dialogs and started intents.
 * setUp gives each track its length and opens the screen, so every test starts on it. Sound
 * requests are kept as intents in kept rather than run when sent. defaultSounds runs them
 * afterwards and reads the result, so a test can also prove nothing was sent. Row context entries
 * are chosen by number: 0 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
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
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio314586's jobs, from the home screen, through the screen and the player service. */
@RunWith(RobolectricTestRunner.class)
public class Audio314586Test extends ScreenHost<Audio314586> {
	private static final String FOLDER = "Audio314586/playlist_786943_547916_314586";
	/**
	 * Track lengths by row, in ms: row 1 runs 1500 ms, which the seek bar takes as its maximum and
	 * the clock shows as 0:01.
	 */
	private static final int[] DURATIONS = { 1000, 1500, 1000 };
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	public Audio314586Test() {
		// Its list comes from its arrays; its sound requests are kept
		super(Audio314586.class, R.string.Audio314586_activity_title, FOLDER, false, false);
	}

	/** Gives the player each track's length and opens the screen. */
	@Before
	public void setUp() throws IOException {
		// Lengths are keyed by the file names in the screen's own track array, so they match the
		// rows the list shows.
		lengths(app.getResources().getStringArray(R.array.Audio314586_track_files), DURATIONS);
		// Track info tasks run at once; their results come on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Tests read screen without assigning it, so open leaves the opened screen there.
		open();
	}

	/**
	 * Finds the data source of a row's asset through the same file array the list is built from,
	 * so tags can be registered on it.
	 */
	private DataSource track(int position) throws IOException {
		return track(app.getResources().getStringArray(R.array.Audio314586_track_files)[position]);
	}

	private String title(int position) {
		return app.getResources().getStringArray(R.array.Audio314586_track_titles)[position];
	}

	/** Runs the sound requests the screen sent; returns the file each of the three defaults now plays, or null. */
	private String[] defaultSounds() {
		// The media store is prepared before the kept requests run in the order sent. Results come
		// back ordered ringtone, notification, alarm.
		mediaStore();
		for (Intent command : kept) {
			run(command);
		}
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] files = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			files[i] = soundFile(types[i]);
		}
		return files;
	}

	@Test
	public void listShowsItsTracks() {
		assertEquals(screen.getString(R.string.Audio314586_activity_title), screen.getTitle());
		// The adapter holds exactly three tracks, and each row is a TextView showing its title.
		assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(title(i), ((TextView) row(i)).getText().toString());
		}
	}

	@Test
	public void tapPlaysThatTrackAndTheControlsFollowIt() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(title(1), text(R.id.track_title));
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
		tap(1);
		idle(1000);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(R.id.play));
		// The paused position must hold through a second of idle time, and after play the position
		// must not go back.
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
		// From row 1, next reaches row 2 and two prevs bring the player back to row 0.
		tap(1);
		click(R.id.next);
		assertEquals(title(2), text(R.id.track_title));
		assertTrue(row(2).isActivated());
		click(R.id.prev);
		click(R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals(title(0), text(R.id.track_title));

		// Another screen's list in the player: only this list's cursor moves
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
		other.id = "another screen";
		service.setPlaylist(other.fromResources(app, R.array.Audio314586_track_files, R.array.Audio314586_track_titles,
				R.array.Audio314586_track_descriptions, R.array.Audio314586_track_types).build());
		click(R.id.next);
		assertTrue(row(1).isActivated());
		assertEquals(title(0), service.getNowPlayingText());
	}

	@Test
	public void seekingMovesThePlayer() {
		tap(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(1500, seekBar.getMax());
		// A drag to 1200 ms, sent as from the user, moves the player there; 1200 ms shows as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
		// All on one screen: repeat goes one track, all songs, off; shuffle goes on, then off;
		// each click shows its toast. Playing row 0 in between makes the service report the first
		// two modes.
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

		// Menu choices reach the player, and the reopened screen's options, inflated into a
		// PopupMenu's empty Menu, show them checked.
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
		// Row 1 lasts 1500 ms, so idling that long moves on to row 2. One more second ends the
		// last row and, with repeat off, stops the player and clears the title.
		tap(1);
		idle(1500);
		assertEquals(title(2), text(R.id.track_title));
		assertTrue(row(2).isActivated());
		idle(1000);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		// With repeat all, the end of row 2, the last, wraps to row 0.
		menu(R.id.repeat_mode_all);
		tap(2);
		idle(1000);
		assertTrue(service.isPlaying());
		assertEquals(title(0), text(R.id.track_title));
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
		assertEquals(screen.getString(R.string.listening_to, title(0)), shared.getStringExtra(Intent.EXTRA_TEXT));

		// Entry 4 on row 2 shares that row's title even though row 0 is playing.
		choose(2, 4);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, title(2)), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws IOException {
		// A title tag is set for row 1 here, so the dialog shows Bell rather than the list's
		// title.
		ShadowMediaMetadataRetriever.addMetadata(track(1), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
		ShadowMediaMetadataRetriever.addMetadata(track(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(track(1), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(track(1), MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		choose(1, 0);
		assertEquals("Bell", info(R.id.title_text));
		assertEquals("Choir", info(R.id.artist_text));
		assertEquals("Chimes", info(R.id.album_text));
		assertEquals("2026", info(R.id.year_text));
		assertEquals(app.getResources().getStringArray(R.array.Audio314586_track_descriptions)[1], info(R.id.description_text));
		assertNull(info(R.id.shoutcast_text));

		// Without tags the list's title stands, and the empty sections are hidden (Robolectric shows a
		// kept dialog again without preparing it, so it goes first)
		screen.removeDialog(2);
		// Row 0 has no tags, so the list's title shows and artist and year are hidden.
		choose(0, 0);
		assertEquals(title(0), info(R.id.title_text));
		assertNull(info(R.id.artist_text));
		assertNull(info(R.id.year_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
		// Pointing the adapter's item at a file absent from the assets makes reading its tags
		// fail. Title and description still come from the item, and album stays hidden.
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
		item.uri = "missing.ogg";
		choose(2, 0);
		assertEquals(title(2), info(R.id.title_text));
		assertEquals(item.description, info(R.id.description_text));
		assertNull(info(R.id.album_text));
	}

	@Test
	public void trackInfoWithNoItemLeftSaysSo() {
		// Showing the info dialog with no chosen item gives a toast, and the dialog is removed
		// rather than kept.
		screen.showDialog(3);
		idle(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void withThePermissionsEachEntrySetsThatSound() {
		// With both permissions and mounted storage, choice n goes to row n-1: row 0 ringtone, row
		// 1 notification, row 2 alarm. That matches the order defaultSounds reports, so sounds[i]
		// equals files[i].
		writeSettings(true);
		shadowOf(app).grantPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int choice = 1; choice <= 3; choice++) {
			choose(choice - 1, choice);
		}
		String[] files = app.getResources().getStringArray(R.array.Audio314586_track_files);
		String[] sounds = defaultSounds();
		for (int i = 0; i < 3; i++) {
			assertEquals(files[i], sounds[i]);
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenComesFirst() {
		// Entry 2 on row 1 asks for the notification sound. Without write access the explanation
		// dialog leads to the write-settings screen for this package, and no request is kept yet.
		writeSettings(false);
		shadowOf(app).grantPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(1, 2);
		AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
		explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
		assertTrue(kept.isEmpty());

		// Once access is granted and RESULT_OK comes back, the held choice goes out, so the
		// notification, index 1, plays row 1's file.
		writeSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(app.getResources().getStringArray(R.array.Audio314586_track_files)[1], defaultSounds()[1]);
	}

	@Test
	public void aRefusedStoragePermissionSetsNothing() {
		// Entry 3 on row 0 asks for the alarm sound. The storage permission is requested, and when
		// it is refused nothing is kept and the alarm stays unset.
		writeSettings(true);
		shadowOf(app).denyPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(0, 3);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		assertTrue(kept.isEmpty());
		assertNull(defaultSounds()[2]);
	}
}
