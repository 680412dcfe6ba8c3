/*
 * Checks isVersionOutdated, which is true when the first version is lower than the second. Parts
 * are compared from the left as numbers, so "1.2" beats "1.1.9" on its second part, and "1.2.9"
 * loses to "1.10".
 */
package com.evnobex.chat

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionTest {
    @Test fun comparesPartByPartPaddingAndZeroingNonNumbers() {
        assertTrue(isVersionOutdated("1.0", "1.1"))
        assertFalse(isVersionOutdated("1.1", "1.1"))
        assertFalse(isVersionOutdated("1.2", "1.1.9"))
        // Missing parts count as 0.
        assertFalse(isVersionOutdated("1.2", "1.2.0"))
        assertTrue(isVersionOutdated("1.2", "1.2.1"))
        // Non-numeric parts count as 0.
        assertFalse(isVersionOutdated("1.0", "1.beta"))
        assertTrue(isVersionOutdated("1.rc", "1.1"))
        // Numeric, not textual: 9 < 10.
        assertTrue(isVersionOutdated("1.2.9", "1.10"))
        assertFalse(isVersionOutdated("1.10", "1.2.9"))
    }
}
