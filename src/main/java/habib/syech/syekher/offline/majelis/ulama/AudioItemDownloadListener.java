package habib.syech.syekher.offline.majelis.ulama;

/**
 * Handles the download of an audio item
 */
final class AudioItemDownloadListener implements Downloader.DownloadListener2 {
    final AudioItem item;
    final Audio304473 audio;

    AudioItemDownloadListener(Audio304473 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // Hands the result on unchanged, together with the item this listener was built for.
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the url on audio; every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
