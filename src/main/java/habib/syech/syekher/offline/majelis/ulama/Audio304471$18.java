package habib.syech.syekher.offline.majelis.ulama;

final class Audio304471$18
    implements Runnable {

    final Audio304471 audio;
    final AudioItem item;

    Audio304471$18(Audio304471 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public void run()
    {
        // Same display path as the track-info callback, but every metadata field is blank and only
        // the title and path come from the item.
        audio.removeDialog(3);
        Audio304471.access$5100(audio);
        Audio304471.access$5300(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio304471.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
