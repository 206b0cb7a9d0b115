package habib.syech.syekher.offline.majelis.ulama;

import android.content.Context;

/**
 * The audio screens' player settings.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/** The player type; streaming is the only one. */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
