package habib.syech.syekher.offline.majelis.ulama;

/**
 * The tags read from a track; a tag that is not there is null.
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
}
