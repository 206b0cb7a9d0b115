package habib.syech.syekher.offline.majelis.ulama;

final class Audio304468$16 implements MetadataLoadTask.TrackInfoCallback {

    final Audio304468 audio;
    final AudioItem item;

    Audio304468$16(Audio304468 audio1, AudioItem audioitem)
    {
        audio = audio1;
        item = audioitem;
    }

    @Override
    public void onMediaInfoLoaded(MediaInfo mediainfo)
    {
        // Forwards the loaded media info, together with the item it was requested for, to the
        // owning activity.
        Audio304468.access$3100(audio, item, mediainfo);
    }

    @Override
    public void onError(String s, int i)
    {
        // Only codes -3 and -1 store the message in errorMessage. Every other code is dropped
        // silently.
        switch (i)
        {
        case -3:
        case -1:
            audio.errorMessage = s;
            break;
        default:
            break;
        }
    }
}
