package habib.syech.syekher.offline.majelis.ulama;

// Runnable that shows the track info dialog with only the item's own title and description
final class TrackInfoFallbackTask implements Runnable {
    final Audio314595 activity;
    final AudioItem item;

    TrackInfoFallbackTask(final Audio314595 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoLoadTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The info fields are set before showDialog, so the dialog reads this
        // item's values.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
