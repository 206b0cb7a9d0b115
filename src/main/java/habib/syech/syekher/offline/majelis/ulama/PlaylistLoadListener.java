package habib.syech.syekher.offline.majelis.ulama;

// Passes download results for an item on to the activity and remembers failed sources
final class PlaylistLoadListener implements DownloadTask.DownloadListener2 {
    final habib.syech.syekher.offline.majelis.ulama.Audio314595 outer;
    final  AudioItem item;

    PlaylistLoadListener(
            final Audio314595 outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDataReady(final DownloadResult result) {
        // Passes the result on unchanged, together with the item it was requested for.
        outer.handleDownloadResult(item, result);
    }

    /**
     * Only failure modes -3 and -1 record the URL in outer.failedUrl. Every other mode is ignored.
     */
    @Override
    public final void onLoadError(final String url, final int failureMode) {
        switch (failureMode) {
            case -3:
            case -1:
                outer.failedUrl = url;
                break;
            default:
                break;
        }
    }
}
