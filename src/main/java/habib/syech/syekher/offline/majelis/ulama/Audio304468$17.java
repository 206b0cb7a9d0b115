package habib.syech.syekher.offline.majelis.ulama;

final class Audio304468$17 implements TrackInfoResultCallback {

    final Audio304468 audio;
    final AudioItem item;

    Audio304468$17(Audio304468 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two dialogs are never on screen
        // together.
        audio.removeDialog(3);
        Audio304468.access$5100(audio);
        audio.infoTitle = item.title;
        // With no track info, the fields are set to empty strings rather than keeping values from
        // an earlier track.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoPath = item.path;
        Audio304468.access$4900(audio);
        // The flag is set before showDialog(2) so it is already true when the dialog is built.
        audio.showingTrackInfo = true;
        Audio304468.access$5300(audio);
        audio.showDialog(2);
    }
}
