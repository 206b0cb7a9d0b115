package habib.syech.syekher.offline.majelis.ulama;

/**
 * Shows the track info without downloaded details.
 */
final class Audio304467_TrackInfoFallback implements Runnable {
    private final Audio304467 activity;
    private final AudioItem audioItem;

    Audio304467_TrackInfoFallback(Audio304467 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Same end state as TrackInfoLoadTask with a null result, except that the task and item are
     * cleared before the fields change.
     */
    @Override
    public final void run() {
        // close the loading dialog
        activity.removeDialog(Audio304467.DIALOG_GETTING_TRACK_INFO);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;

        // Display track info
        activity.trackInfoTitle = audioItem.title;
        // Only the title and description come from the item; the rest are blank.
        activity.trackInfoArtist   = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear  = "";
        activity.trackInfoShoutcast   = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // open the track info dialog
        activity.showDialog(Audio304467.DIALOG_TRACK_INFO);
    }
}
