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
import android.app.Service;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Audio304467's jobs, from the home screen, through the screen, its playlist manager, the player
 * and the ringtone service.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio304467Test {
	private static final String FOLDER = "Audio304467/playlist_786943_547916_304467";
	private static final List<String> ALL = Arrays.asList("First lesson", "Second lesson", "Third lesson", "Fourth lesson");

	private Application app;
	private AudioService service;
	private ActivityController<Audio304467> controller;
	private Audio304467 screen;
	/** The actions of the commands the screens sent to their other services, in order. */
	private final List<String> commands = new ArrayList<String>();
	private HttpServer server;
	private final AtomicInteger pageRequests = new AtomicInteger();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The track-info tasks run their work when started; their results still come through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SetRingtoneServiceTest.MediaStoreProvider.rows.clear();
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Opens the screen from the home screen; its first commands are not served yet. */
	private void launch() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		int position = list.getHeaderViewsCount();
		while (!home.getString(R.string.Audio304467_activity_title).equals(list.getItemAtPosition(position))) {
			position++;
		}
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		controller = Robolectric.buildActivity(Audio304467.class, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void open() {
		launch();
		settle();
	}

	/**
	 * Serves the commands the screens started, as the system would, up to the next one for a
	 * service other than the player; false when there was none.
	 */
	private boolean serve() {
		for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
			if (command.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(command, 0, 0);
				shadowOf(Looper.getMainLooper()).idle();
				continue;
			}
			String action = command.getAction();
			commands.add(action == null ? command.getComponent().getShortClassName() : action.substring(action.lastIndexOf('.') + 1));
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) ReflectionHelpers.loadClass(
					getClass().getClassLoader(), command.getComponent().getClassName());
			ServiceController<? extends Service> started = Robolectric.buildService(type, command).create().startCommand(0, 1);
			shadowOf((Looper) ReflectionHelpers.getField(started.get(), "mServiceLooper")).idle();
			started.destroy();
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		}
		return false;
	}

	private void settle() {
		shadowOf(Looper.getMainLooper()).idle();
		while (serve()) {
		}
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		settle();
	}

	private void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		settle();
	}

	private MenuItem refresh() {
		return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
	}

	private RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
			titles.add(((TextView) list().findViewHolderForAdapterPosition(i).itemView).getText().toString());
		}
		return titles;
	}

	private void tap(int position) {
		list().findViewHolderForAdapterPosition(position).itemView.performClick();
		settle();
	}

	/** Long-presses a row and picks an entry of its menu: 0 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. */
	private void pick(int position, int entry) {
		list().findViewHolderForAdapterPosition(position).itemView.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, 0);
		settle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	/** The track info dialog's text of the given view, or null when it is hidden. */
	private String info(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View view = dialog.findViewById(id);
		return shown(view) ? ((TextView) view).getText().toString() : null;
	}

	/** Saves the list as the manager would, with items the shipped arrays cannot hold, for the next start to load. */
	private void saveList(AudioItem... items) throws IOException {
		Playlist list = new Playlist(new ArrayList<AudioItem>(Arrays.asList(items)));
		list.id = FOLDER;
		list.folder = FOLDER;
		list.activityClassName = Audio304467.class.getName();
		new Playlist.PlaylistLoader(list).write(app, "Audio304467_playlist.json");
	}

	private static AudioItem item(String uri, String title, AudioItem.TrackType type) {
		return new AudioItem(uri, title, "About " + title, type);
	}

	/** A live stream whose host serves the given SHOUTcast stats page. */
	private AudioItem stream(final int code, final String page) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			pageRequests.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(code, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return item("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Live", AudioItem.TrackType.stream);
	}

	private void openWithStream(AudioItem stream) throws IOException {
		saveList(item("track1.wav", "First lesson", AudioItem.TrackType.asset), stream);
		open();
	}

	// Getting the list

	@Test
	public void firstStartExpandsTheListShowingProgressSavesItAndShowsAllTracks() {
		launch();
		serve();
		assertTrue(refresh().isActionViewExpanded());
		serve();
		assertFalse(refresh().isActionViewExpanded());
		assertEquals(Arrays.asList("LOAD", "EXPAND"), commands);
		assertTrue(new File(app.getFilesDir(), "Audio304467_playlist.json").exists());
		assertEquals(ALL, titles());
	}

	@Test
	public void aListSavedWithinADayIsLoadedInstead() throws IOException {
		saveList(item("track2.wav", "Second lesson", AudioItem.TrackType.asset));
		open();
		assertEquals(Arrays.asList("Second lesson"), titles());
		assertFalse(commands.contains("EXPAND"));
	}

	@Test
	public void refreshExpandsTheListAgain() throws IOException {
		saveList(item("track2.wav", "Second lesson", AudioItem.TrackType.asset));
		open();
		menu(R.id.refresh);
		assertEquals("EXPAND", commands.get(commands.size() - 1));
		assertEquals(ALL, titles());
		assertFalse(refresh().isActionViewExpanded());
	}

	@Test
	public void aMissingListEndsInTheExpansionErrorAndKeepsWhatWasShown() {
		open();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh().isActionViewExpanded());
		// The manager reads the lists from the folder the screen names; this one has no more.m3u.
		Audio304467_PlaylistManager.getCurrentPlaylist().id = "Audio304467/missing";
		settle();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio304467_PlaylistManager.getStatus(app));
		assertFalse(refresh().isActionViewExpanded());
		assertEquals(ALL, titles());
	}

	@Test
	public void aRestartAfterTheManagerSavedReloads() throws IOException {
		open();
		controller.stop();
		settle();
		saveList(item("track3.wav", "Third lesson", AudioItem.TrackType.asset));
		controller.restart().resume();
		settle();
		assertEquals(Arrays.asList("Third lesson"), titles());
	}

	// Playback

	@Test
	public void tapPlaysThatTrack() {
		open();
		tap(3);
		assertTrue(service.isPlaying());
		assertEquals("Fourth lesson", text(R.id.track_title));
		assertEquals("0:01", text(R.id.time_total));
		assertTrue(shown(screen.findViewById(R.id.pause)));
		assertFalse(shown(screen.findViewById(R.id.play)));
	}

	@Test
	public void pauseAndPlayResumeTheTrack() {
		open();
		tap(0);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(shown(screen.findViewById(R.id.play)));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("First lesson", service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousMoveThePlayer() {
		open();
		tap(1);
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
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		settle();
		assertEquals(600, service.getCurrentPosition());
	}

	@Test
	public void shuffleAndRepeatButtonsSetThePlayersModes() {
		open();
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
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(screen.findViewById(R.id.play)));
	}

	@Test
	public void sharesWhatPlaysAndOneTrackFromItsMenu() {
		open();
		tap(2);
		menu(R.id.share);
		assertEquals(app.getString(R.string.listening_to, "Third lesson"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(3, 4);
		assertEquals(app.getString(R.string.listening_to, "Fourth lesson"),
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		open();
		menu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	// Track info

	@Test
	public void infoOfAnAssetTrackShowsItsTags() throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/track3.wav")) {
			DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hymns");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		}
		open();
		pick(2, 0);
		assertEquals("Third lesson", info(R.id.title_text));
		assertEquals("Choir", info(R.id.artist_text));
		assertEquals("Hymns", info(R.id.album_text));
		assertEquals("1999", info(R.id.year_text));
		assertNull(info(R.id.shoutcast_text));
	}

	@Test
	public void infoOfATrackWhoseAssetCannotBeOpenedShowsItsTitleAndDescription() throws IOException {
		saveList(item("missing.wav", "Lost", AudioItem.TrackType.asset));
		open();
		pick(0, 0);
		assertEquals("Lost", info(R.id.title_text));
		assertEquals("About Lost", info(R.id.description_text));
		assertNull(info(R.id.artist_text));
	}

	@Test
	public void infoOfALiveStreamShowsItsSongAndStats() throws IOException {
		openWithStream(stream(200, "<html><body>12,1,40,500,30,128,Morning talk</body></html>"));
		pick(1, 0);
		String n = System.getProperty("line.separator");
		assertEquals("Live" + n + n + "Morning talk", info(R.id.title_text));
		assertEquals("Stream is online" + n + "Listeners: 12 (30 unique)" + n + "Peak listeners: 40" + n
				+ "Maximum listeners: 500" + n + "Bitrate: 128 kbps", info(R.id.shoutcast_text));
	}

	@Test
	public void aStreamWhoseStatsPageFailsIsNotAskedAgain() throws IOException {
		openWithStream(stream(404, "Not found"));
		pick(1, 0);
		assertEquals("Live", info(R.id.title_text));
		assertNull(info(R.id.shoutcast_text));
		ShadowDialog.getLatestDialog().dismiss();
		pick(1, 0);
		assertEquals("Live", info(R.id.title_text));
		assertEquals(1, pageRequests.get());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws IOException {
		openWithStream(stream(200, "<html><body>12,1,40,500,30,128,Morning talk</body></html>"));
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		pick(1, 0);
		InfoLoadTask task = screen.trackInfoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		settle();
		assertTrue(task.isCancelled());
		assertFalse(progress.isShowing());
		assertTrue(ShadowDialog.getLatestDialog() == progress);
	}

	@Test
	public void theInfoDialogComesBackAfterRotation() {
		open();
		pick(1, 0);
		controller.recreate();
		screen = controller.get();
		settle();
		// Robolectric keeps the managed dialogs itself and does not restore them; the platform reopens dialog 2 so.
		screen.showDialog(2);
		assertEquals("Second lesson", info(R.id.title_text));
		assertEquals("A higher tone", info(R.id.description_text));
	}

	// Ringtone, notification and alarm sounds

	/** The write-settings app op, which the user grants on the system's screen. */
	private void writeSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Checks the permission dialog's message and presses its OK button. */
	private void confirm(int message) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private String defaultSound(int type) {
		return SetRingtoneServiceTest.MediaStoreProvider.row(RingtoneManager.getActualDefaultRingtoneUri(app, type))
				.getAsString(MediaStore.MediaColumns.DATA);
	}

	@Test
	public void eachEntryMakesTheTrackThatDefaultSound() {
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int entry = 1; entry <= 3; entry++) {
			pick(entry, entry);
			assertTrue(defaultSound(types[entry - 1]).endsWith("/" + "track" + (entry + 1) + ".wav"));
		}
	}

	@Test
	public void withoutWriteSettingsTheDialogLeadsToTheSystemScreenAndComingBackGoesOn() {
		writeSettings(false);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		open();
		pick(2, 2);
		confirm(R.string.write_settings_permission_request);
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());
		writeSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		settle();
		assertTrue(defaultSound(RingtoneManager.TYPE_NOTIFICATION).endsWith("/track3.wav"));
	}

	@Test
	public void aRefusedStoragePermissionSetsNothing() {
		writeSettings(true);
		open();
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		pick(0, 3);
		confirm(R.string.file_save_permission_request);
		int code = shadowOf(screen).getLastRequestedPermission().requestCode;
		screen.onRequestPermissionsResult(code, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		settle();
		assertFalse(commands.contains("SetRingtoneService"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void aLiveStreamIsRefusedWithItsToast() throws IOException {
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openWithStream(stream(200, ""));
		pick(1, 3);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(commands.contains("SetRingtoneService"));
	}

	@Test
	public void soundsNeedStorageAndARingtoneNeedsAPhone() {
		writeSettings(true);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		open();
		pick(0, 2);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertFalse(commands.contains("SetRingtoneService"));

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(4, entries.getCount());
		assertEquals(app.getString(R.string.audio_context_menu_notification_sound), entries.getItemAtPosition(1).toString());
	}
}
