package habib.syech.syekher.offline.majelis.ulama;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player: plays a playlist's tracks and tells the screens what it does. The screens bind to
 * it, hand it their playlist and send it the five actions as started commands, so playback goes
 * on after they unbind; it answers with broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "habib.syech.syekher.offline.majelis.ulama.";

	/**
	 * Where the next prepared track starts, in ms: a seek asked for while a track is still
	 * preparing waits here. The screens set 0 before they send a command.
	 */
	public int startIndex;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playCurrent();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Whether the player goes on with the handed-over playlist by itself, from its current track.
	 * With false it waits for a play command.
	 */
	public void setResumePlayback(boolean resume) {
		if (resume && !isPlaying()) {
			play(-1);
		}
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes from the network rather than from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	/** The position in the current track in ms, or -1 when no track is prepared. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The current track's length in ms, or -1 when it is unknown (no track, or a live stream). */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (state == PlaybackState.Preparing) {
			startIndex = ms;
		} else if (isPrepared()) {
			player.seekTo(ms);
			sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
		}
	}

	/** The current track's title, or "" when no track is queued. */
	public String getNowPlayingText() {
		return currentItem != null ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the playlist's track at index (-1: its current track, or the first). A play of the
	 * paused track resumes it.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index == -1) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	/**
	 * Prepares and starts the playlist's current track: an asset from the playlist's folder, any
	 * other track by its URI.
	 */
	private void playCurrent() {
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		sendBroadcast(broadcast("TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
				.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startIndex > 0) {
			mp.seekTo(startIndex);
			startIndex = 0;
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At a track's end the next one plays by the repeat and shuffle modes; after the last, the
	 * player stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/** Stops on a track that cannot be played, then says so (after Stopped, which blanks the title). */
	private void fail() {
		String title = currentItem.title;
		stop();
		sendBroadcast(broadcast("ERROR")
				.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
	}

	private void stop() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// PLAYER_TYPE 0: the one player type, as the screens send it
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
				.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
	}

	private static Intent broadcast(String name) {
		return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}
}
