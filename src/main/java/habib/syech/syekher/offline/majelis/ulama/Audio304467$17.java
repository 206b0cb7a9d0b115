package habib.syech.syekher.offline.majelis.ulama;

/**
 * Shows the downloaded track info.
 */
final class TrackInfoLoadTask implements TrackInfoCallback {
    private final Audio304467 activity;
    private final AudioItem audioItem;

    TrackInfoLoadTask(Audio304467 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo result) {
        // close the loading dialog
        activity.removeDialog(3);
        activity.updateAd();

        // Display the track info
        activity.trackInfoTitle = audioItem.title;

        // Artist / Track
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoTrack = result.track;
            activity.trackInfoCopyright = result.copyright;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoTrack = "";
            activity.trackInfoCopyright = "";
        }
        // This path never fills the label; it is always cleared.
        activity.trackInfoLabel = "";

        // Every track field is set before the dialog is opened.
        activity.trackInfoDescription = audioItem.description;
        activity.updateMenu();
        activity.trackInfoShown = true;
        activity.updateSettingsListFile();
        // open the track info dialog
        activity.showDialog(2);
    }
}
