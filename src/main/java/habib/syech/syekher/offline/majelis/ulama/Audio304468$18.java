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
        // the title and path come from the item.
        audio.removeDialog(3);
        Audio304468.access$5100(audio);
        Audio304468.access$5300(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio304468.access$4900(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
