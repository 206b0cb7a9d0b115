package habib.syech.syekher.offline.majelis.ulama;

/**
 * Receives the metadata loaded for an audio item.
 */
final class MetadataOnResumeLoadTask implements MetadataLoadTask.DownloadListener2 {
    private final Audio304467 activity;
    private final AudioItem audioItem;

    MetadataOnResumeLoadTask(Audio304467 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        activity.displayMetadata(audioItem, result);
    }

    @Override
    public final void onError(String error, int errorType) {
        // Only error types -3 and -1 store the message on the activity; every other type is
        // dropped.
        switch (errorType) {
            case -3:
                // fall through
            case -1: {
                activity.metadataError = error;
                break;
            }
            default:
                break;
        }
    }
}
