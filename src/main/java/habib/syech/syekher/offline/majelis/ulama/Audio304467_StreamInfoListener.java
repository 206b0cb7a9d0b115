package habib.syech.syekher.offline.majelis.ulama;

/**
 * Receives the metadata loaded for an audio item.
 */
final class Audio304467_StreamInfoListener implements Downloader.DownloadListener2 {
    private final Audio304467 activity;
    private final AudioItem audioItem;

    Audio304467_StreamInfoListener(Audio304467 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        activity.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 store the stream url on the activity; every other code is
        // dropped.
        switch (code) {
            case -3:
                // fall through
            case -1: {
                activity.lastBadHtml = url;
                break;
            }
            default:
                break;
        }
    }
}
