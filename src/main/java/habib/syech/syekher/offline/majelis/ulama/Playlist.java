package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				lines.add(line);
			}
		} finally {
			reader.close();
		}
		return lines;
	}

	/**
	 * Builds a playlist: from a screen's four track arrays, or, in a playlist manager, by
	 * expanding them.
	 */
	public static class PlaylistExpander {
		/** The app, whose assets hold the asset lists; the screens' constructor keeps it. */
		private static Context appContext;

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

		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean failed;
		private volatile boolean cancelled;
		/** The list being read from its URL, which cancel() disconnects; guarded by this. */
		private HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			appContext = context.getApplicationContext();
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

		/**
		 * Adds one track for each entry of the four parallel arrays, as fromResources does, but
		 * replaces each `playlist` entry by the tracks its M3U list names. It blocks while a list
		 * is read, from the assets under the id folder or from its URL, until cancel().
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
					if (type == AudioItem.TrackType.playlist) {
						addListedTracks(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				failed = true;
			}
			finished = true;
			return this;
		}

		/**
		 * An entry of the list is a URL or a name relative to the list's folder; its title is
		 * the one its #EXTINF line gives, else its file name.
		 */
		private void addListedTracks(String file, String description) throws IOException {
			boolean remote = URLUtil.isNetworkUrl(file);
			String title = null;
			for (String line : readLines(open(file, remote))) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					title = line.replaceFirst("#EXTINF:[^,]*,?", "").trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					String uri = remote ? new URL(new URL(file), line).toString()
							: URLUtil.isNetworkUrl(line) ? line : file.substring(0, file.lastIndexOf('/') + 1) + line;
					items.add(new AudioItem(uri, TextUtils.isEmpty(title) ? Uri.parse(line).getLastPathSegment() : title,
							description, URLUtil.isNetworkUrl(uri) ? AudioItem.TrackType.url : AudioItem.TrackType.asset));
					title = null;
				}
			}
		}

		private InputStream open(String file, boolean remote) throws IOException {
			if (!remote) {
				return appContext.getAssets().open(id + "/" + file);
			}
			HttpURLConnection opened = (HttpURLConnection) new URL(file).openConnection();
			synchronized (this) {
				if (cancelled) {
					throw new IOException("cancelled");
				}
				connection = opened;
			}
			return opened.getInputStream();
		}

		/** Stops addTracks from another thread; build() then gives null. */
		public void cancel() {
			synchronized (this) {
				cancelled = true;
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return started && !finished;
		}

		public boolean isPending() {
			return !started;
		}

		/** Null when a list could not be read or the expansion was cancelled. */
		public Playlist build() {
			if (failed || cancelled) {
				return null;
			}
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

	/**
	 * A playlist saved in the app's files as JSON: its fields, its tracks and the time it was
	 * written.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING, RUNNING, FAILED, DONE, CANCELLED
		}

		/** When the file was written, in ms. */
		public long timestamp;
		public volatile LoaderState state = LoaderState.PENDING;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A file that holds no playlist
		 * leaves the loader failed, and a cancel leaves it cancelled.
		 */
		public void read(Context context, String fileName) throws IOException {
			if (state == LoaderState.PENDING) {
				state = LoaderState.RUNNING;
			}
			String text = TextUtils.join("\n", readLines(context.openFileInput(fileName)));
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				JSONArray tracks = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("source")));
					item.album = track.optString("album", "");
					item.artist = track.optString("artist", "");
					item.year = track.optString("year", "");
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.description = json.optString("description", null);
				p.author = json.optString("author", null);
				p.artwork = json.optString("artwork", null);
				p.copyright = json.optString("copyright", null);
				p.category = json.optString("category", null);
				p.tags = json.optString("tags", null);
				p.lastModified = json.optString("lastModified", null);
				p.version = json.optString("version", null);
				p.parentId = json.optString("parentId", null);
				p.sourceFile = json.optString("sourceFile", null);
				p.info = json.optString("info", null);
				p.album = json.optString("album", null);
				p.artist = json.optString("artist", null);
				p.genre = json.optString("genre", null);
				p.folder = json.optString("folder", null);
				p.activityClassName = json.optString("activityClassName", null);
				p.source = PlaylistSource.valueOf(json.getString("source"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.setCurrentIndex(json.getInt("currentIndex"));
				playlist = p;
				if (state == LoaderState.RUNNING) {
					state = LoaderState.DONE;
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		/** The playlist read, or the one given to be written. */
		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		/** Writes the playlist, stamped with the time now. */
		public void write(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			timestamp = System.currentTimeMillis();
			JSONObject json = new JSONObject();
			try {
				json.put("timestamp", timestamp);
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("artwork", playlist.artwork);
				json.put("copyright", playlist.copyright);
				json.put("category", playlist.category);
				json.put("tags", playlist.tags);
				json.put("lastModified", playlist.lastModified);
				json.put("version", playlist.version);
				json.put("parentId", playlist.parentId);
				json.put("sourceFile", playlist.sourceFile);
				json.put("info", playlist.info);
				json.put("album", playlist.album);
				json.put("artist", playlist.artist);
				json.put("genre", playlist.genre);
				json.put("folder", playlist.folder);
				json.put("activityClassName", playlist.activityClassName);
				json.put("source", playlist.source.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.getCurrentIndex());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("album", item.album).put("artist", item.artist)
							.put("year", item.year).put("source", item.source.name()));
				}
				json.put("items", tracks);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = LoaderState.DONE;
		}
	}
}
