package com.galbevel.ekran

import android.system.Os
import java.io.File

/**
 * Parça içerik önbelleği.
 *
 * Her sha256 içeriği tek bir kalıcı önbellek dosyasını temsil eder
 * (`dl_<sha256>.mp4`); yarım kalan indirmeler `.tmp` uzantısıyla durur.
 */
object DownloadCache {
    private const val PREFIX = "dl_"
    private val SHA256_HEX = Regex("^[0-9a-f]{64}$")
    /**
     * Group 2 is non-empty only for the .tmp suffix; any other suffix fails the match and is left
     * alone.
     */
    private val CACHE_NAME = Regex("^dl_([0-9a-f]{64})\\.mp4(\\.tmp)?$")

    /** Keep setinde olmayan yarım .tmp dosyaları bu yaştan sonra silinir. */
    const val PARTIAL_MAX_AGE_MS = 24L * 60L * 60L * 1000L

    /** sha256 → kararlı önbellek dosyası adı (ör. `dl_<sha>.mp4`). */
    fun fileFor(dir: File, checksum: String?): File? {
        // Lowercasing lets uppercase hex map to the same file; anything other than 64 hex
        // characters yields null, so no path is built from other input.
        val hash = checksum?.lowercase()?.takeIf { SHA256_HEX.matches(it) } ?: return null
        return File(dir, "$PREFIX$hash.mp4")
    }

    /**
     * Kalıcı dosyayı hedef dosya adına yerleştir. Önce [link] (varsayılan hard
     * link) denenir; hedef oluşmazsa [keepSource] false ise rename, true ise
     * kopya yapılır ve kaynak korunur. Kopya başarısız olursa hedef silinir.
     */
    fun place(
        cache: File,
        target: File,
        keepSource: Boolean = false,
        link: (File, File) -> Unit = { source, dest -> hardLink(source, dest) }
    ): Boolean {
        // Hedefteki eski dosya her durumda önce silinir.
        target.delete()
        try {
            link(cache, target)
            // Success is judged by the target existing, not only by the absence of an exception.
            if (target.exists()) return true
        } catch (_: Exception) {
        }
        // Without keepSource the cache file is moved, so it no longer exists in the cache
        // afterwards.
        if (!keepSource) return cache.renameTo(target)
        return try {
            cache.copyTo(target, overwrite = true)
            true
        } catch (_: Exception) {
            // Drops a partially copied target so no truncated file remains.
            target.delete()
            false
        }
    }

    /**
     * Döngü başı temizlik: aktif döngünün (`keep` sha256'ları) dışındaki .mp4'ü
     * her zaman sil — döngüden çıkan içerik cihazda birikmesin. Keep dışındaki
     * yarım .tmp dosyaları ise [PARTIAL_MAX_AGE_MS] sonra kaldırılır. Adı önbellek
     * kalıbına uymayan dosyalara dokunulmaz.
     */
    fun cleanup(
        dir: File,
        now: Long,
        keep: Set<String> = emptySet()
    ) {
        dir.listFiles { file -> file.name.startsWith(PREFIX) }?.forEach { file ->
            val match = CACHE_NAME.matchEntire(file.name) ?: return@forEach
            val sha = match.groupValues[1]
            val tmp = match.groupValues[2].isNotEmpty()
            // Finished files outside keep go at any age; partials outside keep go only after 24 h
            // (86,400,000 ms). Keep entries must be lowercase hex, as keepSet produces.
            val prune = sha !in keep &&
                (!tmp || now - file.lastModified() > PARTIAL_MAX_AGE_MS)
            if (prune) file.delete()
        }
    }

    private fun hardLink(source: File, target: File) {
        Os.link(source.absolutePath, target.absolutePath)
    }

    /** Döngünün önbellek durumu: hazır, toplam ve sıradaki bekleyen içerik. */
    data class CycleStatus(val ready: Int, val total: Int, val next: SyncContent?)

    /**
     * Bu döngünün indirilebilir içeriklerinin (url'si olan, sha önbellek dosyasına
     * açılan) önbelleğe alınma durumu: kaç tanesi hazır, sıradaki bekleyen ne.
     * Dosya varlığından türemiş bilgi.
     */
    fun cycleStatus(dir: File, items: List<SyncContent>?): CycleStatus {
        var ready = 0
        var total = 0
        var next: SyncContent? = null
        items.orEmpty().filter { it.url != null }.forEach { item ->
            val cacheFile = fileFor(dir, item.checksum) ?: return@forEach
            total++
            if (cacheFile.exists()) ready++ else if (next == null) next = item
        }
        return CycleStatus(ready, total, next)
    }

    /** sha256'dan keep setini üret (geçersizler atlanır). */
    fun keepSet(items: List<SyncContent>?): Set<String> =
        items.orEmpty()
            .mapNotNull { it.checksum?.lowercase() }
            .filter { SHA256_HEX.matches(it) }
            .toSet()
}
