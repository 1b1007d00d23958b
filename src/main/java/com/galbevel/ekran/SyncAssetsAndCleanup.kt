/*
 * Downloads event and design assets, removes orphans by current IDs, then syncs background assets.
 */
package com.galbevel.ekran

internal fun MainActivity.syncAssetsAndCleanup(sync: SyncResponse) {
    downloadEventAssets(sync)
    downloadDesignAssets(sync)
    // Null events gives an empty ID set, so cleanup still runs.
    cleanupOrphanedEventAssets(sync.events?.map { it.id }?.toSet() ?: emptySet(), designItemIds(sync))
    syncBackgroundAssets(sync)
}
