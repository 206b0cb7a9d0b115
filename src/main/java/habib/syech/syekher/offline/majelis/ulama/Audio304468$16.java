package habib.syech.syekher.offline.majelis.ulama;

final class Audio304468$16 implements Downloader.DownloadListener2 {

    final Audio304468 audio;
    final AudioItem item;

    Audio304468$16(Audio304468 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public void onDownloaded(DownloadResult mediainfo)
    {
        // Forwards the loaded media info, together with the item it was requested for, to the
        // owning activity.
        audio.showTrackInfo(item, mediainfo);
    }

    @Override
    public void onStatus(String s, int i)
    {
        // Only codes -3 and -1 store the stream url in lastHtml. Every other code is dropped
        // silently.
        switch (i)
        {
        case -3:
        case -1:
            audio.lastHtml = s;
            break;
        default:
            break;
        }
    }
}
