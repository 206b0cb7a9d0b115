/*
 * Receives loaded track info, closes dialog 3, copies the item's title and description plus the
 * info's artist, album and year into the Audio304472 fields, clears the pending task and item, and
 * shows dialog 2.
 */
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
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks the artist, album and year, so values from an earlier track do
        // not show.
        if(trackInfo != null)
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
        audio.showingTrackInfo = true;
        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);
    }
}
