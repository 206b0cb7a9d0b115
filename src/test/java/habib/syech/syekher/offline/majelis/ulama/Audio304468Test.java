package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio304468's jobs, from the home screen, through the screen and the player service. */
@RunWith(RobolectricTestRunner.class)
public class Audio304468Test {
	private static final String FOLDER = "Audio304468/playlist_786943_547916_304468";
	private static final int[] DURATIONS = { 1000, 1500, 1000 };

	private Application app;
	private AudioService service;
	private Audio304468 screen;

	/** Gives the player each track's length by its data source, and binds the screens to the service. */
	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		String[] files = app.getResources().getStringArray(R.array.Audio304468_track_files);
		for (int i = 0; i < files.length; i++) {
			ShadowMediaPlayer.addMediaInfo(track(files[i]), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
		}
		service = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
		screen = open();
	}

	private DataSource track(String file) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(FOLDER + "/" + file)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	private Audio304468 open() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		ListView list = (ListView) home.findViewById(R.id.list);
		int position = list.getHeaderViewsCount();
		while (!home.getString(R.string.Audio304468_activity_title).equals(list.getItemAtPosition(position))) {
			position++;
		}
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		Audio304468 opened = Robolectric.buildActivity(Audio304468.class, shadowOf(home).getNextStartedActivity()).setup().get();
		idle(0);
		return opened;
	}

	/** Hands the commands the screen started to the service, then lets ms pass. */
	private void idle(int ms) {
		Intent command;
		while ((command = shadowOf(app).getNextStartedService()) != null) {
			if (command.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(command, 0, 0);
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

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String title(int position) {
		return app.getResources().getStringArray(R.array.Audio304468_track_titles)[position];
	}

	@Test
	public void listShowsItsTracks() {
		assertEquals(screen.getString(R.string.Audio304468_activity_title), screen.getTitle());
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
		assertEquals(title(0), service.getNowPlayingText());
		assertEquals(title(0), text(R.id.track_title));

		// Another screen's list in the player: only this list's cursor moves
		Playlist.PlaylistExpander other = new Playlist.PlaylistExpander(app);
		other.id = "another screen";
		service.setPlaylist(other.fromResources(app, R.array.Audio304468_track_files, R.array.Audio304468_track_titles,
				R.array.Audio304468_track_descriptions, R.array.Audio304468_track_types).build());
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
	public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossScreens() {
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

		row(2).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 4, 0);
		shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(screen.getString(R.string.listening_to, title(2)), shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void goToCurrentTrackShowsItsToast() {
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTrackThatCannotPlayStopsThePlayerAndSaysSo() throws IOException {
		ShadowMediaPlayer.addException(track("track3.ogg"), new IOException());
		tap(2);
		assertTrue(service.isStopped());
		assertEquals(screen.getString(R.string.unable_to_play_track, title(2)), text(R.id.track_title));
	}
}
