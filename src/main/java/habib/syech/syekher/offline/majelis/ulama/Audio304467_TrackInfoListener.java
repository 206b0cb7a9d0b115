/*
 * Copies a loaded TrackInfo onto the activity's track-info fields and opens the track info dialog.
 * A null result leaves artist, album and year as empty strings. The title and description always
 * come from the audio item.
 */
package habib.syech.syekher.offline.majelis.ulama;

/**
 * Shows the downloaded track info.
 */
final class Audio304467_TrackInfoListener implements TrackInfoCallback {
    private final Audio304467 activity;
    private final AudioItem audioItem;

    Audio304467_TrackInfoListener(Audio304467 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo result) {
        // close the loading dialog
        activity.removeDialog(Audio304467.DIALOG_GETTING_TRACK_INFO);
        // The finished task is dropped before the fields are filled.
        activity.trackInfoTask = null;

        // Display the track info
        activity.trackInfoTitle = audioItem.title;

        // Artist / Track
        if (result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Set empty on this path whatever the result holds.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = audioItem.description;
        // Every newly shown item starts with a scroll offset of 0.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // The item is cleared only after every field is set, just before the dialog opens.
        activity.trackInfoItem = null;
        // open the track info dialog
        activity.showDialog(Audio304467.DIALOG_TRACK_INFO);
    }
}
