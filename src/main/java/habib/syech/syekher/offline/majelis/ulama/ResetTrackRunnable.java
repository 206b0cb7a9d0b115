package habib.syech.syekher.offline.majelis.ulama;

final class ResetTrackRunnable implements Runnable {
	final Audio314586 audio;
	final AudioItem item;

	ResetTrackRunnable(Audio314586 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.infoTask = null;
		// Same fields as InfoLoadedListener's null branch, but the pending track is cleared here before
		// the fields are set rather than after.
		audio.pendingTrack = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
