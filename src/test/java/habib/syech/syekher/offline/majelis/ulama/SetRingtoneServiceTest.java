/*
 * Checks that SetRingtoneService copies an asset track into the public sound folder for the chosen
 * type, records it in the media store and makes it that type's default, or broadcasts an error
 * when the asset is absent. setUp empties the in-memory media store and registers a receiver for
 * both reply actions. setAsSound builds the command intent, runs the service's handler looper and
 * then the main looper so the reply is delivered, and returns the newest broadcast. Each test
 * reads the outcome from the reply action, the default sound setting and the stored rows.
 */
package habib.syech.syekher.offline.majelis.ulama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import habib.syech.syekher.offline.majelis.ulama.ScreenHost.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> replies = new ArrayList<>();

	@Before
	public void setUp() {
		// The rows are static, so without this they would carry over from an earlier test;
		// aMissingAssetBroadcastsError relies on the store starting empty.
		MediaStoreProvider.rows.clear();
		// Serving the "media" authority sends the service's MediaStore inserts and the row lookups
		// below to the same provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The filter the screens register in onStart.
		IntentFilter filter = new IntentFilter("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET");
		filter.addAction("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Every reply is kept in arrival order, and each call reads only the last one.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				replies.add(intent);
			}
		}, filter);
	}

	/** Starts the service with the intent setAsSound builds and waits for its reply. */
	private Intent setAsSound(String uri, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_ITEM",
				new AudioItem(uri, "Tone", "", AudioItem.TrackType.asset));
		intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.AUDIO_FOLDER", "Audio304468/playlist_786943_547916_304468");
		intent.putExtra("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_TYPE", type);
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
		// The service handles its command on the looper held in mServiceLooper, so that looper is
		// idled first to do the work, and the main looper after it to deliver the broadcast that
		// was sent.
		shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// If the service sent nothing, the list is empty and this index is -1, which fails the
		// test with an exception.
		return replies.get(replies.size() - 1);
	}

	@Test
	public void eachTypeMakesTheCopiedTrackItsDefault() {
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		// All three types run in one test against one store, so each pass sets a different default
		// and adds its own row.
		for (int i = 0; i < types.length; i++) {
			Intent reply = setAsSound("track1.ogg", types[i]);
			assertEquals("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.RINGTONE_SET", reply.getAction());

			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			assertNotNull(uri);
			ContentValues row = MediaStoreProvider.row(uri);
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.ogg");
			assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
			// Equal lengths show the asset was copied whole; the asset path is relative to the
			// working directory.
			assertEquals(new File("src/main/assets/Audio304468/playlist_786943_547916_304468/track1.ogg").length(), copy.length());
			for (int j = 0; j < flags.length; j++) {
				// Only the flag at the same index as the type may be set: for i = 1, the
				// notification pass, IS_NOTIFICATION must be true and IS_RINGTONE and IS_ALARM
				// false.
				assertEquals(flags[j], i == j, row.getAsBoolean(flags[j]));
			}
		}
	}

	@Test
	public void aMissingAssetBroadcastsError() {
		Intent reply = setAsSound("missing.ogg", RingtoneManager.TYPE_ALARM);
		assertEquals("habib.syech.syekher.offline.majelis.ulama.SetRingtoneService.ERROR", reply.getAction());
		assertEquals("Could not set \"Tone\" as the sound.",
				reply.getStringExtra("habib.syech.syekher.offline.majelis.ulama.extra.ERROR_MESSAGE"));
		// A failed copy must leave the alarm default unset and add no row.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
		assertTrue(MediaStoreProvider.rows.isEmpty());
	}
}
