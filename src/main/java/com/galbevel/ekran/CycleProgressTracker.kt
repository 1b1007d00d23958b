package com.galbevel.ekran

/**
 * Dongunun indirme asamasi ILERLEMESI. Girdi: dosya basladi / bayt geldi / dosya bitti / basarisiz.
 * Cikti: CycleProgressRequest. Hazir sayisi girdiden gelir. En fazla minIntervalMs'te bir
 * yayinlar - baslangic/bitis/basarisizlik zorunlu gonderilir. Saf durum makinesi: saat ve cikis
 * enjekte edilir.
 */
class CycleProgressTracker(
    private val items: Int,
    private val clock: () -> Long,
    private val send: (CycleProgressRequest) -> Unit,
    private val minIntervalMs: Long = 3000L,
) {
    private var ready = 0
    private var name: String? = null
    private var total = 0L
    private var received = 0L
    /**
     * Null before any send, so even an unforced first call is sent.
     */
    private var lastSentAt: Long? = null

    // Dosya indirmeye basladi: canli bayt yuzdesi icin boyutu kaydet.
    fun startFile(readyCount: Int, item: SyncContent) {
        ready = readyCount
        name = item.name
        // A missing size is recorded as 0.
        total = item.size ?: 0L
        received = 0
        emit("downloading", force = true)
    }

    // Aktif dosya icin o ana kadar alinan bayt; aralik dolmadiysa gonderilmez.
    fun bytes(fileBytes: Long) {
        received = fileBytes
        emit("downloading", force = false)
    }

    // Aktif dosya bitti: hazir sayisi guncellenir, bayt sayimi tam dolu.
    fun done(readyCount: Int) {
        ready = readyCount
        name = null
        // Shows the finished file as fully received.
        received = total
        emit("done", force = true)
    }

    // Indirme basarisiz.
    fun failed() = emit("failed", force = true)

    private fun emit(state: String, force: Boolean) {
        val now = clock()
        val last = lastSentAt
        // Unforced calls within minIntervalMs of the last send are dropped: last 1000, now 3500,
        // interval 3000 skips it.
        if (!force && last != null && now - last < minIntervalMs) return
        // Forced sends also restart the interval.
        lastSentAt = now
        send(
            CycleProgressRequest(
                state = state, ready = ready, items = items,
                name = name, received = received, total = total,
            ),
        )
    }
}
