package com.mivorio.dev633959.app874269;

/**
 * The state of a playlist manager's last request. Stored in preferences by name, so the names must stay.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
