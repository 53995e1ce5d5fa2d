/*
 * Names the states of loading, expanding and saving a playlist, each step with success, error and
 * cancel outcomes.
 */
package com.mivomex.laguthomasarya;

/**
 * The state a playlist manager stores for its screen.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
