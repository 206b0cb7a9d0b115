/*
 * Handles one request at a time on the IntentService worker thread. It reads the item, the asset
 * folder and the sound type from the extras, then streams the asset into the shared directory for
 * that type under the asset's own file name. Finally it registers the file with MediaStore and
 * makes the returned content URI the system default. Only an IOException is caught, and it turns
 * into the error broadcast.
 */
package habib.syech.syekher.offline.majelis.ulama;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link IntentService} that sets a playlist's asset track as the ringtone, notification or
 * alarm sound: it copies the track into the matching shared folder, adds it to the MediaStore
 * and makes it the default for RINGTONE_TYPE, then broadcasts RINGTONE_SET, or ERROR with an
 * ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER");
		// With no type extra, the sound is treated as a ringtone.
		int type = intent.getIntExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		// Any type other than notification or alarm keeps the ringtones directory.
		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) directory = Environment.DIRECTORY_NOTIFICATIONS;
		if (type == RingtoneManager.TYPE_ALARM) directory = Environment.DIRECTORY_ALARMS;

		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// Only the last path segment is kept: "sounds/track2.wav" becomes "track2.wav" in the
			// chosen folder. An existing file with that name is truncated and rewritten.
			File file = new File(dir, new File(item.uri).getName());
			// The asset path is the folder and the item URI joined with a slash, for example
			// "folder/sounds/track2.wav".
			InputStream in = getAssets().open(folder + "/" + item.uri);
			OutputStream out = new FileOutputStream(file);
			try {
				// Copies the asset in chunks of up to 8192 bytes until read returns -1.
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
			} finally {
				// Both streams are closed in finally, so a failed copy still releases them before
				// the error broadcast.
				in.close();
				out.close();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// For each of the three known types, exactly one of these flags is true.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// The default is set to the content URI that insert returned, not to the file path.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
		} catch (IOException e) {
			broadcastIntent.setAction("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR");
			broadcastIntent.putExtra("habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
		}
		sendBroadcast(broadcastIntent);
	}
}
