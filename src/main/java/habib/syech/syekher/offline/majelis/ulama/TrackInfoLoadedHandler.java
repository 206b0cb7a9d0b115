package habib.syech.syekher.offline.majelis.ulama;

// Shows the track info dialog for an item once its track info has been loaded
final class TrackInfoLoadedHandler implements TrackInfoCallback {
    final habib.syech.syekher.offline.majelis.ulama.Audio314595 outer;
    final AudioItem item;

    TrackInfoLoadedHandler(
            final Audio314595 outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoLoadTask = null;
        outer.trackInfoTitle = item.title;
        // A null trackInfo clears artist, album and year, so values from a previously shown track
        // do not appear.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast stats are always blank here, whether or not trackInfo was loaded.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields are filled before showDialog so the dialog shows this
        // item's values.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
