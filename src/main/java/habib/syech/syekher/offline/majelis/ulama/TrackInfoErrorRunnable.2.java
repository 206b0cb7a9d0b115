package habib.syech.syekher.offline.majelis.ulama;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio314586 audio;

	TrackInfoErrorRunnable(Audio314586 audio2) {
		audio = audio2;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed before the toast; no track fields change.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
