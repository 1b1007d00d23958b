/*
 * Turns a stream of player observations into timed playback records, stores them and uploads them
 * in batches. observeJson and observe open, advance, split and close one segment per slot,
 * measured on the player's media clock. Closing a segment turns it into a record in a capped
 * queue, which persistQueue saves together with the dropped count. Open segments are checkpointed
 * to the store so that recover can close the ones a dead process left behind. flush uploads part
 * of the queue and removes the ids the sender accepts. Shared state changes only under the
 * instance's lock, and flush releases that lock while it sends.
 */
package com.galbevel.ekran

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.roundToLong

// PlaybackLog converts player observations into durable playback segments,
// keeps open segments recoverable after process death, and uploads a batch queue.
class PlaybackLog(
    private val store: PlaybackStore,
    private val uuid: () -> String = { UUID.randomUUID().toString() },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /**
         * Sent as the version field in both player status and upload batches.
         */
        const val MEASUREMENT_VERSION = 1
        /**
         * When the queue grows past this cap, enqueue discards the oldest records and adds them to
         * dropped.
         */
        const val MAX_QUEUE = 3000
        /**
         * The largest number of records that a single flush sends.
         */
        const val UPLOAD_BATCH = 100
        /**
         * Throttles only unforced checkpoints, which come from progress; show, end, state,
         * interrupt and clear always write.
         */
        const val CHECKPOINT_EVERY_MS = 20_000L

        // If the player's monotonic media clock jumps farther than this,
        // the gap is not played media.
        const val MAX_PROGRESS_GAP_MS = 35_000.0

        // Long continuous playback is stored as parts; each later part is
        // flagged as a continuation.
        const val SPLIT_AFTER_MS = 15 * 60_000.0

        // Segments shorter than this are dropped unless completed.
        const val MIN_SEGMENT_MS = 500L

        /**
         * These whitelists reject or replace incoming values: an unknown slot becomes null, an
         * unknown end reason becomes "replaced", and an unknown state is ignored.
         */
        private val SLOTS = setOf("main", "frame")
        private val CONTENT_TYPES = setOf("poster", "video", "design")
        private val MEDIA = setOf("image", "video", "design")
        private val END_REASONS = setOf("completed", "replaced", "error", "cleared", "interrupted")
        private val STATES = setOf("playing", "preparing", "no_content", "error")
        private val gson = Gson()

        /**
         * Builds a new formatter on every call, so threads never share one; for example, 0 gives
         * 1970-01-01T00:00:00.000Z.
         */
        fun isoUtc(ms: Long): String {
            val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            f.timeZone = TimeZone.getTimeZone("UTC")
            return f.format(Date(ms))
        }

        /**
         * Empty text becomes null and longer text is cut to max characters, so a 300-character
         * name keeps its first 200.
         */
        private fun text(value: String?, max: Int): String? =
            value?.takeIf { it.isNotEmpty() }?.take(max)

        /**
         * Content whose type is not allowed is rejected as a whole, while a disallowed media value
         * only becomes null.
         */
        fun cleanContent(content: PlaybackContent?): PlaybackContent? =
            if (content == null || content.type !in CONTENT_TYPES) null
            else PlaybackContent(
                type = content.type,
                id = text(content.id, 128),
                version = text(content.version, 128),
                media = content.media?.takeIf { it in MEDIA },
                name = text(content.name, 200),
            )
    }

    // startMono and lastMono are on the player's media clock, startAt is wall-clock ms, and
    // lastSeen is the wall time of the last forward progress; progress updates lastMono and
    // lastSeen in place.
    data class OpenSegment(
        val id: String,
        val session: String,
        val slot: String,
        val content: PlaybackContent,
        val startMono: Double,
        var lastMono: Double,
        val startAt: Double,
        var lastSeen: Long,
        val continuation: Boolean,
    )

    // Persisted under "open" and read back by recover.
    private data class OpenCheckpoint(val page: String?, val segments: List<OpenSegment>)
    private data class Status(val state: String, val detail: String?, val at: Long)

    // A new session is made for each instance; recovered segments keep the session they were
    // opened in.
    val session = uuid()
    // Loaded once at construction, so records queued before a restart are still sent.
    private var queue: MutableList<PlaybackRecord> = readQueue()
    // Counts records evicted by the cap that have not yet been reported; an unreadable value
    // starts at 0.
    private var dropped = store.read("dropped")?.let {
        runCatching { gson.fromJson(it, Int::class.java) }.getOrNull()
    } ?: 0
    // Keyed by slot, so each slot has at most one open segment; insertion order sets the order in
    // which closeAll closes them.
    private val openSegments = LinkedHashMap<String, OpenSegment>()
    private var status = Status("preparing", null, now())
    private var page: String? = null
    // Keeps playerStatus returning null until the first observation, and again after clear.
    private var observed = false
    // Starting at 0 lets the first unforced checkpoint write at once.
    private var lastCheckpoint = 0L

    private fun readQueue(): MutableList<PlaybackRecord> =
        store.read("queue")?.let {
            val type = object : TypeToken<MutableList<PlaybackRecord?>>() {}.type
            // Malformed JSON yields an empty queue, and null entries or entries without an id are
            // discarded.
            runCatching { gson.fromJson<MutableList<PlaybackRecord?>>(it, type).filterNotNull().filter { r -> r.id != null }.toMutableList() }
                .getOrElse { mutableListOf() }
        } ?: mutableListOf()

    private fun persistQueue() {
        store.write("queue", ArrayList(queue))
        store.write("dropped", dropped)
    }

    private fun checkpoint(force: Boolean) {
        val t = now()
        if (!force && t - lastCheckpoint < CHECKPOINT_EVERY_MS) return
        lastCheckpoint = t
        // The copies keep the written list apart from the objects that progress keeps changing.
        store.write("open", OpenCheckpoint(page, openSegments.values.map { it.copy() }))
    }

    private fun enqueue(record: PlaybackRecord) {
        queue.add(record)
        // For example, 3001 records give cut 1: the oldest record is removed and dropped grows by
        // 1.
        if (queue.size > MAX_QUEUE) {
            val cut = queue.size - MAX_QUEUE
            queue = queue.subList(cut, queue.size).toMutableList()
            dropped += cut
        }
        persistQueue()
    }

    private fun close(segment: OpenSegment, requestedReason: String?, endMono: Double?) {
        var reason = requestedReason

        // For interrupted or unknown_end, or when no end is given, the segment ends at its last
        // observed progress.
        var monotonicEnd = if (reason != "interrupted" && reason != "unknown_end" && endMono != null) endMono else segment.lastMono
        // For example, with startMono 1000, lastMono 20000 and an end at 70000, the 50000 gap
        // forces interrupted and a duration of 19000.
        if (monotonicEnd - segment.lastMono > MAX_PROGRESS_GAP_MS) {
            reason = "interrupted"
            monotonicEnd = segment.lastMono
        }
        // If the media clock went backwards, the duration is clamped to 0 instead of becoming
        // negative.
        val durationMs = maxOf(0L, (monotonicEnd - segment.startMono).roundToLong())
        // Short fragments vanish without a record, but a completed item is recorded whatever its
        // length.
        if (durationMs < MIN_SEGMENT_MS && reason != "completed") return
        enqueue(
            PlaybackRecord(
                id = segment.id,
                type = "segment",
                session = segment.session,
                slot = segment.slot,
                content = segment.content,
                startedAt = segment.startAt.roundToLong(),
                durationMs = durationMs,
                reason = reason,
                completed = reason == "completed",
                continuation = segment.continuation,
            ),
        )
    }

    private fun closeSlot(slot: String, reason: String?, endMono: Double? = null) {
        // Removes the segment before closing it; a slot with nothing open is a no-op.
        val segment = openSegments.remove(slot) ?: return
        close(segment, reason, endMono)
    }

    private fun closeAll(reason: String) {
        // Iterates over a copy of the keys because closeSlot removes entries.
        for (slot in openSegments.keys.toList()) closeSlot(slot, reason)
    }

    private fun split(segment: OpenSegment) {
        val at = segment.lastMono
        // The record ends with reason "continues" and completed false, since that reason is not
        // "completed".
        close(segment, "continues", at)
        // The next part keeps the content and lastSeen. Its startAt moves by the media time
        // played, so startAt T with 900000 ms played gives T+900000.
        openSegments[segment.slot] = segment.copy(
            id = uuid(),
            startMono = at,
            lastMono = at,
            startAt = segment.startAt + (at - segment.startMono),
            continuation = true,
        )
    }

    private fun resume(segment: OpenSegment, at: Double) {
        // An unexplained media-clock gap is not playback. Close at the last real
        // observation and start a fresh continuation at the resumed point.
        close(segment, "interrupted", null)
        // The new startAt moves by the whole gap, including the skipped media, which keeps it
        // aligned with wall time.
        openSegments[segment.slot] = segment.copy(
            id = uuid(),
            startMono = at,
            lastMono = at,
            startAt = segment.startAt + (at - segment.startMono),
            lastSeen = now(),
            continuation = true,
        )
    }

    @Synchronized
    fun recover() {
        // An unreadable checkpoint closes nothing, but the empty write below still happens.
        val checkpoint = store.read("open")?.let {
            runCatching { gson.fromJson(it, OpenCheckpoint::class.java) }.getOrNull()
        }
        for (segment in checkpoint?.segments.orEmpty()) {
            // The null checks guard against Gson leaving non-null Kotlin fields null when JSON
            // lacks them. Each segment's duration runs to its last recorded progress.
            if (segment?.id != null && segment.slot != null && segment.content != null) close(segment, "unknown_end", null)
        }
        // Clearing the checkpoint stops a later recover from recording the same segments twice.
        store.write("open", OpenCheckpoint(null, emptyList()))
    }

    fun observeJson(json: String) {
        // Malformed JSON is dropped silently.
        val observation = runCatching { gson.fromJson(json, PlaybackObservation::class.java) }.getOrNull() ?: return
        observe(observation)
    }

    @Synchronized
    fun observe(obs: PlaybackObservation) {
        observed = true
        if (obs.page != null && obs.page != page) {
            // A page change interrupts every segment opened by the previous page.
            if (page != null) closeAll("interrupted")
            page = obs.page
        }
        // Finite numbers prevent corrupt observations from poisoning offsets.
        val mono = obs.mono?.takeUnless { it.isNaN() || it.isInfinite() }
        // An unknown slot becomes null, which a progress observation treats as applying to every
        // slot.
        val slot = obs.slot?.takeIf { it in SLOTS }
        when (obs.kind) {
            "show" -> {
                val content = cleanContent(obs.content)
                // An incomplete show is ignored and leaves the open segments unchanged.
                if (slot == null || content == null || mono == null) return
                // A show replaces whatever is open in every slot.
                for (open in openSegments.keys.toList()) closeSlot(open, "replaced", mono)
                openSegments[slot] = OpenSegment(
                    id = uuid(),
                    session = session,
                    slot = slot,
                    content = content,
                    startMono = mono,
                    lastMono = mono,
                    startAt = obs.at ?: now().toDouble(),
                    lastSeen = now(),
                    continuation = false,
                )
                status = Status("playing", null, now())
                checkpoint(true)
            }

            "progress" -> {
                // Progress without a usable clock value changes nothing.
                val progress = mono ?: return
                for (segment in openSegments.values.toList()) {
                    if (slot != null && segment.slot != slot) continue
                    // A forward jump beyond the gap limit starts a new
                    // continuation instead of counting as playback.
                    if (progress - segment.lastMono > MAX_PROGRESS_GAP_MS) resume(segment, progress)
                    else if (progress > segment.lastMono) {
                        segment.lastMono = progress
                        segment.lastSeen = now()
                    }
                    // Looks the slot up again because resume may have replaced the segment; for
                    // example, startMono 0 and progress 900000 splits at 900000.
                    val current = openSegments[segment.slot]
                    if (current != null && current.lastMono - current.startMono >= SPLIT_AFTER_MS) split(current)
                }
                checkpoint(false)
            }

            "end" -> {
                if (slot == null || mono == null) return
                // Goes through close, so an end more than MAX_PROGRESS_GAP_MS past the last
                // progress becomes interrupted.
                val reason = obs.reason?.takeIf { it in END_REASONS } ?: "replaced"
                closeSlot(slot, reason, mono)
                checkpoint(true)
            }

            "state" -> {
                val state = obs.state?.takeIf { it in STATES } ?: return
                // The preparing and no_content states close segments as cleared, and playing keeps
                // them open.
                if (state != "playing") closeAll(if (state == "error") "error" else "cleared")
                status = Status(state, text(obs.detail, 200), now())
                checkpoint(true)
            }

            "program" -> {
                // obs.version is a JSON element: a primitive is used as a string, while an object
                // or array is serialized; either way it is cut to 64 characters.
                val version = obs.version?.takeUnless { it.isJsonNull }?.let {
                    (if (it.isJsonPrimitive) it.asJsonPrimitive.asString else it.toString()).take(64)
                }
                enqueue(
                    PlaybackRecord(
                        id = uuid(),
                        type = "program",
                        session = session,
                        version = version,
                        summary = obs.summary?.let {
                            ProgramSummary(
                                posters = it.posters?.toInt(),
                                items = it.items?.toInt(),
                                design = cleanContent(it.design?.copy(type = "design")),
                            )
                        },
                        at = obs.at?.roundToLong() ?: now(),
                    ),
                )
            }
        }
    }

    @Synchronized
    fun playerStatus(): PlayerStatus? {
        if (!observed) return null
        // The frame slot takes precedence over main.
        val current = openSegments["frame"] ?: openSegments["main"]
        return PlayerStatus(
            v = MEASUREMENT_VERSION,
            state = status.state,
            detail = status.detail,
            content = current?.content,
            since = isoUtc(current?.startAt?.roundToLong() ?: status.at),
            progressAt = current?.let { isoUtc(it.lastSeen) },
            queued = queue.size,
            dropped = dropped,
        )
    }

    suspend fun flush(send: suspend (PlaybackBatch) -> List<String>?): Int {
        val prepared = synchronized(this) {
            // This return leaves flush itself. A queue that is empty but has a nonzero dropped
            // count still sends a batch, so the drops get reported.
            if (queue.isEmpty() && dropped == 0) return 0
            PlaybackBatch(MEASUREMENT_VERSION, session, now(), dropped, queue.take(UPLOAD_BATCH).toMutableList())
        }
        // Sending happens outside the lock, so observations continue meanwhile; send returns the
        // accepted ids, or null on failure.
        val sent = send(prepared)
        val accepted = (sent ?: emptyList()).toHashSet()
        synchronized(this) {
            // Removal goes by id, not by position, because records may be added or trimmed while
            // sending. Records that were not accepted stay queued for the next flush.
            queue = queue.filterNot { it.id in accepted }.toMutableList()
            // A null answer delivered nothing, so the dropped count stays to be reported again.
            // Subtracting only the count that was sent keeps drops that happened during send. The
            // clamp covers clear() having reset the count meanwhile.
            if (sent != null) dropped = maxOf(0, dropped - prepared.dropped)
            persistQueue()
        }
        // This counts accepted ids, which may include ids that were not part of this batch.
        return accepted.size
    }

    @Synchronized
    fun interrupt() {
        // Deliberate process/service interruption is known. Invisible process
        // death keeps its open segment in the checkpoint for recovery.
        closeAll("interrupted")
        // Writing the now-empty open set stops recover from closing these segments again.
        checkpoint(true)
    }

    @Synchronized
    fun clear() {
        // The session is kept; only the queue, counters, open segments and status reset, and both
        // stores are rewritten.
        queue = mutableListOf()
        dropped = 0
        openSegments.clear()
        page = null
        observed = false
        status = Status("preparing", null, now())
        persistQueue()
        checkpoint(true)
    }

    @Synchronized
    fun pending(): Int = queue.size
}
