package habib.syech.syekher.offline.majelis.ulama;

final class ItemDownloadListener implements
		Downloader.DownloadListener2 {
	final Audio314586 audio;
	final AudioItem item;

	ItemDownloadListener(Audio314586 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 store the text in audio.lastBadHtml; every other code is ignored.
	 */
	@Override
	public final void onStatus(String lastBadHtml, int httpResultCode) {
		switch (httpResultCode) {
		case -3:
		case -1:
			audio.lastBadHtml = lastBadHtml;
			break;
		default:
			break;
		}
	}
}
