package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host of an audio screen's tests, as the system would be: the player service the screens
 * bind to, the screen opened from the home screen by its title, the commands it starts served,
 * and the views a user touches. Each audio screen's test extends it; it holds no test itself.
 */
public abstract class ScreenHost<A extends Activity> {
	/** The extras' prefix of the sound service's requests. */
	protected static final String SOUND = "habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.";

	private final Class<A> type;
	private final int title;
	private final String folder;
	private final boolean managed;
	private final boolean runsSounds;

	protected Application app;
	protected AudioService service;
	protected ActivityController<A> controller;
	protected A screen;
	/** What the screens asked of services other than the player, in order: each action's last part, else the service's name. */
	protected final List<String> commands = new ArrayList<String>();
	/** The commands for other services that were kept, not run. */
	protected final List<Intent> kept = new ArrayList<Intent>();
	/** The times the live stream's host was asked for its stats page, and the code it answers with. */
	protected final AtomicInteger statsRequests = new AtomicInteger();
	protected volatile int statsCode = 200;
	private HttpServer server;

	/**
	 * The screen, the title it has on the home screen and its assets folder. When managed, its
	 * playlist manager runs the commands the screen sends it, else they are dropped (the screen
	 * shows the list of its arrays); when runsSounds, the sound service runs its requests, else
	 * they are kept.
	 */
	protected ScreenHost(Class<A> type, int title, String folder, boolean managed, boolean runsSounds) {
		this.type = type;
		this.title = title;
		this.folder = folder;
		this.managed = managed;
		this.runsSounds = runsSounds;
	}

	/** Binds the screens to the player service. */
	@Before
	public void startPlayer() {
		app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	@After
	public void stopStream() {
		if (server != null) {
			server.stop(0);
		}
	}

	protected DataSource track(String file) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + file)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	/** Gives the player each asset track's length by its data source. */
	protected void lengths(String[] files, int[] ms) throws IOException {
		for (int i = 0; i < files.length; i++) {
			ShadowMediaPlayer.addMediaInfo(track(files[i]), new ShadowMediaPlayer.MediaInfo(ms[i], 0));
		}
	}

	/** Opens the screen from the home screen; its first commands are not served yet. */
	protected void launch() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		int position = list.getHeaderViewsCount();
		while (!home.getString(title).equals(list.getItemAtPosition(position))) {
			position++;
		}
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		controller = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup();
		screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected A open() {
		launch();
		idle(0);
		return screen;
	}

	/** Leaves the open screen, if any, as the back key does. */
	protected void leave() {
		if (controller != null) {
			controller.pause().stop().destroy();
			controller = null;
			idle(0);
		}
	}

	/** Serves the commands the screens started and what their answers start, then lets ms pass and serves again. */
	protected void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idle();
		while (serve()) {
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		while (serve()) {
		}
	}

	/**
	 * Serves the commands the screens started, as the system would, up to the next one for a
	 * service other than the player; false when there was none.
	 */
	protected boolean serve() {
		for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; ) {
			String name = command.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(command, 0, 0);
				shadowOf(Looper.getMainLooper()).idle();
				continue;
			}
			String what = command.getAction() == null ? name : command.getAction();
			commands.add(what.substring(what.lastIndexOf('.') + 1));
			if (name.equals(type.getName() + "_PlaylistManager")) {
				if (managed) {
					run(command);
				}
			} else if (runsSounds && name.equals(SetRingtoneService.class.getName())) {
				run(command);
			} else {
				kept.add(command);
			}
			shadowOf(Looper.getMainLooper()).idle();
			return true;
		}
		return false;
	}

	/** Runs a command on its service's worker thread, as startService does. */
	protected void run(Intent command) {
		@SuppressWarnings("unchecked")
		Class<? extends IntentService> started = (Class<? extends IntentService>) ReflectionHelpers.loadClass(
				getClass().getClassLoader(), command.getComponent().getClassName());
		ServiceController<? extends IntentService> running = Robolectric.buildService(started, command).create().startCommand(0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(running.get(), "mServiceLooper")).idle();
		running.destroy();
	}

	protected void click(int id) {
		screen.findViewById(id).performClick();
		idle(0);
	}

	protected void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		idle(0);
	}

	protected View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The titles the list shows, in order. */
	protected List<String> rows() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
			titles.add(((TextView) row(i)).getText().toString());
		}
		return titles;
	}

	protected void tap(int position) {
		row(position).performClick();
		idle(0);
	}

	/** Long-presses a row and picks entry n of its context menu: 0 track info, 1 ringtone, 2 notification, 3 alarm sound, 4 share. */
	protected void choose(int position, int entry) {
		row(position).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, 0);
		idle(0);
	}

	/** Long-presses a row and picks the entry of its context menu that has this name. */
	protected void chooseNamed(int position, int name) {
		row(position).performLongClick();
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int i = 0;
		while (!screen.getString(name).equals(entries.getItemAtPosition(i).toString())) {
			i++;
		}
		entries.performItemClick(null, i, 0);
		idle(0);
	}

	protected String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	protected boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** A view's text in a dialog, or null when the dialog hides it. */
	protected static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** A view's text in the track info dialog, which is showing, or null when the dialog hides it. */
	protected String info(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return shown(dialog, id);
	}

	/** Saves a list as the manager would, with items the shipped arrays cannot hold, for the screen's next start to load. */
	protected void saveList(AudioItem... items) throws IOException {
		Playlist list = new Playlist(new ArrayList<AudioItem>(Arrays.asList(items)));
		list.id = folder;
		list.folder = folder;
		list.activityClassName = type.getName();
		new Playlist.PlaylistLoader(list).write(app, type.getSimpleName() + "_playlist.json");
	}

	/** Starts a live stream's host on a free local port whose stats page (7.html) is the page; gives the stream's address. */
	protected String liveStream(final String page) throws IOException {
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
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Lets the app change the system settings or not (Settings.System.canWrite), as the user does on the system's screen. */
	protected void writeSettings(boolean allowed) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Mounted storage, and the stand-in MediaStore the sound service adds its copies to. */
	protected void mediaStore() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaStoreProvider.rows.clear();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
	}

	/** The file name of the track that is now the default sound of a type, or null. */
	protected String soundFile(int type) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		return uri == null ? null
				: new File(MediaStoreProvider.row(uri).getAsString(MediaStore.MediaColumns.DATA)).getName();
	}

	/** Takes the last sound request kept, which is for the sound service, from this screen's folder. */
	protected Intent soundRequest() {
		Intent request = kept.remove(kept.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), request.getComponent().getClassName());
		assertEquals(folder, request.getStringExtra(SOUND + "AUDIO_FOLDER"));
		return request;
	}

	/** Robolectric has no MediaStore: this holds the rows the service inserts. */
	public static class MediaStoreProvider extends ContentProvider {
		static final List<ContentValues> rows = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public String getType(Uri uri) { return "audio/ogg"; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }

		static ContentValues row(Uri uri) {
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}
	}
}
