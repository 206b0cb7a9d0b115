package habib.syech.syekher.offline.majelis.ulama;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host here: starts a screen (the launcher, or -Dscreen=ClassName), clicks the views
 * named by -Dclick=id,id (following a screen that a click starts), writes target/screen.png and
 * prints the screen's visible texts. It runs the player service the screens bind to and start,
 * and its player takes every track for one second long, and the IntentServices they start, such
 * as their playlist managers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AudioService player = Robolectric.setupService(AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		String name = Start.class.getPackage().getName() + "." + System.getProperty("screen", "HomeActivity");
		Activity activity = launch(new Intent().setClassName(Start.class.getPackage().getName(), name));
		serve(app, player);
		for (String id : System.getProperty("click", "").split(",")) {
			if (id.isEmpty()) {
				continue;
			}
			activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
			serve(app, player);
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				activity = launch(next);
				serve(app, player);
			}
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\" (target/screen.png)");
		printTexts(root);
	}

	/**
	 * Hands the commands the screens started to the player, and runs those for an IntentService
	 * (a playlist manager, the ringtone service) on its worker, until none is left.
	 */
	@SuppressWarnings("unchecked")
	private static void serve(Application app, AudioService player) throws ClassNotFoundException {
		for (Intent command; (command = shadowOf(app).getNextStartedService()) != null;) {
			Class<?> type = Class.forName(command.getComponent().getClassName());
			if (type == AudioService.class) {
				player.onStartCommand(command, 0, 0);
			} else if (IntentService.class.isAssignableFrom(type)) {
				ServiceController<? extends Service> service = Robolectric.buildService((Class<? extends Service>) type, command)
						.create().startCommand(0, 1);
				shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
				service.destroy();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
