// Stand-in for the ad network's interstitial, which is not rebuilt here: there is no ad to show,
// so shouldShow is false and show() runs the action at once.
package habib.syech.syekher.offline.majelis.ulama;

import android.app.Activity;

final class InterstitialHelper extends InterstitialHelperBase {

	@Override
	protected boolean shouldShow(Activity activity) {
		return false;
	}

	@Override
	protected void load() {
	}

	@Override
	protected int getState() {
		return AdState.IMMEDIATE;
	}

	@Override
	protected boolean isAvailable() {
		return false;
	}

	@Override
	protected boolean canShow(Activity activity) {
		return false;
	}
}
