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
        // The progress dialog is dismissed before the info dialog is shown, so the two are never on
        // screen together.
        audio.removeDialog(Audio304471.DIALOG_GETTING_INFO);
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
        // The flag is set before the dialog is shown so it is already true when the dialog is built.
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(Audio304471.DIALOG_TRACK_INFO);
    }
}
