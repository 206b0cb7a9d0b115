package habib.syech.syekher.offline.majelis.ulama;

final class Audio304471_TrackInfoFallback
    implements Runnable {

    final Audio304471 audio;
    final AudioItem item;

    Audio304471_TrackInfoFallback(Audio304471 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        // Same display path as the track-info callback, but every metadata field is blank and only
        // the title and description come from the item.
        audio.removeDialog(Audio304471.DIALOG_GETTING_INFO);
        audio.currentTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio304471.DIALOG_TRACK_INFO);
    }
}
