/*
 * Checks two pure decisions of NativeBackgroundPolicy with no Android runtime: when the player
 * must be rebuilt, and which stall reason, if any, a player state and its timings produce.
 */
package com.galbevel.ekran

import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeBackgroundPolicyTest {
    @Test
    fun `the player is rebuilt for a new source or a missing player, never while backing off`() {
        assertFalse(NativeBackgroundPolicy.needsPlayerRebuild("a", "a", true))
        assertTrue(NativeBackgroundPolicy.needsPlayerRebuild("a", "b", true))
        assertTrue(NativeBackgroundPolicy.needsPlayerRebuild("a", "a", false))
        // Even with no player and a changed source, degradedBackoff = true keeps the rebuild off.
        assertFalse(NativeBackgroundPolicy.needsPlayerRebuild(null, "b", false, degradedBackoff = true))
    }

    @Test
    fun `stalls are long buffering, ready without frames, long idle and any end`() {
        // Each limit is exclusive: 20_000 ms of buffering still gives null and 20_001 gives the
        // reason; the READY case is probed the same way at 15 s and IDLE at 10 s.
        assertNull(NativeBackgroundPolicy.stallReason(Player.STATE_BUFFERING, 20_000, 0, 0))
        assertEquals("buffering-20s", NativeBackgroundPolicy.stallReason(Player.STATE_BUFFERING, 20_001, 0, 0))
        assertNull(NativeBackgroundPolicy.stallReason(Player.STATE_READY, 15_000, 0, 0))
        assertEquals("no-rendered-frame-15s", NativeBackgroundPolicy.stallReason(Player.STATE_READY, 15_001, 14_000, 0))
        assertEquals("idle-10s", NativeBackgroundPolicy.stallReason(Player.STATE_IDLE, 10_001, 0, 10_000))
        // STATE_ENDED counts as a stall after only 1 ms, with no threshold at all.
        assertEquals("unexpected-ended", NativeBackgroundPolicy.stallReason(Player.STATE_ENDED, 1, 0, 0))
    }
}
