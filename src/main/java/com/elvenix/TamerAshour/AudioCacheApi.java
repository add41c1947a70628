package com.elvenix.TamerAshour;

/**
 * The type under which the screens hold their bound AudioCacheService. They only clear it on
 * disconnect, so it declares no members.
 */
public interface AudioCacheApi {
}
