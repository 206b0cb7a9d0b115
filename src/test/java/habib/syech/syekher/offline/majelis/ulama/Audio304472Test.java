/*
 * Drives the Audio304472 screen, whose two-track list comes from its resource arrays. It checks
 * listing, playback controls, shuffle and repeat kept across a reopen, what happens when a track
 * ends, stop, share, track info and sound requests. setUp only gives the shadow player the
 * lengths, 1000 and 2000 ms, and opens the screen. AsyncTasks keep their default executor unless a
 * test replaces it. Context-menu rows are picked by index with the INFO to SHARE constants. Sound
 * requests are kept and not carried out: allow() sets the settings and storage grants, and
 * assertSound then reads the title and type of the kept request.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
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

/** Audio304472's jobs, from the home screen, through the screen and the player service. */
@RunWith(RobolectricTestRunner.class)
public class Audio304472Test extends ScreenHost<Audio304472> {
	/**
	 * Handed to ScreenHost together with the screen class and its title.
	 */
	private static final String FOLDER = "Audio304472/playlist_786943_547916_304472";
	// The rows of a track's context menu
	private static final int INFO = 0, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

	public Audio304472Test() {
		// Its list comes from its arrays; its sound requests are kept
		super(Audio304472.class, R.string.Audio304472_activity_title, FOLDER, false, false);
	}

	/** Gives the player each track's length and opens the screen. */
	@Before
	public void setUp() throws IOException {
		// Track 2 lasts 2000 ms, so row 1's total reads 0:02 and the seek bar's maximum is 2000.
		lengths(new String[] { "track1.ogg", "track2.ogg" }, new int[] { 1000, 2000 });
		open();
	}

	private String title(int position) {
		// Reads the same array the screen lists, so the asserts follow the resources.
		return app.getResources().getStringArray(R.array.Audio304472_track_titles)[position];
	}

	@Test
	public void listShowsItsTracks() {
		assertEquals(screen.getString(R.string.Audio304472_activity_title), screen.getTitle());
		assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < 2; i++) {
			assertEquals(title(i), ((TextView) row(i)).getText().toString());
		}
	}

	@Test
	public void tapPlaysThatTrackAndTheControlsFollowIt() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(title(1), text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertTrue(row(1).isActivated());
		assertFalse(row(0).isActivated());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		idle(1000);
		assertEquals("0:01", text(R.id.time_current));
		int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
		// After 1000 ms of the 2000 ms track, the progress lies in [1000, 2000).
		assertTrue(progress >= 1000 && progress < 2000);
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
		assertTrue(shown(R.id.pause));
		// After play the pause button shows again, and the position has not gone back.
		assertTrue(paused >= 1000 && service.getCurrentPosition() >= paused);
		assertEquals(title(1), text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveThePlayerElseTheListsCursor() {
		tap(0);
		// Trace: row 0, next to row 1, then prev back to row 0.
		click(R.id.next);
		assertEquals(title(1), text(R.id.track_title));
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals(title(0), service.getNowPlayingText());
		assertEquals(title(0), text(R.id.track_title));

		// Another screen's list in the player: only this list's cursor moves
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
		// A different id makes the player's list foreign to this screen.
		other.id = "another screen";
		service.setPlaylist(other.fromResources(app, R.array.Audio304472_track_files, R.array.Audio304472_track_titles,
				R.array.Audio304472_track_descriptions, R.array.Audio304472_track_types).build());
		// Only the cursor moves, from row 0 to row 1. The player keeps row 0's track.
		click(R.id.next);
		assertTrue(row(1).isActivated());
		assertEquals(title(0), service.getNowPlayingText());
	}

	@Test
	public void seekingMovesThePlayer() {
		tap(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		// Calling the listener with fromUser true acts like a drag. 1200 ms reaches the service
		// and shows as 0:01.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenu() {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// Repeat clicks cycle through current song, all songs, then off, and the service follows
		// each step.
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The modes set from the menu must still be checked on a reopened screen.
		screen = open();
		Menu options = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, options);
		screen.onPrepareOptionsMenu(options);
		assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void atATracksEndTheNextPlaysByTheRepeatMode() {
		// Row 0 ends after 1000 ms and row 1 plays. Row 1 is last, so after its 2000 ms the player
		// stops.
		tap(0);
		idle(1000);
		assertEquals(title(1), text(R.id.track_title));
		assertTrue(row(1).isActivated());
		idle(2000);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));

		// With repeat all, the end of row 1 wraps to row 0.
		menu(R.id.repeat_mode_all);
		tap(1);
		idle(2000);
		assertTrue(service.isPlaying());
		assertEquals(title(0), text(R.id.track_title));

		// Under repeat single, row 0 starts again after its 1000 ms, and its row stays activated.
		menu(R.id.repeat_mode_single);
		idle(1000);
		assertTrue(service.isPlaying());
		assertEquals(title(0), text(R.id.track_title));
		assertTrue(row(0).isActivated());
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

		// Shares row 1's title even though row 0 is playing.
		choose(1, SHARE);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, title(1)), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws IOException {
		// setUp leaves the default executor, so this test makes the load run inline before
		// choosing INFO.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DataSource source = track("track2.ogg");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		choose(1, INFO);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(title(1), info(R.id.title_text));
		assertEquals("Bells", info(R.id.artist_text));
		assertEquals("Chimes", info(R.id.album_text));
		assertEquals("2001", info(R.id.year_text));
		assertEquals(null, info(R.id.shoutcast_text));
		assertEquals(app.getResources().getStringArray(R.array.Audio304472_track_descriptions)[1], info(R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedElseOfNoItem() {
		// The adapter's item is changed in place to a name with no asset data, so the info falls
		// back to its title and description.
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		item.uri = "missing.ogg";
		choose(0, INFO);
		assertEquals(title(0), info(R.id.title_text));
		assertEquals(null, info(R.id.artist_text));
		assertEquals(app.getResources().getStringArray(R.array.Audio304472_track_descriptions)[0], info(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();

		// Shown with no load pending, dialog 3 ends in the error toast and is removed.
		screen.showDialog(3);
		idle(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(screen).getDialogById(3));
	}

	/** Sets where the sound may be written from: system settings and storage, granted or not. */
	private void allow(boolean settings, boolean storage) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		writeSettings(settings);
		// Denying first clears a grant left by an earlier call, so allow(false, true) followed by
		// allow(true, true) ends as each call asks.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (storage) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	private void assertSound(int position, int type) {
		Intent sound = soundRequest();
		assertEquals(title(position), ((AudioItem) sound.getParcelableExtra(SOUND + "AUDIO_ITEM")).title);
		// Defaults to 0 when the extra is absent, and none of the ringtone types has that value.
		assertEquals(type, sound.getIntExtra(SOUND + "RINGTONE_TYPE", 0));
	}

	@Test
	public void setsATrackAsRingtoneNotificationOrAlarmSound() {
		// With every grant held, each choice is kept as a request at once. Row and type are
		// checked in pairs.
		allow(true, true);
		choose(0, RINGTONE);
		assertSound(0, RingtoneManager.TYPE_RINGTONE);
		choose(1, NOTIFICATION);
		assertSound(1, RingtoneManager.TYPE_NOTIFICATION);
		choose(1, ALARM);
		assertSound(1, RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void soundWaitsForTheWriteSettingsScreen() {
		// Settings may not be written, so choosing the alarm shows a confirm dialog first.
		allow(false, true);
		choose(1, ALARM);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		// No request is kept while the settings screen is open.
		assertTrue(kept.isEmpty());

		allow(true, true);
		// The result code 0 is RESULT_CANCELED, yet the alarm request is sent because settings are
		// now allowed.
		shadowOf(screen).receiveResult(settings.intent, 0, null);
		idle(0);
		assertSound(1, RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void storageRefusedSetsNoSound() {
		allow(true, false);
		// Storage is refused, so choosing a sound asks for WRITE_EXTERNAL_STORAGE instead of
		// sending it.
		choose(0, NOTIFICATION);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		// After the refusal no sound request is kept.
		assertTrue(kept.isEmpty());
	}
}
