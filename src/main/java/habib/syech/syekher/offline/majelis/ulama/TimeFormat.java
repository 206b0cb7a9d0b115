package habib.syech.syekher.offline.majelis.ulama;

/**
 * Formats a time in ms as minutes and seconds, "m:ss".
 */
final class TimeFormat {

	private TimeFormat() {
	}

	static String format(int ms) {
		int seconds = ms / 1000;
		return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
	}
}
