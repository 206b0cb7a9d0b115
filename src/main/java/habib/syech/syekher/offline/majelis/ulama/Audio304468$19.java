package habib.syech.syekher.offline.majelis.ulama;

import android.widget.Toast;

final class Audio304468$19
    implements Runnable {

    final Audio304468 audio;

    Audio304468$19(Audio304468 audio1)
    {
        audio = audio1;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first so the toast is not hidden
        // behind it.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
