package habib.syech.syekher.offline.majelis.ulama;

final class ItemDownloadListener implements
		Downloader.DownloadListener2 {
	final Audio314586 audio;
	final AudioItem item;

	ItemDownloadListener(Audio314586 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 store the text in audio.lastBad7Html; every other code is ignored.
	 */
	@Override
	public final void onStatus(String lastBad7Html2, int httpResultCode) {
		switch (httpResultCode) {
		case -3:
		case -1:
			audio.lastBad7Html = lastBad7Html2;
			break;
		default:
			break;
		}
	}
}
