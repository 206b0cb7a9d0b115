/*
 * Describes one playlist track by URI, display text and source kind, and carries it across a
 * Parcel. Identity for playback goes through matches and areSame, which compare only URI and
 * source kind and let the shared EMPTY item match nothing but itself.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

	/** The kinds of entry the *_track_types arrays name. */
	public enum TrackType {
		/** A file shipped under assets/<playlist folder>/. */
		asset,
		/** A remote file. */
		url,
		/** A live SHOUTcast stream. */
		stream,
		/** An M3U list, at an asset path or a URL, replaced by the tracks it lists. */
		playlist;

		public boolean isLiveStream() {
			return this == stream;
		}
	}

	/**
	 * Every call to empty() returns this same object, so a change to its public fields is seen by
	 * all callers.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.asset);

	public String uri;
	public String title;
	public String description;
	public String album = "";
	public String artist = "";
	public String year = "";
	public TrackType source;

	public AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same; a non-null item against null does not, since matches
		// rejects null.
		return a == b || (a != null && a.matches(b));
	}

	public boolean isAsset() {
		return source == TrackType.asset;
	}

	public boolean isUrl() {
		// Streams count as URLs for loading, but isCacheable accepts only plain url tracks.
		return source == TrackType.url || source == TrackType.stream;
	}

	public boolean isCacheable() {
		return source == TrackType.url;
	}

	public boolean matches(AudioItem other) {
		// Title, description and tags are ignored, so two items with the same URI and source match
		// even if their text differs.
		return other != null && other != EMPTY && this != EMPTY && uri.equals(other.uri) && source == other.source;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Source stays null until the last string is read, because the parcel stores it after
			// the tag fields.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			// A source name not in TrackType makes valueOf throw IllegalArgumentException.
			item.source = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
