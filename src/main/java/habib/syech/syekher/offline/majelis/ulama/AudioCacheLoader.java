package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map back from the file FILENAME in app storage, then broadcasts LOADED with the
 * map, or ERROR, with the file name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.FILENAME_KEY);
		Intent broadcast = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCacheLoader.broadcast.ERROR");
		try {
			byte[] data = new byte[(int) getFileStreamPath(filename).length()];
			DataInputStream in = new DataInputStream(openFileInput(filename));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			Parcel parcel = Parcel.obtain();
			parcel.unmarshall(data, 0, data.length);
			parcel.setDataPosition(0);
			broadcast.setAction("habib.syech.syekher.offline.majelis.ulama.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra(AudioCacheService.AUDIO_CACHE_OBJECT_KEY, AudioCacheMap.CREATOR.createFromParcel(parcel));
			parcel.recycle();
		} catch (IOException e) {
			// The ERROR action stays.
		}
		broadcast.putExtra(AudioCacheService.FILENAME_KEY, filename);
		sendBroadcast(broadcast);
	}
}
