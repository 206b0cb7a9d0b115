package habib.syech.syekher.offline.majelis.ulama;

import android.app.Activity;
import android.widget.Toast;

/**
 * Notifies the user that the track information could not be retrieved
 */
final class TrackInfoErrorToast implements Runnable {
    final Activity audio;

    TrackInfoErrorToast(Activity audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Removes dialog 3 as the other track info paths do, then shows this toast in place of
        // dialog 2.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
