package com.almedor.mer_owolk;

/**
 * What a playlist manager last did with its playlist file, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, EXPANDED, FRESH, STALE, NOT_FOUND,
    ERROR_LOADING, ERROR_SAVING, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
