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
        outer.hideLoading();
        outer.infoTitle = item.title;
        // A null trackInfo clears artist, album and year, so values from a previously shown track
        // do not appear.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Genre is always blank here, whether or not trackInfo was loaded.
        outer.infoGenre = "";
        outer.infoDescription = item.description;
        // The fields are filled before applyTrackInfo and showDialog so the dialog shows this
        // item's values.
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshViews();
        outer.showDialog(2);
    }
}
