package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the cache can keep files (external storage mounted) and whether a download can start
 * now (a network is connected).
 */
final class NetworkChecker {
	private static Context appContext;

	private NetworkChecker() {
	}

	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	static boolean isMediaMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	static boolean isNetworkAvailable() {
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
