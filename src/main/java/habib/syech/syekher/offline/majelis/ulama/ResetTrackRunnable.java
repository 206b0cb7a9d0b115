package habib.syech.syekher.offline.majelis.ulama;

final class ResetTrackRunnable implements Runnable {
	final Audio314586 audio;
	final AudioItem item;

	ResetTrackRunnable(Audio314586 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio314586.access$5100(audio);
		// Same fields as InfoLoadedListener's null branch, but access$5300 runs here before the
		// fields are set rather than after.
		Audio314586.access$5300(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio314586.access$4900(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
