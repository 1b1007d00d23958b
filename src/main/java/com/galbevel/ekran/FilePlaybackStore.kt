/*
 * Buffers values per key in memory and saves each one as JSON in its own file. write keeps only
 * the latest value per key and schedules one flush two seconds later; read returns a pending value
 * before the file, so unflushed writes stay visible. All flushes run on one daemon thread, so they
 * never overlap.
 */
package com.galbevel.ekran

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * [PlaybackStore]'un dosya tabanlı uygulaması: anahtar başına bir `<anahtar>.json`
 * dosyası. Yazmalar 2 saniyelik gecikmeyle birleştirilir ve tek bir arka plan
 * iş parçacığında atomik olarak (önce geçici dosya, sonra rename) diske yazılır.
 */
class FilePlaybackStore(private val dir: File) : PlaybackStore {

    private val gson = Gson()
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "playback-store").apply { isDaemon = true }
    }
    private val pending = LinkedHashMap<String, Any>()
    private var scheduled: ScheduledFuture<*>? = null

    private fun file(key: String) = File(dir, "$key.json")

    override fun read(key: String): String? {
        // Serializes the pending object, so the result matches what the file will hold after the
        // flush.
        synchronized(pending) { pending[key]?.let { return gson.toJson(it) } }
        val f = file(key)
        return try { if (f.exists()) f.readText() else null } catch (_: Throwable) { null }
    }

    override fun write(key: String, value: Any) {
        synchronized(pending) {
            pending[key] = value
            // A null handle means no flush is queued; flushNow resets it under the same lock.
            if (scheduled == null) {
                scheduled = executor.schedule({ flushNow() }, 2, TimeUnit.SECONDS)
            }
        }
    }

    /** Gecikmeyi atlayıp hemen diske yaz. */
    fun flushSoon() { executor.execute { flushNow() } }

    private fun flushNow() {
        val snapshot: LinkedHashMap<String, Any>
        synchronized(pending) {
            // Copy and clear under the lock, then do the disk I/O outside it, so writers don't
            // wait on the disk.
            snapshot = LinkedHashMap(pending)
            pending.clear()
            scheduled = null
        }
        if (snapshot.isEmpty()) return
        dir.mkdirs()
        for ((k, v) in snapshot) {
            try {
                val target = file(k)
                val tmp = File(dir, "$k.json.tmp")
                tmp.writeText(gson.toJson(v))
                // If the rename fails, for example where it can't replace an existing file, delete
                // the target and try once more.
                if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
            } catch (e: Exception) {
                DeviceLogger.log("oynatma kaydı yazılamadı ($k): ${e.message}")
            }
        }
    }
}
