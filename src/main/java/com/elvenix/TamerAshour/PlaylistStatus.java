/*
 * Loading, expanding and saving each have a running state and outcome states; renaming a constant
 * breaks valueOf on stored names.
 */
package com.elvenix.TamerAshour;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * STATUS extras, and read back with valueOf.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
