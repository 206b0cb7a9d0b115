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
        // Same dialog as TrackInfoLoadedCallback with a null track, except that access$5300 is
        // called before the fields are set rather than after.
        this.audio.removeDialog(3);
        Audio304473.access$5100(this.audio);
        Audio304473.access$5300(this.audio);
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        Audio304473.access$4900(this.audio);
        this.audio.showTrackInfo = true;
        this.audio.showDialog(2);
    }
}
