package habib.syech.syekher.offline.majelis.ulama;

final class Audio304471_TrackInfoListener implements TrackInfoCallback {

    final Audio304471 audio;
    final AudioItem item;

    Audio304471_TrackInfoListener(Audio304471 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two dialogs are never on screen
        // together.
        audio.removeDialog(3);
        audio.currentTask = null;
        audio.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings rather than keeping values from
        // an earlier track.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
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
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
