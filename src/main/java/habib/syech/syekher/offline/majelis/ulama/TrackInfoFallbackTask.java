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
        outer.hideLoading();
        outer.refreshViews();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoGenre = "";
        outer.infoDescription = item.description;
        // The info fields are set before this call and before showDialog, so the dialog reads this
        // item's values.
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
