package habib.syech.syekher.offline.majelis.ulama;

/**
 * Fills the info dialog with only the title and description, blanking the other fields so no values
 * from an earlier track show.
 */
final class TrackInfoFallbackRunnable
    implements Runnable
{

    final AudioItem item;
    final Audio304472 audio;

    TrackInfoFallbackRunnable(Audio304472 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
    	audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackInfoItem = null;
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
