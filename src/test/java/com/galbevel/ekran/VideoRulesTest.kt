/*
 * Plain JVM tests of the download-cache helpers and of two progress trackers, using a temp folder
 * and clocks set by hand. DownloadCache is expected to name cached files dl_<sha256>.mp4, place
 * them at targets, clean the folder and report how much of a cycle is ready. The trackers are
 * driven step by step to check which progress requests they send.
 */
package com.galbevel.ekran

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoRulesTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own empty folder.
     */
    private val dir: File = Files.createTempDirectory("cache").toFile()
    /**
     * 64 hex characters, the form of a SHA-256.
     */
    private val sha = "ab".repeat(32)

    @Test
    fun `fileFor accepts only a sha256, in either case`() {
        // An uppercase hash maps to the lowercase file name.
        assertEquals(File(dir, "dl_$sha.mp4"), DownloadCache.fileFor(dir, sha.uppercase()))
        assertNull(DownloadCache.fileFor(dir, "ab"))
        // Too short a value or one with path parts gives null rather than a file.
        assertNull(DownloadCache.fileFor(dir, "../" + sha.drop(3)))
        assertNull(DownloadCache.fileFor(dir, null))
    }

    @Test
    fun `place links, else renames, or copies when the source is kept`() {
        val cache = File(dir, "c").apply { writeText("x") }
        val target = File(dir, "t")
        // The link given here copies, so the source is expected to remain.
        assertTrue(DownloadCache.place(cache, target) { s, d -> s.copyTo(d) })
        assertTrue(cache.exists())
        val failing: (File, File) -> Unit = { _, _ -> throw RuntimeException() }
        // When linking throws and keepSource is set, the file is copied and the source stays.
        assertTrue(DownloadCache.place(cache, target, keepSource = true, link = failing))
        assertTrue(cache.exists() && target.readText() == "x")
        // When linking throws without keepSource, the source is moved into place.
        assertTrue(DownloadCache.place(cache, target, link = failing))
        assertFalse(cache.exists())
        assertEquals("x", target.readText())
    }

    @Test
    fun `cleanup keeps the keep set and young partials, leaves other names alone`() {
        val other = "cd".repeat(32)
        val kept = File(dir, "dl_$sha.mp4").apply { writeText("k") }
        val dropped = File(dir, "dl_$other.mp4").apply { writeText("d") }
        // At cleanup this partial is exactly PARTIAL_MAX_AGE_MS old and is kept, so only partials
        // older than that are removed, as old is.
        val young = File(dir, "dl_$other.mp4.tmp").apply { writeText("y"); setLastModified(100_000_000L) }
        val old = File(dir, "dl_${"ef".repeat(32)}.mp4.tmp").apply { writeText("o"); setLastModified(1_000L) }
        // Names not of the form dl_<sha256>.mp4 or its .tmp are left alone.
        val foreign = File(dir, "dl_notes.txt").apply { writeText("f") }
        DownloadCache.cleanup(dir, 100_000_000L + DownloadCache.PARTIAL_MAX_AGE_MS, setOf(sha))
        assertEquals(listOf(true, false, true, false, true), listOf(kept, dropped, young, old, foreign).map { it.exists() })
    }

    @Test
    fun `progress reports bytes at most every interval, item starts and ends always`() {
        val sent = mutableListOf<DownloadProgressRequest>()
        var now = 0L
        // The two item sizes give a total of 150, and the attempt number 2 must appear in every
        // request.
        val tracker = DownloadProgressTracker(7, listOf(100L, 50L), listOf("a", "b"), 2, { true }, { now }, { sent += it })
        tracker.startItem(0)
        // Four requests come out: item 1 at 0 bytes from the start, nothing at 2_999 ms, item 1 at
        // 60 once 3_000 ms have passed, item 2 at 100 (the first item's full size) and done at
        // 150.
        now = 2_999; tracker.bytes(40)
        now = 3_000; tracker.bytes(60)
        tracker.itemDone(0)
        tracker.startItem(1)
        tracker.done()
        assertEquals(listOf("downloading", "downloading", "downloading", "done"), sent.map { it.state })
        assertEquals(listOf(0L, 60L, 100L, 150L), sent.map { it.received })
        assertEquals(listOf(1, 1, 2, 2), sent.map { it.item })
        assertTrue(sent.all { it.total == 150L && it.attempt == 2 && it.streaming })
    }

    @Test
    fun `cycleStatus counts items with a url and a valid sha, next is the first one missing`() {
        val other = "cd".repeat(32)
        File(dir, "dl_$sha.mp4").writeText("k")
        // u1 is cached, u2 has a valid hash but no file, and the items without a url or with a bad
        // hash are not counted, giving 1 ready of 2 with u2 next.
        val items = listOf(SyncContent(url = "u1", checksum = sha), SyncContent(url = "u2", checksum = other),
            SyncContent(url = null, checksum = "ef".repeat(32)), SyncContent(url = "u3", checksum = "bad"))
        val status = DownloadCache.cycleStatus(dir, items)
        assertEquals(1 to 2, status.ready to status.total)
        assertEquals("u2", status.next?.url)
    }

    @Test
    fun `cycle progress sends bytes at most every interval, start, done and failure always`() {
        val sent = mutableListOf<CycleProgressRequest>()
        var now = 1_000L
        // The clock starts at 1_000, so bytes at 3_999 (2_999 ms later) is held back and at 4_000
        // it is sent.
        val tracker = CycleProgressTracker(3, { now }, { sent += it })
        tracker.startFile(1, SyncContent(url = "u", checksum = null, size = 80, name = "x"))
        now = 3_999; tracker.bytes(10)
        now = 4_000; tracker.bytes(20)
        // done(2) is expected to report the file's full 80 bytes with two ready, and failed
        // repeats those figures with state failed.
        tracker.done(2)
        tracker.failed()
        assertEquals(listOf("downloading", "downloading", "done", "failed"), sent.map { it.state })
        assertEquals(listOf(0L, 20L, 80L, 80L), sent.map { it.received })
        assertEquals(listOf(1, 1, 2, 2), sent.map { it.ready })
        assertTrue(sent.all { it.kind == "cycle" && it.items == 3 })
    }
}
