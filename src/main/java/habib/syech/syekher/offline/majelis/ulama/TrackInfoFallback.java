package habib.syech.syekher.offline.majelis.ulama;

/**
 * Shows the track info dialog without any retrieved track information
 */
final class TrackInfoFallback implements Runnable {
    final Audio304473 audio;
    final AudioItem item;

    TrackInfoFallback(Audio304473 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same dialog as TrackInfoLoadedCallback with a null track, except that the pending item is
        // cleared before the fields are set rather than after.
        this.audio.removeDialog(3);
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
