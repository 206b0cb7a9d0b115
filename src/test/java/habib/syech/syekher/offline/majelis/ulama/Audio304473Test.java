package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio304473's jobs, from the home screen, through the screen, its playlist manager, the player
 * and the ringtone service. Its list is expanded: two asset talks and an M3U asset of two more.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio304473Test {
	private static final String FOLDER = "Audio304473/playlist_786943_547916_304473";
	private static final String[] FILES = { "track1.wav", "track2.wav", "track3.wav", "track4.wav" };
	private static final String[] TITLES = { "First talk", "Second talk", "Third talk", "Fourth talk" };
	private static final int[] DURATIONS = { 1000, 1500, 1000, 1000 };
	// Context menu entries of a row, in their order
	private static final int INFO = 0, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

	private Application app;
	private AudioService service;
	private ActivityController<Audio304473> controller;
	private Audio304473 screen;
	private HttpServer server;

	/** Gives the player each talk's length, binds the screens to it, and runs track info loads at once. */
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		for (int i = 0; i < FILES.length; i++) {
			ShadowMediaPlayer.addMediaInfo(track(FILES[i]), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
		}
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		SetRingtoneServiceTest.MediaStoreProvider.rows.clear();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	private DataSource track(String file) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + file)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	/** Leaves the open screen, if any, as the user does; the screen saves its list. */
	private void leave() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
			idle(0);
		}
	}

	/** Leaves the open screen, if any, and opens this one from the home screen. */
	private Audio304473 open() {
		leave();
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		int position = list.getHeaderViewsCount();
		while (!home.getString(R.string.Audio304473_activity_title).equals(list.getItemAtPosition(position))) {
			position++;
		}
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		controller = Robolectric.buildActivity(Audio304473.class, shadowOf(home).getNextStartedActivity()).setup();
		idle(0);
		return controller.get();
	}

	/** Hands the commands the screen started to their services, then lets ms pass. */
	private void idle(int ms) {
		do {
			for (Intent command; (command = shadowOf(app).getNextStartedService()) != null;) {
				String name = command.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					service.onStartCommand(command, 0, 0);
				} else if (name.equals(Audio304473_PlaylistManager.class.getName())) {
					run(Audio304473_PlaylistManager.class, command);
				} else if (name.equals(SetRingtoneService.class.getName())) {
					run(SetRingtoneService.class, command);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowOf(app).peekNextStartedService() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void run(Class<? extends IntentService> type, Intent command) {
		IntentService started = Robolectric.buildService(type, command).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
		started.onDestroy();
	}

	/** The list the app would have saved; the screen's manager loads it. */
	private void save(AudioItem... items) throws IOException {
		Playlist list = new Playlist(new ArrayList<AudioItem>(Arrays.asList(items)));
		list.id = FOLDER;
		list.folder = FOLDER;
		new Playlist.PlaylistLoader(list).write(app, "Audio304473_playlist.json");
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

	/** Picks an entry of a row's context menu. */
	private void rowMenu(int position, int entry) {
		row(position).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, 0);
	}

	private List<String> rows() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i)).getText().toString());
		}
		return titles;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A section of the track info dialog: its text, or null when the section is hidden. */
	private String info(int id) {
		TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void theListIsExpandedSavedAndLoadedAgainWithinADay() throws Exception {
		screen = open();
		assertEquals(screen.getString(R.string.Audio304473_activity_title), screen.getTitle());
		assertEquals(Arrays.asList(TITLES), rows());
		File saved = new File(app.getFilesDir(), "Audio304473_playlist.json");
		assertTrue(saved.exists());

		leave();
		save(new AudioItem("track2.wav", "Saved talk", "", AudioItem.TrackType.asset));
		screen = open();
		assertEquals(Arrays.asList("Saved talk"), rows());

		leave();
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000);
		Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
		screen = open();
		assertEquals(Arrays.asList(TITLES), rows());
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		save(new AudioItem("track2.wav", "Saved talk", "", AudioItem.TrackType.asset));
		screen = open();
		assertEquals(Arrays.asList("Saved talk"), rows());
		menu(R.id.refresh);
		assertEquals(Arrays.asList(TITLES), rows());
	}

	@Test
	public void tapPlaysThatTrackAndTheControlsFollowIt() {
		screen = open();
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
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossScreens() {
		screen = open();
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		tap(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

		screen = open();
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
		screen = open();
		tap(2);
		idle(1000);
		assertEquals(TITLES[3], text(R.id.track_title));
		assertTrue(row(3).isActivated());
		idle(1000);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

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
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals(screen.getString(R.string.listening_to, TITLES[0]), shared.getStringExtra(Intent.EXTRA_TEXT));

		rowMenu(3, SHARE);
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
		DataSource first = track(FILES[0]);
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Talks");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		screen = open();
		rowMenu(0, INFO);
		idle(0);
		assertEquals(TITLES[0], info(R.id.title_text));
		assertEquals("Choir", info(R.id.artist_text));
		assertEquals("Talks", info(R.id.album_text));
		assertEquals("1999", info(R.id.year_text));
		assertNull(info(R.id.shoutcast_text));
		assertEquals("A tone of one second at 392 Hz.", info(R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItem() throws IOException {
		save(new AudioItem("missing.wav", "Lost talk", "Not shipped", AudioItem.TrackType.asset));
		screen = open();
		rowMenu(0, INFO);
		idle(0);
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

	/** A list with a live stream whose host serves 7.html with the code and body; counts the requests. */
	private AtomicInteger stream(int code, String body) throws IOException {
		final AtomicInteger requests = new AtomicInteger();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		save(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Live talk", "On air",
				AudioItem.TrackType.stream));
		screen = open();
		return requests;
	}

	@Test
	public void trackInfoShowsALiveStreamsStats() throws IOException {
		stream(200, "<html><body>12,1,40,500,30,128,Imam - Evening talk</body></html>");
		rowMenu(0, INFO);
		idle(0);
		String nl = System.getProperty("line.separator");
		assertEquals("Live talk" + nl + nl + "Imam - Evening talk", info(R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 12 (30 unique)" + nl + "Peak listeners: 40" + nl
				+ "Maximum listeners: 500" + nl + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
		assertEquals("On air", info(R.id.description_text));
	}

	@Test
	public void aFailedStatsPageIsRememberedAndNotAskedAgain() throws IOException {
		AtomicInteger requests = stream(404, "Not found");
		rowMenu(0, INFO);
		idle(0);
		assertEquals("Live talk", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		rowMenu(0, INFO);
		idle(0);
		assertEquals("Live talk", info(R.id.title_text));
		assertEquals(1, requests.get());
	}

	private void soundSettings(boolean canWrite, boolean storage) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getOpPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		if (storage) {
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		} else {
			shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
	}

	/** The file set as the default sound of the type, or null (SetRingtoneServiceTest's MediaStore stand-in holds them). */
	private String sound(int type) {
		android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		return uri == null ? null
				: new File(SetRingtoneServiceTest.MediaStoreProvider.row(uri).getAsString(MediaStore.MediaColumns.DATA)).getName();
	}

	@Test
	public void aTrackBecomesTheRingtoneNotificationAndAlarmSound() {
		soundSettings(true, true);
		screen = open();
		rowMenu(1, RINGTONE);
		rowMenu(0, NOTIFICATION);
		rowMenu(3, ALARM);
		idle(0);
		assertEquals(FILES[1], sound(RingtoneManager.TYPE_RINGTONE));
		assertEquals(FILES[0], sound(RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(FILES[3], sound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void withoutWriteSettingsTheSettingsScreenComesFirst() {
		soundSettings(false, true);
		screen = open();
		rowMenu(2, ALARM);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		assertNull(sound(RingtoneManager.TYPE_ALARM));

		soundSettings(true, true);
		shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
		idle(0);
		assertEquals(FILES[2], sound(RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void theStoragePromptRefusedSetsNoSoundAndGrantedSetsIt() {
		soundSettings(true, false);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
		screen = open();
		rowMenu(0, NOTIFICATION);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		screen.onRequestPermissionsResult(2, storage, new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));

		screen = open();
		rowMenu(0, NOTIFICATION);
		screen.onRequestPermissionsResult(2, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		idle(0);
		assertEquals(FILES[0], sound(RingtoneManager.TYPE_NOTIFICATION));
	}
}
