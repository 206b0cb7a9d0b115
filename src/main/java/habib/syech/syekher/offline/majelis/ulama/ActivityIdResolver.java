package habib.syech.syekher.offline.majelis.ulama;

import android.app.Activity;
import android.content.Context;

/**
 * Resolves, once per screen, the string id of the app's name, and turns it into the name that
 * the "listening to" share text shows.
 */
final class ActivityIdResolver {

	private ActivityIdResolver() {
	}

	static int resolve(Activity activity) {
		return activity.getApplicationInfo().labelRes;
	}

	static String getAppName(Context context, int id) {
		return id > 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
