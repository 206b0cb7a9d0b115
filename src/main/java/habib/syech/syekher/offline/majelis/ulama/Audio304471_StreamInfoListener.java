package habib.syech.syekher.offline.majelis.ulama;

final class Audio304471_StreamInfoListener implements Downloader.DownloadListener2 {

    final Audio304471 audio;
    final AudioItem item;

    Audio304471_StreamInfoListener(Audio304471 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onDownloaded(DownloadResult result)
    {
        // Forwards the loaded media info, together with the item it was requested for, to the
        // owning activity.
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onStatus(String url, int code)
    {
        // Only codes -3 and -1 store the stream url in lastHtml, so its stats page is not asked
        // for again. Every other code is dropped silently.
        switch (code)
        {
        case -3:
        case -1:
            audio.lastHtml = url;
            break;
        default:
            break;
        }
    }
}
