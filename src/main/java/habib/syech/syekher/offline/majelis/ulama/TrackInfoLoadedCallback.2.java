package habib.syech.syekher.offline.majelis.ulama;

/**
 * Shows the track info dialog once the track information has been retrieved
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio304473 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio304473 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.audio.removeDialog(3);
        Audio304473.access$5100(this.audio);
        this.audio.infoTitle = this.item.title;
        // A null track still shows dialog 2, with artist, album and genre set to empty.
        if (track != null) {
            this.audio.infoArtist = track.artist;
            this.audio.infoAlbum = track.album;
            this.audio.infoGenre = track.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }
        // The comment is always cleared, and the location comes from the item rather than the
        // track.
        this.audio.infoComment = "";
        this.audio.infoLocation = this.item.location;
        Audio304473.access$4900(this.audio);
        this.audio.showTrackInfo = true;
        Audio304473.access$5300(this.audio);
        this.audio.showDialog(2);
    }
}
