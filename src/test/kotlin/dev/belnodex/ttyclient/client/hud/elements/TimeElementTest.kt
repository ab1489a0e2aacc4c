/*
 * Checks that TimeElement fills its template from the current local time. It matches {h}, {M} and
 * {s} in any case, zero-pads each to two digits and leaves an unknown placeholder such as {x} as
 * written.
 */
package dev.belnodex.ttyclient.client.hud.elements

import dev.belnodex.ttyclient.client.config.configs.hud.TimeHudConfig
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.LocalTime

class TimeElementTest {
    private val clock = TimeElement { TimeHudConfig().apply { text = "{h}h {M}m {s}s {x}" } }

    @Test
    fun `placeholders are replaced case-insensitively with the zero-padded time`() {
        val before = LocalTime.now()
        val text = clock.resolveText()
        val after = LocalTime.now()
        // The second may turn between the reads, so either side of it is right.
        val expected = listOf(before, after).map { "%02dh %02dm %02ds {x}".format(it.hour, it.minute, it.second) }
        assertTrue(text in expected, "$text not in $expected")
    }
}
