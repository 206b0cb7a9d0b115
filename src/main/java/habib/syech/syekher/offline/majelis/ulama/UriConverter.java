package habib.syech.syekher.offline.majelis.ulama;

import android.net.Uri;

/**
 * Turns the links the web page screen hands on into the forms other apps take.
 */
final class UriConverter {

	private UriConverter() {
	}

	/**
	 * The URI as an intent's data, its scheme in lower case as intent filters match it. The code
	 * (the callers' group of schemes) changes nothing here.
	 */
	static Uri toIntent(Uri uri, int code) {
		return uri.normalizeScheme();
	}

	/** A web address for a browser: a URI without a scheme is taken as http. */
	static Uri toWebUri(Uri uri) {
		return uri.getScheme() == null ? Uri.parse("http://" + uri) : uri.normalizeScheme();
	}
}
