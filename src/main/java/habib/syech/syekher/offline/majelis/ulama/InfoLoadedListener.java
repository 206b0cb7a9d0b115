/*
 * Callback for a finished track-info lookup: it closes dialog 3, clears the running task and
 * pending track, fills the track-info fields from the item and result, then shows dialog 2.
 */
package habib.syech.syekher.offline.majelis.ulama;

final class InfoLoadedListener implements TrackInfoCallback {
	final Audio314586 audio;
	final AudioItem item;

	InfoLoadedListener(Audio314586 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrack = null;
		audio.showDialog(2);
	}
}
