package com.mivorio.dev633959.app874269;

/**
 * A cache job a screen keeps while it is bound to AudioCacheService, dropped when the service
 * disconnects. No member is called on it.
 */
public interface CacheTask {
}
