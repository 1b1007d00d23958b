/*
 * Plain JUnit checks of two pure rules at their edges, with one condition changed in each failing
 * case.
 */
package com.galbevel.ekran

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KeepAliveRulesTest {
    @Test
    fun `shouldReturn needs hidden, a hidden time, screen on, no installer hold and three minutes`() {
        // Hidden at 10_000 with now at 190_000 is exactly 180_000 ms, three minutes, so it
        // returns; 189_999 is one millisecond short. A hidden time of 0 never returns.
        assertTrue(ReturnPolicy.shouldReturn(false, 10_000, 190_000, true, false))
        assertFalse(ReturnPolicy.shouldReturn(false, 10_000, 189_999, true, false))
        assertFalse(ReturnPolicy.shouldReturn(true, 10_000, 190_000, true, false))
        assertFalse(ReturnPolicy.shouldReturn(false, 0, 190_000, true, false))
        assertFalse(ReturnPolicy.shouldReturn(false, 10_000, 190_000, false, false))
        assertFalse(ReturnPolicy.shouldReturn(false, 10_000, 190_000, true, true))
    }

    @Test
    fun `shouldHold holds for an hour after another version's installer was shown`() {
        // Shown at 1_000, the hold lasts while now is below 3_601_000, one hour later. Equal
        // versions, a blank version, a shown time after now, or a shown time of 0 never hold.
        assertTrue(UpdateInstallGuard.shouldHold(1_000, "2.0", "1.0", 3_600_999))
        assertFalse(UpdateInstallGuard.shouldHold(1_000, "2.0", "1.0", 3_601_000))
        assertFalse(UpdateInstallGuard.shouldHold(1_000, "1.0", "1.0", 2_000))
        assertFalse(UpdateInstallGuard.shouldHold(1_000, "", "1.0", 2_000))
        assertFalse(UpdateInstallGuard.shouldHold(5_000, "2.0", "1.0", 4_000))
        assertFalse(UpdateInstallGuard.shouldHold(0, "2.0", "1.0", 4_000))
    }
}
