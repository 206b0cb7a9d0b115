package habib.syech.syekher.offline.majelis.ulama;

final class Audio304468$18
    implements Runnable {

    final Audio304468 audio;
    final AudioItem item;

    Audio304468$18(Audio304468 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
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
