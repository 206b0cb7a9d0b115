package habib.syech.syekher.offline.majelis.ulama;

/**
 * Shows the track info without downloaded details.
 */
final class NotMobileTrackRunnable implements Runnable {
    private final Audio304467 activity;
    private final AudioItem audioItem;

    NotMobileTrackRunnable(Audio304467 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Same end state as TrackInfoLoadTask with a null result, except that the settings file is
     * updated before the fields change.
     */
    @Override
    public final void run() {
        // close the loading dialog
        activity.removeDialog(3);
        activity.updateAd();
        activity.updateSettingsListFile();

        // Display track info
        activity.trackInfoTitle = audioItem.title;
        // Only the title and description come from the item; the rest are blank.
        activity.trackInfoArtist   = "";
        activity.trackInfoTrack = "";
        activity.trackInfoCopyright  = "";
        activity.trackInfoLabel   = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateMenu();
        activity.trackInfoShown = true;
        // open the track info dialog
        activity.showDialog(2);
    }
}
