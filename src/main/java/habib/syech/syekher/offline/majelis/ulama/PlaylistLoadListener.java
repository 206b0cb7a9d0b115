package habib.syech.syekher.offline.majelis.ulama;

// Passes download results for an item on to the activity and remembers failed sources
final class PlaylistLoadListener implements Downloader.DownloadListener2 {
    final Audio314595 activity;
    final  AudioItem item;

    PlaylistLoadListener(
            final Audio314595 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        // Passes the result on unchanged, together with the item it was requested for.
        activity.showTrackInfo(item, result);
    }

    /**
     * Only failure modes -3 and -1 record the URL in activity.lastBadHtml. Every other mode is ignored.
     */
    @Override
    public final void onStatus(final String url, final int failureMode) {
        switch (failureMode) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
