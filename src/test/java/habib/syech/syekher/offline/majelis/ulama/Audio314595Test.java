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
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio314595's jobs, from the home screen, through the screen, its playlist manager and the
 * player service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio314595Test {
	private static final String FOLDER = "Audio314595/playlist_786943_547916_314595";
	private static final String SERVICE = "habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.";
	private static final List<String> TITLES = Arrays.asList("First chime", "Second chime", "Third chime", "Fourth chime");
	private static final int[] DURATIONS = { 1000, 1500, 1000, 1000 };

	private Application app;
	private AudioService service;
	private ActivityController<Audio314595> controller;
	private Audio314595 screen;
	private final List<Intent> started = new ArrayList<Intent>();
	private HttpServer server;
	private final AtomicInteger statsRequests = new AtomicInteger();
	private volatile int statsCode = 200;

	/** Gives the player each track's length, binds the screens to the service and opens the screen. */
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		for (int i = 0; i < DURATIONS.length; i++) {
			ShadowMediaPlayer.addMediaInfo(track("track" + (i + 1) + ".ogg"), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
		}
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		screen = open();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private DataSource track(String file) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + file)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private Audio314595 open() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		int position = list.getHeaderViewsCount();
		while (!home.getString(R.string.Audio314595_activity_title).equals(list.getItemAtPosition(position))) {
			position++;
		}
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		controller = Robolectric.buildActivity(Audio314595.class, shadowOf(home).getNextStartedActivity()).setup();
		idle(0);
		return controller.get();
	}

	/**
	 * Hands the commands the screen started to the player and the playlist manager (whose
	 * broadcasts may start more), keeps the others, then lets ms pass.
	 */
	private void idle(int ms) {
		for (boolean busy = true; busy; ) {
			busy = false;
			for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; busy = true) {
				String name = command.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					service.onStartCommand(command, 0, 0);
				} else if (name.equals(Audio314595_PlaylistManager.class.getName())) {
					ServiceController<Audio314595_PlaylistManager> manager = Robolectric
							.buildService(Audio314595_PlaylistManager.class, command).create().startCommand(0, 1);
					shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
					manager.destroy();
				} else {
					started.add(command);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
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

	private List<String> rows() {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			titles.add(((TextView) row(i)).getText().toString());
		}
		return titles;
	}

	private void tap(int position) {
		row(position).performClick();
		idle(0);
	}

	/** Long-presses a row and picks the entry of its context menu. */
	private void rowMenu(int position, int entry) {
		row(position).performLongClick();
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int i = 0;
		while (!screen.getString(entry).equals(items.getAdapter().getItem(i).toString())) {
			i++;
		}
		items.performItemClick(null, i, 0);
		idle(0);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Saves a list for the manager to load, as the screen saves its own: files, titles and types. */
	private void save(String... tracks) throws IOException {
		int n = tracks.length / 3;
		String[][] columns = new String[4][n];
		for (int i = 0; i < n; i++) {
			columns[0][i] = tracks[3 * i];
			columns[1][i] = tracks[3 * i + 1];
			columns[2][i] = "About " + tracks[3 * i + 1];
			columns[3][i] = tracks[3 * i + 2];
		}
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(app);
		list.id = FOLDER;
		new Playlist.PlaylistLoader(list.addTracks(columns[0], columns[1], columns[2], columns[3]).build())
				.write(app, "Audio314595_playlist.json");
	}

	/** A live stream whose server answers its stats page with the code and the page, in a saved list, opened. */
	private void openWithStream(String page) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statsRequests.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(statsCode, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		save("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Live", "stream");
		screen = open();
	}

	/** Asks for a row's track info and waits for the load it starts. */
	private Dialog trackInfo(int position) throws Exception {
		rowMenu(position, R.string.audio_context_menu_track_info);
		if (screen.infoLoadTask != null) {
			screen.infoLoadTask.get();
		}
		idle(0);
		return ShadowDialog.getLatestDialog();
	}

	/** Whether the refresh item's progress shows in the action bar. */
	private static boolean spinning(View view) {
		if (view.getClass() == ProgressBar.class && view.isShown()) {
			return true;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (spinning(((ViewGroup) view).getChildAt(i))) {
				return true;
			}
		}
		return false;
	}

	private static String line(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void theListIsExpandedSavedLoadedWithinADayAndRefreshed() throws IOException {
		assertEquals(screen.getString(R.string.Audio314595_activity_title), screen.getTitle());
		assertEquals(TITLES, rows());
		assertEquals(PlaylistStatus.SAVED, Audio314595_PlaylistManager.getStatus(app));

		save("track2.ogg", "Saved chime", "asset");
		screen = open();
		assertEquals(Arrays.asList("Saved chime"), rows());

		shadowOf(screen).clickMenuItem(R.id.refresh);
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
		assertEquals(TITLES.get(1), text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveThePlayerElseTheListsCursor() {
		tap(2);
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
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
		idle(0);
		assertEquals(1200, service.getCurrentPosition());
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossScreens() {
		click(R.id.indicator_shuffle);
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
		assertEquals(TITLES.get(1), text(R.id.track_title));
		tap(3);
		idle(1000);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));

		menu(R.id.repeat_mode_single);
		tap(1);
		idle(1500);
		assertTrue(service.isPlaying());
		assertEquals(TITLES.get(1), text(R.id.track_title));

		menu(R.id.repeat_mode_all);
		tap(3);
		idle(1000);
		assertTrue(service.isPlaying());
		assertEquals(TITLES.get(0), text(R.id.track_title));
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
		assertEquals(screen.getString(R.string.listening_to, TITLES.get(0)), shared.getStringExtra(Intent.EXTRA_TEXT));

		rowMenu(2, R.string.audio_context_menu_share);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, TITLES.get(2)), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsAnAssetsTags() throws Exception {
		DataSource first = track("track1.ogg");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
		ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals(TITLES.get(0), line(info, R.id.title_text));
		assertEquals("Bells", line(info, R.id.artist_text));
		assertEquals("Chimes", line(info, R.id.album_text));
		assertEquals("2024", line(info, R.id.year_text));
		assertNull(line(info, R.id.shoutcast_text));
		assertEquals("A chime of one second at 330 Hz.", line(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemAlone() throws Exception {
		save("missing.ogg", "Lost chime", "asset");
		screen = open();
		Dialog info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Lost chime", line(info, R.id.title_text));
		assertNull(line(info, R.id.artist_text));
		assertEquals("About Lost chime", line(info, R.id.description_text));
	}

	@Test
	public void trackInfoWithNoItemSaysSo() {
		screen.showDialog(3);
		idle(0);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStats() throws Exception {
		openWithStream("<html><body>12,1,40,500,30,128,Evening talk</body></html>");
		Dialog info = trackInfo(0);
		assertEquals("Live\n\nEvening talk", line(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 12 (30 unique)\nPeak listeners: 40\nMaximum listeners: 500\nBitrate: 128 kbps",
				line(info, R.id.shoutcast_text));
	}

	@Test
	public void aFailedStatsPageIsRememberedAndNotAskedAgain() throws Exception {
		statsCode = 404;
		openWithStream("Not found");
		Dialog info = trackInfo(0);
		assertEquals(1, statsRequests.get());
		assertEquals("Live", line(info, R.id.title_text));
		assertNull(line(info, R.id.shoutcast_text));
		info.dismiss();

		controller.recreate();
		screen = controller.get();
		idle(0);
		statsCode = 200;
		info = trackInfo(0);
		assertTrue(info.isShowing());
		assertEquals("Live", line(info, R.id.title_text));
		assertEquals(1, statsRequests.get());
	}

	/** Whether the user lets the app change system settings (Settings.System.canWrite). */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	private Intent soundRequest() {
		Intent request = started.remove(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(FOLDER, request.getStringExtra(SERVICE + "AUDIO_FOLDER"));
		return request;
	}

	@Test
	public void aTrackIsSetAsRingtoneNotificationAndAlarmSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
				R.string.audio_context_menu_alarm_sound };
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int i = 0; i < entries.length; i++) {
			rowMenu(i, entries[i]);
			Intent request = soundRequest();
			assertEquals(types[i], request.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
			assertEquals(TITLES.get(i), ((AudioItem) request.getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);
		}
	}

	@Test
	public void withoutWriteSettingsTheSystemScreenComesFirst() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		writeSettings(AppOpsManager.MODE_ERRORED);
		rowMenu(1, R.string.audio_context_menu_notification_sound);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		assertTrue(started.isEmpty());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		idle(0);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, soundRequest().getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
	}

	@Test
	public void refusedStorageSetsNoSound() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rowMenu(0, R.string.audio_context_menu_alarm_sound);
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
				new int[] { PackageManager.PERMISSION_DENIED });
		idle(0);
		assertTrue(started.isEmpty());
	}

	@Test
	public void aLiveStreamIsSharedWithItsAddressButSetAsNoSoundAndNoSoundWithoutStorage() throws IOException {
		save("http://127.0.0.1:1/live", "Live", "stream", "track1.ogg", "First chime", "asset");
		screen = open();
		rowMenu(0, R.string.audio_context_menu_share);
		assertEquals(screen.getString(R.string.listening_to, "Live http://127.0.0.1:1/live"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		rowMenu(0, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		rowMenu(1, R.string.audio_context_menu_alarm_sound);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertTrue(started.isEmpty());
	}
}
