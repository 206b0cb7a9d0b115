package habib.syech.syekher.offline.majelis.ulama;

/**
 * What a playlist manager is doing, or how its last job ended. The managers store its name in
 * their preferences and send it with their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
