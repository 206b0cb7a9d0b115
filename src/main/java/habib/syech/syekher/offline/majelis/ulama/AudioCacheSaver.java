package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given to the file FILENAME in app storage, then broadcasts SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.FILENAME_KEY);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.AUDIO_CACHE_OBJECT_KEY);
		Parcel parcel = Parcel.obtain();
		cache.writeToParcel(parcel, 0);
		String result = "SAVED";
		try {
			FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(parcel.marshall());
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		parcel.recycle();
		Intent broadcast = new Intent("habib.syech.syekher.offline.majelis.ulama.AudioCacheSaver.broadcast." + result);
		broadcast.putExtra(AudioCacheService.FILENAME_KEY, filename);
		sendBroadcast(broadcast);
	}
}
