package habib.syech.syekher.offline.majelis.ulama;

import android.widget.Toast;

// Error toast shown when the track info could not be loaded
final class TrackInfoErrorToast implements Runnable {
    final habib.syech.syekher.offline.majelis.ulama.Audio314595 outer;

    TrackInfoErrorToast(final Audio314595 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Only the dialog is removed here. The toast uses the activity as its context.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
