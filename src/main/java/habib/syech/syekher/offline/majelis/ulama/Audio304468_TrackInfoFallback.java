package habib.syech.syekher.offline.majelis.ulama;

final class Audio304468_TrackInfoFallback
    implements Runnable {

    final Audio304468 audio;
    final AudioItem item;

    Audio304468_TrackInfoFallback(Audio304468 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        // Same display path as the track-info callback, but every metadata field is blank and only
        // the title and description come from the item.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
