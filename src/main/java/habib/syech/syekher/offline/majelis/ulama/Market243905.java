package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;
import android.widget.Toast;

public class Market243905 {

	public void runIntent(Context context) {
		String sublink = context.getApplicationContext().getResources().getString(R.string.Market243905_sublink);

		if (IntentUtils.isAmazonStore()) {
			String appId = IntentUtils.extractAmazonId(sublink);

			// An empty extracted id shows the toast and opens nothing.
			if (appId.length() > 0) {
				IntentUtils.openLink(
						context,
						"amzn://apps/" + appId,
						"http://www.amazon.com/gp/mas/dl/" + appId
						);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (IntentUtils.isAlternateStore()) {
			String link = IntentUtils.resolveLink(context, sublink);

			// A null or empty resolved link silently does nothing; otherwise the same link serves
			// as both primary and backup.
			if (link != null && !link.equals("")) {
				IntentUtils.openLink(context, link, link);
			}
		} else {
			// Build pretty Google Play link
			String primaryUri = "market://" + sublink;
			String backupUri;

			if (sublink.startsWith("details?") || sublink.startsWith("developer?")) {
				backupUri = "http://play.google.com/store/apps/" + sublink;
			} else if (sublink.startsWith("dev?")) {
				backupUri = "https://play.google.com/store/apps/" + sublink;
			} else {
				// fallback to Google Play web page since we can't build a more specific link
				backupUri = "http://play.google.com/store/" + sublink;
			}

			IntentUtils.openLink(context, primaryUri, backupUri);
		}
	}
}
