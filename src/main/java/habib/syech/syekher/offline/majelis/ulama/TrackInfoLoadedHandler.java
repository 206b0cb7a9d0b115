package habib.syech.syekher.offline.majelis.ulama;

// Shows the track info dialog for an item once its track info has been loaded
final class TrackInfoLoadedHandler implements TrackInfoCallback {
    final Audio314595 activity;
    final AudioItem item;

    TrackInfoLoadedHandler(
            final Audio314595 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.infoLoadTask = null;
        activity.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year, so values from a previously shown track
        // do not appear.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast stats are always blank here, whether or not trackInfo was loaded.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The fields are filled before showDialog so the dialog shows this
        // item's values.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
