package habib.syech.syekher.offline.majelis.ulama;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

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

	// The store this build is for: Google Play, so neither flag is set.
	private static final boolean AMAZON_STORE = false;
	private static final boolean ALTERNATE_STORE = false;

	static boolean isAmazonStore() {
		return AMAZON_STORE;
	}

	static boolean isAlternateStore() {
		return ALTERNATE_STORE;
	}

	/** The Amazon app id for a "details?id=" sublink, or "" when the sublink names no app. */
	static String extractAmazonId(String sublink) {
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		return id == null || id.length() == 0 ? "" : "android?p=" + id;
	}

	/** The alternate store's link: the sublink itself when an app opens it, else null. */
	static String resolveLink(Context context, String sublink) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sublink));
		return intent.resolveActivity(context.getPackageManager()) != null ? sublink : null;
	}

	/** Opens the primary URI, or the backup one when no app takes it, or else shows a toast. */
	static void openLink(Context context, String primaryUri, String backupUri) {
		for (String uri : new String[] {primaryUri, backupUri}) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
				return;
			} catch (ActivityNotFoundException e) {
				// try the next one
			}
		}
		Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
	}
}
