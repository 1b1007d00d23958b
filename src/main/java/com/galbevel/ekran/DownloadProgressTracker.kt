package com.galbevel.ekran

/**
 * İndirme ilerlemesini panele raporlayan saf izleyici (Android'e
 * bağımlı değil — zaman ve gönderim enjekte edilir).
 * Bayt toplamı tamamlanan öğelerin boyutlarından + geçerli öğenin aktarılan
 * baytından izlenir. Aktarım raporları en fazla [minIntervalMs] arayla
 * gönderilir; öğe başlangıcı ve terminal durumlar her zaman raporlanır.
 */
class DownloadProgressTracker(
    private val version: Int,
    private val sizes: List<Long>,
    private val names: List<String?>,
    private val attempt: Int,
    private val streaming: () -> Boolean,
    private val clock: () -> Long,
    private val send: (DownloadProgressRequest) -> Unit,
    private val minIntervalMs: Long = 3000L
) {
    private val total = sizes.sum()
    private var completed = 0L
    private var received = 0L
    private var index = 0
    private var lastSentAt: Long? = null

    fun startItem(zeroBasedIndex: Int) {
        index = zeroBasedIndex
        // Restarting drops bytes of any unfinished previous item from received.
        received = completed
        emit("downloading", force = true)
    }

    fun bytes(fileBytes: Long) {
        // fileBytes is the current item's running count, not a delta.
        received = completed + fileBytes
        emit("downloading", force = false)
    }

    fun itemDone(zeroBasedIndex: Int) {
        // An out-of-range index adds nothing, so received can stay below total until done().
        completed += if (zeroBasedIndex in sizes.indices) sizes[zeroBasedIndex] else 0L
        received = completed
    }

    fun done() {
        received = total
        emit("done", force = true)
    }

    fun failed() {
        emit("failed", force = true)
    }

    private fun emit(state: String, force: Boolean) {
        val now = clock()
        val last = lastSentAt
        // The first emit always sends. Forced emits also restart the window: with 3000 ms, a start
        // at 0 suppresses bytes reports until 3000.
        if (!force && last != null && now - last < minIntervalMs) return
        lastSentAt = now
        send(
            DownloadProgressRequest(
                version = version,
                state = state,
                received = received,
                total = total,
                item = index + 1,
                items = sizes.size,
                name = names.getOrNull(index),
                attempt = attempt,
                streaming = streaming()
            )
        )
    }
}
