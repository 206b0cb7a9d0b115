package habib.syech.syekher.offline.majelis.ulama;

import android.widget.Toast;

final class Audio304471_TrackInfoError
    implements Runnable {

    final Audio304471 audio;

    Audio304471_TrackInfoError(Audio304471 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(Audio304471.DIALOG_GETTING_INFO);
        // The progress dialog is dismissed first so the toast is not hidden behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
