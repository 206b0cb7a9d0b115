// Stand-in for the ad network's interstitial states, which are not rebuilt here: the four states
// that InterstitialHelperBase.getState() answers with.
package habib.syech.syekher.offline.majelis.ulama;

final class AdState {
	static final int IMMEDIATE = 0;
	static final int AFTER_SHOW = 1;
	static final int ON_CLOSED = 2;
	static final int ON_FAILED = 3;

	private AdState() {
	}
}
