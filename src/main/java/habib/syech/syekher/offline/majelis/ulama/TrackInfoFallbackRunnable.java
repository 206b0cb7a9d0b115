package habib.syech.syekher.offline.majelis.ulama;

/**
 * Fills the info dialog with only the title and file name, blanking the other fields so no values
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
        Audio304472.access$5100(audio);
        Audio304472.access$5300(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoFileName = item.fileName;
        Audio304472.access$4900(audio);
        audio.infoDialogRequested = true;
        audio.showDialog(2);
    }
}
