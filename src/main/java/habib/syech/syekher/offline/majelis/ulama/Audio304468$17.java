package habib.syech.syekher.offline.majelis.ulama;

final class Audio304468$17 implements TrackInfoCallback {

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
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings rather than keeping values from
        // an earlier track.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2) so it is already true when the dialog is built.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
