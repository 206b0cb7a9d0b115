package habib.syech.syekher.offline.majelis.ulama;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player: plays a playlist's tracks and tells the screens what it does.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder<AudioService>(this);
	}
}
