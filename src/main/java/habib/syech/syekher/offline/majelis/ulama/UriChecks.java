package habib.syech.syekher.offline.majelis.ulama;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells what kind of link a URI is, and shows it to the user.
 */
final class UriChecks {

	private UriChecks() {
	}

	/** True for the app's own links, whose scheme leads the web page screen's re-handle list. */
	static boolean isInternal(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** True for the URIs the web view loads in place: its local pages and scripts. */
	static boolean isNavigable(Uri uri) {
		String scheme = uri.getScheme();
		return "file".equals(scheme) || "about".equals(scheme) || "javascript".equals(scheme);
	}

	/** The URI as the user reads it, its escapes decoded. */
	static String getDisplayString(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/** Cuts a long display string down to fit a toast. */
	static String formatDisplayString(String text) {
		return text.length() > 40 ? text.substring(0, 40) + "\u2026" : text;
	}

	/** The tel URI with the separators taken out of its number. */
	static Uri getPhoneNumber(Uri uri) {
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}
}
