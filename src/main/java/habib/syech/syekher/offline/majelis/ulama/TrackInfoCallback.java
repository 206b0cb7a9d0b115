package habib.syech.syekher.offline.majelis.ulama;

/**
 * Receives the tags read from a track, on the UI thread.
 */
interface TrackInfoCallback {
	/** info is null when nothing could be read. */
	void onTrackInfoLoaded(TrackInfo info);
}
