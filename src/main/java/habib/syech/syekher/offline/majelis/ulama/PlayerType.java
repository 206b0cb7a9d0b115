package habib.syech.syekher.offline.majelis.ulama;

/**
 * How the player gets its tracks: it streams them.
 */
enum PlayerType {
	STREAM
}
