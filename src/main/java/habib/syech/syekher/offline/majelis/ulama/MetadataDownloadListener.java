package habib.syech.syekher.offline.majelis.ulama;

/**
 * Hands the finished download for this item to Audio304472. For status codes -3 and -1, the
 * stream URL is kept as the last bad stats page.
 */
final class MetadataDownloadListener implements Downloader.DownloadListener2
{
    final AudioItem item;
    final Audio304472 audio;

    MetadataDownloadListener(Audio304472 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String url, int code)
    {
        switch(code)
        {
        case -3: 
        case -1: 
            audio.lastBadHtml = url;
            break;

        default:
            break;
        }
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult)
    {
        audio.showTrackInfo(item, downloadResult);
    }
}
