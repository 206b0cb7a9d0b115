package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in this app or hands them to other apps.
 */
final class IntentUtils {

	private IntentUtils() {
	}

	/** Opens an app link with the screen of this app that takes it; false when none does. */
	static boolean openUri(Context context, Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/** Opens a URL in another app; throws ActivityNotFoundException when no app takes it. */
	static void openExternal(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The intent for an sms or smsto link: smsto writes to the number, sms views it. */
	static Intent createIntent(Uri uri, String scheme) {
		return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
	}
}
