/*
 * Unit tests of PlaybackLog over a FilePlaybackStore in a temp folder, with a counting id source
 * and a clock the test sets. They cover how show, progress and end observations turn into records
 * with durations, the bounded queue, recovery of open segments from the store, and content
 * cleaning. records() flushes with a sender that captures the batch and returns an empty accepted
 * list.
 */
package com.galbevel.ekran

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackLogTest {
    private val dir: File = Files.createTempDirectory("playback").toFile()
    private val store = FilePlaybackStore(dir)
    private var ids = 0
    private var clock = 1_000L
    /**
     * Ids come out as id0, id1 and so on, and the clock stays at 1_000 until a test moves it.
     */
    private val log = PlaybackLog(store, { "id${ids++}" }, { clock })
    private val video = PlaybackContent(type = "video", id = "v")

    private fun obs(kind: String, mono: Double, reason: String? = null) =
        log.observe(PlaybackObservation(kind = kind, slot = "main", mono = mono, content = video, reason = reason))

    private fun records(): List<PlaybackRecord> {
        var sent = emptyList<PlaybackRecord>()
        // The empty list accepts no id; the test only reads what the sender was handed.
        runBlocking { log.flush { sent = it.events; emptyList() } }
        return sent
    }

    @Test
    fun `segments end, break at gaps, split at fifteen minutes and drop when short`() {
        // Show at 0 and end at 2_000 give one completed record of 2_000 ms.
        obs("show", 0.0); obs("progress", 1_000.0); obs("end", 2_000.0, "completed")
        // The 39_000 ms jump from 11_000 to 50_000 breaks the segment: the 10_000 to 11_000 part
        // is recorded as interrupted, lasting 1_000 ms.
        obs("show", 10_000.0); obs("progress", 11_000.0); obs("progress", 50_000.0)
        var mono = 50_000.0
        // Thirty steps of 30_000 reach exactly 950_000, which is 900_000 ms (fifteen minutes)
        // after 50_000, so that stretch becomes a continues record with continuation true.
        while (mono < 950_000.0) { mono += 30_000.0; obs("progress", mono) }
        // The 100 ms tail after the split, ended as replaced, yields no record, while the last
        // show and end pair, also 100 ms long but completed, does.
        obs("end", mono + 100, "replaced")
        obs("show", 3_000_000.0); obs("end", 3_000_100.0, "completed")
        val got = records().map { listOf(it.reason, it.durationMs, it.continuation) }
        assertEquals(listOf(listOf("completed", 2_000L, false), listOf("interrupted", 1_000L, false),
            listOf("continues", 900_000L, true), listOf("completed", 100L, false)), got)
    }

    @Test
    fun `the queue keeps the newest records, counts the dropped and keeps what was not accepted`() {
        // One observation more than MAX_QUEUE pushes the oldest out and counts it as dropped.
        repeat(PlaybackLog.MAX_QUEUE + 1) { log.observe(PlaybackObservation(kind = "program")) }
        assertEquals(PlaybackLog.MAX_QUEUE, log.pending())
        assertEquals(1, log.playerStatus()!!.dropped)
        // A null answer from the sender leaves both the queue and the dropped count as they were.
        runBlocking { log.flush { null } }
        assertEquals(1, log.playerStatus()!!.dropped)
        // Accepting the ids of the first ten records removes exactly those ten, and after this
        // accepted send dropped reads 0.
        runBlocking { log.flush { batch -> batch.events.take(10).map { it.id!! } } }
        assertEquals(PlaybackLog.MAX_QUEUE - 10, log.pending())
        assertEquals(0, log.playerStatus()!!.dropped)
    }

    @Test
    fun `open segments survive in the store and recover as unknown ends, and the store reaches its file`() {
        obs("show", 0.0)
        clock = 30_000L
        obs("progress", 5_000.0)
        // After the progress observation, the store's open entry holds lastMono 5000.0.
        assertTrue(store.read("open")!!.contains("\"lastMono\":5000.0"))
        // flushSoon writes open.json in the background, so the test polls until the file appears.
        store.flushSoon()
        while (!File(dir, "open.json").exists()) Thread.sleep(10)
        // A fresh log over a fresh store on the same folder must turn the open segment into one
        // unknown_end record of 5_000 ms, up to its last progress.
        val recovered = PlaybackLog(FilePlaybackStore(dir), { "r" }, { 9_000L })
        recovered.recover()
        var sent = emptyList<PlaybackRecord>()
        runBlocking { recovered.flush { sent = it.events; emptyList() } }
        assertEquals("unknown_end" to 5_000L, sent.single().reason to sent.single().durationMs)
    }

    @Test
    fun `cleanContent drops unknown types and media and cuts long text`() {
        // An unknown type yields null, and cleaning drops an unknown media value and a blank id
        // and cuts the name to 200 characters.
        assertNull(PlaybackLog.cleanContent(PlaybackContent(type = "banner")))
        val clean = PlaybackLog.cleanContent(PlaybackContent(type = "poster", media = "gif", name = "x".repeat(300), id = ""))!!
        assertEquals(listOf(null, 200, null), listOf(clean.media, clean.name?.length, clean.id))
    }
}
