// Stand-in for the ad network, which is not rebuilt here: there is no ad to load, so the banner
// layout stays empty and the next ad is never fetched.
package habib.syech.syekher.offline.majelis.ulama;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

	private AdLoader() {
	}

	/** Fills the screen's banner layout; with no ad network it stays empty. */
	static void load(Activity activity, LinearLayout container) {
	}

	/** Loads the next ad; with no ad network there is none. */
	static void load() {
	}
}
