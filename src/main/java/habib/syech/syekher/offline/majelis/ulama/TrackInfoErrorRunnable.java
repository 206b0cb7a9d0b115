package habib.syech.syekher.offline.majelis.ulama;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    final Activity audio;

    TrackInfoErrorRunnable(Activity audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
