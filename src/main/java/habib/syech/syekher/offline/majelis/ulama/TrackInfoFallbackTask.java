package habib.syech.syekher.offline.majelis.ulama;

// Runnable that shows the track info dialog with only the item's own title and description
final class TrackInfoFallbackTask implements Runnable {
    final Audio314595 outer;
    final AudioItem item;

    TrackInfoFallbackTask(final Audio314595 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoLoadTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The info fields are set before showDialog, so the dialog reads this
        // item's values.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
