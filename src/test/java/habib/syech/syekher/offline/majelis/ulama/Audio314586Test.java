package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio314586's jobs, from the home screen, through the screen and the player service. */
@RunWith(RobolectricTestRunner.class)
public class Audio314586Test {
	private static final String FOLDER = "Audio314586/playlist_786943_547916_314586";
	private static final int[] DURATIONS = { 1000, 1500, 1000 };
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private Application app;
	private AudioService service;
	private Audio314586 screen;
	private final List<Intent> ringtoneCommands = new ArrayList<>();

	/** Gives the player each track's length by its data source, and binds the screens to the service. */
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		for (int i = 0; i < DURATIONS.length; i++) {
			ShadowMediaPlayer.addMediaInfo(track(i), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
		}
		// Track info tasks run at once; their results come on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		screen = open();
	}

	private DataSource track(int position) throws IOException {
		String file = app.getResources().getStringArray(R.array.Audio314586_track_files)[position];
		try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + file)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private Audio314586 open() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		int position = list.getHeaderViewsCount();
		while (!home.getString(R.string.Audio314586_activity_title).equals(list.getItemAtPosition(position))) {
			position++;
		}
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		Audio314586 opened = Robolectric.buildActivity(Audio314586.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle(0);
		return opened;
	}

	/** Hands the commands the screen started to the service (keeping the ringtone ones), then lets ms pass. */
	private void idle(int ms) {
		Intent command;
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			if (command.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(command, 0, 0);
			} else if (command.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
				ringtoneCommands.add(command);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		idle(0);
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		idle(0);
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void tap(int position) {
		row(position).performClick();
		idle(0);
	}

	/** Picks a choice of a row's context menu: 0 info, 1 ringtone, 2 notification, 3 alarm, 4 share. */
	private void choose(int position, int choice) {
		row(position).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, choice, 0);
		idle(0);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String title(int position) {
		return app.getResources().getStringArray(R.array.Audio314586_track_titles)[position];
	}

	/** The track info dialog's text in the view with this id, or null when that view is hidden. */
	private String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private void allowWriteSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Runs the ringtone commands the screen started; returns the file each of the three defaults now plays, or null. */
	private String[] defaultSounds() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SetRingtoneServiceTest.MediaStoreProvider.rows.clear();
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		for (Intent command : ringtoneCommands) {
			Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(command);
		}
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] files = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			if (uri != null) {
				String path = SetRingtoneServiceTest.MediaStoreProvider.row(uri).getAsString(MediaStore.MediaColumns.DATA);
				files[i] = path.substring(path.lastIndexOf('/') + 1);
			}
		}
		return files;
	}

	@Test
	public void listShowsItsTracks() {
		assertEquals(screen.getString(R.string.Audio314586_activity_title), screen.getTitle());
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
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKept() {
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
		tap(1);
		idle(1500);
		assertEquals(title(2), text(R.id.track_title));
		assertTrue(row(2).isActivated());
		idle(1000);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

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
		choose(0, 0);
		assertEquals(title(0), info(R.id.title_text));
		assertNull(info(R.id.artist_text));
		assertNull(info(R.id.year_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTitleAndDescription() {
		AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
		item.uri = "missing.ogg";
		choose(2, 0);
		assertEquals(title(2), info(R.id.title_text));
		assertEquals(item.description, info(R.id.description_text));
		assertNull(info(R.id.album_text));
	}

	@Test
	public void trackInfoWithNoItemLeftSaysSo() {
		screen.showDialog(3);
		idle(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void withThePermissionsEachEntrySetsThatSound() {
		allowWriteSettings(true);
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
		allowWriteSettings(false);
		shadowOf(app).grantPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(1, 2);
		AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
		explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
		assertTrue(ringtoneCommands.isEmpty());

		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(app.getResources().getStringArray(R.array.Audio314586_track_files)[1], defaultSounds()[1]);
	}

	@Test
	public void aRefusedStoragePermissionSetsNothing() {
		allowWriteSettings(true);
		shadowOf(app).denyPermissions(STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(0, 3);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(STORAGE, request.requestedPermissions[0]);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		assertTrue(ringtoneCommands.isEmpty());
		assertNull(defaultSounds()[2]);
	}
}
