/*
 * Prepares each new playlist item as playlist_<i>_new.mp4 by reusing a copy already on the device,
 * placing it from the checksum cache, or downloading it, and reports progress for each item. If
 * any item fails or an exception is thrown, every _new.mp4 file is deleted and false is returned,
 * so the current playlist_<i>.mp4 files stay as they were. Only after every item is ready are the
 * old files deleted and the new ones renamed into place. The prefs are then written, the playlist
 * is applied on the main thread, and the cache is cleaned.
 */
package com.galbevel.ekran

import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Yeni playlist öğelerini `playlist_<i>_new.mp4` dosyalarına hazırlar (cihazdaki kopyayı yeniden
 * kullanır, önbellekten yerleştirir ya da indirir), ardından eski playlist dosyalarını silip yenileri
 * `playlist_<i>.mp4` adıyla devreye alır ve durumu prefs'e kaydeder.
 */
internal suspend fun downloadAndSwapPlaylist(
    newVersion: Int,
    items: List<SyncContent>,
    activity: MainActivity,
    progress: DownloadProgressTracker,
    cycleKeep: Set<String>,
    token: String,
): Boolean {
    try {
        DeviceLogger.log("playlist v$newVersion hazırlanıyor (${items.size} öğe): " +
            items.withIndex().joinToString { activity.itemLabel(it.value, it.index, items.size) })
        val newFiles = mutableListOf<File>()
        items.forEachIndexed { index, item ->
            val urlPath = item.url ?: return false
            val dest = File(activity.filesDir, "playlist_${index}_new.mp4")
            progress.startItem(index)
            if (activity.reuseLocalFile(item, dest)) {
                DeviceLogger.log("playlist öğesi cihazda mevcut, indirilmedi (${activity.itemLabel(item, index, items.size)})")
                progress.itemDone(index)
                newFiles.add(dest)
                return@forEachIndexed
            }
            // Checksum biliniyorsa kalıcı önbellekte ara; yoksa önce önbelleğe indir, oradan yerleştir.
            val cachedFile = DownloadCache.fileFor(activity.filesDir, item.checksum)
            val cacheHit = cachedFile?.exists() == true
            // Öğe döngü medyasında da kullanılıyorsa önbellekteki kopya korunur.
            val keep = item.checksum?.lowercase(Locale.ROOT) in cycleKeep
            // With no checksum, cachedFile is null and the item downloads straight into dest. On a
            // cache hit the cached file is only placed. On a miss it downloads into the cache
            // first, and thanks to && place runs only if that download succeeded.
            val ok = if (cachedFile == null) {
                activity.downloadResumable(activity.resolveUrl(urlPath), dest, item.checksum,
                    onProgress = { downloaded -> progress.bytes(downloaded) })
            } else if (cacheHit) {
                DownloadCache.place(cachedFile, dest, keep)
            } else {
                activity.downloadResumable(activity.resolveUrl(urlPath), cachedFile, item.checksum,
                    onProgress = { downloaded -> progress.bytes(downloaded) }) &&
                    DownloadCache.place(cachedFile, dest, keep)
            }
            if (!ok) {
                if (!activity.activityDestroyed) progress.failed() // ekran yeniden başlatıldıysa hata bildirilmez
                DeviceLogger.log(
                    if (activity.activityDestroyed)
                        "playlist indirmesi ekran yeniden başlatıldığı için durdu, yeni ekran sürdürecek (${activity.itemLabel(item, index, items.size)})"
                    else "playlist öğesi indirilemedi (${activity.itemLabel(item, index, items.size)}), bu tur iptal, bir sonraki denemede devam edecek")
                // Only the _new.mp4 files are removed here, so the player's current playlist files
                // stay intact.
                activity.filesDir.listFiles { f -> f.name.startsWith("playlist_") && f.name.endsWith("_new.mp4") }?.forEach { it.delete() }
                return false
            }
            DeviceLogger.log(
                if (cacheHit)
                    "playlist öğesi önceki indirmeden hazır, yeniden indirilmedi (${activity.itemLabel(item, index, items.size)})"
                else "playlist öğesi indirildi (${activity.itemLabel(item, index, items.size)})"
            )
            progress.itemDone(index)
            newFiles.add(dest)
        }

        // Every playlist_ file not ending in _new.mp4 is deleted, not just indices below
        // items.size. For example, playlist_5.mp4 left from a six-item list is removed when the
        // new list has three items.
        activity.filesDir.listFiles { f -> f.name.startsWith("playlist_") && !f.name.endsWith("_new.mp4") }?.forEach { it.delete() }

        // Swap
        val swappedFiles = newFiles.mapIndexed { index, file ->
            val dest = File(activity.filesDir, "playlist_${index}.mp4")
            file.renameTo(dest)
            dest
        }

        val audioFlags = items.map { it.audioEnabled }

        // Yeni playlist'i prefs'e kaydet
        val prefsEditor = activity.prefs.edit()
        // Keys are written for indices 0 until items.size, and playlist_count records that size.
        // Keys for higher indices from a longer earlier list are not removed here.
        audioFlags.forEachIndexed { i, flag -> prefsEditor.putBoolean("playlist_${i}_audio", flag) }
        items.forEachIndexed { i, item ->
            prefsEditor.putString("playlist_${i}_vid", item.videoId)
                .putString("playlist_${i}_sum", item.checksum)
                .putString("playlist_${i}_name", item.name)
        }
        prefsEditor.putInt("content_version", newVersion)
            .putInt("playlist_count", items.size)
        // apply() writes the edits to disk asynchronously, while the in-memory prefs update right
        // away.
        prefsEditor.apply()

        // Yeni playlist'i ana thread'de devreye al
        withContext(Dispatchers.Main) {
            applyPlaylistOnMain(activity, newVersion, swappedFiles, audioFlags, token)
        }
        progress.done()
        DownloadCache.cleanup(activity.filesDir, System.currentTimeMillis(), DownloadCache.keepSet(activity.cycleMedia))
        DeviceLogger.log("playlist indirildi ve devreye alındı: v$newVersion (${items.withIndex().joinToString { activity.itemLabel(it.value, it.index, items.size) }})")
        return true
    } catch (e: Exception) {
        // As on the download-failure path, no failure is reported when the activity was destroyed,
        // leaving a restarted screen to resume the work.
        if (!activity.activityDestroyed) {
            progress.failed()
        }
        DeviceLogger.log("playlist indirme hatası: ${e.message}")
        activity.filesDir.listFiles { f -> f.name.startsWith("playlist_") && f.name.endsWith("_new.mp4") }?.forEach { it.delete() }
        return false
    }
}
