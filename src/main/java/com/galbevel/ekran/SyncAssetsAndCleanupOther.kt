/*
 * Same sequence as syncAssetsAndCleanup: downloads, orphan cleanup by current IDs, then background
 * sync.
 */
package com.galbevel.ekran

internal fun MainActivity.syncAssetsAndCleanupOther(sync: SyncResponse) {
    downloadEventAssets(sync)
    downloadDesignAssets(sync)
    // When sync.events is null, cleanup receives an empty event ID set.
    cleanupOrphanedEventAssets(sync.events?.map { it.id }?.toSet() ?: emptySet(), designItemIds(sync))
    syncBackgroundAssets(sync)
}
