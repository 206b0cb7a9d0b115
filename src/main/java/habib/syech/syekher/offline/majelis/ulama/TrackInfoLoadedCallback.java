package habib.syech.syekher.offline.majelis.ulama;

final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{

    final AudioItem item;
    final Audio304472 audio;

    TrackInfoLoadedCallback(Audio304472 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio304472.access$5100(audio);
        audio.infoTitle = item.title;
        // If there is no track info, the fields are blanked so the dialog does not show values
        // left over from an earlier track.
        if(trackInfo != null)
        {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoFileName = item.fileName;
        Audio304472.access$4900(audio);
        audio.infoDialogRequested = true;
        Audio304472.access$5300(audio);
        audio.showDialog(2);
    }
}
