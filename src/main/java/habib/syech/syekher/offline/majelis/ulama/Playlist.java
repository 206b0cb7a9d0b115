package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with its current track, its play order and its shuffle and repeat
 * modes. The rows keep the list's own order; next and previous follow the play order, which
 * shuffle() mixes while the shuffle mode is on.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the current track moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public String id;
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String copyright;
	public String category;
	public String tags;
	public String lastModified;
	public String version;
	public String parentId;
	public String sourceFile;
	public String info;
	public String album;
	public String artist;
	public String genre;
	/** The folder under assets/ that holds the asset tracks. */
	public String folder;
	public String activityClassName;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	final List<AudioItem> items;
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;

	Playlist(List<AudioItem> items) {
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/** True when the types array names a `playlist` entry, which expansion replaces. */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		String[] types = context.getResources().getStringArray(typesId);
		String[] files = context.getResources().getStringArray(filesId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.playlist.name().equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	/** A hook for debugging the playlists' state; nothing is logged. */
	public static void logState() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrent(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.areSame(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same logical list: the same id, or without ids the same tracks. */
	public boolean isSamePlaylist(Playlist other) {
		if (other == null) {
			return false;
		}
		if (id != null || other.id != null) {
			return id != null && id.equals(other.id);
		}
		return hasSameTracks(other);
	}

	/** The same list with the same tracks. */
	public boolean matches(Object other) {
		return other == this || (other instanceof Playlist && isSamePlaylist((Playlist) other)
				&& hasSameTracks((Playlist) other));
	}

	/** The same play order, so a second shuffle is not needed. */
	public boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	private boolean hasSameTracks(Playlist other) {
		if (other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Mixes the play order. */
	public void shuffle() {
		Collections.shuffle(order);
	}

	/**
	 * Moves to the track before the current one in the play order; from the first it goes to the
	 * last when all tracks repeat. False when there is none.
	 */
	public boolean previous() {
		int position = position() - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return true;
	}

	/**
	 * Moves to the next track in the play order. At a track's end, one repeated track stays; after
	 * the last track the first follows only when all tracks repeat. False when there is none.
	 */
	public boolean next(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return true;
		}
		int position = position() + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
				return false;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return true;
	}

	private int position() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Builds a playlist: from a screen's four track arrays, or, in a playlist manager, by
	 * expanding them.
	 */
	public static class PlaylistExpander {
		public String id;
		public String title;
		public String description;
		public String author;
		public String artwork;
		public String copyright;
		public String category;
		public String tags;
		public String lastModified;
		public String version;
		public String parentId;
		public String sourceFile;
		public String info;
		public String album;
		public String artist;
		public String genre;
		public String activityClassName;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds one track for each entry of the four parallel arrays. */
		public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesId);
			String[] titles = res.getStringArray(titlesId);
			String[] descriptions = res.getStringArray(descriptionsId);
			String[] types = res.getStringArray(typesId);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
			}
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
			playlist.id = id;
			playlist.folder = id;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.copyright = copyright;
			playlist.category = category;
			playlist.tags = tags;
			playlist.lastModified = lastModified;
			playlist.version = version;
			playlist.parentId = parentId;
			playlist.sourceFile = sourceFile;
			playlist.info = info;
			playlist.album = album;
			playlist.artist = artist;
			playlist.genre = genre;
			playlist.activityClassName = activityClassName;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}
}
