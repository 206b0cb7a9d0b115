/*
 * Runs when a track info lookup fails: it closes the activity's progress dialog and shows a long
 * toast saying the track info could not be fetched.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.widget.Toast;

/**
 * On track info failed.
 */
final class Audio304467_TrackInfoError implements Runnable {
    private final Audio304467 activity;

    Audio304467_TrackInfoError(Audio304467 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // close the loading dialog
        activity.removeDialog(Audio304467.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
